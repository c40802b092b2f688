// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.effect;

/** A status effect. */
public class MobEffect {

    private final String name;

    public MobEffect(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
