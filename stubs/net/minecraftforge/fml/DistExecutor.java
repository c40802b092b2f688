// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

public class DistExecutor {
    private DistExecutor() {
    }

    // Runs the code for the given side; this one process is both client and server, so it always runs.
    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (dist != null) {
            toRun.get().run();
        }
    }
}
