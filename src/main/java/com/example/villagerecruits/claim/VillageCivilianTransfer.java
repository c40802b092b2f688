package com.example.villagerecruits.claim;

import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Hands a village's civilians to its new owner: the old owner's workers (not those of a real player)
 * and villagers, and villagers of no faction, standing in the centre's claim (or near the centre).
 */
public final class VillageCivilianTransfer {

    /** Horizontal reach from the centre; a claim spans 3 chunks each way. */
    private static final double RADIUS = 64;

    private VillageCivilianTransfer() {}

    /** Returns how many civilians changed faction. */
    public static int transfer(ServerLevel level, String oldOwner, String newOwner, BlockPos center) {
        if (oldOwner == null || newOwner == null || center == null || oldOwner.equals(newOwner)) return 0;
        PlayerTeam team = level.m_6188_().m_83489_(newOwner);
        if (team == null) return 0;
        RecruitsClaim claim = VillageFastConquest.claimCenteredAt(level, center);
        int moved = 0;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(center).m_82377_(RADIUS, RADIUS, RADIUS),
                e -> e.m_6084_() && isCivilianOf(e, oldOwner))) {
            if (claim != null && !claim.containsChunk(new ChunkPos(e.m_20183_()))) continue;
            level.m_6188_().m_6546_(e.m_6302_(), team);
            CompoundTag pd = e.getPersistentData();
            if (pd.m_128441_("VillageFactionID")) pd.m_128359_("VillageFactionID", newOwner);
            moved++;
        }
        return moved;
    }

    /** Workers of the faction, its villagers, and villagers of no faction. */
    private static boolean isCivilianOf(LivingEntity e, String owner) {
        String f = FactionTargeting.factionOf(e);
        if (e instanceof AbstractWorkerEntity) return owner.equals(f) && FactionTargeting.realOwnerOf(e) == null;
        return e instanceof Villager && (f == null || owner.equals(f));
    }
}
