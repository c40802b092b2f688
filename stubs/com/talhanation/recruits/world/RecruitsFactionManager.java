// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits.world;

import java.util.*;

import com.talhanation.recruits.FactionEvent;
import com.talhanation.recruits.FactionEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;

/** The factions of the server by id (= scoreboard team name), kept as the overworld's saved data "recruits_factions". */
public class RecruitsFactionManager extends SavedData {

    private final ServerLevel level;
    private final Map<String, RecruitsFaction> factions = new LinkedHashMap<>();

    public RecruitsFactionManager(ServerLevel level) { this.level = level; }
    public RecruitsFaction getFactionByStringID(String id) { return factions.get(id); }
    public Collection<RecruitsFaction> getFactions() { return factions.values(); }

    /** Creates a faction and its scoreboard team (if missing) with that display name and colour (banner and unit colour
     *  are not kept: nothing here shows them). */
    public RecruitsFaction addTeam(String id, String displayName, UUID leaderUUID, String leaderName, CompoundTag banner,
            byte unitColor, ChatFormatting teamColor) {
        RecruitsFaction f = new RecruitsFaction(id, displayName, leaderUUID, leaderName, teamColor);
        factions.put(id, f);
        Scoreboard board = level.m_6188_();
        PlayerTeam team = board.m_83489_(id);
        if (team == null) {
            team = board.m_83492_(id);
            team.m_83353_(Component.m_237113_(displayName));
        }
        if (teamColor != null) {
            team.setColor(teamColor);
        }
        m_77762_();
        return f;
    }

    /** Gives the faction and its scoreboard team another chat colour. */
    public void setTeamColor(String id, ChatFormatting color) {
        factions.get(id).teamColor = color;
        level.m_6188_().m_83489_(id).setColor(color);
        m_77762_();
    }

    /** A player founds a faction: leader and first member, in the team of that name; posts FactionEvent.Created.
     *  A member of another faction leaves it. Null when the name is taken or the player leads a faction. */
    public RecruitsFaction createTeam(ServerPlayer player, String id) {
        Scoreboard board = level.m_6188_();
        PlayerTeam old = board.m_83500_(player.m_6302_());
        RecruitsFaction left = old == null ? null : factions.get(old.m_5758_());
        if (factions.containsKey(id) || board.m_83489_(id) != null
                || left != null && player.m_20148_().equals(left.getTeamLeaderUUID())) {
            return null;
        }
        if (left != null) {
            left.removeMember(player.m_6302_());
        }
        RecruitsFaction f = addTeam(id, id, player.m_20148_(), player.m_6302_(), new CompoundTag(), (byte) 0, freeColor());
        joinTeam(player, id);
        MinecraftForge.EVENT_BUS.post(new FactionEvent.Created(player.m_284548_(), player, f));
        return f;
    }

    /** Adds a player to a faction and its team; false when there is no such faction. */
    public boolean joinTeam(ServerPlayer player, String id) {
        RecruitsFaction f = factions.get(id);
        PlayerTeam team = level.m_6188_().m_83489_(id);
        if (f == null || team == null) {
            return false;
        }
        f.addMember(player.m_20148_(), player.m_6302_());
        level.m_6188_().m_6546_(player.m_6302_(), team);
        m_77762_();
        return true;
    }

    /** The player leaves its faction: FactionEvent.PlayerLeave is posted first, then it leaves the members and the team;
     *  a leader still leading it then disbands it. The faction left, or null when the player is in none. */
    public RecruitsFaction leaveTeam(ServerPlayer player) {
        PlayerTeam team = level.m_6188_().m_83500_(player.m_6302_());
        RecruitsFaction f = team == null ? null : factions.get(team.m_5758_());
        if (f == null) {
            return null;
        }
        MinecraftForge.EVENT_BUS.post(new FactionEvent.PlayerLeave(player.m_284548_(), f, player));
        f.removeMember(player.m_6302_());
        if (level.m_6188_().m_83500_(player.m_6302_()) == team) {
            level.m_6188_().m_6519_(player.m_6302_(), team);
        }
        if (player.m_20148_().equals(f.getTeamLeaderUUID())) {
            removeTeam(f.getStringID());
        }
        m_77762_();
        return f;
    }

    /** The first chat colour no faction uses yet. */
    private ChatFormatting freeColor() {
        for (ChatFormatting c : ChatFormatting.values()) {
            if (c.m_126664_() && c != ChatFormatting.BLACK && factions.values().stream().noneMatch(f -> f.getTeamColor() == c.m_126665_())) {
                return c;
            }
        }
        return ChatFormatting.WHITE;
    }

    /** Removes the faction, its scoreboard team and its relations. */
    public void removeTeam(String id) {
        factions.remove(id);
        PlayerTeam team = level.m_6188_().m_83489_(id);
        if (team != null) {
            level.m_6188_().m_83475_(team);
        }
        RecruitsDiplomacyManager diplomacy = FactionEvents.recruitsDiplomacyManager;
        if (diplomacy != null) {
            diplomacy.diplomacyMap.remove(id);
            diplomacy.diplomacyMap.values().forEach(m -> m.remove(id));
            diplomacy.m_77762_();
        }
        m_77762_();
    }

    /** Online players in the faction's team. */
    public List<ServerPlayer> getPlayersInTeam(String teamName, ServerLevel level) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            if (p.m_5647_() != null && p.m_5647_().m_5758_().equals(teamName)) {
                out.add(p);
            }
        }
        return out;
    }

    /** Marks the factions for saving. */
    public void save(ServerLevel level) { m_77762_(); }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        factions.values().forEach(f -> list.add(f.save()));
        tag.m_128365_("Factions", list);
        return tag;
    }

    public static RecruitsFactionManager load(CompoundTag tag, ServerLevel level) {
        RecruitsFactionManager m = new RecruitsFactionManager(level);
        ListTag list = tag.m_128437_("Factions", 10);
        for (int i = 0; i < list.size(); i++) {
            RecruitsFaction f = RecruitsFaction.load(list.m_128728_(i));
            m.factions.put(f.getStringID(), f);
        }
        return m;
    }
}
