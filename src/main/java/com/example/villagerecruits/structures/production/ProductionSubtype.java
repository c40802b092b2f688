package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.economy.materials.ResourceFamily;

/** The kinds of production site, each with its built-in blueprint and the material family it yields (null = counted goods or none). */
public enum ProductionSubtype {
    LUMBER("lumber_camp", ResourceFamily.WOOD),
    MINE("mine_entrance", ResourceFamily.STONE),
    FARM("wheat_farm", null),
    COW("cow_pen", null),
    WOOL("sheep_pen", ResourceFamily.WOOL),
    FORGE("forge", null);

    public final String structureKey;
    public final ResourceFamily family;

    ProductionSubtype(String name, ResourceFamily family) {
        this.structureKey = ProductionStructures.PREFIX + name;
        this.family = family;
    }

    /** The subtype whose blueprint has this key, or null. */
    public static ProductionSubtype forStructureKey(String key) {
        for (ProductionSubtype s : values()) if (s.structureKey.equals(key)) return s;
        return null;
    }
}
