/*
 * Checks that the expansion search_radius is above min_distance. When it is not, it sets and saves
 * a search radius 200 blocks beyond min_distance, or reports that min_distance leaves no room.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.config.VRConfig;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /vrfixexpansiondist: raises the expansion search radius above the minimum distance and saves the config. */
public class VrFixExpansionDistCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrfixexpansiondist").requires(s -> s.m_6761_(2))
            .executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        ForgeConfigSpec.IntValue search = VRConfig.COMMON.EXPANSION_SEARCH_RADIUS;
        int min = VRConfig.COMMON.EXPANSION_MIN_DISTANCE.get();
        if (search.get() > min) return fail(src, "search_radius (" + search.get() + ") is already above min_distance (" + min + ").");
        // min + 200 is what the search falls back to; 10000 is the option's maximum.
        int fixed = Math.min(min + 200, 10_000);
        // The 10000 cap can leave nothing above min: min 192 gives 392, min 9900 gives 10000, and
        // min 10000 gives 10000, which this check refuses.
        if (fixed <= min) return fail(src, "min_distance (" + min + ") is at its maximum; lower it in the config.");
        search.set(fixed);
        search.save();
        return ok(src, "Expansion search_radius set to " + fixed + " and saved.");
    }
}
