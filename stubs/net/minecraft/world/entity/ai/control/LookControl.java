// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Turns a mob's head (here: its yaw) toward a point. */
public class LookControl {

    private final Mob mob;
    private double wantedX;
    private double wantedZ;
    private boolean looking;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    /** setLookAt a point */
    public void m_24946_(double x, double y, double z) {
        wantedX = x;
        wantedZ = z;
        looking = true;
    }

    /** setLookAt an entity */
    public void m_24960_(Entity entity, float maxYaw, float maxPitch) {
        m_24946_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
    }

    public void tick() {
        if (looking) {
            mob.m_146922_((float) (Math.toDegrees(Math.atan2(wantedZ - mob.m_20189_(), wantedX - mob.m_20185_())) - 90));
            looking = false;
        }
    }
}
