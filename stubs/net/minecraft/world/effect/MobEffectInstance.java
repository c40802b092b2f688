// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.effect;

/** An effect on an entity for some ticks. */
public class MobEffectInstance {

    private final MobEffect effect;
    private int duration;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible,
            boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
    }

    public MobEffect getEffect() {
        return effect;
    }

    /** Counts one tick down; false once expired. */
    public boolean tick() {
        return --duration > 0;
    }
}
