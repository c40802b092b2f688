// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.effect;

public final class MobEffects {

    private MobEffects() {
    }

    /** GLOWING */
    public static final MobEffect f_19619_ = new MobEffect();
}
