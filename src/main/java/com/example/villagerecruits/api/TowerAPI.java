package com.example.villagerecruits.api;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;

/** The tower templates a spawner builds (data/village_recruits/structures/*.nbt). */
public final class TowerAPI {

    private TowerAPI() {}

    private static final List<ResourceLocation> TOWERS =
            List.of(new ResourceLocation("village_recruits", "village_tower"));

    /** A tower template for this spot; every tower fits every biome. */
    public static ResourceLocation getRandomStructure(RandomSource random, ServerLevel level, Biome biome) {
        return TOWERS.get(random.m_188503_(TOWERS.size()));
    }
}
