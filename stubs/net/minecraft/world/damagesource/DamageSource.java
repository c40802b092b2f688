// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** What caused some damage. */
public class DamageSource {

    private final String type;
    private final Entity direct;
    private final Entity causing;

    public DamageSource(String type, Entity direct, Entity causing) {
        this.type = type;
        this.direct = direct;
        this.causing = causing;
    }

    /** Damage dealt in melee by a mob or player. */
    public static DamageSource attack(Entity attacker) {
        return new DamageSource("attack", attacker, attacker);
    }

    /** getEntity: the responsible entity, or null. */
    public Entity m_7639_() {
        return causing;
    }

    public Entity getDirectEntity() {
        return direct;
    }

    public String type() {
        return type;
    }
}
