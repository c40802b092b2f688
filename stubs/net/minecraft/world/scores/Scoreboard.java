// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.scores;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/** Teams and which entry (player name or entity UUID) belongs to which. */
public class Scoreboard {

    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamOf = new LinkedHashMap<>();

    /** addPlayerTeam */
    public PlayerTeam m_83492_(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("A team named '" + name + "' already exists");
        }
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    /** getPlayerTeam */
    public PlayerTeam m_83489_(String name) {
        return teams.get(name);
    }

    /** getPlayersTeam */
    public PlayerTeam m_83500_(String entry) {
        return teamOf.get(entry);
    }

    /** addPlayerToTeam: moves the entry into the team. */
    public boolean m_6546_(String entry, PlayerTeam team) {
        PlayerTeam old = teamOf.get(entry);
        if (old != null) {
            old.players.remove(entry);
        }
        teamOf.put(entry, team);
        team.players.add(entry);
        return true;
    }

    /** removePlayerFromTeam */
    public void m_6519_(String entry, PlayerTeam team) {
        if (teamOf.get(entry) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team");
        }
        teamOf.remove(entry);
        team.players.remove(entry);
    }

    /** removePlayerTeam */
    public void m_83475_(PlayerTeam team) {
        teams.remove(team.m_5758_());
        for (String entry : team.players) {
            teamOf.remove(entry);
        }
        team.players.clear();
    }

    public CompoundTag save() {
        ListTag list = new ListTag();
        for (PlayerTeam t : teams.values()) {
            CompoundTag tt = new CompoundTag();
            tt.m_128359_("Name", t.m_5758_());
            // The display name is saved as plain text and the colour under Color; Minecraft's
            // scoreboard data holds the name as a JSON component and the colour under TeamColor.
            tt.m_128359_("DisplayName", t.m_83364_().getString());
            tt.m_128359_("Color", t.getColor().name());
            ListTag players = new ListTag();
            for (String p : t.players) {
                players.add(new StringTag(p));
            }
            tt.m_128365_("Players", players);
            list.add(tt);
        }
        CompoundTag root = new CompoundTag();
        root.m_128365_("Teams", list);
        return root;
    }

    public void load(CompoundTag root) {
        ListTag list = root.m_128437_("Teams", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tt = list.m_128728_(i);
            PlayerTeam t = m_83492_(tt.m_128461_("Name"));
            t.m_83353_(Component.m_237113_(tt.m_128461_("DisplayName")));
            // ChatFormatting.valueOf throws on a missing or unknown colour name; Minecraft's
            // loader skips such a colour and keeps the team.
            t.setColor(ChatFormatting.valueOf(tt.m_128461_("Color")));
            ListTag players = tt.m_128437_("Players", Tag.TAG_STRING);
            for (int j = 0; j < players.size(); j++) {
                m_6546_(((StringTag) players.get(j)).getAsString(), t);
            }
        }
    }
}
