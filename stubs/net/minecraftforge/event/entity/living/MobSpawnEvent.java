// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

// A mob spawning at a position.
public abstract class MobSpawnEvent extends EntityEvent {
    private final Mob mob;
    private final ServerLevelAccessor level;
    private final double x;
    private final double y;
    private final double z;

    protected MobSpawnEvent(Mob mob, ServerLevelAccessor level, double x, double y, double z) {
        super(mob);
        this.mob = mob;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Mob getEntity() {
        return mob;
    }

    public ServerLevelAccessor getLevel() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    // Is this position allowed? DENY rejects it, ALLOW skips the usual checks, DEFAULT runs them.
    @Event.HasResult
    public static class PositionCheck extends MobSpawnEvent {
        public PositionCheck(Mob mob, ServerLevelAccessor level, double x, double y, double z) {
            super(mob, level, x, y, z);
        }
    }

    // Before the mob's own finalizeSpawn; cancelled skips it, setSpawnCancelled(true) keeps the mob out of the world.
    @Cancelable
    public static class FinalizeSpawn extends MobSpawnEvent {
        private boolean spawnCancelled;

        public FinalizeSpawn(Mob mob, ServerLevelAccessor level, double x, double y, double z) {
            super(mob, level, x, y, z);
        }

        public void setSpawnCancelled(boolean cancel) {
            spawnCancelled = cancel;
            getEntity().setSpawnCancelled(cancel);
        }

        public boolean isSpawnCancelled() {
            return spawnCancelled;
        }
    }
}
