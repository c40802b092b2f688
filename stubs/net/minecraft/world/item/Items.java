// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Blocks;

/** Vanilla items the mod names. */
public final class Items {

    private Items() {
    }

    public static final Item f_42579_ = Item.register("beef", new Item(new Item.Properties().stacksTo(64))); // BEEF
    public static final Item f_42406_ = Item.register("bread", new Item(new Item.Properties().stacksTo(64))); // BREAD
    public static final Item f_42446_ = Item.register("bucket", new Item(new Item.Properties().stacksTo(16))); // BUCKET
    public static final Item f_42619_ = Item.register("carrot", new Item(new Item.Properties().stacksTo(64))); // CARROT
    public static final Item f_42581_ = Item.register("chicken", new Item(new Item.Properties().stacksTo(64))); // CHICKEN
    public static final Item f_42413_ = Item.register("coal", new Item(new Item.Properties().stacksTo(64))); // COAL
    public static final Item f_42200_ = Item.register("coal_block", new BlockItem(Blocks.byId("coal_block"), new Item.Properties().stacksTo(64))); // COAL_BLOCK
    public static final Item f_42594_ = Item.register("cobblestone", new BlockItem(Blocks.byId("cobblestone"), new Item.Properties().stacksTo(64))); // COBBLESTONE
    public static final Item f_42580_ = Item.register("cooked_beef", new Item(new Item.Properties().stacksTo(64))); // COOKED_BEEF
    public static final Item f_42582_ = Item.register("cooked_chicken", new Item(new Item.Properties().stacksTo(64))); // COOKED_CHICKEN
    public static final Item f_42659_ = Item.register("cooked_mutton", new Item(new Item.Properties().stacksTo(64))); // COOKED_MUTTON
    public static final Item f_42486_ = Item.register("cooked_porkchop", new Item(new Item.Properties().stacksTo(64))); // COOKED_PORKCHOP
    public static final Item f_42698_ = Item.register("cooked_rabbit", new Item(new Item.Properties().stacksTo(64))); // COOKED_RABBIT
    public static final Item f_151000_ = Item.register("copper_block", new BlockItem(Blocks.byId("copper_block"), new Item.Properties().stacksTo(64))); // COPPER_BLOCK
    public static final Item f_151052_ = Item.register("copper_ingot", new Item(new Item.Properties().stacksTo(64))); // COPPER_INGOT
    public static final Item f_42616_ = Item.register("emerald", new Item(new Item.Properties().stacksTo(64))); // EMERALD
    public static final Item f_41912_ = Item.register("gold_block", new BlockItem(Blocks.byId("gold_block"), new Item.Properties().stacksTo(64))); // GOLD_BLOCK
    public static final Item f_42417_ = Item.register("gold_ingot", new Item(new Item.Properties().stacksTo(64))); // GOLD_INGOT
    public static final Item f_42129_ = Item.register("hay_block", new BlockItem(Blocks.byId("hay_block"), new Item.Properties().stacksTo(64))); // HAY_BLOCK
    public static final Item f_42386_ = Item.register("iron_axe", new Item(new Item.Properties().durability(250))); // IRON_AXE
    public static final Item f_41913_ = Item.register("iron_block", new BlockItem(Blocks.byId("iron_block"), new Item.Properties().stacksTo(64))); // IRON_BLOCK
    public static final Item f_42387_ = Item.register("iron_hoe", new Item(new Item.Properties().durability(250))); // IRON_HOE
    public static final Item f_42416_ = Item.register("iron_ingot", new Item(new Item.Properties().stacksTo(64))); // IRON_INGOT
    public static final Item f_42385_ = Item.register("iron_pickaxe", new Item(new Item.Properties().durability(250))); // IRON_PICKAXE
    public static final Item f_42384_ = Item.register("iron_shovel", new Item(new Item.Properties().durability(250))); // IRON_SHOVEL
    public static final Item f_41963_ = Item.register("ladder", new BlockItem(Blocks.byId("ladder"), new Item.Properties().stacksTo(64))); // LADDER
    public static final Item f_42454_ = Item.register("leather", new Item(new Item.Properties().stacksTo(64))); // LEATHER
    public static final Item f_42455_ = Item.register("milk_bucket", new Item(new Item.Properties().stacksTo(1))); // MILK_BUCKET
    public static final Item f_42658_ = Item.register("mutton", new Item(new Item.Properties().stacksTo(64))); // MUTTON
    public static final Item f_42647_ = Item.register("oak_planks", new BlockItem(Blocks.byId("oak_planks"), new Item.Properties().stacksTo(64))); // OAK_PLANKS
    public static final Item f_42799_ = Item.register("oak_sapling", new BlockItem(Blocks.byId("oak_sapling"), new Item.Properties().stacksTo(64))); // OAK_SAPLING
    public static final Item f_42485_ = Item.register("porkchop", new Item(new Item.Properties().stacksTo(64))); // PORKCHOP
    public static final Item f_42620_ = Item.register("potato", new Item(new Item.Properties().stacksTo(64))); // POTATO
    public static final Item f_42697_ = Item.register("rabbit", new Item(new Item.Properties().stacksTo(64))); // RABBIT
    public static final Item f_151051_ = Item.register("raw_copper", new Item(new Item.Properties().stacksTo(64))); // RAW_COPPER
    public static final Item f_150996_ = Item.register("raw_copper_block", new BlockItem(Blocks.byId("raw_copper_block"), new Item.Properties().stacksTo(64))); // RAW_COPPER_BLOCK
    public static final Item f_151053_ = Item.register("raw_gold", new Item(new Item.Properties().stacksTo(64))); // RAW_GOLD
    public static final Item f_150997_ = Item.register("raw_gold_block", new BlockItem(Blocks.byId("raw_gold_block"), new Item.Properties().stacksTo(64))); // RAW_GOLD_BLOCK
    public static final Item f_151050_ = Item.register("raw_iron", new Item(new Item.Properties().stacksTo(64))); // RAW_IRON
    public static final Item f_150995_ = Item.register("raw_iron_block", new BlockItem(Blocks.byId("raw_iron_block"), new Item.Properties().stacksTo(64))); // RAW_IRON_BLOCK
    public static final Item f_41830_ = Item.register("sand", new BlockItem(Blocks.byId("sand"), new Item.Properties().stacksTo(64))); // SAND
    public static final Item f_42574_ = Item.register("shears", new Item(new Item.Properties().durability(238))); // SHEARS
    public static final Item f_42740_ = Item.register("shield", new ShieldItem(new Item.Properties().durability(336))); // SHIELD
    public static final Item f_42000_ = Item.register("torch", new BlockItem(Blocks.byId("torch"), new Item.Properties().stacksTo(64))); // TORCH
    public static final Item f_42447_ = Item.register("water_bucket", new Item(new Item.Properties().stacksTo(1))); // WATER_BUCKET
    public static final Item f_42405_ = Item.register("wheat", new Item(new Item.Properties().stacksTo(64))); // WHEAT
    public static final Item f_42404_ = Item.register("wheat_seeds", new Item(new Item.Properties().stacksTo(64))); // WHEAT_SEEDS
    public static final Item f_42660_ = Item.register("white_banner", new BlockItem(Blocks.byId("white_banner"), new Item.Properties().stacksTo(16))); // WHITE_BANNER
    public static final Item f_41870_ = Item.register("white_wool", new BlockItem(Blocks.byId("white_wool"), new Item.Properties().stacksTo(64))); // WHITE_WOOL
}
