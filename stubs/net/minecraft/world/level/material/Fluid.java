// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.material;

/** A fluid type. */
public final class Fluid {

    public static final Fluid EMPTY = new Fluid("empty");
    public static final Fluid WATER = new Fluid("water");
    public static final Fluid LAVA = new Fluid("lava");

    private final String name;

    private Fluid(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
