package com.example.villagerecruits.claim;

import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.npcgroups.AttackGroupManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.SiegeEvent;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsClaim;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;

/**
 * Fast conquest: a village claim whose garrison is gone and whose centre is held by attackers of a
 * faction at war with its owner changes hands at once, without waiting out the Recruits siege. The
 * change goes through the usual {@link SiegeEvent.Success}, so the conquest handler does the rest.
 */
public final class VillageFastConquest {

    /** Horizontal distance from the centre within which attackers hold it and defenders deny it. */
    private static final double HOLD = 16;

    private VillageFastConquest() {}

    /** Every 40 ticks (overworld). */
    public static void tick(ServerLevel level) {
        // Attackers at their target centre, counted per centre and faction.
        Map<Long, Map<String, Integer>> holders = new HashMap<>();
        Map<Long, BlockPos> targets = new HashMap<>();
        for (Entity e : level.m_142646_().m_142273_()) {
            BlockPos t = AttackGroupManager.targetOf(e);
            String f = t == null ? null : FactionTargeting.factionOf((AbstractRecruitEntity) e);
            if (f == null || flatDistSq(e.m_20183_(), t) > HOLD * HOLD) continue;
            long key = VillageFaction.centerKey(t);
            targets.put(key, t);
            holders.computeIfAbsent(key, k -> new HashMap<>()).merge(f, 1, Integer::sum);
        }
        for (Map.Entry<Long, BlockPos> en : targets.entrySet()) {
            BlockPos t = en.getValue();
            RecruitsClaim claim = claimCenteredAt(level, t);
            String owner = claim == null ? null : claim.getOwnerFactionStringID();
            if (owner == null || !VillageClaimConquestHandler.isVillageClaim(level, owner, t) || defended(level, owner, t)) continue;
            String winner = null;
            for (Map.Entry<String, Integer> h : holders.get(en.getKey()).entrySet()) {
                if (FactionTargeting.atWar(h.getKey(), owner)
                        && (winner == null || h.getValue() > holders.get(en.getKey()).get(winner))) winner = h.getKey();
            }
            if (winner == null) continue;
            VillageClaimConquestHandler.recordOldOwner(claim.getCenter(), owner);
            if (VillageClaimIntegration.transferCenterClaimOwner(level, t, winner)) {
                MinecraftForge.EVENT_BUS.post(new SiegeEvent.Success(level, claim));
            }
        }
    }

    /** The claim whose centre chunk is the chunk of {@code center}, or null. */
    static RecruitsClaim claimCenteredAt(ServerLevel level, BlockPos center) {
        ChunkPos chunk = new ChunkPos(center);
        for (RecruitsClaim c : VillageClaimIntegration.getClaimData(level).getAllClaims()) {
            if (chunk.equals(c.getCenter())) return c;
        }
        return null;
    }

    /** Garrison members left (unloaded ones count), or owner soldiers standing at the centre. */
    private static boolean defended(ServerLevel level, String owner, BlockPos t) {
        VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.findVillageGroupNear(level, owner, t, 64.0);
        if (g != null && VillageNPCGroupManager.pruneAndCountMembers(level, g) > 0) return true;
        return !level.m_6443_(AbstractRecruitEntity.class, new AABB(t).m_82377_(HOLD, 64, HOLD),
                r -> r.m_6084_() && r.canHoldClaim() && owner.equals(FactionTargeting.factionOf(r))).isEmpty();
    }

    public static double flatDistSq(BlockPos a, BlockPos b) {
        double dx = a.m_123341_() - b.m_123341_(), dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }
}
