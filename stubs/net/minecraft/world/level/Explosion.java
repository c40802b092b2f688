// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

/** A blast: destroys the blocks in its radius that the Detonate event leaves in the list, and hurts entities near it. */
public class Explosion {

    private final Level level;
    private final Entity exploder;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;

    public Explosion(Level level, Entity exploder, double x, double y, double z, float radius) {
        this.level = level;
        this.exploder = exploder;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    /** Forge: the entity that caused the blast, or null. */
    public Entity getExploder() {
        return exploder;
    }

    public void explode() {
        List<BlockPos> blocks = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        BlockPos c = BlockPos.m_274561_(x, y, z);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos p = c.m_7918_(dx, dy, dz);
                    // Every non-air block in the sphere is listed here, whatever its blast
                    // resistance; Minecraft casts rays that resistant blocks weaken.
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && !level.m_8055_(p).m_60795_()) {
                        blocks.add(p);
                    }
                }
            }
        }
        List<Entity> hit = new ArrayList<>(level.m_45976_(Entity.class,
                new AABB(x - radius * 2, y - radius * 2, z - radius * 2, x + radius * 2, y + radius * 2, z + radius * 2)));
        hit.remove(exploder);
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, blocks));
        for (BlockPos p : blocks) {
            level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        }
        for (Entity e : hit) {
            double dist = Math.sqrt(e.m_20275_(x, y, z));
            if (e instanceof LivingEntity living && dist < radius * 2) {
                // Damage here rises linearly to 20 at the centre; Minecraft's also weighs exposure
                // and blast power.
                living.hurt(new DamageSource(exploder), (float) ((1 - dist / (radius * 2)) * 20));
            }
        }
    }
}
