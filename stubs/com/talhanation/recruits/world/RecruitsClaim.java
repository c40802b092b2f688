// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits.world;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/** Chunks claimed by a faction: a name, the owner's id, a center chunk and the claim's player entry. */
public class RecruitsClaim {

    private String name;
    private String ownerId;
    private ChunkPos center;
    private final Set<ChunkPos> chunks = new LinkedHashSet<>();
    private RecruitsPlayerInfo player;

    public RecruitsClaim(String name, RecruitsFaction owner) {
        this.name = name;
        setOwnerFaction(owner);
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getOwnerFactionStringID() { return ownerId; }
    public void setOwnerFaction(RecruitsFaction faction) { this.ownerId = faction == null ? null : faction.getStringID(); }
    public ChunkPos getCenter() { return center; }
    public void setCenter(ChunkPos center) { this.center = center; }
    public void addChunk(ChunkPos chunk) { chunks.add(chunk); }
    public boolean containsChunk(ChunkPos chunk) { return chunks.contains(chunk); }
    public Set<ChunkPos> getChunks() { return chunks; }
    public void setPlayer(RecruitsPlayerInfo player) { this.player = player; }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Name", name == null ? "" : name);
        if (ownerId != null) {
            t.m_128359_("Owner", ownerId);
        }
        if (center != null) {
            t.m_128388_("Center", new long[] {center.f_45578_, center.f_45579_});
        }
        long[] packed = new long[chunks.size() * 2];
        int i = 0;
        for (ChunkPos c : chunks) {
            packed[i++] = c.f_45578_;
            packed[i++] = c.f_45579_;
        }
        t.m_128388_("Chunks", packed);
        if (player != null) {
            t.m_128365_("Player", player.save());
        }
        return t;
    }

    public static RecruitsClaim load(CompoundTag t) {
        RecruitsClaim c = new RecruitsClaim(t.m_128461_("Name"), null);
        c.ownerId = t.m_128441_("Owner") ? t.m_128461_("Owner") : null;
        long[] center = t.m_128467_("Center");
        c.center = center.length == 2 ? new ChunkPos((int) center[0], (int) center[1]) : null;
        long[] packed = t.m_128467_("Chunks");
        for (int i = 0; i + 1 < packed.length; i += 2) {
            c.chunks.add(new ChunkPos((int) packed[i], (int) packed[i + 1]));
        }
        if (t.m_128441_("Player")) {
            c.player = RecruitsPlayerInfo.load(t.m_128469_("Player"), null);
        }
        return c;
    }
}
