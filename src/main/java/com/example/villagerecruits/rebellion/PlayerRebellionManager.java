/*
 * Lets a player ask a village's leader to revolt against the village's parent faction, and carries
 * the revolt out once the player founds a new faction. requestRebellion runs a chain of checks:
 * config, membership, a nearby village group with a leader, distance from the capital, existing
 * reservations and cooldown, the player's own recruits and the rebellion score. On acceptance it
 * stores a Pending entry keyed by player UUID and reserves the parent. onFactionCreated consumes
 * that entry and calls startRebellion, which makes the factions enemies and sends the leader plus
 * a share of the garrison to attack the village. tick expires pending entries and reservations,
 * and reset clears all three shared maps.
 */
package com.example.villagerecruits.rebellion;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.assessment.FactionAssessmentManager;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.AssaultManager;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.faction.PlayerFactionFallback;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.AttackGroupManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.FactionEvent;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "village_recruits")
public final class PlayerRebellionManager {

    private PlayerRebellionManager() {}

    /**
     * Radius for finding the player's village group when the request is made; startRebellion later
     * searches only 64 blocks around the stored center.
     */
    private static final double SEARCH_RADIUS = 96.0;
    private static final double OWNED_SCAN_RADIUS = 128.0;
    /**
     * Ticks the parent stays reserved after a revolt starts; 6000 ticks is five minutes at the
     * standard 20 ticks per second.
     */
    private static final long BATTLE_WINDOW = 6000L;

    /** playerUUID -> a pending acceptance awaiting the matching FactionEvent.Created. */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /** parentFactionId -> expiry tick: that parent village is currently reserved by a rebellion. */
    private static final Map<String, Long> RESERVED = new HashMap<>();
    /** parentFactionId -> expiry tick: that parent village cannot be rebelled against until this time. */
    private static final Map<String, Long> PARENT_COOLDOWN = new HashMap<>();

    /**
     * Snapshot taken at acceptance, holding the parent id, the village center, the score total and
     * the tick after which the offer lapses.
     */
    private static final class Pending {
        final String parentId;
        final BlockPos villageCenter;
        final double score;
        final long expiryTick;
        Pending(String parentId, BlockPos villageCenter, double score, long expiryTick) {
            this.parentId = parentId; this.villageCenter = villageCenter; this.score = score; this.expiryTick = expiryTick;
        }
    }

    /** Entry point: a player asks its village's leader to lead a revolt. */
    public static void requestRebellion(ServerPlayer player) {
        if (player == null) return;
        if (!VRConfig.COMMON.LEADER_REBEL_ENABLED.get()) { reply(player, "I'll hear no talk of rebellion."); return; }

        ServerLevel level = player.m_284548_();
        VillageFaction parent = VillageFactionManager.getFactionForPlayer(player);
        // Only village factions may revolt, and factions already born from a rebellion are
        // excluded by their id prefix.
        if (parent == null || parent.id == null || !parent.id.startsWith("village_")
                || parent.id.startsWith("village_rebel_")) { reply(player, "You are not one of ours."); return; }

        VillageNPCGroupManager.NPCGroup group = VillageNPCGroupManager.findVillageGroupNear(level, parent.id, player.m_20183_(), SEARCH_RADIUS);
        if (group == null) { reply(player, "Stand in one of our villages if you mean to raise its men."); return; }
        // Tries to appoint a leader first, so a group without one is refused only when none can be
        // chosen.
        if (group.leader == null) VillageNPCGroupManager.ensureLeader(level, group);
        if (group.leader == null) { reply(player, "There is no one here fit to lead an uprising."); return; }

        // Falls back to the player's own position when the group has no patrol center, and that
        // point is used for the capital test and the score.
        BlockPos center = group.patrolCenter != null ? group.patrolCenter : player.m_20183_();
        if (isCapital(parent, center)) { reply(player, "This is the heart of our faction. I'll not raise a rebellion in the capital."); return; }

        long now = level.m_46467_();
        FactionAssessment assess = FactionAssessmentManager.get(parent.id);
        // Forces a recompute once if no assessment exists yet; the result may still be null when
        // passed to RebellionScore.compute.
        if (assess == null) { FactionAssessmentManager.forceRecompute(level); assess = FactionAssessmentManager.get(parent.id); }
        RebellionScore.Result score = RebellionScore.compute(level, parent, center, group, assess);
        double threshold = VRConfig.COMMON.PLAYER_REBEL_THRESHOLD.get();

        // A player who was already accepted gets encouragement only, so a repeated request neither
        // adds a second entry nor extends the expiry.
        if (PENDING.containsKey(player.m_20148_())) {
            reply(player, "Go — raise your banner and found your faction. The men await.");
            return;
        }
        // Checks both this manager's reservations and the village rebellion manager, so a player
        // revolt and a village revolt never overlap on one parent.
        if (VillageRebellionManager.hasRebellionFor(parent.id) || RESERVED.containsKey(parent.id)) {
            decline(player, "Our people are already in revolt. One uprising at a time.", score, threshold, center);
            return;
        }
        Long cd = PARENT_COOLDOWN.get(parent.id);
        // Cooldown entries are only overwritten or cleared by reset, so a stale past value simply
        // passes this test.
        if (cd != null && now < cd) {
            decline(player, "The moment has passed. The men need time before they'll rise again.", score, threshold, center);
            return;
        }

        // The player must themselves command enough recruits nearby.
        int owned = countOwnedRecruits(level, player, OWNED_SCAN_RADIUS);
        int minOwned = VRConfig.COMMON.PLAYER_REBEL_MIN_RECRUITS.get();
        // For example, with 3 owned recruits and a minimum of 5, the player is declined with "3 of
        // 5" and the score report.
        if (owned < minOwned) {
            decline(player, "You bring too few soldiers of your own (" + owned + " of " + minOwned + "). Come back when you command at least " + minOwned + ".", score, threshold, center);
            return;
        }

        if (score.total < threshold) {
            decline(player, "The men are content enough here. I'll not risk their necks for " + score.reason() + ".", score, threshold, center);
            return;
        }

        // Accept: reserve the parent until the new faction creation resolves (or expires).
        long expiry = now + VRConfig.COMMON.PLAYER_REBEL_ACCEPT_EXPIRY_TICKS.get();
        // The expiry is measured from the current level time, so a config value of 1200 gives the
        // player 1200 ticks to create the faction.
        PENDING.put(player.m_20148_(), new Pending(parent.id, center, score.total, expiry));
        // The reservation is recorded in both managers; tick or releaseParent must undo both.
        VillageRebellionManager.reserveExternalRebellion(parent.id);
        RESERVED.put(parent.id, expiry);
        reply(player, "Aye. The men are with you. Raise your banner and found your faction — then we rise!");
        // Any failure while opening the team screen falls back to a text hint, and the pending
        // entry stays in place.
        try { FactionEvents.openTeamEditScreen(player); } catch (Throwable t) { reply(player, "(Raise a banner and create your faction to begin.)"); }
    }

    // -------------------------- faction creation handshake --------------------------

    @SubscribeEvent
    public static void onFactionCreated(FactionEvent.Created event) {
        ServerPlayer creator = event.getCreator();
        if (creator == null) return;
        if (event.isCanceled()) return;
        // Canceled events and creators without a pending entry are ignored; a canceled creation
        // leaves the entry to expire through tick.
        if (!PENDING.containsKey(creator.m_20148_())) return;
        // Removing the entry before the checks means a second creation event for this player
        // cannot start another revolt.
        Pending p = PENDING.remove(creator.m_20148_());
        ServerLevel level = event.getLevel();
        String newId = event.getFaction() != null ? event.getFaction().getStringID() : null;
        long now = level.m_46467_();
        // A missing faction id or a late creation frees the parent. The cooldown is not set in
        // that case.
        if (newId == null || now > p.expiryTick) {
            releaseParent(p.parentId, now);
            reply(creator, "You took too long. The moment for rebellion has passed.");
            return;
        }
        startRebellion(level, creator, newId, p, now);
    }

    /** A leader leaving a player faction that still holds villages hands it on first. */
    @SubscribeEvent
    public static void onFactionLeave(FactionEvent.PlayerLeave event) {
        // Only the team leader leaving triggers the rescue attempt; other members leave without
        // side effects.
        if (!event.getPlayer().m_20148_().equals(event.getFaction().getTeamLeaderUUID())) return;
        PlayerFactionFallback.tryRescue(event.getLevel(), event.getFaction().getStringID());
    }

    /**
     * Re-validates everything because the parent, its capital or the village group may have
     * changed since acceptance; every failure path frees the parent.
     */
    private static void startRebellion(ServerLevel level, ServerPlayer player, String newId, Pending p, long now) {
        VillageFaction parent = VillageFactionManager.getFaction(p.parentId);
        if (parent == null) { releaseParent(p.parentId, now); reply(player, "There is no longer anyone to rebel against."); return; }
        if (isCapital(parent, p.villageCenter)) { releaseParent(p.parentId, now); reply(player, "That village is now the heart of the faction — the rebellion cannot take root there."); return; }

        VillageNPCGroupManager.NPCGroup group = VillageNPCGroupManager.findVillageGroupNear(level, p.parentId, p.villageCenter, 64.0);
        if (group == null || group.members.isEmpty()) {
            releaseParent(p.parentId, now); reply(player, "The uprising fizzled — there was no one left to rally."); return;
        }
        if (group.leader == null) VillageNPCGroupManager.ensureLeader(level, group);
        // The pruned count is treated as including the leader, which is why computeExtra works
        // with garrison minus one.
        int garrison = VillageNPCGroupManager.pruneAndCountMembers(level, group);
        if (garrison <= 0) { releaseParent(p.parentId, now); reply(player, "The uprising fizzled — there was no one left to rally."); return; }

        // New faction is hostile to the parent.
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        // Diplomacy is skipped when the recruits diplomacy manager is not available.
        if (diplo != null) VRDiplomacy.setSymmetric(diplo, newId, p.parentId, RecruitsDiplomacyManager.DiplomacyStatus.ENEMY, level);

        // Staging point a short march from the parent center.
        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
        // Picks a point 45 blocks from the village at a random angle; if none is found, it uses 24
        // blocks along +x from the center.
        BlockPos staging = VRSpawn.deploySpotAround(level, p.villageCenter, 45.0, angle);
        if (staging == null) staging = p.villageCenter.m_7918_(24, 0, 0);

        UUID leaderId = group.leader;
        double maxFrac = VRConfig.COMMON.PLAYER_REBEL_MAX_DEFECTOR_FRACTION.get();
        // For example, a score of 0.8, a max fraction of 0.5 and a garrison of 11 give round(0.4 ×
        // 10) = 4 extra defectors.
        int extra = computeExtra(p.score * maxFrac, garrison);
        List<UUID> extras = pickDefectors(group, leaderId, extra);

        // Move the leader + defectors to the new faction.
        VillageNPCGroupManager.defectMembers(level, p.parentId, newId, group, leaderId, extras, staging);

        // Deploy them as the new faction's first attack wave on the parent village.
        List<UUID> allDefectors = new ArrayList<>();
        // The leader can still be null if ensureLeader found no one, and then only the extras
        // attack.
        if (leaderId != null) allDefectors.add(leaderId);
        allDefectors.addAll(extras);
        AttackGroupManager.deployAsAttackers(level, newId, allDefectors, p.villageCenter);
        AssaultManager.recordAttack(newId, p.parentId, now);
        // Announcement failures are swallowed so they cannot undo the revolt that has already
        // begun.
        try { VillageAnnouncer.announceAttack(level, newId, p.parentId, p.villageCenter); } catch (Throwable ignored) {}

        // Replaces the acceptance reservation with the battle window and starts the parent's
        // cooldown, so the parent cannot be targeted again at once.
        RESERVED.put(p.parentId, now + BATTLE_WINDOW);
        PARENT_COOLDOWN.put(p.parentId, now + VRConfig.COMMON.PLAYER_REBEL_COOLDOWN_TICKS.get());
        reply(player, "The revolt has begun! Lead your people and take the village!");
    }

    // -------------------------------- lifecycle --------------------------------

    public static void tick(ServerLevel level) {
        // Expiry relies on tick being called regularly with a level; nothing here expires entries
        // on its own.
        long now = level.m_46467_();
        Iterator<Map.Entry<UUID, Pending>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Pending p = it.next().getValue();
            // The iterator's remove is used because the map is changed while it is being iterated.
            if (now > p.expiryTick) { it.remove(); releaseParent(p.parentId, now); }
        }
        Iterator<Map.Entry<String, Long>> rit = RESERVED.entrySet().iterator();
        while (rit.hasNext()) {
            Map.Entry<String, Long> e = rit.next();
            // When a reservation lapses, the village rebellion manager is released as well,
            // keeping the two in step.
            if (now > e.getValue()) { VillageRebellionManager.releaseExternalRebellion(e.getKey()); rit.remove(); }
        }
    }

    /**
     * Frees the parent immediately, whatever expiry it held.
     */
    private static void releaseParent(String parentId, long now) {
        RESERVED.remove(parentId);
        VillageRebellionManager.releaseExternalRebellion(parentId);
    }

    // -------------------------------- helpers --------------------------------

    private static boolean isCapital(VillageFaction parent, BlockPos center) {
        // Any missing position counts as not the capital, so the request is allowed to continue.
        if (parent == null || parent.center == null || center == null) return false;
        double dx = parent.center.m_123341_() - center.m_123341_();
        double dz = parent.center.m_123343_() - center.m_123343_();
        // Compares only x and z squared distances, so 256 means within 16 blocks horizontally;
        // height is ignored.
        return (dx * dx + dz * dz) <= 256.0; // 16 blocks
    }

    private static int computeExtra(double fraction, int garrison) {
        // Clamped to 0 through garrison minus one, so the leader's slot is never given away; a
        // garrison of 1 always yields 0 extras.
        int extra = (int) Math.round(fraction * (garrison - 1));
        if (extra < 0) extra = 0;
        if (extra > garrison - 1) extra = garrison - 1;
        return extra;
    }

    private static List<UUID> pickDefectors(VillageNPCGroupManager.NPCGroup group, UUID leaderId, int extra) {
        List<UUID> out = new ArrayList<>();
        if (extra <= 0) return out;
        // Takes members in the group's iteration order, skipping the leader, until the count is
        // met; fewer are returned if the group runs short.
        for (UUID id : group.members) {
            if (id.equals(leaderId)) continue;
            out.add(id);
            if (out.size() >= extra) break;
        }
        return out;
    }

    /** How many loaded, living recruits owned by this player are nearby. */
    private static int countOwnedRecruits(ServerLevel level, ServerPlayer player, double radius) {
        UUID pid = player.m_20148_();
        AABB box = player.m_20191_().m_82400_(radius);
        // Counts only recruits that pass the living check and whose owner UUID equals the
        // player's, inside the player's bounding box grown by the radius.
        List<AbstractRecruitEntity> list = level.m_6443_(AbstractRecruitEntity.class, box,
                r -> r.m_6084_() && pid.equals(r.getOwnerUUID()));
        return list.size();
    }

    private static void decline(ServerPlayer player, String text, RebellionScore.Result score, double threshold, BlockPos center) {
        reply(player, text);
        // Each refusal after scoring also sends the score report, labelled with the village's x
        // and z coordinates.
        RebellionReport.send(player, score, threshold, "the village at " + center.m_123341_() + ", " + center.m_123343_());
    }

    /**
     * All messages appear to the player as a gold "[Leader]" prefix followed by yellow text.
     */
    private static void reply(ServerPlayer player, String text) {
        player.m_213846_(Component.m_237113_("[Leader] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(text).m_130940_(ChatFormatting.YELLOW)));
    }

    /**
     * Clears pending offers, reservations and cooldowns without telling VillageRebellionManager.
     */
    public static void reset() {
        PENDING.clear();
        RESERVED.clear();
        PARENT_COOLDOWN.clear();
    }
}
