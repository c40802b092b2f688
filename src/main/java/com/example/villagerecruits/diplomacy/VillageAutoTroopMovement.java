package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.assessment.FactionAssessmentManager;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.TroopMovementManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Priority-based auto-balance between a faction's own garrison centers.
 *
 * On each pass, every AI village faction's internal garrisons are analyzed to
 * push troops toward the "front lines" - centers with nearby hostile activity
 * (enemies or neutral villages). Priority is computed from the relative
 * closeness of hostile centers within a configurable FRONTLINE_RANGE, plus an
 * optional capital-defense bonus.
 *
 * Troops are moved through TroopMovementManager.moveTroops.
 *
 * Gated by:
 *   VRConfig.TROOP_MOVE_ENABLED              master switch
 *   VRConfig.AUTO_BALANCE_ENABLED            the specific auto-balance toggle
 *   VRConfig.TROOP_MOVE_MIN_GARRISON         minimum troops to leave behind
 *   VRConfig.AUTO_BALANCE_WEIGHT_NEUTRAL     weighting for neutral village desirability
 *   VRConfig.AUTO_BALANCE_WEIGHT_ENEMY       weighting for enemy threat
 *   VRConfig.AUTO_BALANCE_FRONTLINE_RANGE    radius for priority consideration
 *   VRConfig.AUTO_BALANCE_RADIUS             max distance between source and target
 *   VRConfig.AUTO_BALANCE_COOLDOWN           ticks between balance passes
 *   VRConfig.AUTO_BALANCE_FRACTION           fraction of safe surplus to move
 *
 * Cooldown keyed per faction (not per pair) so every faction self-balances on its
 * own schedule.
 */
public final class VillageAutoTroopMovement {

	/**
	 * Maps a faction ID to the earliest tick at which its next balance pass may run.
	 */
	private static final Map<String, Long> NEXT_BALANCE_TIME = new HashMap<>();

	/** One internal garrison center, with its live group and priority score. */
	private static final class Center {
		final BlockPos center;
		final VillageNPCGroupManager.NPCGroup group;
		final int strength;
		double priority;
		Center(BlockPos center, VillageNPCGroupManager.NPCGroup group, int strength) {
			this.center = center;
			this.group = group;
			this.strength = strength;
		}
	}

	public static void tick(ServerLevel level) {
		if (!VRConfig.COMMON.TROOP_MOVE_ENABLED.get()) return;
		if (!VRConfig.COMMON.AUTO_BALANCE_ENABLED.get()) return;

		RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
		if (diplo == null) return;

		long now = level.m_46467_();
		long cooldown = VRConfig.COMMON.AUTO_BALANCE_COOLDOWN.get();
		double radius = VRConfig.COMMON.AUTO_BALANCE_RADIUS.get();
		double radiusSq = radius * radius;
		double frontRange = VRConfig.COMMON.AUTO_BALANCE_FRONTLINE_RANGE.get();
		double wEnemy = VRConfig.COMMON.AUTO_BALANCE_WEIGHT_ENEMY.get();
		double wNeutral = VRConfig.COMMON.AUTO_BALANCE_WEIGHT_NEUTRAL.get();
		int minGarrison = VRConfig.COMMON.TROOP_MOVE_MIN_GARRISON.get();
		double fraction = VRConfig.COMMON.AUTO_BALANCE_FRACTION.get();

		Map<BlockPos, String> allCenters = VillageClaimIntegration.getAllCentersWithFactions(level);
		if (allCenters.isEmpty()) return;

		Map<String, List<BlockPos>> byFaction = new HashMap<>();
		for (Map.Entry<BlockPos, String> e : allCenters.entrySet()) {
			if (e.getValue() == null) continue;
			byFaction.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
		}

		for (Map.Entry<String, List<BlockPos>> entry : byFaction.entrySet()) {
			String factionID = entry.getKey();
			if (factionID == null || !VillageFactionManager.isAiVillageFaction(factionID)) continue;
			List<BlockPos> ownCenters = entry.getValue();
			if (ownCenters.size() < 2) continue;

			long next = NEXT_BALANCE_TIME.getOrDefault(factionID, 0L);
			if (now < next) continue;

			List<Center> nodes = new ArrayList<>();
			for (BlockPos c : ownCenters) {
				// Centers without a group within 24 blocks are dropped, so nodes can be fewer than
				// ownCenters.
				VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.findVillageGroupNear(level, factionID, c, 24.0);
				if (g == null) continue;
				int strength = g.members.size();
				Center node = new Center(c, g, strength);
				node.priority = frontlineScore(diplo, factionID, c, allCenters, frontRange, wEnemy, wNeutral);
				nodes.add(node);
			}

			// Capital defense: fold the faction's capital threat into the
			// nearest center's priority so the existing surplus->shortage
			// balance pulls reserves toward it when hostiles mass near the
			// capital.
			if (VRConfig.COMMON.CAPITAL_DEFENSE_ENABLED.get()) {
				VillageFaction vf = VillageFactionManager.getFaction(factionID);
				BlockPos capital = (vf != null) ? vf.center : null;
				if (capital != null) {
					Center capNode = nearestNode(nodes, capital);
					if (capNode != null) {
						double r = VRConfig.COMMON.CAPITAL_DEFENSE_THREAT_RADIUS.get();
						double nw = VRConfig.COMMON.CAPITAL_DEFENSE_NEUTRAL_WEIGHT.get();
						double w = VRConfig.COMMON.CAPITAL_DEFENSE_WEIGHT.get();
						double threat = capitalThreatFraction(factionID, capital, r, nw);
						// The threat is clamped to 0..1, so the capital bonus adds at most w. It
						// goes only to the node nearest the capital.
						capNode.priority += w * threat;
					}
				}
			}

			// The cooldown is stamped even when no balancing is possible, so the faction is not
			// re-examined every tick.
			if (nodes.size() < 2) { NEXT_BALANCE_TIME.put(factionID, now + cooldown); continue; }

			double totalPriority = 0;
			int totalStrength = 0;
			for (Center n : nodes) { totalPriority += n.priority; totalStrength += n.strength; }
			if (totalStrength <= 0) { NEXT_BALANCE_TIME.put(factionID, now + cooldown); continue; }

			Center donor = null;
			Center recipient = null;
			double donorScore = Double.POSITIVE_INFINITY;
			double recipientGap = 0.0;

			for (Center n : nodes) {
				// The donor keeps at least minGarrison + 1 troops. With minGarrison 3 and strength
				// 10, spare is 6.
				int spare = n.strength - (minGarrison + 1);
				// The donor is the lowest-priority node that has spare troops. Ties keep the first
				// node.
				if (spare > 0 && n.priority < donorScore) {
					donorScore = n.priority;
					donor = n;
				}
				// Each node's desired strength is proportional to its priority. Priorities 1 and 3
				// with total strength 8 give desired 2 and 6. If every priority is 0, strength is
				// split evenly.
				double desired = totalPriority <= 0 ? (double) totalStrength / nodes.size() : (n.priority / totalPriority) * totalStrength;
				double gap = desired - n.strength;
				// recipientGap starts at 0, so only a node strictly below its desired share can
				// become the recipient.
				if (gap > recipientGap) {
					recipientGap = gap;
					recipient = n;
				}
			}

			NEXT_BALANCE_TIME.put(factionID, now + cooldown);

			// Two centers can resolve to the same group. Moving troops from a group to itself is
			// skipped.
			if (donor != null && recipient != null && !donor.group.groupID.equals(recipient.group.groupID)) {
				// Correct topology: surplus (low priority) -> shortage (high priority)
				if (recipient.priority <= donor.priority) {
					continue; // recipient is not actually the higher-priority frontline
				}

				if (donor.center.m_123331_(recipient.center) > radiusSq) continue;

				int spare = donor.strength - (minGarrison + 1);
				if (spare <= 0) continue;

				// Worked example: spare 6 and fraction 0.5 give 3, clamped to between 1 and spare.
				// The result is then limited to ceil(recipientGap), so a gap of 2.3 caps it at 3.
				int amount = (int) Math.ceil(spare * fraction);
				amount = Math.max(1, Math.min(amount, spare));
				amount = Math.min(amount, Math.max(1, (int) Math.ceil(recipientGap)));

				TroopMovementManager.moveTroops(level, factionID, donor.center, recipient.center, amount, minGarrison);
			}
		}
	}

	/**
	 * Frontline score: weighted inverse closeness of the nearest enemy and
	 * nearest neutral center within range.
	 */
	private static double frontlineScore(
		RecruitsDiplomacyManager diplo,
		String factionID,
		BlockPos center,
		Map<BlockPos, String> allCenters,
		double range,
		double wEnemy,
		double wNeutral) {

		double bestEnemySq = Double.POSITIVE_INFINITY;
		double bestNeutralSq = Double.POSITIVE_INFINITY;

		double rangeSq = range * range;

		for (Map.Entry<BlockPos, String> e : allCenters.entrySet()) {
			String otherFaction = e.getValue();
			if (otherFaction == null || otherFaction.equals(factionID)) continue;

			// Only X and Z count. Height differences are ignored.
			double dx = e.getKey().m_123341_() - center.m_123341_();
			double dz = e.getKey().m_123343_() - center.m_123343_();
			double dSq = dx * dx + dz * dz;

			// Centers outside range are excluded, so each term below lies between 0 and its
			// weight.
			if (dSq > rangeSq) continue;

			var rel = diplo.getRelation(factionID, otherFaction);
			if (rel == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
				if (dSq < bestEnemySq) bestEnemySq = dSq;
			} else if (rel != RecruitsDiplomacyManager.DiplomacyStatus.ALLY) {
				if (dSq < bestNeutralSq) bestNeutralSq = dSq;
			}
		}

		double score = 0.0;
		if (bestEnemySq != Double.POSITIVE_INFINITY) {
			// Worked example: range 64 and the nearest enemy at 16 give wEnemy * 0.75. A center at
			// distance 0 earns the full weight.
			score += wEnemy * (1.0 - Math.sqrt(bestEnemySq) / range);
		}
		if (bestNeutralSq != Double.POSITIVE_INFINITY) {
			score += wNeutral * (1.0 - Math.sqrt(bestNeutralSq) / range);
		}
		return score;
	}

	/** Nearest internal garrison node to a position (XZ). {@code null} on empty. */
	private static Center nearestNode(List<Center> nodes, BlockPos pos) {
		Center best = null;
		double bestSq = Double.POSITIVE_INFINITY;
		for (Center n : nodes) {
			double dx = n.center.m_123341_() - pos.m_123341_();
			double dz = n.center.m_123343_() - pos.m_123343_();
			double d = dx * dx + dz * dz;
			// Strict < keeps the first of equally near nodes.
			if (d < bestSq) { bestSq = d; best = n; }
		}
		return best;
	}

	/** 0..1 hostile share of nearby strength at the capital.
	 *  1.0 = entirely besieged and nothing of our own to hide behind;
	 *  ~0 = the capital's own side is the overwhelming local presence. */
	private static double capitalThreatFraction(String factionID, BlockPos capital,
												double radius, double neutralWeight) {
		FactionAssessment self = FactionAssessmentManager.get(factionID);
		if (self == null) return 0.0;
		double ownLocal = self.localStrengthNear(capital, radius);
		double enemyLocal = 0.0;
		for (String enemyId : self.enemies) {
			FactionAssessment ea = FactionAssessmentManager.get(enemyId);
			if (ea != null) enemyLocal += ea.localStrengthNear(capital, radius);
		}
		double neutralLocal = 0.0;
		for (String otherId : self.nearbyFactions) {
			if (self.enemies.contains(otherId) || self.allies.contains(otherId)) continue;
			FactionAssessment na = FactionAssessmentManager.get(otherId);
			if (na != null) neutralLocal += na.localStrengthNear(capital, radius);
		}
		double hostile = enemyLocal + neutralWeight * neutralLocal;
		// Worked example: enemy 6, own 3 and neutral 0 give 6/10 = 0.6. With no one nearby the
		// result is 0.
		double denom = enemyLocal + neutralLocal + ownLocal + 1.0; // +1 avoids division by zero
		double frac = hostile / denom;
		// The clamp keeps the result within 0..1 for any neutralWeight, including negative values
		// or values above 1.
		return frac < 0.0 ? 0.0 : (frac > 1.0 ? 1.0 : frac);
	}

	private VillageAutoTroopMovement() {}

	public static void reset() {
		NEXT_BALANCE_TIME.clear();
	}
}
