/*
 * Takes a special faction type id as a string argument, resolves it with
 * SpecialFactionManager.byId and arms it for the next brand-new village faction. An unknown id, or
 * the type already armed, fails without changing anything.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.special.SpecialFactionManager;
import com.example.villagerecruits.special.SpecialFactionType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /vrspecial &lt;type&gt;: the next brand-new village faction gets that special type. */
public class VrSpecialCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrspecial").requires(s -> s.m_6761_(2))
            .then(Commands.m_82129_("type", StringArgumentType.string())
                .executes(c -> run(c.getSource(), StringArgumentType.getString(c, "type")))));
    }

    private static int run(CommandSourceStack src, String id) {
        SpecialFactionType t = SpecialFactionManager.byId(id);
        if (t == null) return fail(src, "Unknown special faction type: " + id + ".");
        // The armed type is compared by identity with the resolved one, so only re-arming the same
        // type is refused; any other known type goes straight to armNext.
        if (SpecialFactionManager.armed() == t) return fail(src, id + " is already armed for the next new village faction.");
        SpecialFactionManager.armNext(t);
        return ok(src, "The next new village faction will be " + id + ".");
    }
}
