/*
 * Repairs damaged plot buildings in villages whose centre is loaded and that are not under attack.
 * Each tick pass looks at every city plan; a village with no running repair has one plot surveyed
 * in round-robin order through CURSOR. If that building lacks at most half its template blocks and
 * the village pays for them, a Repair is stored in ACTIVE under the village's centre key. Later
 * passes hand that Repair to work, which spawns a tagged builder, walks it to each block,
 * teleports it when stuck and puts the block back. Both maps are static and are emptied only by
 * reset.
 */
package com.example.villagerecruits.structures.repair;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageUnderAttack;
import com.example.villagerecruits.structures.RoadNaturalTag;
import com.example.villagerecruits.structures.RoadSoftTag;
import com.example.villagerecruits.structures.VillageBuildingManager;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.workers.entities.BuilderEntity;
import com.talhanation.workers.entities.ai.BuilderWorkGoal;
import com.talhanation.workers.entities.workarea.BuildArea;
import com.talhanation.workers.init.ModEntityTypes;
import com.talhanation.workers.world.BuildBlock;
import com.talhanation.workers.world.BuildBlockParse;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;

/** Repairs plot buildings missing up to half their blocks: surveys one plot per village a second, pays, sends a repairman to replace them. */
public final class VillageRepairManager {

    private VillageRepairManager() {
    }

    /**
     * Stored as a boolean in the builder's persistent data, so the mark stays with the entity's
     * saved data and survey can find leftover repairmen after a restart.
     */
    private static final String TAG = "vr_repairman";
    /**
     * Squared distance from the block centre, so the repairman places blocks from up to 6 blocks
     * away.
     */
    private static final double REACH_SQR = 36;
    private static final int STUCK_STEPS = 15; // seconds walking to one block before it is moved there

    /**
     * One village's running repair: template blocks still to place, in survey order, and the UUID
     * of its repairman, which is null until a spawn succeeds.
     */
    private static final class Repair {
        final Deque<BuildBlock> todo;
        UUID repairman;
        /**
         * Steps spent walking toward the current block; set back to 0 on placement, teleport and
         * respawn.
         */
        int walking;

        Repair(List<BuildBlock> todo) {
            this.todo = new ArrayDeque<>(todo);
        }
    }

    /** Running repair and next plot to survey, by centre key. */
    private static final Map<Long, Repair> ACTIVE = new HashMap<>();
    /**
     * Incremented before it is read, so with 3 plots a village surveys plots 1, 2, 0, 1, and so
     * on.
     */
    private static final Map<Long, Integer> CURSOR = new HashMap<>();

    public static boolean isRepairman(BuilderEntity builder) {
        return builder != null && builder.getPersistentData().m_128471_(TAG);
    }

    /**
     * Drops all running repairs; their tagged builders then match no ACTIVE entry and are
     * discarded by the next survey near their village.
     */
    public static void reset() {
        ACTIVE.clear();
        CURSOR.clear();
    }

    public static void tick(ServerLevel level) {
        // Iterates over a copy so that changes made to the plan map by called code cannot break
        // the loop.
        for (CityPlan plan : new ArrayList<>(CityPlanManager.getAll().values())) {
            if (plan.center == null || plan.plots.isEmpty() || !level.m_46749_(plan.center)) continue;
            VillageFaction f = VillageFactionManager.getFaction(plan.factionId);
            // An attack skips this pass but keeps the ACTIVE entry, so the repair resumes
            // afterwards.
            if (f == null || VillageUnderAttack.isUnderAttack(level, f.id, plan.center)) continue;
            long key = VillageFaction.centerKey(plan.center);
            Repair r = ACTIVE.get(key);
            // A survey runs only when no repair is active, which limits each village to one repair
            // at a time.
            if (r == null && (r = survey(level, f, plan, key)) == null) continue;
            ACTIVE.put(key, r);
            if (work(level, f, plan.center, r)) ACTIVE.remove(key);
        }
    }

    /** Compares the next plot's building with its template; a damaged one the village can pay for is a new repair. */
    private static Repair survey(ServerLevel level, VillageFaction f, CityPlan plan, long key) {
        // Searches a box grown by 96 blocks around the centre.
        for (BuilderEntity b : level.m_45976_(BuilderEntity.class, new AABB(plan.center).m_82400_(96))) {
            if (isRepairman(b) && ACTIVE.values().stream().noneMatch(r -> b.m_20148_().equals(r.repairman))) {
                b.m_146870_(); // left over from before a restart
            }
        }
        Plot p = plan.plots.get(CURSOR.merge(key, 1, Integer::sum) % plan.plots.size());
        // The cursor has already advanced, so a skipped plot waits until the other plots have been
        // surveyed.
        if (!p.built || p.anchor == null || !level.m_46749_(p.anchor)) return null;
        // Only x and z are compared, so a queued worker job at the anchor's column at any height
        // blocks the survey.
        for (VillageBuilderManager.WorkerJob j : VillageBuilderManager.WORKER_JOBS.values()) {
            if (j.slotPos != null && j.slotPos.m_123341_() == p.anchor.m_123341_()
                    && j.slotPos.m_123343_() == p.anchor.m_123343_()) return null; // still being built
        }
        WorkerStructureProvider.Chosen c = VillageBuildingManager.resolve(level, p);
        // A template without a groundOverride yields no area, so its plot is never surveyed.
        BuildArea area = c == null || c.groundOverride == Integer.MIN_VALUE ? null : VillageBuilderManager.createPositionedBuildArea(level, f.id, p.anchor, c);
        if (area == null) return null;
        area.setStartBuild(false);
        List<BuildBlock> todo = new ArrayList<>();
        List<ItemStack> items = new ArrayList<>();
        List<BuildBlock> cells = new ArrayList<>(area.stackToPlace);
        cells.addAll(area.stackToPlaceMultiBlock);
        for (BuildBlock b : cells) {
            // Cells in unloaded chunks are neither repaired nor billed.
            if (!level.m_46749_(b.getPos()) || !damaged(level, b)) continue;
            todo.add(b);
            Item it = BuildBlockParse.parseBlock(b.getState().m_60734_()).getItem();
            // A block with no item is still queued but adds nothing to the bill.
            if (it != null) items.add(new ItemStack(it));
        }
        // Nothing missing, or more than half: a ruin, or not this structure at this height.
        if (todo.isEmpty() || todo.size() * 2 > c.nbt.m_128437_("blocks", 10).size()) return null;
        // The village pays before any work starts; if it cannot pay, the plot is retried on a
        // later round.
        return VillageBuildingManager.pay(level, f, items) ? new Repair(todo) : null;
    }

    /** Another block where the template has one; a changed state (open door) is no damage, nor are ground and
     *  plants that change on their own (grass, crops, saplings). */
    private static boolean damaged(ServerLevel level, BuildBlock b) {
        Block want = b.getState().m_60734_();
        // Only the block is compared, so a door that is open or facing another way still matches.
        return !(want instanceof BushBlock) && !RoadNaturalTag.isNatural(want) && !RoadSoftTag.isSoft(want)
                && level.m_8055_(b.getPos()).m_60734_() != want;
    }

    /** One step: the repairman (sent if missing) walks to the next block and puts it back; true = repair done. */
    private static boolean work(ServerLevel level, VillageFaction f, BlockPos center, Repair r) {
        while (!r.todo.isEmpty() && level.m_46749_(r.todo.peek().getPos()) && !damaged(level, r.todo.peek())) r.todo.poll();
        // The UUID is looked up in the level; a despawned or unloaded repairman reads as missing.
        Entity e = r.repairman == null ? null : level.m_8791_(r.repairman);
        boolean alive = e instanceof BuilderEntity && e.m_6084_() && !e.m_213877_();
        // Once every block is back, the repairman is removed and the caller drops the Repair.
        if (r.todo.isEmpty()) {
            if (alive) e.m_146870_();
            return true;
        }
        // A spawn uses up the whole step; if it fails, repairman stays null and the next step
        // tries again.
        if (!alive) {
            BuilderEntity b = spawn(level, f, center);
            r.repairman = b == null ? null : b.m_20148_();
            r.walking = 0;
            return false;
        }
        BuildBlock next = r.todo.peek();
        BlockPos p = next.getPos();
        BuilderEntity b = (BuilderEntity) e;
        // Example: a repairman 7 blocks away has a squared distance of 49, which exceeds 36, so he
        // keeps walking.
        if (b.m_20275_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5) > REACH_SQR) {
            // On step 16 he is moved to a spot within 2 blocks of the target at a random angle.
            if (++r.walking > STUCK_STEPS) {
                BlockPos spot = VRSpawn.deploySpotAround(level, p, 2, level.f_46441_.m_188500_() * Math.PI * 2);
                VRTeleport.hardTeleport(level, b, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
                r.walking = 0;
            } else {
                // The path is reissued every step at speed 1.0.
                b.m_21573_().m_26519_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 1.0);
            }
            return false;
        }
        r.walking = 0;
        // Flag 3 updates neighbours and sends the change to clients; the template's full state is
        // placed, not just the block.
        level.m_7731_(p, next.getState(), 3);
        // One block is placed per step.
        r.todo.poll();
        return false;
    }

    /** A village builder tagged as repairman, without the Workers build goal (it works only for this manager). */
    private static BuilderEntity spawn(ServerLevel level, VillageFaction f, BlockPos center) {
        BuilderEntity b = ModEntityTypes.BUILDER.get().m_20615_(level);
        if (b == null) return null;
        BlockPos spot = VRSpawn.deploySpotAround(level, center, 6, level.f_46441_.m_188500_() * Math.PI * 2);
        b.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0f, 0f);
        // This tag is what isRepairman and the survey's leftover cleanup read.
        b.getPersistentData().m_128379_(TAG, true);
        b.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
        b.setIsOwned(true);
        b.m_21530_();
        b.m_6593_(Component.m_237113_("Village Repairman"));
        // The goals are copied before removal so the selector's set is not changed while it is
        // being iterated.
        for (WrappedGoal g : new ArrayList<>(b.f_21345_.m_148105_())) {
            if (g.m_26015_() instanceof BuilderWorkGoal) b.f_21345_.m_25363_(g.m_26015_());
        }
        // Joins the scoreboard team named by the faction id, if such a team exists.
        PlayerTeam team = level.m_6188_().m_83489_(f.id);
        if (team != null) level.m_6188_().m_6546_(b.m_6302_(), team);
        // If the level refuses the entity, null is returned and work retries on its next call.
        return level.m_7967_(b) ? b : null;
    }
}
