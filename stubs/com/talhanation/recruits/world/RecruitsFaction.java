// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits.world;

import java.util.*;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** A faction: its id is the scoreboard team name; leader, members, display name and chat colour. */
public class RecruitsFaction {

    private final String id;
    private final String displayName;
    private UUID leaderUUID;
    private String leaderName;
    ChatFormatting teamColor;
    private final List<RecruitsPlayerInfo> members = new ArrayList<>();

    public RecruitsFaction(String id, String displayName, UUID leaderUUID, String leaderName, ChatFormatting teamColor) {
        this.id = id;
        this.displayName = displayName;
        this.leaderUUID = leaderUUID;
        this.leaderName = leaderName;
        this.teamColor = teamColor == null ? ChatFormatting.WHITE : teamColor;
    }

    public String getStringID() { return id; }
    public String getTeamDisplayName() { return displayName; }
    public UUID getTeamLeaderUUID() { return leaderUUID; }
    public void setTeamLeaderID(UUID id) { this.leaderUUID = id; }
    public String getTeamLeaderName() { return leaderName; }
    public void setTeamLeaderName(String name) { this.leaderName = name; }

    /** RGB of the team's chat colour. */
    public int getTeamColor() {
        Integer rgb = teamColor.m_126665_();
        return rgb == null ? 0xFFFFFF : rgb;
    }

    /** Every member, offline ones included. */
    public List<RecruitsPlayerInfo> getMembers() { return members; }

    public void addMember(UUID uuid, String name) {
        members.removeIf(m -> uuid.equals(m.getUUID()));
        members.add(new RecruitsPlayerInfo(uuid, name, this));
    }

    public void removeMember(String name) { members.removeIf(m -> name.equals(m.getName())); }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Id", id);
        t.m_128359_("DisplayName", displayName);
        if (leaderUUID != null) {
            t.m_128362_("Leader", leaderUUID);
        }
        t.m_128359_("LeaderName", leaderName == null ? "" : leaderName);
        t.m_128359_("Color", teamColor.name());
        ListTag list = new ListTag();
        for (RecruitsPlayerInfo m : members) {
            list.add(m.save());
        }
        t.m_128365_("Members", list);
        return t;
    }

    public static RecruitsFaction load(CompoundTag t) {
        RecruitsFaction f = new RecruitsFaction(t.m_128461_("Id"), t.m_128461_("DisplayName"),
                t.m_128403_("Leader") ? t.m_128342_("Leader") : null, t.m_128461_("LeaderName"),
                ChatFormatting.valueOf(t.m_128461_("Color")));
        ListTag list = t.m_128437_("Members", 10);
        for (int i = 0; i < list.size(); i++) {
            f.members.add(RecruitsPlayerInfo.load(list.m_128728_(i), f));
        }
        return f;
    }
}
