package com.example.villagerecruits.structures.production;

import com.talhanation.workers.entities.MinerEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/** A miner's job at a mine: a laddered shaft down from the anchor, four torch-lit tunnels per level with their ores; climbs out to deposit. */
public class VRMinerShaftGoal extends Goal {

    private static final int SHAFT_DEPTH = 20;   // anchor floor to the first tunnel level
    private static final int LEVEL_STEP = 4;
    private static final int TUNNEL_LENGTH = 16;
    private static final int TORCH_SPACING = 6;
    private static final int DIG_TICKS = 40;
    private static final double CLIMB_PER_TICK = 0.2;

    private final MinerEntity miner;
    public final BlockPos anchor;
    /** Set by the production manager while a deposit it forced is running. */
    public boolean depositArmed;
    /** Items mined since the manager last reset it. */
    public int farmedCount;

    private final int ax, ay, az;
    /** Cells of the current level in digging order: shaft downwards, then the tunnels arm by arm. */
    private final List<BlockPos> plan = new ArrayList<>();
    private int depthLevel = -1, cursor, digTicks;

    public VRMinerShaftGoal(MinerEntity miner, BlockPos anchor) {
        this.miner = miner;
        this.anchor = anchor.m_7949_();
        ax = anchor.m_123341_();
        ay = anchor.m_123342_();
        az = anchor.m_123343_();
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!miner.m_6084_()) return false;
        if (offDuty()) return underground(); // climb out first
        return has(s -> String.valueOf(ProductionYields.itemId(s)).endsWith("_pickaxe")) && target() != null;
    }

    @Override
    public void m_8056_() {
        cursor = 0;
        digTicks = 0;
    }

    @Override
    public void m_8041_() {
        miner.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        if (offDuty()) {
            reach(new BlockPos(ax, ay + 1, az));
            return;
        }
        BlockPos t = target();
        if (t == null) return;
        boolean shaft = t.m_123341_() == ax && t.m_123343_() == az;
        BlockPos stand = shaft ? t.m_7494_() : new BlockPos(t.m_123341_() - Integer.signum(t.m_123341_() - ax),
                floorY(depthLevel), t.m_123343_() - Integer.signum(t.m_123343_() - az));
        if (!reach(stand)) {
            digTicks = 0;
            return;
        }
        if (shaft && !has(s -> s.m_150930_(Items.f_41963_))) return; // no ladder to hang: wait for the top-up
        if (++digTicks < DIG_TICKS) return;
        digTicks = 0;
        Level level = miner.m_9236_();
        dig(t);
        if (shaft) {
            if (miner.takeOne(Items.f_41963_)) level.m_7731_(t, ladder(level, t), 3);
            BlockPos up = t.m_7494_(); // an open shaft mouth gets its ladder too, or the way out ends below it
            if (up.m_123342_() <= ay && level.m_8055_(up).m_60795_() && miner.takeOne(Items.f_41963_)) level.m_7731_(up, ladder(level, up), 3);
        } else {
            for (Direction d : Direction.values()) if (path(level.m_8055_(t.m_121945_(d))).endsWith("_ore")) dig(t.m_121945_(d));
            int dist = Math.abs(t.m_123341_() - ax) + Math.abs(t.m_123343_() - az);
            if (t.m_123342_() == floorY(depthLevel) && dist % TORCH_SPACING == 0 && miner.takeOne(Items.f_42000_)) {
                level.m_7731_(t, Blocks.f_50081_.m_49966_(), 3);
            }
        }
        cursor++;
    }

    private boolean offDuty() {
        return miner.forcedDeposit || miner.getShouldRest() || miner.getShouldFollow() || miner.getHunger() <= 0;
    }

    private boolean underground() {
        return miner.m_20186_() < ay + 0.99; // below the surface floor
    }

    private boolean inShaft() {
        return Math.abs(miner.m_20185_() - ax - 0.5) < 0.6 && Math.abs(miner.m_20189_() - az - 0.5) < 0.6;
    }

    private int floorY(int level) {
        return ay - SHAFT_DEPTH - level * LEVEL_STEP;
    }

    /** Next cell to dig, building the next level's plan when this one is done; null when the mine is exhausted. */
    private BlockPos target() {
        Level level = miner.m_9236_();
        while (true) {
            if (depthLevel < 0 || cursor >= plan.size()) {
                int floor = floorY(depthLevel + 1);
                if (floor - 2 <= level.m_141937_()) return null;
                int top = depthLevel < 0 ? ay : floorY(depthLevel) - 1;
                depthLevel++;
                cursor = 0;
                plan.clear();
                for (int y = top; y >= floor; y--) plan.add(new BlockPos(ax, y, az));
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    for (int k = 1; k <= TUNNEL_LENGTH; k++) {
                        for (int h = 0; h < 2; h++) plan.add(new BlockPos(ax + d.m_122429_() * k, floor + h, az + d.m_122431_() * k));
                    }
                }
            }
            BlockPos p = plan.get(cursor);
            BlockState s = level.m_8055_(p);
            if (!s.m_60812_(level, p).m_83281_() && !s.m_60713_(Blocks.f_50155_)) return p;
            cursor++;
        }
    }

    /** Moves toward the stand position: climbs the shaft ladder, walks the tunnels through the foot of
     *  the shaft, or walks to the shaft mouth from above. True once there. */
    private boolean reach(BlockPos stand) {
        int sx = stand.m_123341_(), sy = stand.m_123342_(), sz = stand.m_123343_();
        boolean shaftStand = sx == ax && sz == az;
        if (inShaft()) {
            double y = miner.m_20186_();
            if (Math.abs(y - sy) > 0.01) {
                miner.m_21573_().m_26573_();
                miner.m_6034_(ax + 0.5, y + Math.max(-CLIMB_PER_TICK, Math.min(CLIMB_PER_TICK, sy - y)), az + 0.5);
                return false;
            }
            if (shaftStand) return true;
            walk(stand);
            return false;
        }
        if (!underground()) {
            walk(new BlockPos(ax, ay + 1, az));
            return false;
        }
        BlockPos feet = miner.m_20183_();
        boolean sameArm = !shaftStand && feet.m_123342_() == sy
                && Integer.signum(feet.m_123341_() - ax) == Integer.signum(sx - ax)
                && Integer.signum(feet.m_123343_() - az) == Integer.signum(sz - az);
        if (sameArm && feet.m_123341_() == sx && feet.m_123343_() == sz) return true;
        walk(sameArm ? stand : new BlockPos(ax, feet.m_123342_(), az));
        return false;
    }

    private void walk(BlockPos p) {
        if (miner.m_21573_().m_26571_()) miner.m_21573_().m_26519_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 1.0);
    }

    /** Breaks the block and stores what it drops. */
    private void dig(BlockPos p) {
        Level level = miner.m_9236_();
        Item drop = dropOf(level.m_8055_(p));
        level.m_7471_(p, false);
        if (drop != null) {
            miner.addToStorage(new ItemStack(drop));
            farmedCount++;
        }
    }

    /** Mining drop: ores give their raw item, stone cobblestone, anything else its own item. */
    private static Item dropOf(BlockState s) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(s.m_60734_());
        if (id == null) return null;
        String p = id.m_135815_();
        if (p.endsWith("_ore")) {
            String ore = p.replace("deepslate_", "").replace("_ore", "");
            p = switch (ore) {
                case "iron", "copper", "gold" -> "raw_" + ore;
                case "lapis" -> "lapis_lazuli";
                default -> ore;
            };
        } else if (p.equals("stone") || p.equals("deepslate")) {
            p = p.equals("stone") ? "cobblestone" : "cobbled_deepslate";
        } else if (p.equals("grass_block")) {
            p = "dirt";
        }
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation(id.m_135827_(), p));
    }

    private static String path(BlockState s) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(s.m_60734_());
        return id == null ? "" : id.m_135815_();
    }

    /** A ladder hung on the first solid wall around the cell. */
    private static BlockState ladder(Level level, BlockPos p) {
        Direction facing = Direction.NORTH;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (level.m_8055_(p.m_121945_(d)).m_60838_(level, p.m_121945_(d))) {
                facing = d.m_122424_();
                break;
            }
        }
        return Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, facing);
    }

    private boolean has(Predicate<ItemStack> match) {
        SimpleContainer inv = miner.getInventory();
        for (int i = 0; i < inv.m_6643_(); i++) if (match.test(inv.m_8020_(i))) return true;
        return false;
    }
}
