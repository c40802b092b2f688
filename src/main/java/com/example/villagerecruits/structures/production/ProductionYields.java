package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.economy.materials.ResourceFamily;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * What an item is worth to the village: raw ore (stocked under its item id), a counted good
 * (ingots, grain, meat, leather under their counter key), family material units, or nothing.
 */
public final class ProductionYields {

    private ProductionYields() {
    }

    public enum Kind { ORE, COUNT, FAMILY, OTHER }

    public static final class Value {
        public final Kind kind;
        public final ResourceFamily family;
        public final int unitsPerItem;
        public final String counterKey;

        Value(Kind kind, ResourceFamily family, int unitsPerItem, String counterKey) {
            this.kind = kind;
            this.family = family;
            this.unitsPerItem = unitsPerItem;
            this.counterKey = counterKey;
        }
    }

    private static final Value NONE = new Value(Kind.OTHER, null, 0, null);
    private static final Value LOG = new Value(Kind.FAMILY, ResourceFamily.WOOD, 4, null);
    private static final Value PLANKS = new Value(Kind.FAMILY, ResourceFamily.WOOD, 1, null);
    private static final Value WOOL = new Value(Kind.FAMILY, ResourceFamily.WOOL, 1, null);
    /** Vanilla items by id; units agree with MerchantResources and the one-unit withdrawal items. */
    private static final Map<String, Value> BY_ID = new HashMap<>();

    static {
        for (String id : new String[]{"raw_iron", "raw_copper", "raw_gold", "coal"}) {
            BY_ID.put("minecraft:" + id, new Value(Kind.ORE, null, 1, null));
        }
        count("food_grain", 1, "wheat", "bread");
        count("food_grain", 9, "hay_block");
        count("food_meat", 1, "beef", "cooked_beef", "mutton", "cooked_mutton", "porkchop", "cooked_porkchop",
                "chicken", "cooked_chicken", "rabbit", "cooked_rabbit");
        count("leather", 1, "leather");
        for (String metal : new String[]{"iron", "copper", "gold"}) {
            count(metal + "_ingot", 1, metal + "_ingot");
            count(metal + "_ingot", 9, metal + "_block");
            count("minecraft:raw_" + metal, 9, "raw_" + metal + "_block");
        }
        count("minecraft:coal", 9, "coal_block");
        family(ResourceFamily.STONE, 1, "cobblestone", "stone", "cobbled_deepslate", "deepslate", "andesite",
                "diorite", "granite", "tuff", "stone_bricks", "mossy_cobblestone", "blackstone");
        family(ResourceFamily.SAND, 1, "sand", "red_sand");
        family(ResourceFamily.SAND, 4, "sandstone", "red_sandstone");
    }

    private static void count(String key, int units, String... ids) {
        for (String id : ids) BY_ID.put("minecraft:" + id, new Value(Kind.COUNT, null, units, key));
    }

    private static void family(ResourceFamily family, int units, String... ids) {
        for (String id : ids) BY_ID.put("minecraft:" + id, new Value(Kind.FAMILY, family, units, null));
    }

    /** The stack's value; never null. Logs, planks and wool of any mod count by their name. */
    public static Value classify(ItemStack stack) {
        String id = itemId(stack);
        if (id == null) return NONE;
        Value v = BY_ID.get(id);
        if (v != null) return v;
        if (id.endsWith("_planks")) return PLANKS;
        if (id.endsWith("_log") || id.endsWith("_wood") || id.endsWith("_stem") || id.endsWith("_hyphae")) return LOG;
        return id.endsWith("_wool") ? WOOL : NONE;
    }

    /** Registry id such as "minecraft:raw_iron"; null for an empty stack. */
    public static String itemId(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id == null ? null : id.toString();
    }

    /** Family units in a FAMILY stack, else 0. */
    public static int unitsOf(ItemStack stack) {
        Value v = classify(stack);
        return v.kind == Kind.FAMILY ? stack.m_41613_() * v.unitsPerItem : 0;
    }
}
