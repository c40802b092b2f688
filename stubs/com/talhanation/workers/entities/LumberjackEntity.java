// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers.entities;

import com.talhanation.workers.entities.workarea.*;
import com.talhanation.workers.world.BuildBlockParse;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A lumberjack: each work step fells the highest log of its LumberArea (replanting on soil), else grows a sapling
 *  there into a trunk of four logs. */
public class LumberjackEntity extends AbstractWorkerEntity {

    public LumberjackEntity(EntityType<? extends LumberjackEntity> type, Level level) { super(type, level); }
    @Override
    public Class<? extends AbstractWorkAreaEntity> getWorkAreaClass() { return LumberArea.class; }
    @Override
    public StorageArea.StorageType getStorageType() { return StorageArea.StorageType.LUMBERS; }

    @Override
    public boolean keeps(ItemStack stack) {
        return super.keeps(stack) || path(stack.m_41720_() instanceof BlockItem b ? b.getBlock() : null).endsWith("_sapling");
    }

    private static String path(Block block) { return block == null ? "" : block.id().m_135815_(); }

    @Override
    public void work(AbstractWorkAreaEntity a) {
        LumberArea area = (LumberArea) a;
        Level level = m_9236_();
        BlockPos log = area.find(p -> path(level.m_8055_(p).m_60734_()).endsWith("_log"));
        if (log != null) {
            BlockState s = level.m_8055_(log);
            level.m_7471_(log, false);
            addToStorage(new ItemStack(BuildBlockParse.parseBlock(s.m_60734_()).getItem()));
            Block below = level.m_8055_(log.m_7495_()).m_60734_();
            if (area.getReplant() && (below == Blocks.f_50440_ || below == Blocks.f_50493_)
                    && area.getSaplingStack().m_41720_() instanceof BlockItem sapling && takeOne(sapling)) {
                level.m_7731_(log, sapling.getBlock().m_49966_(), 3);
            }
            return;
        }
        BlockPos sapling = area.find(p -> path(level.m_8055_(p).m_60734_()).endsWith("_sapling"));
        if (sapling != null) {
            BlockState trunk = Blocks.byId(path(level.m_8055_(sapling).m_60734_()).replace("_sapling", "_log")).m_49966_();
            for (int i = 0; i < 4; i++) {
                level.m_7731_(sapling.m_6630_(i), trunk, 3);
            }
        }
    }
}
