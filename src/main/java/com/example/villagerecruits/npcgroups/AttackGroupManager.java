package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.entities.ai.VillageDefendGoal;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Attackers: soldiers out of their garrison marching on an enemy centre (tags {@code VR_Attacker},
 * {@code VR_AttackCX/CY/CZ}); they garrison it once taken, or go home once it is no enemy's.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class AttackGroupManager {

    /**
     * The order is fixed: index 0 is the flag and 1 to 3 are the target's x, y, z. standDown
     * removes all four.
     */
    private static final String[] TAGS = {"VR_Attacker", "VR_AttackCX", "VR_AttackCY", "VR_AttackCZ"};

    private AttackGroupManager() {}

    /** Sends the loaded, living, unowned recruits among {@code members} against {@code target}. */
    public static void deployAsAttackers(ServerLevel level, String factionId, List<UUID> members, BlockPos target) {
        // A null faction, member list or target makes the whole call do nothing.
        if (factionId == null || members == null || target == null) return;
        for (UUID id : members) {
            // Ids that resolve to nothing, dead recruits and owned recruits are skipped, so stale
            // ids in members do no harm.
            if (!(level.m_8791_(id) instanceof AbstractRecruitEntity r) || !r.m_6084_() || r.getIsOwned()) continue;
            // The recruit leaves every group and loses its village goals first, so no garrison
            // still counts it and no village goal competes with the attack goal.
            VillageNPCGroupManager.removeFromAllGroups(level, id);
            VillageNPCGroupManager.removeVillageGoals(r);
            CompoundTag pd = r.getPersistentData();
            pd.m_128379_(TAGS[0], true);
            pd.m_128405_(TAGS[1], target.m_123341_());
            pd.m_128405_(TAGS[2], target.m_123342_());
            pd.m_128405_(TAGS[3], target.m_123343_());
            pd.m_128473_("VR_SanityFixed");
            // ensureGoal adds the goal only when it is absent, so deploying an attacker again
            // never stacks goals.
            ensureGoal(r);
        }
    }

    /** Conquest bonus: the winner's attackers of the centres it now holds garrison them at once. */
    public static void onConquest(ServerLevel level, String newOwner) {
        for (Entity e : level.m_142646_().m_142273_()) {
            // A non-null targetOf already proves e is a living AbstractRecruitEntity, which is
            // what makes both casts hold.
            if (targetOf(e) != null && newOwner.equals(FactionTargeting.factionOf((LivingEntity) e))) {
                review(level, (AbstractRecruitEntity) e);
            }
        }
    }

    /** Target centre of a living attacker, else null. */
    public static BlockPos targetOf(Entity e) {
        if (!(e instanceof AbstractRecruitEntity r) || !r.m_6084_()) return null;
        CompoundTag pd = r.getPersistentData();
        // Both the flag and the x coordinate must be present; a flag without coordinates counts as
        // no target.
        return pd.m_128471_(TAGS[0]) && pd.m_128441_(TAGS[1])
                ? new BlockPos(pd.m_128451_(TAGS[1]), pd.m_128451_(TAGS[2]), pd.m_128451_(TAGS[3])) : null;
    }

    /** Once a second per attacker (before its goals run): restores the goal, ends finished attacks. */
    @SubscribeEvent
    public static void onAttackerTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity r) || !(r.m_9236_() instanceof ServerLevel level)
                || !r.getPersistentData().m_128471_(TAGS[0]) || (r.f_19797_ + r.m_19879_()) % 20 != 0) return;
        // Calling ensureGoal on every review is cheap, because it returns at once while the goal
        // is present.
        if (review(level, r)) ensureGoal(r);
    }

    /** True while the attack goes on; otherwise the recruit rejoins a garrison of its faction. */
    private static boolean review(ServerLevel level, AbstractRecruitEntity r) {
        BlockPos target = targetOf(r);
        String faction = FactionTargeting.factionOf(r);
        String owner = target == null ? null : VillageClaimIntegration.getFactionIdAtClaimCenter(level, target);
        // The attack goes on only while the target centre is claimed by a faction at war with this
        // one. An unclaimed centre, a peaceful owner or the recruit's own faction ends it.
        if (owner != null && FactionTargeting.atWar(faction, owner)) return true;
        // The tags are dropped before a home is sought, so the recruit stops being an attacker
        // even if no home is found.
        standDown(r);
        // A centre now held by the recruit's own faction becomes its home; otherwise the nearest
        // centre of its faction to where it stands.
        BlockPos home = owner != null && owner.equals(faction) ? target
                : VillageFactionManager.getNearestCenterOfFaction(level, VillageFactionManager.getFaction(faction), r.m_20183_());
        // With no home, or a faction that no longer exists, the recruit stays in no group.
        if (home != null && VillageFactionManager.getFaction(faction) != null) {
            // Join the garrison already there, whatever centre position it was keyed by.
            VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.findVillageGroupNear(level, faction, home, 64.0);
            VillageNPCGroupManager.addMember(level, faction, g != null ? g.patrolCenter : home, r.m_20148_());
        }
        return false;
    }

    /** Drops the attacker tags and goal. */
    public static void standDown(AbstractRecruitEntity r) {
        for (String t : TAGS) r.getPersistentData().m_128473_(t);
        // The goals are collected into a list before removal, so the goal set is not changed while
        // it is being streamed.
        r.f_21345_.m_148105_().stream().map(WrappedGoal::m_26015_).filter(g -> g instanceof AttackCenterGoal)
                .toList().forEach(r.f_21345_::m_25363_);
    }

    private static void ensureGoal(AbstractRecruitEntity r) {
        for (WrappedGoal w : r.f_21345_.m_148105_()) {
            if (w.m_26015_() instanceof AttackCenterGoal) return;
        }
        r.f_21345_.m_25352_(1, new AttackCenterGoal(r));
    }

    /** Marches on the target centre in short legs, fighting the enemies met on the way, and holds it. */
    static final class AttackCenterGoal extends Goal {

        /** Leg length, hold distance from the centre, enemy scan radius, ticks between re-paths. */
        private static final double LEG = 24, HOLD = 6, ENGAGE = 16;
        private static final int REPATH = 10;

        private final AbstractRecruitEntity recruit;
        private int repath;

        AttackCenterGoal(AbstractRecruitEntity recruit) {
            this.recruit = recruit;
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            return targetOf(recruit) != null;
        }

        @Override
        public void m_8056_() {
            repath = 0;
        }

        @Override
        public void m_8041_() {
            recruit.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            LivingEntity enemy = recruit.m_5448_();
            // A target that is no longer an enemy is dropped, so the march resumes.
            if (enemy != null && !FactionTargeting.isEnemy(recruit, enemy)) {
                recruit.m_6710_(null);
                enemy = null;
            }
            if (enemy == null && VillageDefendGoal.scanDue(recruit)) {
                enemy = VillageDefendGoal.nearestEnemy(recruit, recruit.m_20183_(), ENGAGE);
                if (enemy != null) recruit.m_6710_(enemy);
            }
            if (enemy != null) {
                // engage returns the re-path countdown, so fighting and marching share one
                // counter.
                repath = VillageDefendGoal.engage(recruit, enemy, repath);
                return;
            }
            // Because start sets repath to 0, the first tick after start paths at once; after
            // that, paths are made every REPATH ticks.
            if (--repath > 0) return;
            repath = REPATH;
            BlockPos c = targetOf(recruit);
            if (c == null) return;
            // Distance is measured to the centre of the target block in x and z only; height is
            // ignored.
            double dx = c.m_123341_() + 0.5 - recruit.m_20185_(), dz = c.m_123343_() + 0.5 - recruit.m_20189_();
            double d = Math.sqrt(dx * dx + dz * dz);
            // Within HOLD (6 blocks) no new path is set and the recruit holds the centre.
            if (d <= HOLD) return;
            // At d = 100, f = 0.24 and the leg runs 24 blocks toward the centre. At d = 10, f = 1
            // and the leg ends at the centre.
            double f = Math.min(1.0, LEG / d);
            int x = (int) Math.floor(recruit.m_20185_() + dx * f), z = (int) Math.floor(recruit.m_20189_() + dz * f);
            // The leg's end height comes from the heightmap without leaves, so it is placed on the
            // surface rather than on treetops.
            int y = recruit.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            recruit.m_21573_().m_26519_(x + 0.5, y, z + 0.5, 1.0);
        }
    }
}
