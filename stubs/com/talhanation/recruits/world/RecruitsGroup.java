// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits.world;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** A player's named group of recruits; size counts the recruits put into it. */
public class RecruitsGroup {

    private final UUID uuid;
    private final String name;
    private final UUID playerUUID;
    private int size;

    public RecruitsGroup(UUID uuid, String name, UUID playerUUID) {
        this.uuid = uuid;
        this.name = name;
        this.playerUUID = playerUUID;
    }

    public UUID getUUID() { return uuid; }
    public String getName() { return name; }
    public UUID getPlayerUUID() { return playerUUID; }
    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128362_("UUID", uuid);
        t.m_128359_("Name", name);
        t.m_128362_("Player", playerUUID);
        t.m_128405_("Size", size);
        return t;
    }

    public static RecruitsGroup load(CompoundTag t) {
        RecruitsGroup g = new RecruitsGroup(t.m_128342_("UUID"), t.m_128461_("Name"), t.m_128342_("Player"));
        g.size = t.m_128451_("Size");
        return g;
    }
}
