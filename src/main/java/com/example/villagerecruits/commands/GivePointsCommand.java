/*
 * Adds a positive amount to one of the two point counters of the caller's own faction, chosen by
 * the kind word. It then calls m_77762_ on the level's VillageFactionSaveData and replies with
 * both totals. The sum is capped at Integer.MAX_VALUE instead of wrapping around.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /give_points economy|expansion &lt;amount&gt;: adds points to the caller's faction. */
public class GivePointsCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("give_points").requires(s -> s.m_6761_(2))
            .then(Commands.m_82129_("kind", StringArgumentType.string())
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer())
                    .executes(c -> run(c.getSource(), StringArgumentType.getString(c, "kind"),
                        IntegerArgumentType.getInteger(c, "amount"))))));
    }

    private static int run(CommandSourceStack src, String kind, int amount) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        VillageFaction f = ownFaction(src, sp); if (f == null) return 0;
        // kind is a free string argument, so its value is checked here; anything other than
        // economy or expansion is refused before any field changes.
        boolean eco = kind.equals("economy");
        if (!eco && !kind.equals("expansion")) return fail(src, "Kind must be economy or expansion.");
        // Amounts below 1 are refused, so this command never lowers points.
        if (amount < 1) return fail(src, "Amount must be at least 1.");
        if (eco) f.economyPoints = plus(f.economyPoints, amount);
        else f.expansionPoints = plus(f.expansionPoints, amount);
        // Runs only after a field has actually changed, since every refusal returned earlier.
        VillageFactionSaveData.get(sp.m_284548_()).m_77762_();
        return ok(src, f.id + " now has " + f.economyPoints + " economy and " + f.expansionPoints + " expansion points.");
    }

    /**
     * Adds in long so the sum cannot overflow, then caps only the upper bound: 2147483000 plus
     * 1000 gives 2147484000 as a long, which is clamped to 2147483647.
     */
    private static int plus(int a, int b) {
        return (int) Math.min(Integer.MAX_VALUE, (long) a + b);
    }
}
