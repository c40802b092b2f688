// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits.world;

import java.util.*;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/** All groups, the live manager too (the overworld's saved data "recruits_groups"); no group is ever replaced here,
 *  so there are no redirects. */
public class RecruitsGroupsSaveData extends SavedData {

    private final List<RecruitsGroup> groups = new ArrayList<>();
    private final Map<UUID, UUID> redirects = new LinkedHashMap<>();

    /** The groups of the server (stored with the overworld, whatever level is given). */
    public static RecruitsGroupsSaveData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(RecruitsGroupsSaveData::load, RecruitsGroupsSaveData::new,
                "recruits_groups");
    }

    public List<RecruitsGroup> getAllGroups() { return groups; }
    public Map<UUID, UUID> getRedirects() { return redirects; }

    /** The groups the player owns. */
    public List<RecruitsGroup> getPlayerGroups(ServerPlayer player) {
        return groups.stream().filter(g -> g.getPlayerUUID().equals(player.m_20148_())).toList();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        groups.forEach(g -> list.add(g.save()));
        tag.m_128365_("Groups", list);
        return tag;
    }

    public static RecruitsGroupsSaveData load(CompoundTag tag) {
        RecruitsGroupsSaveData d = new RecruitsGroupsSaveData();
        ListTag list = tag.m_128437_("Groups", 10);
        for (int i = 0; i < list.size(); i++) {
            d.groups.add(RecruitsGroup.load(list.m_128728_(i)));
        }
        return d;
    }
}
