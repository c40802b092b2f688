// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits.world;

import java.util.HashMap;
import java.util.Map;

import com.talhanation.recruits.DiplomacyEvent;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.MinecraftForge;

/** Directed relations between factions (A toward B), NEUTRAL unless set; the overworld's saved data "recruits_diplomacy". */
public class RecruitsDiplomacyManager extends SavedData {

    public enum DiplomacyStatus { ALLY, NEUTRAL, ENEMY }

    /** Faction A, then faction B, then A's relation toward B. */
    public Map<String, Map<String, DiplomacyStatus>> diplomacyMap = new HashMap<>();

    public DiplomacyStatus getRelation(String a, String b) {
        Map<String, DiplomacyStatus> row = diplomacyMap.get(a);
        DiplomacyStatus s = row == null ? null : row.get(b);
        return s == null ? DiplomacyStatus.NEUTRAL : s;
    }

    /** Sets A's relation toward B after posting DiplomacyEvent.RelationChanged; a cancelled event changes nothing. */
    public void setRelation(String a, String b, DiplomacyStatus status, ServerLevel level) {
        DiplomacyStatus old = getRelation(a, b);
        if (old == status || MinecraftForge.EVENT_BUS.post(new DiplomacyEvent.RelationChanged(level, a, b, old, status))) {
            return;
        }
        diplomacyMap.computeIfAbsent(a, k -> new HashMap<>()).put(b, status);
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        diplomacyMap.forEach((a, row) -> row.forEach((b, s) -> {
            CompoundTag t = new CompoundTag();
            t.m_128359_("A", a);
            t.m_128359_("B", b);
            t.m_128359_("Status", s.name());
            list.add(t);
        }));
        tag.m_128365_("Relations", list);
        return tag;
    }

    public static RecruitsDiplomacyManager load(CompoundTag tag) {
        RecruitsDiplomacyManager m = new RecruitsDiplomacyManager();
        ListTag list = tag.m_128437_("Relations", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            m.diplomacyMap.computeIfAbsent(t.m_128461_("A"), k -> new HashMap<>())
                    .put(t.m_128461_("B"), DiplomacyStatus.valueOf(t.m_128461_("Status")));
        }
        return m;
    }
}
