/*
 * Registers /vrprofiler with two forms: the bare command flips VRProfiler's enabled flag, and the
 * report subcommand sends every line of VRProfiler.report as its own message.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.profiler.VRProfiler;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /vrprofiler: switches the tick profiler on (fresh sample) or off; /vrprofiler report: time per section. */
public class VrProfilerCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrprofiler").requires(s -> s.m_6761_(2))
            .executes(c -> toggle(c.getSource()))
            .then(Commands.m_82127_("report").executes(c -> report(c.getSource()))));
    }

    private static int toggle(CommandSourceStack src) {
        VRProfiler.setEnabled(!VRProfiler.isEnabled());
        // isEnabled is read again after setEnabled, so the reply names the state now in force.
        return ok(src, VRProfiler.isEnabled() ? "VR profiler ON: sampling from now." : "VR profiler OFF; /vrprofiler report shows the sample.");
    }

    private static int report(CommandSourceStack src) {
        // Returns 1 even when the report has no lines.
        VRProfiler.report().forEach(line -> ok(src, line));
        return 1;
    }
}
