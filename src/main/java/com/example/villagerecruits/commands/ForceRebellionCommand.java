/*
 * Checks that the fraction is in range, then passes it with the caller's level and position to
 * VillageRebellionManager.forceRebellion. The returned message is sent back as a success or a
 * failure depending on its prefix.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.rebellion.VillageRebellionManager;
import com.mojang.brigadier.arguments.DoubleArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /force_rebellion &lt;fraction&gt;: that share of the nearest AI village's garrison rebels now. */
public class ForceRebellionCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("force_rebellion").requires(s -> s.m_6761_(2))
            .then(Commands.m_82129_("fraction", DoubleArgumentType.doubleArg())
                .executes(c -> run(c.getSource(), DoubleArgumentType.getDouble(c, "fraction")))));
    }

    private static int run(CommandSourceStack src, double fraction) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        // Written as a negated range so that NaN is refused as well; for example, 0 and 1.5 fail
        // and 0.25 passes.
        if (!(fraction > 0 && fraction <= 1)) return fail(src, "The fraction must be above 0 and at most 1.");
        String msg = VillageRebellionManager.forceRebellion(sp.m_284548_(), sp.m_20183_(), fraction);
        // Success is recognised only by the prefix "Rebellion forced", so rewording that message
        // in forceRebellion would turn every success into a failure reply with result 0.
        return msg.startsWith("Rebellion forced") ? ok(src, msg) : fail(src, msg);
    }
}
