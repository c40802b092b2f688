package com.example.villagerecruits.economy.merchant;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.config.RecruitsServerConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Config-derived recruit hiring prices: patrol costs come from the recruits
 * server config, leader-hire costs from this mod's common config.
 *
 * Patrol cost lookups degrade to -1 when the recruits config isn't loadable.
 */
public final class RecruitBuyPricing {
    private RecruitBuyPricing() {}

    /** recruit type path → display label (insertion-ordered). */
    public static final Map<String, String> LABELS = new LinkedHashMap<>();
    static {
        LABELS.put("recruit", "Recruit");
        LABELS.put("recruit_shieldman", "Shieldman");
        LABELS.put("bowman", "Bowman");
        LABELS.put("crossbowman", "Crossbowman");
        LABELS.put("nomad", "Nomad");
        LABELS.put("horseman", "Horseman");
        // Leader-hire-only types (no patrol cost).
        LABELS.put("captain", "Captain");
        LABELS.put("siege_engineer", "Siege Engineer");
    }

    public static String labelFor(String type) {
        String l = LABELS.get(type);
        return l != null ? l : type;
    }

    /** The registry path of a recruits EntityType ("bowman"), or null. */
    public static String typePathOf(EntityType<?> type) {
        if (type == null) return null;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        return (id != null && "recruits".equals(id.m_135827_())) ? id.m_135815_() : null;
    }

    /** The base patrol-hire cost of a type from the recruits server config,
     *  or -1 when the type has no patrol-hire cost (e.g. captains) or the
     *  recruits config isn't loadable. */
    public static int patrolBaseFor(String type) {
        if (type == null) return -1;
        try {
            return switch (type) {
                case "recruit" -> RecruitsServerConfig.RecruitCost.get();
                case "recruit_shieldman" -> RecruitsServerConfig.ShieldmanCost.get();
                case "bowman" -> RecruitsServerConfig.BowmanCost.get();
                case "crossbowman" -> RecruitsServerConfig.CrossbowmanCost.get();
                case "nomad" -> RecruitsServerConfig.NomadCost.get();
                case "horseman" -> RecruitsServerConfig.HorsemanCost.get();
                default -> -1;
            };
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /** The flat leader-hire cost from the common config, or -1 for unknown types. */
    public static int leaderHireBaseFor(String type) {
        if (type == null) return -1;
        var c = VRConfig.COMMON;
        return switch (type) {
            case "recruit" -> c.LEADER_HIRE_COST_RECRUIT.get();
            case "recruit_shieldman" -> c.LEADER_HIRE_COST_SHIELDMAN.get();
            case "bowman" -> c.LEADER_HIRE_COST_BOWMAN.get();
            case "crossbowman" -> c.LEADER_HIRE_COST_CROSSBOWMAN.get();
            case "nomad" -> c.LEADER_HIRE_COST_NOMAD.get();
            case "horseman" -> c.LEADER_HIRE_COST_HORSEMAN.get();
            case "captain" -> c.LEADER_HIRE_COST_CAPTAIN.get();
            case "siege_engineer" -> c.LEADER_HIRE_COST_SIEGE_ENGINEER.get();
            default -> -1;
        };
    }

    /** Default tax for a type: half of the patrol cost (rounded up), else half
     *  of a positive leader-hire cost, else 0. */
    public static int defaultTaxFor(String type) {
        int base = patrolBaseFor(type);
        if (base >= 0) return base - base / 2;
        int hire = leaderHireBaseFor(type);
        return hire > 0 ? hire - hire / 2 : 0;
    }

    /** Total emeralds paid for a patrol hire: half the base cost, plus the
     *  faction's recruit tax unless the buyer is the leader. Falls back to
     *  {@code fallbackBase} when the type has no patrol cost. */
    public static int patrolBuyerPays(String factionId, String type, int fallbackBase, boolean leader) {
        int base = patrolBaseFor(type);
        if (base < 0) base = Math.max(0, fallbackBase);
        int raw = base / 2;
        return leader ? raw : raw + MerchantData.recruitTaxFor(factionId, type);
    }

    /** Total emeralds paid for a leader hire: the flat cost, plus the
     *  faction's recruit tax unless the buyer is the leader. */
    public static int leaderHireBuyerPays(String factionId, String type, boolean leader) {
        int hire = Math.max(0, leaderHireBaseFor(type));
        return leader ? hire : hire + MerchantData.recruitTaxFor(factionId, type);
    }

    /** Tax retained on a purchase of {@code type}: zero for the leader,
     *  the faction's recruit tax for anyone else. */
    public static int taxOnPurchase(String factionId, String type, boolean leader) {
        return leader ? 0 : MerchantData.recruitTaxFor(factionId, type);
    }
}
