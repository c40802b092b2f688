// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers.entities.ai;

import java.util.EnumSet;
import java.util.List;

import com.talhanation.workers.entities.BuilderEntity;
import com.talhanation.workers.entities.workarea.BuildArea;
import com.talhanation.workers.world.BuildBlock;
import com.talhanation.workers.world.BuildBlockParse;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/** The builder's job at the nearest unfinished BuildArea it may use, one cell every STEP_TICKS ticks within reach
 *  (it walks there, or climbs onto the column when stuck): breaks, clears, then places blocks using their items. */
public class BuilderWorkGoal extends Goal {

    private static final int STEP_TICKS = 4;
    private static final double REACH_SQR = 64;
    private final BuilderEntity builder;
    private BuildArea area;

    /** The area's break and clear queues while working one. */
    public List<BlockPos> stackToBreak;
    public List<BlockPos> stackToFree;

    /** The cell being worked on. */
    public BlockPos blockPos;
    private int timer;
    private int walking;

    public BuilderWorkGoal(BuilderEntity builder) {
        this.builder = builder;
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (builder.getShouldRest() || builder.getShouldFollow()) {
            return false;
        }
        if (area == null || area.m_213877_() || area.isDone()) {
            area = builder.findArea(BuildArea.class, a -> !a.isDone());
            stackToBreak = area == null ? null : area.stackToBreak;
            stackToFree = area == null ? null : area.stackToFree;
        }
        return area != null;
    }

    @Override
    public void m_8037_() {
        if (++timer < STEP_TICKS) {
            return;
        }
        timer = 0;
        BuildBlock place = null;
        blockPos = !stackToBreak.isEmpty() ? stackToBreak.get(0) : !stackToFree.isEmpty() ? stackToFree.get(0) : null;
        if (blockPos == null) {
            place = nextPlaceable();
            if (place == null) {
                return;
            }
            blockPos = place.getPos();
        }
        Level level = builder.m_9236_();
        double x = blockPos.m_123341_() + 0.5, z = blockPos.m_123343_() + 0.5;
        if (builder.m_20275_(x, blockPos.m_123342_(), z) > REACH_SQR) {
            if (++walking > 100) {
                walking = 0;
                builder.m_6021_(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, blockPos.m_123341_(), blockPos.m_123343_()), z);
            } else if (builder.m_21573_().m_26571_()) {
                builder.m_21573_().m_26519_(x, blockPos.m_123342_(), z, 1.0);
            }
            return;
        }
        walking = 0;
        if (place == null) {
            level.m_7471_(blockPos, false);
            stackToBreak.remove(blockPos);
            stackToFree.remove(blockPos);
        } else {
            Item item = BuildBlockParse.parseBlock(place.getState().m_60734_()).getItem();
            if (item != null) {
                builder.takeOne(item);
            }
            level.m_7731_(blockPos, place.getState(), 3);
            area.removeBuildBlockToPlace(blockPos);
        }
        blockPos = null;
    }

    /** The first queued block it can place now; else it asks for the first block's item and gets null. */
    private BuildBlock nextPlaceable() {
        List<BuildBlock> queue = area.stackToPlace.isEmpty() ? area.stackToPlaceMultiBlock : area.stackToPlace;
        for (BuildBlock b : queue) {
            Item item = BuildBlockParse.parseBlock(b.getState().m_60734_()).getItem();
            if (item == null || builder.getInventory().m_18947_(item) > 0) {
                return b;
            }
        }
        if (!queue.isEmpty()) {
            Item item = BuildBlockParse.parseBlock(queue.get(0).getState().m_60734_()).getItem();
            if (builder.neededItems.stream().noneMatch(s -> s.m_150930_(item))) {
                builder.neededItems.add(new ItemStack(item));
            }
        }
        return null;
    }
}
