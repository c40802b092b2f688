package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.entities.ai.VillageDefendGoal;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Village NPC groups: one per (faction, village centre), holding the garrison of that centre,
 * its leader and the shared combat state. Group ids are {@code <factionId>_center_<centerKey>},
 * so centres are matched by chunk column whatever their Y. Saved per level.
 */
public final class VillageNPCGroupManager {

    private VillageNPCGroupManager() {}

    private static final String DATA_NAME = "village_npc_groups";
    private static final String CENTER_TAG = "_center_";

    /** Garrison of one village centre; {@code leader} is also in {@code members}. */
    public static final class NPCGroup {
        public String groupID;
        public BlockPos patrolCenter;
        public UUID leader;
        public final Set<UUID> members = new LinkedHashSet<>();
        public boolean isAttackGroup;
        /** Enemy the group fights together (not saved) and the member that spotted it. */
        public LivingEntity sharedTarget;
        public UUID targetFinder;
        public boolean inCombat;
    }

    private static final Map<ResourceKey<Level>, Store> STORES = new HashMap<>();

    private static Store store(ServerLevel level) {
        return STORES.computeIfAbsent(level.m_46472_(),
                k -> level.m_8895_().m_164861_(Store::load, Store::new, DATA_NAME));
    }

    private static Map<String, NPCGroup> groups(ServerLevel level) {
        return store(level).groups;
    }

    private static void dirty(ServerLevel level) {
        store(level).m_77762_();
    }

    private static String groupId(String factionId, BlockPos center) {
        return factionId + CENTER_TAG + VillageFaction.centerKey(center);
    }

    /** Faction id parsed from the group id, or null. */
    public static String factionOf(NPCGroup g) {
        int i = g.groupID == null ? -1 : g.groupID.indexOf(CENTER_TAG);
        return i > 0 ? g.groupID.substring(0, i) : null;
    }

    /** Group of a recruit, looked up in its own level. */
    static NPCGroup groupOf(AbstractRecruitEntity recruit) {
        return recruit.m_9236_() instanceof ServerLevel level ? getGroupForRecruit(level, recruit.m_20148_()) : null;
    }

    public static Map<String, NPCGroup> getAllGroups(ServerLevel level) {
        return groups(level);
    }

    public static NPCGroup getOrCreate(ServerLevel level, String factionId, BlockPos center) {
        if (factionId == null || center == null) return null;
        return groups(level).computeIfAbsent(groupId(factionId, center), id -> {
            NPCGroup g = new NPCGroup();
            g.groupID = id;
            g.patrolCenter = center;
            dirty(level);
            return g;
        });
    }

    /** Nearest garrison (not attack) group of the faction whose centre is within radius, horizontally. */
    public static NPCGroup findVillageGroupNear(ServerLevel level, String factionId, BlockPos center, double radius) {
        NPCGroup best = null;
        double bestD = radius * radius;
        for (NPCGroup g : groups(level).values()) {
            if (g.isAttackGroup || g.patrolCenter == null || !factionId.equals(factionOf(g))) continue;
            double dx = g.patrolCenter.m_123341_() - center.m_123341_(), dz = g.patrolCenter.m_123343_() - center.m_123343_();
            if (dx * dx + dz * dz <= bestD) {
                bestD = dx * dx + dz * dz;
                best = g;
            }
        }
        return best;
    }

    public static NPCGroup getGroupForRecruit(ServerLevel level, UUID recruit) {
        for (NPCGroup g : groups(level).values()) {
            if (g.members.contains(recruit) || recruit.equals(g.leader)) return g;
        }
        return null;
    }

    public static NPCGroup findGroupByMemberPublic(ServerLevel level, String factionId, UUID recruit) {
        for (NPCGroup g : groups(level).values()) {
            if (factionId.equals(factionOf(g)) && (g.members.contains(recruit) || recruit.equals(g.leader))) return g;
        }
        return null;
    }

    public static BlockPos getCenterForRecruit(ServerLevel level, AbstractRecruitEntity recruit) {
        NPCGroup g = getGroupForRecruit(level, recruit.m_20148_());
        return g == null ? null : g.patrolCenter;
    }

    public static boolean isLeader(ServerLevel level, AbstractRecruitEntity recruit) {
        for (NPCGroup g : groups(level).values()) {
            if (recruit.m_20148_().equals(g.leader)) return true;
        }
        return false;
    }

    /** Workers (builders, farmers, miners, merchants...) never join garrisons. */
    public static boolean isNonSoldierRecruit(AbstractRecruitEntity recruit) {
        return recruit instanceof AbstractWorkerEntity;
    }

    /**
     * Adds the recruit to the (faction, centre) group, leaving other factions' groups (a member of another
     * garrison of the faction stays put: remove it first). A leaderless group elects one; an unloaded
     * recruit leads at once and is promoted when it joins.
     */
    public static void addMember(ServerLevel level, String factionId, BlockPos center, UUID recruit) {
        NPCGroup g = findGroupByMemberPublic(level, factionId, recruit);
        if (g == null) g = getOrCreate(level, factionId, center);
        if (g == null) return;
        for (NPCGroup o : groups(level).values()) {
            if (o != g && o.members.contains(recruit)) drop(level, o, recruit);
        }
        g.members.add(recruit);
        AbstractRecruitEntity r = level.m_8791_(recruit) instanceof AbstractRecruitEntity e ? e : null;
        if (g.leader == null) {
            if (r != null) ensureLeader(level, g);
            else g.leader = recruit;
        }
        if (r != null) VillageGoalInjector.applyVillageGoals(r, factionId);
        dirty(level);
    }

    public static void removeMember(ServerLevel level, String factionId, BlockPos center, UUID recruit) {
        NPCGroup g = center == null ? null : groups(level).get(groupId(factionId, center));
        if (g == null || !g.members.contains(recruit)) g = findGroupByMemberPublic(level, factionId, recruit);
        if (g != null) drop(level, g, recruit);
    }

    public static void removeFromAllGroups(ServerLevel level, UUID recruit) {
        for (NPCGroup g : groups(level).values()) {
            if (g.members.contains(recruit) || recruit.equals(g.leader)) drop(level, g, recruit);
        }
    }

    public static void removeGroup(ServerLevel level, String factionId, BlockPos center) {
        if (groups(level).remove(groupId(factionId, center)) != null) dirty(level);
    }

    /** Removes a member; a leaving leader is replaced from the loaded members. */
    private static void drop(ServerLevel level, NPCGroup g, UUID recruit) {
        g.members.remove(recruit);
        if (recruit.equals(g.leader)) {
            g.leader = null;
            ensureLeader(level, g);
        }
        dirty(level);
    }

    /** Drops members that are loaded but dead or removed (unloaded ones count as alive); returns the count. */
    public static int pruneAndCountMembers(ServerLevel level, NPCGroup group) {
        for (UUID id : new ArrayList<>(group.members)) {
            if (level.m_8791_(id) instanceof LivingEntity e && !e.m_6084_()) drop(level, group, id);
        }
        return group.members.size();
    }

    /** Elects a leader among the loaded, living members when there is none; elites only as a last resort. */
    public static void ensureLeader(ServerLevel level, NPCGroup group) {
        if (group.leader != null) return;
        AbstractRecruitEntity pick = null;
        for (UUID id : group.members) {
            if (level.m_8791_(id) instanceof AbstractRecruitEntity r && r.m_6084_()) {
                if (pick == null) pick = r;
                if (!EliteRecruitManager.isElite(r)) {
                    pick = r;
                    break;
                }
            }
        }
        if (pick == null) return;
        group.leader = pick.m_20148_();
        LeaderEnhancementManager.onLeaderPromoted(level, pick);
        VillageGoalInjector.applyVillageGoals(pick, factionOf(group));
        dirty(level);
    }

    /** Goals for the recruit's role; callers that edited the group by hand end here, so it is saved. */
    public static void ensureGoals(ServerLevel level, AbstractRecruitEntity recruit, String factionId) {
        dirty(level);
        VillageGoalInjector.applyVillageGoals(recruit, factionId);
    }

    public static boolean hasVillageGoals(AbstractRecruitEntity recruit) {
        for (GoalSelector s : new GoalSelector[] {recruit.f_21345_, recruit.f_21346_}) {
            for (WrappedGoal w : s.m_148105_()) {
                if (isVillageGoal(w.m_26015_())) return true;
            }
        }
        return false;
    }

    public static void removeVillageGoals(AbstractRecruitEntity recruit) {
        for (GoalSelector s : new GoalSelector[] {recruit.f_21345_, recruit.f_21346_}) {
            List<Goal> found = new ArrayList<>();
            for (WrappedGoal w : s.m_148105_()) {
                if (isVillageGoal(w.m_26015_())) found.add(w.m_26015_());
            }
            for (Goal g : found) s.m_25363_(g);
        }
    }

    private static boolean isVillageGoal(Goal g) {
        return g instanceof FollowLeaderGoal || g instanceof LeaderTargetForwarderGoal
                || g instanceof PatrolVillageGoal || g instanceof VillageDefendGoal;
    }

    /** Moves the leader and extras out of the group into faction {@code toFactionId} and sends them to staging. */
    public static void defectMembers(ServerLevel level, String fromFactionId, String toFactionId, NPCGroup group,
                                     UUID leaderId, List<UUID> extras, BlockPos staging) {
        List<UUID> moving = new ArrayList<>(extras);
        if (leaderId != null) moving.add(0, leaderId);
        VillageFaction from = VillageFactionManager.getFaction(fromFactionId);
        VillageFaction to = VillageFactionManager.getOrCreate(toFactionId);
        for (UUID id : moving) {
            group.members.remove(id);
            if (id.equals(group.leader)) group.leader = null;
            if (from != null) from.removeRecruit(id);
            to.addRecruit(id);
            if (level.m_8791_(id) instanceof AbstractRecruitEntity r) {
                switchFaction(level, r, toFactionId);
                if (staging != null) r.m_21573_().m_26519_(staging.m_123341_() + 0.5, staging.m_123342_(), staging.m_123343_() + 0.5, 1.0);
            }
        }
        ensureLeader(level, group);
        dirty(level);
        VillageFactionSaveData.get(level).m_77762_();
    }

    /** Hands the garrison group of a conquered centre to the new owner (rosters are moved by the caller). */
    public static void transferCenterGroup(ServerLevel level, String oldOwner, String newOwner, BlockPos center) {
        NPCGroup g = findVillageGroupNear(level, oldOwner, center, 64.0);
        if (g == null) return;
        Map<String, NPCGroup> all = groups(level);
        all.remove(g.groupID);
        NPCGroup into = all.get(groupId(newOwner, g.patrolCenter));
        if (into == null) {
            into = g;
            g.groupID = groupId(newOwner, g.patrolCenter);
            g.sharedTarget = null;
            g.targetFinder = null;
            g.inCombat = false;
            all.put(g.groupID, g);
        } else {
            into.members.addAll(g.members);
        }
        for (UUID id : g.members) {
            if (level.m_8791_(id) instanceof AbstractRecruitEntity r) {
                switchFaction(level, r, newOwner);
                VillageGoalInjector.applyVillageGoals(r, newOwner);
            }
        }
        ensureLeader(level, into);
        dirty(level);
    }

    /** Puts a loaded recruit on another faction's team and tag, dropping its target and village goals. */
    private static void switchFaction(ServerLevel level, AbstractRecruitEntity r, String factionId) {
        PlayerTeam team = level.m_6188_().m_83489_(factionId);
        if (team != null) level.m_6188_().m_6546_(r.m_6302_(), team);
        r.getPersistentData().m_128359_("VillageFactionID", factionId);
        r.m_6710_(null);
        removeVillageGoals(r);
    }

    public static void reset(ServerLevel level) {
        STORES.remove(level.m_46472_());
        VillageSquadManager.clearAll(); // squads hold members of the unloaded world
    }

    /** Saved groups of one level (transient combat state is not saved). */
    private static final class Store extends SavedData {
        final Map<String, NPCGroup> groups = new LinkedHashMap<>();

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (NPCGroup g : groups.values()) {
                CompoundTag t = new CompoundTag();
                t.m_128359_("Id", g.groupID);
                if (g.patrolCenter != null) t.m_128356_("Center", g.patrolCenter.m_121878_());
                if (g.leader != null) t.m_128362_("Leader", g.leader);
                t.m_128388_("Members", VillageFactionSaveData.packUuids(g.members));
                t.m_128379_("Attack", g.isAttackGroup);
                list.add(t);
            }
            tag.m_128365_("Groups", list);
            return tag;
        }

        static Store load(CompoundTag tag) {
            Store s = new Store();
            ListTag list = tag.m_128437_("Groups", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.m_128728_(i);
                NPCGroup g = new NPCGroup();
                g.groupID = t.m_128461_("Id");
                if (t.m_128441_("Center")) g.patrolCenter = BlockPos.m_122022_(t.m_128454_("Center"));
                if (t.m_128403_("Leader")) g.leader = t.m_128342_("Leader");
                VillageFactionSaveData.unpackUuids(t.m_128467_("Members"), g.members);
                g.isAttackGroup = t.m_128471_("Attack");
                s.groups.put(g.groupID, g);
            }
            return s;
        }
    }
}
