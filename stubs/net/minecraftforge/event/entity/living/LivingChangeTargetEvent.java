// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

// A mob is about to change its target; cancelled means it keeps the old one.
@Cancelable
public class LivingChangeTargetEvent extends LivingEvent {
    private final LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity originalTarget) {
        super(entity);
        this.newTarget = originalTarget;
    }

    /** The target the mob is about to be given. */
    public LivingEntity getNewTarget() {
        return newTarget;
    }
}
