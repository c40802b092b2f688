// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits;

import java.util.Optional;
import java.util.function.Function;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;
import com.talhanation.recruits.world.*;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/** Hiring, and the commands that stand for the Recruits screens. */
public class CommandEvents {

    /** The player hires the recruit for getCost() emeralds: it becomes the owner, the recruit joins the player's team
     *  (or leaves its own) and the group, if one is given. False when the player cannot pay or it is already owned. */
    public static boolean handleRecruiting(Player player, RecruitsGroup group, AbstractRecruitEntity recruit, boolean message) {
        int cost = Math.max(0, recruit.getCost());
        if (recruit.getIsOwned() || player.m_150109_().m_18947_(Items.f_42616_) < cost && !player.m_7500_()) {
            if (message && !recruit.getIsOwned()) {
                player.m_213846_(Component.m_237113_("You need " + cost + " emeralds to hire this recruit."));
            }
            return false;
        }
        for (int i = 0; i < player.m_150109_().m_6643_() && cost > 0 && !player.m_7500_(); i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (s.m_150930_(Items.f_42616_)) {
                int take = Math.min(cost, s.m_41613_());
                s.m_41774_(take);
                cost -= take;
            }
        }
        recruit.setOwnerUUID(Optional.of(player.m_20148_()));
        recruit.setIsOwned(true);
        recruit.setFollowState(1);
        Scoreboard board = player.m_9236_().m_6188_();
        PlayerTeam team = board.m_83500_(player.m_6302_());
        PlayerTeam old = board.m_83500_(recruit.m_6302_());
        if (team != null) {
            board.m_6546_(recruit.m_6302_(), team);
        } else if (old != null) {
            board.m_6519_(recruit.m_6302_(), old);
        }
        if (group != null) {
            recruit.setGroupUUID(group.getUUID());
            group.setSize(group.getSize() + 1);
            if (player.m_9236_() instanceof ServerLevel level) {
                RecruitsGroupsSaveData.get(level).m_77762_();
            }
        }
        if (message) {
            player.m_213846_(Component.m_237113_("You hired " + recruit.m_7755_().getString() + " for " + recruit.getCost() + " emeralds."));
        }
        return true;
    }

    /** Registers /recruits faction <name> (found a faction), /recruits join <faction>, /recruits leave,
     *  /recruits claim (claim the land around you) and /recruits relation <faction> <ally|neutral|enemy>. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("recruits")
                .then(Commands.m_82127_("faction").then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(c -> run(c, p -> createFaction(p, StringArgumentType.getString(c, "name"))))))
                .then(Commands.m_82127_("join").then(Commands.m_82129_("faction", StringArgumentType.word())
                        .executes(c -> run(c, p -> join(p, StringArgumentType.getString(c, "faction"))))))
                .then(Commands.m_82127_("leave").executes(c -> run(c, CommandEvents::leave)))
                .then(Commands.m_82127_("claim").executes(c -> run(c, CommandEvents::claim)))
                .then(Commands.m_82127_("relation").then(Commands.m_82129_("faction", StringArgumentType.word())
                        .then(Commands.m_82129_("status", StringArgumentType.word())
                                .executes(c -> run(c, p -> setRelation(p, StringArgumentType.getString(c, "faction"),
                                        StringArgumentType.getString(c, "status"))))))));
    }

    /** Runs a player's action and tells it the answer; answers starting with "Cannot" are failures. */
    private static int run(CommandContext<CommandSourceStack> c, Function<ServerPlayer, String> action) {
        if (!(c.getSource().m_81373_() instanceof ServerPlayer player)) {
            return 0;
        }
        String answer = action.apply(player);
        player.m_213846_(Component.m_237113_(answer));
        return answer.startsWith("Cannot") ? 0 : 1;
    }

    private static String createFaction(ServerPlayer player, String name) {
        return FactionEvents.recruitsFactionManager.createTeam(player, name) == null
                ? "Cannot found " + name + ": the name is taken or you lead a faction"
                : "You founded the faction " + name;
    }

    /** A player who leads no faction joins one, leaving its old one. */
    private static String join(ServerPlayer player, String id) {
        if (led(player) != null || FactionEvents.recruitsFactionManager.getFactionByStringID(id) == null) {
            return "Cannot join " + id + ": you lead a faction or it does not exist";
        }
        FactionEvents.recruitsFactionManager.leaveTeam(player);
        FactionEvents.recruitsFactionManager.joinTeam(player, id);
        return "You joined the faction " + id;
    }

    private static String leave(ServerPlayer player) {
        RecruitsFaction left = FactionEvents.recruitsFactionManager.leaveTeam(player);
        return left == null ? "Cannot leave: you are in no faction" : "You left the faction " + left.getStringID();
    }

    /** The faction the player leads, or null. */
    private static RecruitsFaction led(ServerPlayer player) {
        PlayerTeam team = player.m_9236_().m_6188_().m_83500_(player.m_6302_());
        RecruitsFaction own = team == null ? null : FactionEvents.recruitsFactionManager.getFactionByStringID(team.m_5758_());
        return own != null && player.m_20148_().equals(own.getTeamLeaderUUID()) ? own : null;
    }

    /** The leader of a faction claims the 3x3 chunks around it, if none of them is claimed yet. */
    private static String claim(ServerPlayer player) {
        RecruitsFaction own = led(player);
        if (own == null) {
            return "Cannot claim: you lead no faction";
        }
        ChunkPos center = new ChunkPos(player.m_20183_());
        RecruitsClaim claim = new RecruitsClaim(own.getStringID(), own);
        claim.setCenter(center);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                ChunkPos c = new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz);
                if (ClaimEvents.recruitsClaimManager.getClaim(c) != null) {
                    return "Cannot claim: this land is already claimed";
                }
                claim.addChunk(c);
            }
        }
        ClaimEvents.recruitsClaimManager.addOrUpdateClaim(player.m_284548_(), claim);
        return "Claimed the land around chunk " + center.f_45578_ + ", " + center.f_45579_ + " for " + own.getStringID();
    }

    /** The leader of a faction sets its relation toward another (through setRelation, so the event is posted). */
    private static String setRelation(ServerPlayer player, String other, String status) {
        RecruitsFaction own = led(player);
        DiplomacyStatus s;
        try {
            s = DiplomacyStatus.valueOf(status.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return "Cannot set relation: use ally, neutral or enemy";
        }
        if (own == null || FactionEvents.recruitsFactionManager.getFactionByStringID(other) == null) {
            return "Cannot set relation: you lead no faction or " + other + " does not exist";
        }
        FactionEvents.recruitsDiplomacyManager.setRelation(own.getStringID(), other, s, player.m_284548_());
        return "Relation of " + own.getStringID() + " toward " + other + ": "
                + FactionEvents.recruitsDiplomacyManager.getRelation(own.getStringID(), other);
    }
}
