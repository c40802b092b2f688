// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Blocks;

/** Vanilla items the mod names. */
public final class Items {

    private Items() {
    }

    /**
     * Items made here carry no food values, so meats, bread and crops are plain items, unlike
     * Minecraft's edible ones.
     */
    private static Item item(String id) {
        return Item.register(id, new Item(new Item.Properties()));
    }

    /** The item of the minecraft block with the same id. */
    private static Item block(String id) {
        return Item.register(id, new BlockItem(Blocks.byId(id), new Item.Properties()));
    }

    public static final Item f_42579_ = item("beef"); // BEEF
    public static final Item f_42406_ = item("bread"); // BREAD
    public static final Item f_42446_ = Item.register("bucket", new Item(new Item.Properties().stacksTo(16))); // BUCKET
    public static final Item f_42619_ = item("carrot"); // CARROT
    public static final Item f_42581_ = item("chicken"); // CHICKEN
    public static final Item f_42413_ = item("coal"); // COAL
    public static final Item f_42200_ = block("coal_block"); // COAL_BLOCK
    public static final Item f_42594_ = block("cobblestone"); // COBBLESTONE
    public static final Item f_42580_ = item("cooked_beef"); // COOKED_BEEF
    public static final Item f_42582_ = item("cooked_chicken"); // COOKED_CHICKEN
    public static final Item f_42659_ = item("cooked_mutton"); // COOKED_MUTTON
    public static final Item f_42486_ = item("cooked_porkchop"); // COOKED_PORKCHOP
    public static final Item f_42698_ = item("cooked_rabbit"); // COOKED_RABBIT
    public static final Item f_151000_ = block("copper_block"); // COPPER_BLOCK
    public static final Item f_151052_ = item("copper_ingot"); // COPPER_INGOT
    public static final Item f_42616_ = item("emerald"); // EMERALD
    public static final Item f_41912_ = block("gold_block"); // GOLD_BLOCK
    public static final Item f_42417_ = item("gold_ingot"); // GOLD_INGOT
    public static final Item f_42129_ = block("hay_block"); // HAY_BLOCK
    /**
     * The iron tools, like the shears, are plain items here, without the mining speed, attack
     * damage or tool actions of Minecraft's tool classes.
     */
    public static final Item f_42386_ = Item.register("iron_axe", new Item(new Item.Properties().durability(250))); // IRON_AXE
    public static final Item f_41913_ = block("iron_block"); // IRON_BLOCK
    public static final Item f_42387_ = Item.register("iron_hoe", new Item(new Item.Properties().durability(250))); // IRON_HOE
    public static final Item f_42416_ = item("iron_ingot"); // IRON_INGOT
    public static final Item f_42385_ = Item.register("iron_pickaxe", new Item(new Item.Properties().durability(250))); // IRON_PICKAXE
    public static final Item f_42384_ = Item.register("iron_shovel", new Item(new Item.Properties().durability(250))); // IRON_SHOVEL
    public static final Item f_41963_ = block("ladder"); // LADDER
    public static final Item f_42454_ = item("leather"); // LEATHER
    public static final Item f_42455_ = Item.register("milk_bucket", new Item(new Item.Properties().stacksTo(1))); // MILK_BUCKET
    public static final Item f_42658_ = item("mutton"); // MUTTON
    public static final Item f_42647_ = block("oak_planks"); // OAK_PLANKS
    public static final Item f_42799_ = block("oak_sapling"); // OAK_SAPLING
    public static final Item f_42485_ = item("porkchop"); // PORKCHOP
    public static final Item f_42620_ = item("potato"); // POTATO
    public static final Item f_42697_ = item("rabbit"); // RABBIT
    public static final Item f_151051_ = item("raw_copper"); // RAW_COPPER
    public static final Item f_150996_ = block("raw_copper_block"); // RAW_COPPER_BLOCK
    public static final Item f_151053_ = item("raw_gold"); // RAW_GOLD
    public static final Item f_150997_ = block("raw_gold_block"); // RAW_GOLD_BLOCK
    public static final Item f_151050_ = item("raw_iron"); // RAW_IRON
    public static final Item f_150995_ = block("raw_iron_block"); // RAW_IRON_BLOCK
    public static final Item f_41830_ = block("sand"); // SAND
    public static final Item f_42574_ = Item.register("shears", new Item(new Item.Properties().durability(238))); // SHEARS
    public static final Item f_42740_ = Item.register("shield", new ShieldItem(new Item.Properties().durability(336))); // SHIELD
    public static final Item f_42000_ = block("torch"); // TORCH
    public static final Item f_42447_ = Item.register("water_bucket", new Item(new Item.Properties().stacksTo(1))); // WATER_BUCKET
    public static final Item f_42405_ = item("wheat"); // WHEAT
    /**
     * Seeds, carrots and potatoes cannot plant crops here, whereas in Minecraft they place the
     * matching crop block.
     */
    public static final Item f_42404_ = item("wheat_seeds"); // WHEAT_SEEDS
    public static final Item f_42660_ = Item.register("white_banner", new BlockItem(Blocks.byId("white_banner"), new Item.Properties().stacksTo(16))); // WHITE_BANNER
    public static final Item f_41870_ = block("white_wool"); // WHITE_WOOL
}
