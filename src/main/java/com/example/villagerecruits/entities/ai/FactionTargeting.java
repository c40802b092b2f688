package com.example.villagerecruits.entities.ai;

import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.special.PlayerStance;
import com.example.villagerecruits.special.SpecialFactionManager;
import com.example.villagerecruits.special.SpecialFactionType;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Team;

public final class FactionTargeting {

    private FactionTargeting() {}

    /** Faction name of an entity (its scoreboard team name), or null when it has none. */
    public static String factionOf(LivingEntity entity) {
        if (entity == null) return null;

        Team team = entity.m_5647_();
        if (team != null) {
            return team.m_5758_();
        }
        return null;
    }

    /** Symmetric "at war" check between two factions, using the recruits diplomacy matrix. */
    public static boolean atWar(String factionA, String factionB) {
        if (factionA == null || factionB == null || factionA.equals(factionB)) return false;
        RecruitsDiplomacyManager dm = FactionEvents.recruitsDiplomacyManager;
        if (dm == null) return false;

        return dm.getRelation(factionA, factionB) == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY
            || dm.getRelation(factionB, factionA) == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY;
    }

    /**
     * A faction's {@link PlayerStance}, taken from its special faction type; NEUTRAL when it has none.
     */
    private static PlayerStance playerStanceOf(String factionName) {
        SpecialFactionType type = SpecialFactionManager.typeOf(VillageFactionManager.getFaction(factionName));
        return type == null ? PlayerStance.NEUTRAL : type.playerStance();
    }

    /** True when two factions are allied or are the same faction. */
    public static boolean allied(String factionA, String factionB) {
        if (factionA == null || factionB == null) return false;
        if (factionA.equals(factionB)) return true;
        RecruitsDiplomacyManager dm = FactionEvents.recruitsDiplomacyManager;
        if (dm == null) return false;
        return dm.getRelation(factionA, factionB) == RecruitsDiplomacyManager.DiplomacyStatus.ALLY
            || dm.getRelation(factionB, factionA) == RecruitsDiplomacyManager.DiplomacyStatus.ALLY;
    }

    /**
     * True when two distinct entities are friendly: same or allied factions, or sharing a real
     * player owner (a recruit and its owner, or two recruits of the same owner).
     */
    public static boolean areAllied(LivingEntity a, LivingEntity b) {
        if (a == null || b == null || a == b) return false;
        if (allied(factionOf(a), factionOf(b))) return true;

        // Owner relation is checked in both directions.
        return ownerFriendly(a, b) || ownerFriendly(b, a);
    }

    /**
     * The real player owner of a recruit, or null. A missing owner and
     * {@link VillageFactionManager#FAKE_OWNER} both count as no owner.
     */
    public static UUID realOwnerOf(LivingEntity entity) {
        if (!(entity instanceof AbstractRecruitEntity recruit)) return null;
        UUID owner = recruit.getOwnerUUID();
        return (owner == null || owner.equals(VillageFactionManager.FAKE_OWNER)) ? null : owner;
    }

    /**
     * True when {@code a} is a recruit with a real owner and {@code b} is either that owner or
     * another recruit of the same owner.
     */
    private static boolean ownerFriendly(LivingEntity a, LivingEntity b) {
        if (!(a instanceof AbstractRecruitEntity recruit)) return false;
        UUID owner = recruit.getOwnerUUID();
        if (owner == null || owner.equals(VillageFactionManager.FAKE_OWNER)) return false; // not a real party
        if (b instanceof Player player) {
            return owner.equals(player.m_20148_());
        }
        if (b instanceof AbstractRecruitEntity other) {
            UUID otherOwner = other.getOwnerUUID();
            return otherOwner != null && owner.equals(otherOwner);
        }
        return false;
    }

    /**
     * Whether {@code target} is an enemy that {@code source} should fight. Only recruits that
     * belong to a faction consider anything an enemy.
     */
    public static boolean isEnemy(AbstractRecruitEntity source, LivingEntity target) {
        if (source == null || target == null || target == source || !target.m_6084_()) return false;

        final String myFaction = factionOf(source);
        if (myFaction == null || myFaction.isEmpty()) return false;

        try {
            if (source.m_5647_() != null && target.m_5647_() != null && source.m_5647_() == target.m_5647_()) {
                return false;   // same scoreboard team → never attack
            }
        } catch (Throwable ignored) {
        }

        final String theirFaction = factionOf(target);

        if (target instanceof Player player) {
            // Creative and spectator players are never targets.
            if (player.m_7500_() || player.m_5833_()) return false;

            final PlayerStance stance = playerStanceOf(myFaction);

            // A HOSTILE stance makes every player an enemy unless their faction is allied.
            if (stance == PlayerStance.HOSTILE && !allied(myFaction, theirFaction)) {
                return true;
            }

            // Players of a faction at war with this one are enemies.
            if (theirFaction != null && !theirFaction.isEmpty() && atWar(myFaction, theirFaction)) {
                return true;
            }

            // A FRIENDLY stance never turns on players beyond faction war.
            if (stance == PlayerStance.FRIENDLY) {
                return false;
            }

            // Otherwise the faction's own hostility record for this player decides.
            return PlayerHostilityTracker.isHostile(myFaction, player.m_20148_(), source.m_9236_().m_46467_());
        }

        // Members of another faction are enemies only when the factions are at war.
        if (theirFaction != null && !theirFaction.isEmpty()) {
            return atWar(myFaction, theirFaction);
        }

        // Recruits without a faction.
        if (target instanceof AbstractRecruitEntity) {
            if (playerStanceOf(myFaction) == PlayerStance.HOSTILE) {
                return true;
            }

            // Judged by the hostility record of their real owner; without one they are left alone.
            UUID owner = realOwnerOf(target);
            if (owner == null) {
                return false;
            }
            return PlayerHostilityTracker.isHostile(myFaction, owner, source.m_9236_().m_46467_());
        }

        // Unaffiliated mobs: friendly ones are spared, hostile ones are acquired with no provocation.
        try {
            var ec = target.m_6095_().m_20674_();
            if (ec.m_21609_()) return false;
            // Neutral mobs stay calm unless a recruit fought them first.
            if (target instanceof NeutralMob) {
                return neutralProvoked(source, target);
            }
            return true;   // aggressive mob
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** A neutral mob counts as an enemy only if it is already in a fight with a recruit. */
    private static boolean neutralProvoked(AbstractRecruitEntity source, LivingEntity neutral) {
        if (source.m_21188_() == neutral) return true;
        if (neutral instanceof Mob mob && mob.m_5448_() instanceof AbstractRecruitEntity) return true;
        LivingEntity lastAgg = neutral.m_21188_();
        return lastAgg instanceof AbstractRecruitEntity;
    }
}
