package com.example.villagerecruits.network;

import com.example.villagerecruits.expansion.VillageExpansionManager;
import com.example.villagerecruits.faction.VillageFaction;

import java.util.StringJoiner;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client &rarr; server: the leader founds a village at {@code spot} with {@code settlers} recruits (0 = the default), paid in expansion points. */
public class C2SCommandBuild {
    public final BlockPos spot;
    public final int settlers;

    public C2SCommandBuild(BlockPos spot, int settlers) { this.spot = spot; this.settlers = settlers; }

    public void encode(FriendlyByteBuf buf) { Marker.writePos(buf, spot); buf.m_130130_(settlers); }

    public static C2SCommandBuild decode(FriendlyByteBuf buf) { return new C2SCommandBuild(Marker.readPos(buf), buf.m_130242_()); }

    public static void handle(C2SCommandBuild msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sp = ctx.getSender();
        ctx.enqueueWork(() -> {
            VillageFaction f = sp != null ? C2SRequestOverview.leaderFaction(sp) : null;
            if (f == null) return;
            StringJoiner lines = new StringJoiner(" ");
            VillageExpansionManager.expandToSpot(sp.m_284548_(), f, msg.spot, Math.max(0, msg.settlers), lines::add);
            C2SRequestOverview.reply(sp, lines.toString());
        });
        ctx.setPacketHandled(true);
    }
}
