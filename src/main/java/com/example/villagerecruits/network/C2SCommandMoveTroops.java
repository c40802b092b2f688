/*
 * Carries two village positions and a soldier count. handle routes it through
 * C2SRequestOverview.onOrder. move requires both positions to be centres of the sender's faction,
 * caps the count at the recruits loaded at the source, and lets TroopMovementManager move as many
 * as the configured minimum garrison allows.
 */
package com.example.villagerecruits.network;

import static com.example.villagerecruits.network.C2SRequestOverview.refusal;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.npcgroups.TroopMovementManager;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.network.NetworkEvent;

/** Client &rarr; server: the leader moves up to {@code amount} soldiers from one own village to another. */
public class C2SCommandMoveTroops {
    public final BlockPos from, to;
    public final int amount;

    public C2SCommandMoveTroops(BlockPos from, BlockPos to, int amount) { this.from = from; this.to = to; this.amount = amount; }

    public void encode(FriendlyByteBuf buf) { Marker.writePos(buf, from); Marker.writePos(buf, to); buf.m_130130_(amount); }

    public static C2SCommandMoveTroops decode(FriendlyByteBuf buf) {
        return new C2SCommandMoveTroops(Marker.readPos(buf), Marker.readPos(buf), buf.m_130242_());
    }

    public static void handle(C2SCommandMoveTroops msg, Supplier<NetworkEvent.Context> ctxSup) {
        C2SRequestOverview.onOrder(ctxSup, (sp, f) -> msg.move(sp.m_284548_(), f));
    }

    /** At most the soldiers loaded at the source; the minimum garrison stays. */
    private Component move(ServerLevel level, VillageFaction f) {
        if (!VRQueries.isOwnCenter(level, f.id, from) || !VRQueries.isOwnCenter(level, f.id, to)) return refusal("Both villages must be your own.");
        int minGarrison = VRConfig.COMMON.TROOP_MOVE_MIN_GARRISON.get();
        // E.g. asking for 10 with 6 loaded at the source asks for 6; moveTroops may move fewer to
        // keep minGarrison behind.
        int n = Math.min(amount, VRQueries.countLoadedRecruitsAtCenter(level, f.id, from));
        int moved = TroopMovementManager.moveTroops(level, f.id, from, to, n, minGarrison);
        // Zero moved gives a refusal naming the configured minimum garrison.
        return moved > 0 ? Component.m_237113_(moved + " soldiers are on their way.")
                : refusal("No soldiers can be spared (" + minGarrison + " stay in every village).");
    }
}
