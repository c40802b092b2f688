/*
 * Carries a spot and a settler count. The handler passes them to
 * VillageExpansionManager.expandToSpot for the sender's faction and collects its messages into one
 * space-joined line, which becomes the reply on success and the refusal otherwise.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.expansion.VillageExpansionManager;

import java.util.StringJoiner;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

/** Client &rarr; server: the leader founds a village at {@code spot} with {@code settlers} recruits (0 = the default), paid in expansion points. */
public class C2SCommandBuild {
    public final BlockPos spot;
    public final int settlers;

    public C2SCommandBuild(BlockPos spot, int settlers) { this.spot = spot; this.settlers = settlers; }

    public void encode(FriendlyByteBuf buf) { Marker.writePos(buf, spot); buf.m_130130_(settlers); }

    public static C2SCommandBuild decode(FriendlyByteBuf buf) { return new C2SCommandBuild(Marker.readPos(buf), buf.m_130242_()); }

    public static void handle(C2SCommandBuild msg, Supplier<NetworkEvent.Context> ctxSup) {
        C2SRequestOverview.onOrder(ctxSup, (sp, f) -> {
            StringJoiner lines = new StringJoiner(" ");
            // Negative settler counts become 0, which this message treats as the default number.
            boolean ok = VillageExpansionManager.expandToSpot(sp.m_284548_(), f, msg.spot, Math.max(0, msg.settlers), lines::add);
            return ok ? Component.m_237113_(lines.toString()) : C2SRequestOverview.refusal(lines.toString());
        });
    }
}
