/*
 * Sells recruit soldiers to a player through clickable chat lines from the faction leader.
 * openHireMenu lists each available soldier type with its price, and openGroupSelection lists the
 * player's groups for one type. Each button runs a "/village_leader hire" command with the type id
 * and, from the group list, a group UUID or "none". hire checks everything again, spawns the
 * recruit beside the player, hands it to the recruits mod's recruiting step and credits any buy
 * tax to the faction treasury. buyerCost and taxCost split the price so that the menu, the
 * recruit's recorded cost and the treasury credit agree.
 */
package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.economy.merchant.MerchantPricing;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.events.ExtraClassesCompat;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.CommandEvents;
import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

public final class LeaderHireManager {

    /**
     * Group argument meaning "no group"; it is matched case-insensitively in hire and is also what
     * the "[No group]" button sends.
     */
    private static final String NO_GROUP = "none";

    /**
     * Cost and availability are suppliers, so the config values and mod-presence flags are read
     * each time they are used rather than once when the class loads.
     */
    private static final class HireOption {
        final String id;
        final String label;
        /** Base recruit cost (emeralds), before any buy tax. */
        final Supplier<Integer> cost;
        final Supplier<Boolean> available;
        HireOption(String id, String label, Supplier<Integer> cost, Supplier<Boolean> available) {
            this.id = id;
            this.label = label;
            this.cost = cost;
            this.available = available;
        }
    }

    /**
     * List order is menu order, and an id is also the entity path looked up in the "recruits"
     * namespace, so ids must match that mod's entity names.
     */
    private static final List<HireOption> OPTIONS = new ArrayList<>();

    static {
        OPTIONS.add(new HireOption("recruit", "Recruit", () -> VRConfig.COMMON.LEADER_HIRE_COST_RECRUIT.get(), () -> true));
        OPTIONS.add(new HireOption("recruit_shieldman", "Shieldman", () -> VRConfig.COMMON.LEADER_HIRE_COST_SHIELDMAN.get(), () -> true));
        OPTIONS.add(new HireOption("bowman", "Bowman", () -> VRConfig.COMMON.LEADER_HIRE_COST_BOWMAN.get(), () -> true));
        OPTIONS.add(new HireOption("crossbowman", "Crossbowman", () -> VRConfig.COMMON.LEADER_HIRE_COST_CROSSBOWMAN.get(), () -> true));
        OPTIONS.add(new HireOption("nomad", "Nomad", () -> VRConfig.COMMON.LEADER_HIRE_COST_NOMAD.get(), () -> true));
        OPTIONS.add(new HireOption("horseman", "Horseman", () -> VRConfig.COMMON.LEADER_HIRE_COST_HORSEMAN.get(), () -> true));
        // Captain and Siege Engineer are offered and hireable only while their compat flags are
        // true; otherwise the menu skips them and hire refuses them.
        OPTIONS.add(new HireOption("captain", "Captain", () -> VRConfig.COMMON.LEADER_HIRE_COST_CAPTAIN.get(), () -> ExtraClassesCompat.CAPTAIN_MOD_PRESENT));
        OPTIONS.add(new HireOption("siege_engineer", "Siege Engineer", () -> VRConfig.COMMON.LEADER_HIRE_COST_SIEGE_ENGINEER.get(), () -> ExtraClassesCompat.SIEGE_MOD_PRESENT));
    }

    private LeaderHireManager() {}

    /**
     * With interaction disabled it returns silently; with hiring disabled or no faction it
     * explains why in chat.
     */
    public static void openHireMenu(ServerPlayer player) {
        if (player == null) return;
        if (!VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return;
        if (!VRConfig.COMMON.LEADER_HIRE_ENABLED.get()) {
            player.m_213846_(leaderLine("I have no soldiers to sell."));
            return;
        }
        VillageFaction faction = VillageFactionManager.getFactionForPlayer(player);
        if (faction == null) {
            player.m_213846_(leaderLine("You are not one of ours."));
            return;
        }
        player.m_213846_(leaderLine("These soldiers will fight for you. Pick your coin's worth:"));
        for (HireOption opt : OPTIONS) {
            if (!opt.available.get()) continue;
            // The price shown comes from buyerCost, the same value hire later sets on the recruit,
            // so a non-leader sees the tax included.
            int cost = buyerCost(faction, player, opt);
            MutableComponent line = Component.m_237113_("  ")
                    .m_7220_(button("[" + opt.label + "]", ChatFormatting.AQUA,
                            "/village_leader hire " + opt.id, "Hire a " + opt.label + " for " + cost + " emeralds"))
                    .m_7220_(Component.m_237113_(" - " + cost + " emeralds").m_130940_(ChatFormatting.GREEN));
            player.m_213846_(line);
        }
    }

    /**
     * typeId is checked against OPTIONS here, but groups are only listed, not checked; hire does
     * that check when a button is clicked.
     */
    public static void openGroupSelection(ServerPlayer player, String typeId) {
        if (player == null || typeId == null) return;
        if (!VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return;
        if (!VRConfig.COMMON.LEADER_HIRE_ENABLED.get()) {
            player.m_213846_(leaderLine("I have no soldiers to sell."));
            return;
        }
        VillageFaction faction = VillageFactionManager.getFactionForPlayer(player);
        if (faction == null) {
            player.m_213846_(leaderLine("You are not one of ours."));
            return;
        }
        HireOption opt = findOption(typeId);
        if (opt == null || !opt.available.get()) {
            player.m_213846_(leaderLine("I cannot get you one of those."));
            return;
        }
        List<RecruitsGroup> groups = RecruitEvents.recruitsGroupsManager.getPlayerGroups(player);
        player.m_213846_(leaderLine("Which group should the " + opt.label + " join?"));
        for (RecruitsGroup g : groups) {
            MutableComponent line = Component.m_237113_("  ")
                    .m_7220_(button("[" + g.getName() + "]", ChatFormatting.AQUA,
                            "/village_leader hire " + typeId + " " + g.getUUID(),
                            "Assign the " + opt.label + " to \"" + g.getName() + "\""))
                    .m_7220_(Component.m_237113_(" (" + g.getSize() + ")").m_130940_(ChatFormatting.GRAY));
            player.m_213846_(line);
        }
        // The "[No group]" button is always added, so a player with no groups still gets one
        // choice.
        player.m_213846_(Component.m_237113_("  ")
                .m_7220_(button("[No group]", ChatFormatting.GRAY,
                        "/village_leader hire " + typeId + " " + NO_GROUP,
                        "Keep the " + opt.label + " ungrouped")));
    }

    /**
     * Repeats every check from the menus because the command can be typed directly. Unlike the
     * menus, it returns silently when hiring is disabled.
     */
    public static void hire(ServerPlayer player, String typeId, String groupArg) {
        if (player == null || typeId == null) return;
        if (!VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return;
        if (!VRConfig.COMMON.LEADER_HIRE_ENABLED.get()) return;

        ServerLevel level = player.m_284548_();
        VillageFaction faction = VillageFactionManager.getFactionForPlayer(player);
        if (faction == null) {
            player.m_213846_(leaderLine("You are not one of ours."));
            return;
        }
        HireOption opt = findOption(typeId);
        if (opt == null || !opt.available.get()) {
            player.m_213846_(leaderLine("I cannot get you one of those."));
            return;
        }

        RecruitsGroup group = null;
        // A null or "none" argument leaves the recruit ungrouped; anything else must be a UUID of
        // one of the player's own groups.
        if (groupArg != null && !groupArg.equalsIgnoreCase(NO_GROUP)) {
            UUID gid;
            try {
                gid = UUID.fromString(groupArg);
            } catch (IllegalArgumentException e) {
                player.m_213846_(leaderLine("That's not one of your groups."));
                return;
            }
            for (RecruitsGroup g : RecruitEvents.recruitsGroupsManager.getPlayerGroups(player)) {
                if (g.getUUID().equals(gid)) { group = g; break; }
            }
            // A malformed UUID and a UUID of someone else's group get the same reply.
            if (group == null) {
                player.m_213846_(leaderLine("That's not one of your groups."));
                return;
            }
        }

        EntityType<?> rawType = ForgeRegistries.ENTITY_TYPES.getValue(
                ResourceLocation.fromNamespaceAndPath("recruits", opt.id));
        if (rawType == null) {
            player.m_213846_(leaderLine("I cannot get you one of those."));
            return;
        }
        EntityType<? extends AbstractRecruitEntity> type = (EntityType<? extends AbstractRecruitEntity>) rawType;
        AbstractRecruitEntity recruit = type.m_20615_(level);
        if (recruit == null) {
            player.m_213846_(leaderLine("I cannot get you one of those."));
            return;
        }

        try {
            // initSpawn is called by reflection and any failure is ignored, so a type without that
            // method is still hired, just without it.
            recruit.getClass().getMethod("initSpawn").invoke(recruit);
        } catch (Exception ignored) {}

        // Buyer price is set before recruiting.
        recruit.setCost(buyerCost(faction, player, opt));

        BlockPos p = player.m_20183_();
        // Places the recruit 1.5 blocks from the centre of the player's block at a random angle;
        // for angle 0 that gives x = p.x + 2.0 and z = p.z + 0.5, with a random yaw from 0 to 360.
        double angle = level.f_46441_.m_188500_() * Math.PI * 2;
        recruit.m_7678_(p.m_123341_() + 0.5 + Math.cos(angle) * 1.5, p.m_123342_(), p.m_123343_() + 0.5 + Math.sin(angle) * 1.5,
                level.f_46441_.m_188501_() * 360f, 0f);

        boolean hired = CommandEvents.handleRecruiting(player, group, recruit, true);
        // A refused recruitment discards the entity, which has not been added to the level yet,
        // and ends without a chat line.
        if (!hired) {
            recruit.m_146870_();
            return;
        }
        recruit.setFollowState(1); // follow the player until moved to a group
        // The entity joins the world only after recruiting succeeds.
        level.m_7967_(recruit);

        // Route the recruit buy tax to the treasury of the nearest faction center.
        int tax = taxCost(faction, player, opt);
        if (tax > 0) {
            BlockPos nearest = VillageFactionManager.getNearestCenterOfFaction(level, faction, player.m_20183_());
            // With no center of the faction found, the tax is not credited anywhere.
            if (nearest != null) {
                VillageMerchantManager.creditTax(level, VillageFaction.centerKey(nearest), tax);
            }
        }

        String where = group != null ? " Sent to \"" + group.getName() + "\"." : "";
        player.m_213846_(leaderLine("A fine " + opt.label + " for you. Lead them well." + where));
        // Reopening runs all the menu checks again, so the next prices reflect the current config
        // and leader status.
        openHireMenu(player); // show the menu again for another purchase
    }

    private static HireOption findOption(String typeId) {
        // Returns the first option whose id matches exactly (case-sensitive), or null, which every
        // caller treats as an unknown type.
        for (HireOption o : OPTIONS) if (o.id.equals(typeId)) return o;
        return null;
    }

    private static boolean taxApplies(VillageFaction faction) {
        // Tax is charged only when the config switch is on and the faction counts as a player
        // faction in MerchantPricing.
        return VRConfig.COMMON.RECRUIT_BUY_TAX_ENABLED.get() && MerchantPricing.isPlayerFaction(faction);
    }

    /** Total buyer price — base recruit cost plus the faction recruit buy tax. Matches what the recruit records. */
    private static int buyerCost(VillageFaction faction, ServerPlayer player, HireOption opt) {
        // For base 10 and a faction tax of 3: a non-leader pays 13 and a leader pays 10; with the
        // tax off, both pay 10.
        int base = opt.cost.get();
        if (!taxApplies(faction)) return base;
        boolean leader = LeaderInteractionManager.isFactionLeader(player, faction.id);
        return base + (leader ? 0 : MerchantData.recruitTaxFor(faction.id, opt.id));
    }

    /** Per-recruit tax routed to the faction treasury (0 when the buy tax is off or it's the leader themselves). */
    private static int taxCost(VillageFaction faction, ServerPlayer player, HireOption opt) {
        // Uses the same tests as buyerCost, so buyerCost minus the base always equals this value;
        // with base 10 and tax 3, a non-leader credits 3.
        if (!taxApplies(faction)) return 0;
        boolean leader = LeaderInteractionManager.isFactionLeader(player, faction.id);
        return leader ? 0 : MerchantData.recruitTaxFor(faction.id, opt.id);
    }

    private static MutableComponent leaderLine(String text) {
        return Component.m_237113_("[Leader] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(text).m_130940_(ChatFormatting.YELLOW));
    }

    /**
     * Makes a coloured chat label that runs the given command when clicked and shows the hover
     * text when pointed at.
     */
    private static MutableComponent button(String label, ChatFormatting color, String command, String hover) {
        return Component.m_237113_(label).m_130948_(Style.f_131099_
                .m_131140_(color)
                .m_131136_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(hover))));
    }
}
