// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits.world;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** A player entry of a faction or claim (the player need not be online); the faction is the one holding the entry. */
public class RecruitsPlayerInfo {

    private final UUID uuid;
    private final String name;

    public RecruitsPlayerInfo(UUID uuid, String name, RecruitsFaction faction) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() { return uuid; }
    public String getName() { return name; }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        if (uuid != null) {
            t.m_128362_("UUID", uuid);
        }
        t.m_128359_("Name", name == null ? "" : name);
        return t;
    }

    public static RecruitsPlayerInfo load(CompoundTag t, RecruitsFaction faction) {
        return new RecruitsPlayerInfo(t.m_128403_("UUID") ? t.m_128342_("UUID") : null, t.m_128461_("Name"), faction);
    }
}
