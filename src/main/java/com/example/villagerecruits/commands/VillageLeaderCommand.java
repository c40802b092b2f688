/*
 * Registers the /village_leader command tree with Brigadier and routes each branch to a small
 * handler that hands the work to LeaderInteractionManager, LeaderHireManager,
 * PlayerRebellionManager or PlayerDiplomacyConsent. Every handler has the same shape. asPlayer
 * either returns the calling ServerPlayer or reports an error to the source and yields null, in
 * which case the handler returns 0. Otherwise the handler makes exactly one manager call and
 * returns 1. The handlers do no checking of their own beyond the player check, so strings, ints
 * and booleans reach the managers exactly as Brigadier parsed them.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.diplomacy.LeaderHireManager;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.diplomacy.PlayerDiplomacyConsent;
import com.example.villagerecruits.rebellion.PlayerRebellionManager;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * Player commands for talking to a village leader:
 *
 * <pre>
 *   /village_leader food                         — give food
 *   /village_leader warlist                      — list war targets
 *   /village_leader war &lt;faction&gt;               — request war on a faction
 *   /village_leader rebel                        — request a rebellion
 *   /village_leader diplomacy accept|refuse &lt;id&gt; — answer a diplomacy request
 *   /village_leader orders                       — open the orders
 *   /village_leader autoattack|autoexpand &lt;on&gt;
 *   /village_leader perms                        — open the permissions
 *   /village_leader breakperm|chestperm &lt;player&gt; &lt;on&gt;
 *   /village_leader hire [&lt;type&gt; [&lt;group&gt;]]
 * </pre>
 */
public class VillageLeaderCommand {

    /**
     * The nesting of then calls fixes which arguments each handler receives. An executes placed on
     * an intermediate node makes that shorter form a complete command on its own.
     */
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("village_leader")
            .then(Commands.m_82127_("food").executes(c -> food(c.getSource())))
            .then(Commands.m_82127_("warlist").executes(c -> warlist(c.getSource())))
            .then(Commands.m_82127_("war").then(Commands.m_82129_("faction", StringArgumentType.string())
                .executes(c -> war(c.getSource(), StringArgumentType.getString(c, "faction")))))
            .then(Commands.m_82127_("rebel").executes(c -> rebel(c.getSource())))
            .then(Commands.m_82127_("diplomacy")
                .then(Commands.m_82127_("accept").then(Commands.m_82129_("id", IntegerArgumentType.integer())
                    .executes(c -> diplomacy(c.getSource(), IntegerArgumentType.getInteger(c, "id"), true))))
                .then(Commands.m_82127_("refuse").then(Commands.m_82129_("id", IntegerArgumentType.integer())
                    .executes(c -> diplomacy(c.getSource(), IntegerArgumentType.getInteger(c, "id"), false)))))
            .then(Commands.m_82127_("orders").executes(c -> orders(c.getSource())))
            .then(Commands.m_82127_("autoattack").then(Commands.m_82129_("on", BoolArgumentType.bool())
                .executes(c -> autoAttack(c.getSource(), BoolArgumentType.getBool(c, "on")))))
            .then(Commands.m_82127_("autoexpand").then(Commands.m_82129_("on", BoolArgumentType.bool())
                .executes(c -> autoExpand(c.getSource(), BoolArgumentType.getBool(c, "on")))))
            .then(Commands.m_82127_("perms").executes(c -> perms(c.getSource())))
            .then(Commands.m_82127_("breakperm")
                .then(Commands.m_82129_("player", StringArgumentType.string())
                    .then(Commands.m_82129_("on", BoolArgumentType.bool())
                        .executes(c -> breakPerm(c.getSource(),
                            StringArgumentType.getString(c, "player"),
                            BoolArgumentType.getBool(c, "on"))))))
            .then(Commands.m_82127_("chestperm")
                .then(Commands.m_82129_("player", StringArgumentType.string())
                    .then(Commands.m_82129_("on", BoolArgumentType.bool())
                        .executes(c -> chestPerm(c.getSource(),
                            StringArgumentType.getString(c, "player"),
                            BoolArgumentType.getBool(c, "on"))))))
            .then(Commands.m_82127_("hire").executes(c -> hireMenu(c.getSource()))
                .then(Commands.m_82129_("type", StringArgumentType.string())
                    .executes(c -> chooseGroup(c.getSource(),
                        StringArgumentType.getString(c, "type")))
                    .then(Commands.m_82129_("group", StringArgumentType.string())
                        .executes(c -> hire(c.getSource(),
                            StringArgumentType.getString(c, "type"),
                            StringArgumentType.getString(c, "group")))))));
    }

    /**
     * The result 1 is returned whenever a player ran the command, whatever the manager call did; 0
     * comes only from the player check failing.
     */
    private static int food(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        LeaderInteractionManager.giveFood(sp);
        return 1;
    }
    private static int warlist(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        LeaderInteractionManager.sendWarTargets(sp);
        return 1;
    }
    private static int war(CommandSourceStack src, String fac) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        LeaderInteractionManager.requestWar(sp, fac);
        return 1;
    }
    private static int rebel(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        PlayerRebellionManager.requestRebellion(sp);
        return 1;
    }
    /**
     * accept is true from the accept branch and false from the refuse branch; the id reaches
     * PlayerDiplomacyConsent.respond unchanged.
     */
    private static int diplomacy(CommandSourceStack src, int id, boolean accept) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        PlayerDiplomacyConsent.respond(sp, id, accept);
        return 1;
    }
    private static int orders(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        LeaderInteractionManager.openOrders(sp);
        return 1;
    }
    private static int autoAttack(CommandSourceStack src, boolean on) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        LeaderInteractionManager.setAutoAttack(sp, on);
        return 1;
    }
    private static int autoExpand(CommandSourceStack src, boolean on) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        LeaderInteractionManager.setAutoExpand(sp, on);
        return 1;
    }
    private static int perms(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        LeaderInteractionManager.openPermissions(sp);
        return 1;
    }
    private static int breakPerm(CommandSourceStack src, String name, boolean on) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        LeaderInteractionManager.setBreakPermission(sp, name, on);
        return 1;
    }
    private static int chestPerm(CommandSourceStack src, String name, boolean on) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        LeaderInteractionManager.setChestPermission(sp, name, on);
        return 1;
    }
    private static int hireMenu(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        LeaderHireManager.openHireMenu(sp);
        return 1;
    }
    /**
     * The typed type argument is passed on as commandId, the same value hire later receives
     * together with the chosen group.
     */
    private static int chooseGroup(CommandSourceStack src, String commandId) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        LeaderHireManager.openGroupSelection(sp, commandId);
        return 1;
    }
    private static int hire(CommandSourceStack src, String commandId, String groupId) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        LeaderHireManager.hire(sp, commandId, groupId);
        return 1;
    }

    /**
     * Only a ServerPlayer returned by m_81373_ passes. For any other value the message goes to
     * m_81352_ on the source and null is returned, which every caller turns into a result of 0.
     */
    private static ServerPlayer asPlayer(CommandSourceStack src) {
        if (src.m_81373_() instanceof ServerPlayer sp) return sp;
        src.m_81352_(Component.m_237113_("Only a player can talk to a village leader."));
        return null;
    }
}
