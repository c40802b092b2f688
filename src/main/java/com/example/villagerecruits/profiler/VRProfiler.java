package com.example.villagerecruits.profiler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tick profiler for the add-on: while enabled, each timed section adds its cost (calls, total and
 * worst nanoseconds); {@link #report()} gives the cost per sampled tick, most expensive first.
 */
public final class VRProfiler {

    private VRProfiler() {}

    private static boolean enabled;
    /** section -> {calls, total ns, max ns} */
    private static final Map<String, long[]> SECTIONS = new LinkedHashMap<>();
    private static long ticks, firstTick = -1, lastTick;

    public static boolean isEnabled() {
        return enabled;
    }

    /** Switches profiling on or off; switching on starts a fresh sample. */
    public static void setEnabled(boolean on) {
        if (on && !enabled) {
            SECTIONS.clear();
            ticks = 0;
            firstTick = -1;
        }
        enabled = on;
    }

    /** Marks one sampled tick. */
    public static void noteTick(long gameTime) {
        if (firstTick < 0) firstTick = gameTime;
        lastTick = gameTime;
        ticks++;
    }

    /** Runs the body always; when enabled, its time is added to the section. */
    public static void time(String section, Runnable body) {
        if (!enabled) {
            body.run();
            return;
        }
        long t0 = System.nanoTime();
        try {
            body.run();
        } finally {
            record(section, System.nanoTime() - t0);
        }
    }

    public static void record(String section, long nanos) {
        if (!enabled) return;
        long[] s = SECTIONS.computeIfAbsent(section, k -> new long[3]);
        s[0]++;
        s[1] += nanos;
        s[2] = Math.max(s[2], nanos);
    }

    /** One line per section: average ms per sampled tick, worst single call, calls. */
    public static List<String> report() {
        List<String> out = new ArrayList<>();
        out.add("VR profiler: " + ticks + " ticks sampled (" + (firstTick < 0 ? 0 : lastTick - firstTick + 1) + " game ticks)");
        long per = Math.max(1, ticks);
        SECTIONS.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue()[1], a.getValue()[1]))
                .forEach(e -> out.add(String.format("%-36s %8.3f ms/tick  max %8.3f ms  %d calls", e.getKey(),
                        e.getValue()[1] / 1e6 / per, e.getValue()[2] / 1e6, e.getValue()[0])));
        return out;
    }
}
