/*
 * Network message carrying a source village, a target village and a soldier count. handle routes
 * it through C2SRequestOverview.onOrder with the sending player and their faction. attack checks,
 * in order: the source is an own centre, a foreign faction owns the target, the two aren't allied,
 * the target is within the configured attack radius, and no other army is contesting it. It
 * returns a refusal at the first failure. War is declared only after AssaultManager.launch
 * succeeds, and only if the two factions weren't already enemies.
 */
package com.example.villagerecruits.network;

import static com.example.villagerecruits.network.C2SRequestOverview.refusal;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.AssaultManager;
import com.example.villagerecruits.diplomacy.AttackLockManager;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.network.NetworkEvent;

/** Client &rarr; server: the leader sends up to {@code amount} soldiers from an own village against the village at {@code target}. */
public class C2SCommandAttack {
    public final BlockPos from, target;
    public final int amount;

    public C2SCommandAttack(BlockPos from, BlockPos target, int amount) { this.from = from; this.target = target; this.amount = amount; }

    /**
     * Both positions go through Marker's format and the amount as a VarInt; decode reads them back
     * in the same order.
     */
    public void encode(FriendlyByteBuf buf) { Marker.writePos(buf, from); Marker.writePos(buf, target); buf.m_130130_(amount); }

    public static C2SCommandAttack decode(FriendlyByteBuf buf) {
        return new C2SCommandAttack(Marker.readPos(buf), Marker.readPos(buf), buf.m_130242_());
    }

    public static void handle(C2SCommandAttack msg, Supplier<NetworkEvent.Context> ctxSup) {
        C2SRequestOverview.onOrder(ctxSup, (sp, f) -> msg.attack(sp.m_284548_(), f));
    }

    /** The checks of a leader's war request, then the assault; declares war once the soldiers march. */
    private Component attack(ServerLevel level, VillageFaction f) {
        if (!VRQueries.isOwnCenter(level, f.id, from)) return refusal("Attack from one of your own villages.");
        VillageFaction def = VillageFactionManager.getFaction(VRQueries.factionIdAtCenter(level, target));
        if (def == null || def.id.equals(f.id)) return refusal("There is no foreign village there.");
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        // With no Recruits diplomacy manager, the relation is taken as neutral.
        DiplomacyStatus rel = diplo != null ? diplo.getRelation(f.id, def.id) : DiplomacyStatus.NEUTRAL;
        if (rel == DiplomacyStatus.ALLY) return refusal("You are allied with " + def.id + ".");
        double radius = VRConfig.COMMON.ATTACK_RADIUS.get();
        // Squared 3D distance between the two positions, Y included, against the squared radius;
        // e.g. a radius of 500 allows at most 250000.
        if (from.m_123331_(target) > radius * radius) return refusal("That village is out of reach (" + (int) radius + " blocks at most).");
        if (AttackLockManager.isContestedByOther(level, target, f.id, level.m_46467_())) {
            return refusal("Another army is already assaulting that village.");
        }
        // A requested amount of 0 or less is raised to 1. If launch fails, no war is declared.
        if (!AssaultManager.launch(level, f, from, def, target, false, Math.max(1, amount))) {
            return refusal("No soldiers can be spared for an attack.");
        }
        if (rel != DiplomacyStatus.ENEMY) VRDiplomacy.setSymmetric(diplo, f.id, def.id, DiplomacyStatus.ENEMY, level);
        return Component.m_237113_("Your soldiers march on " + def.id + ".");
    }
}
