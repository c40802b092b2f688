package com.example.villagerecruits.economy.merchant;

import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.structures.TowerFoundation;
import com.example.villagerecruits.structures.production.ProductionYields;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The merchant's catalogue: the sellable resources. Build resources (WOOD/STONE/SAND/WOOL) are
 * {@link ResourceFamily} families, counted via {@link ProductionYields}. Weapon commodities
 * (iron/copper/gold, coal, leather, food) are counted by their items.
 */
public final class MerchantResources {
    private MerchantResources() {}

    public enum Category { BUILD, WEAPON }

    public static final class Res {
        /** Lookup key. Build = family name; weapon = the commodity id. */
        public final String key;
        public final Category category;
        public final String display;
        /** Non-null for BUILD resources; null for WEAPON commodities. */
        public final ResourceFamily family;
        /** Value weight: scales the units per emerald. */
        public final double valueWeight;

        Res(String key, Category category, String display, ResourceFamily family, double valueWeight) {
            this.key = key; this.category = category; this.display = display;
            this.family = family; this.valueWeight = valueWeight;
        }
        public boolean isBuild() { return category == Category.BUILD; }
    }

    private static final List<Res> ALL = new ArrayList<>();

    static {
        // Build families.
        ALL.add(new Res("WOOD", Category.BUILD, "Wood", ResourceFamily.WOOD, 1.0));
        ALL.add(new Res("STONE", Category.BUILD, "Stone", ResourceFamily.STONE, 1.0));
        ALL.add(new Res("SAND", Category.BUILD, "Sand", ResourceFamily.SAND, 1.0));
        ALL.add(new Res("WOOL", Category.BUILD, "Wool", ResourceFamily.WOOL, 1.0));

        // Weapon commodities (one row = one sellable resource).
        ALL.add(new Res("iron_ingot", Category.WEAPON, "Iron", null, 0.55));
        ALL.add(new Res("copper_ingot", Category.WEAPON, "Copper", null, 1.3));
        ALL.add(new Res("gold_ingot", Category.WEAPON, "Gold", null, 0.34));
        ALL.add(new Res("minecraft:coal", Category.WEAPON, "Coal", null, 1.3));
        ALL.add(new Res("leather", Category.WEAPON, "Leather", null, 1.0));
        ALL.add(new Res("food_grain", Category.WEAPON, "Grain", null, 3.0));
        ALL.add(new Res("food_meat", Category.WEAPON, "Meat", null, 2.0));
    }

    public static List<Res> all() { return ALL; }

    public static Res byKey(String key) {
        if (key == null) return null;
        for (Res r : ALL) if (r.key.equals(key)) return r;
        return null;
    }

    public static List<Res> forCategory(Category cat) {
        List<Res> out = new ArrayList<>();
        for (Res r : ALL) if (r.category == cat) out.add(r);
        return out;
    }

    /** True when the combined catalogue has more entries than the given slot count. */
    public static boolean needsSplit(int slots) {
        return ALL.size() > Math.max(1, slots);
    }

    /** The storage/pricing key(s) for a resource — raw ore rolls into the same key as the ingot. */
    public static String[] stockKeys(Res res) {
        return switch (res.key) {
            case "iron_ingot" -> new String[]{"iron_ingot", "minecraft:raw_iron"};
            case "copper_ingot" -> new String[]{"copper_ingot", "minecraft:raw_copper"};
            case "gold_ingot" -> new String[]{"gold_ingot", "minecraft:raw_gold"};
            default -> new String[]{res.key};
        };
    }

    /** The item for a weapon commodity (null for other keys). */
    public static Item weaponItem(String key) {
        return switch (key) {
            case "iron_ingot" -> Items.f_42416_;
            case "copper_ingot" -> Items.f_151052_;
            case "gold_ingot" -> Items.f_42417_;
            case "minecraft:coal" -> Items.f_42413_;
            case "leather" -> Items.f_42454_;
            case "food_grain" -> Items.f_42405_;
            case "food_meat" -> Items.f_42579_;
            default -> null;
        };
    }

    // ---- Count-based container helpers ----

    /** Total units of this resource present in the container. */
    public static int countUnits(Container container, Res res) {
        int units = 0;
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack s = container.m_8020_(i);
            if (!s.m_41619_()) units += unitsOf(s, res);
        }
        return units;
    }

    /** Units one stack contributes toward this resource. */
    public static int unitsOf(ItemStack s, Res res) {
        return unitsPerItemFor(s, res) * s.m_41613_();
    }

    private static int weaponUnitsOf(ItemStack s, String key) {
        Item it = s.m_41720_();
        return switch (key) {
            case "iron_ingot" -> (it == Items.f_42416_ || it == Items.f_151050_) ? 1
                    : (it == Items.f_41913_ || it == Items.f_150995_) ? 9 : 0;
            case "copper_ingot" -> (it == Items.f_151052_ || it == Items.f_151051_) ? 1
                    : (it == Items.f_151000_ || it == Items.f_150996_) ? 9 : 0;
            case "gold_ingot" -> (it == Items.f_42417_ || it == Items.f_151053_) ? 1
                    : (it == Items.f_41912_ || it == Items.f_150997_) ? 9 : 0;
            case "minecraft:coal" -> it == Items.f_42413_ ? 1 : (it == Items.f_42200_ ? 9 : 0);
            case "leather" -> it == Items.f_42454_ ? 1 : 0;
            case "food_grain" -> (it == Items.f_42405_ || it == Items.f_42406_) ? 1 : (it == Items.f_42129_ ? 9 : 0);
            case "food_meat" -> (it == Items.f_42579_ || it == Items.f_42580_ || it == Items.f_42658_
                    || it == Items.f_42659_ || it == Items.f_42485_ || it == Items.f_42486_
                    || it == Items.f_42581_ || it == Items.f_42582_ || it == Items.f_42697_
                    || it == Items.f_42698_) ? 1 : 0;
            default -> 0;
        };
    }

    /**
     * Whether a resource is sellable for a given base. SAND is only needed on a sandy foundation;
     * every other resource is always sellable.
     */
    public static boolean isNeeded(ServerLevel level, BlockPos pos, Res res) {
        if (res.category == Category.WEAPON) return true;
        if (res.family == ResourceFamily.SAND) return isSandy(level, pos);
        return true;
    }

    /** True for a sand/red-sand foundation. */
    public static boolean isSandy(ServerLevel level, BlockPos pos) {
        Block b = TowerFoundation.foundationBlockFor(level, pos);
        return b == Blocks.f_49992_ || b == Blocks.f_49993_;
    }

    /**
     * Multiplier applied to a build resource's need target. On a sandy base wood and stone are demanded
     * at a reduced share of the target; everything else (and non-sandy bases) at the full target.
     */
    public static double demandScale(ServerLevel level, BlockPos pos, Res res) {
        if (!res.isBuild()) return 1.0;
        if (isSandy(level, pos)) {
            return switch (res.family) {
                case WOOD -> 0.45;
                case STONE -> 0.80;
                default -> 1.0;
            };
        }
        return 1.0;
    }

    /**
     * Remove up to {@code units} of this resource from the container. For a multi-unit item it removes
     * whole items and may over-remove up to (unitsPerItem-1) units. Returns the units actually removed.
     */
    public static int removeUnits(Container container, Res res, int units) {
        if (units <= 0) return 0;
        int removed = 0;
        // Two passes: single-unit stacks first (pass 0, precise); only if demand remains fall through
        // to the multi-unit stacks (pass 1).
        for (int pass = 0; pass < 2 && removed < units; pass++) {
            boolean densePass = (pass == 1);
            for (int i = 0; i < container.m_6643_() && removed < units; i++) {
                ItemStack s = container.m_8020_(i);
                if (s.m_41619_()) continue;
                int per = unitsPerItemFor(s, res);
                if (per <= 0 || (per > 1) != densePass) continue;
                int need = units - removed;
                int take = Math.min(s.m_41613_(), (need + per - 1) / per);
                s.m_41774_(take);
                if (s.m_41619_()) container.m_6836_(i, ItemStack.f_41583_);
                removed += take * per;
            }
        }
        if (removed > 0) container.m_6596_();
        return removed;
    }

    private static int unitsPerItemFor(ItemStack s, Res res) {
        if (s.m_41619_()) return 0;
        if (res.isBuild()) {
            ProductionYields.Value v = ProductionYields.classify(s);
            return (v.kind == ProductionYields.Kind.FAMILY && v.family == res.family) ? v.unitsPerItem : 0;
        }
        return weaponUnitsOf(s, res.key);
    }
}
