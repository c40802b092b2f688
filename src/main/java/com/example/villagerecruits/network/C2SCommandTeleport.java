/*
 * Carries one village position. The handler refuses unless it is a centre of the sender's faction,
 * then teleports the player onto the ground there.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.util.VRTeleport;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.network.NetworkEvent;

/** Client &rarr; server: the leader teleports onto the ground at one of its own village centres. */
public class C2SCommandTeleport {
    public final BlockPos center;

    public C2SCommandTeleport(BlockPos center) { this.center = center; }

    public void encode(FriendlyByteBuf buf) { Marker.writePos(buf, center); }

    public static C2SCommandTeleport decode(FriendlyByteBuf buf) { return new C2SCommandTeleport(Marker.readPos(buf)); }

    public static void handle(C2SCommandTeleport msg, Supplier<NetworkEvent.Context> ctxSup) {
        C2SRequestOverview.onOrder(ctxSup, (sp, f) -> {
            ServerLevel level = sp.m_284548_();
            if (!VRQueries.isOwnCenter(level, f.id, msg.center)) return C2SRequestOverview.refusal("You can only teleport to your own villages.");
            int x = msg.center.m_123341_(), z = msg.center.m_123343_();
            // Lands in the middle of the block column at the MOTION_BLOCKING heightmap height, the
            // first free Y above the top blocking block; the message's own Y is ignored.
            VRTeleport.hardTeleport(level, sp, x + 0.5, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z), z + 0.5);
            return Component.m_237113_("Teleported to your village at " + x + " " + z + ".");
        });
    }
}
