// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** What caused some damage. */
public class DamageSource {

    private final Entity causing;

    /** Damage the entity (or nothing, for null) is responsible for. */
    public DamageSource(Entity causing) {
        this.causing = causing;
    }

    /** Damage dealt in melee by a mob or player. */
    public static DamageSource attack(Entity attacker) {
        return new DamageSource(attacker);
    }

    /** getEntity: the responsible entity, or null. */
    public Entity m_7639_() {
        return causing;
    }
}
