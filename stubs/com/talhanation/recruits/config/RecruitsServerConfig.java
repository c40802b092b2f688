// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits.config;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.registries.ForgeRegistries;

/** Recruits server settings: the hire costs in emeralds (defaults; this config has no file). */
public final class RecruitsServerConfig {

    private RecruitsServerConfig() {
    }

    public static final ForgeConfigSpec.IntValue RecruitCost;
    public static final ForgeConfigSpec.IntValue ShieldmanCost;
    public static final ForgeConfigSpec.IntValue BowmanCost;
    public static final ForgeConfigSpec.IntValue CrossbowmanCost;
    public static final ForgeConfigSpec.IntValue NomadCost;
    public static final ForgeConfigSpec.IntValue HorsemanCost;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        RecruitCost = b.defineInRange("RecruitCost", 6, 0, 1000);
        ShieldmanCost = b.defineInRange("ShieldmanCost", 8, 0, 1000);
        BowmanCost = b.defineInRange("BowmanCost", 8, 0, 1000);
        CrossbowmanCost = b.defineInRange("CrossbowmanCost", 10, 0, 1000);
        NomadCost = b.defineInRange("NomadCost", 12, 0, 1000);
        HorsemanCost = b.defineInRange("HorsemanCost", 15, 0, 1000);
    }

    /** The configured cost of a recruits: entity type, 0 for other types. */
    public static int costOf(EntityType<?> type) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        return switch (id == null ? "" : id.toString()) {
            case "recruits:recruit" -> RecruitCost.get();
            case "recruits:recruit_shieldman" -> ShieldmanCost.get();
            case "recruits:bowman" -> BowmanCost.get();
            case "recruits:crossbowman" -> CrossbowmanCost.get();
            case "recruits:nomad" -> NomadCost.get();
            case "recruits:horseman" -> HorsemanCost.get();
            default -> 0;
        };
    }
}
