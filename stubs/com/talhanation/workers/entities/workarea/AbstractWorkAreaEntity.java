// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers.entities.workarea;

import java.util.UUID;
import java.util.function.Predicate;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** A work area (no gravity): a box from the block position, depth along the facing, width clockwise, height up;
 *  an owner, and a team whose members may use it with team access. */
public abstract class AbstractWorkAreaEntity extends Entity {

    /** The box, computed on demand; null after a change. */
    public AABB area;
    private Direction facing = Direction.SOUTH;
    private int width = 5;
    private int depth = 5;
    private int height = 3;
    private UUID playerUUID;
    private String playerName = "";
    private String teamStringID;
    private boolean teamAccess;

    protected AbstractWorkAreaEntity(EntityType<? extends AbstractWorkAreaEntity> type, Level level) { super(type, level); }

    public AABB getArea() {
        if (area == null) {
            BlockPos o = m_20183_();
            BlockPos far = o.m_5484_(facing, depth - 1).m_5484_(facing.m_122427_(), width - 1).m_6630_(height - 1);
            area = new AABB(Math.min(o.m_123341_(), far.m_123341_()), o.m_123342_(), Math.min(o.m_123343_(), far.m_123343_()),
                    Math.max(o.m_123341_(), far.m_123341_()) + 1, far.m_123342_() + 1, Math.max(o.m_123343_(), far.m_123343_()) + 1);
        }
        return area;
    }

    /** The first position in the box, from the top layer down, that matches. */
    public BlockPos find(Predicate<BlockPos> test) {
        AABB box = getArea();
        for (int y = (int) box.maxY - 1; y >= box.minY; y--) {
            for (int x = (int) box.minX; x < box.maxX; x++) {
                for (int z = (int) box.minZ; z < box.maxZ; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (test.test(p)) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /** The worker's owner owns the area, or the worker is in the area's team and team access is on. */
    public boolean canWorkHere(AbstractRecruitEntity worker) {
        if (playerUUID != null && playerUUID.equals(worker.getOwnerUUID())) {
            return true;
        }
        return teamAccess && teamStringID != null && worker.m_5647_() != null && teamStringID.equals(worker.m_5647_().m_5758_());
    }

    @Override
    public void m_6034_(double x, double y, double z) {
        super.m_6034_(x, y, z);
        area = null;
    }

    /** Areas only age. */
    @Override
    public void m_8119_() { f_19797_++; }
    public Direction getFacing() { return facing; }

    public void setFacing(Direction facing) {
        this.facing = facing;
        area = null;
    }

    public int getWidthSize() { return width; }

    public void setWidthSize(int width) {
        this.width = width;
        area = null;
    }

    public int getDepthSize() { return depth; }

    public void setDepthSize(int depth) {
        this.depth = depth;
        area = null;
    }

    public void setHeightSize(int height) {
        this.height = height;
        area = null;
    }

    public void setPlayerUUID(UUID id) { this.playerUUID = id; }
    public void setPlayerName(String name) { this.playerName = name; }
    public String getTeamStringID() { return teamStringID; }
    public void setTeamStringID(String team) { this.teamStringID = team; }
    public void setTeamAccess(boolean access) { this.teamAccess = access; }

    @Override
    protected void saveExtra(CompoundTag tag) {
        tag.m_128359_("Facing", facing.name());
        tag.m_128405_("Width", width);
        tag.m_128405_("Depth", depth);
        tag.m_128405_("Height", height);
        if (playerUUID != null) {
            tag.m_128362_("Player", playerUUID);
        }
        tag.m_128359_("PlayerName", playerName);
        if (teamStringID != null) {
            tag.m_128359_("Team", teamStringID);
        }
        tag.m_128379_("TeamAccess", teamAccess);
    }

    @Override
    protected void loadExtra(CompoundTag tag) {
        facing = Direction.valueOf(tag.m_128461_("Facing"));
        width = tag.m_128451_("Width");
        depth = tag.m_128451_("Depth");
        height = tag.m_128451_("Height");
        playerUUID = tag.m_128403_("Player") ? tag.m_128342_("Player") : null;
        playerName = tag.m_128461_("PlayerName");
        teamStringID = tag.m_128441_("Team") ? tag.m_128461_("Team") : null;
        teamAccess = tag.m_128471_("TeamAccess");
        area = null;
    }
}
