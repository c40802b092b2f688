// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world;

/** The local difficulty handed to finalizeSpawn (always normal here). */
public class DifficultyInstance {

    private final float effective;

    public DifficultyInstance(float effective) {
        this.effective = effective;
    }

    public float getEffectiveDifficulty() {
        return effective;
    }
}
