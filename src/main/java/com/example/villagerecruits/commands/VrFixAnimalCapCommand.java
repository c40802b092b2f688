/*
 * Compares animal_hard_cap with the larger of sheep_max_before_slaughter and cows_per_pen. Only
 * when the cap is not above that does it set a new cap in the live config and save it to its file.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.config.VRConfig;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /vrfixanimalcap: raises animal_hard_cap above the pen slaughter thresholds and saves the config. */
public class VrFixAnimalCapCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrfixanimalcap").requires(s -> s.m_6761_(2))
            .executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        ForgeConfigSpec.IntValue cap = VRConfig.COMMON.ANIMAL_HARD_CAP;
        int slaughter = Math.max(VRConfig.COMMON.SHEEP_MAX_BEFORE_SLAUGHTER.get(), VRConfig.COMMON.COWS_PER_PEN.get());
        if (cap.get() > slaughter) return fail(src, "animal_hard_cap (" + cap.get() + ") is already above " + slaughter + ".");
        // The new cap is at least the option's default and one above the threshold: cap 8 with
        // threshold 10 becomes max(24, 11) = 24, and a threshold of 30 gives 31.
        int fixed = Math.max(cap.getDefault(), slaughter + 1);
        cap.set(fixed);
        cap.save();
        return ok(src, "animal_hard_cap set to " + fixed + " and saved.");
    }
}
