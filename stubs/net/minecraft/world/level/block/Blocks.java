// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.block;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** Vanilla blocks the mod names, plus any minecraft: block a template names (made on first use). */
public final class Blocks {

    private Blocks() {
    }

    private static final java.util.Set<String> FLOWERS = java.util.Set.of("allium", "azure_bluet", "blue_orchid",
            "cornflower", "dandelion", "lilac", "lily_of_the_valley", "oxeye_daisy", "peony", "poppy", "rose_bush",
            "sunflower", "torchflower", "wither_rose", "pitcher_plant");

    static { // the dyed banners, which the mod looks up by name
        // The sixteen dyed banners and wall banners are registered here so that a lookup by name
        // finds them. The game registers these, like every other block, as Blocks loads.
        for (String dye : new String[] {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
                "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"}) {
            byId(dye + "_banner");
            byId(dye + "_wall_banner");
        }
    }

    public static final Block f_50054_ = byId("acacia_leaves"); // ACACIA_LEAVES
    public static final Block f_50003_ = byId("acacia_log"); // ACACIA_LOG
    public static final Block f_50016_ = byId("air"); // AIR
    public static final Block f_50114_ = byId("allium"); // ALLIUM
    public static final Block f_50334_ = byId("andesite"); // ANDESITE
    public static final Block f_152541_ = byId("azalea"); // AZALEA
    public static final Block f_152470_ = byId("azalea_leaves"); // AZALEA_LEAVES
    public static final Block f_50115_ = byId("azure_bluet"); // AZURE_BLUET
    public static final Block f_50571_ = byId("bamboo"); // BAMBOO
    public static final Block f_50570_ = byId("bamboo_sapling"); // BAMBOO_SAPLING
    public static final Block f_50717_ = byId("bee_nest"); // BEE_NEST
    public static final Block f_50052_ = byId("birch_leaves"); // BIRCH_LEAVES
    public static final Block f_50001_ = byId("birch_log"); // BIRCH_LOG
    public static final Block f_50568_ = byId("blue_ice"); // BLUE_ICE
    public static final Block f_50113_ = byId("blue_orchid"); // BLUE_ORCHID
    public static final Block f_50072_ = byId("brown_mushroom"); // BROWN_MUSHROOM
    public static final Block f_50180_ = byId("brown_mushroom_block"); // BROWN_MUSHROOM_BLOCK
    public static final Block f_50299_ = byId("brown_terracotta"); // BROWN_TERRACOTTA
    public static final Block f_50628_ = byId("bubble_column"); // BUBBLE_COLUMN
    public static final Block f_50128_ = byId("cactus"); // CACTUS
    public static final Block f_152497_ = byId("calcite"); // CALCITE
    public static final Block f_271115_ = byId("cherry_leaves"); // CHERRY_LEAVES
    public static final Block f_271170_ = byId("cherry_log"); // CHERRY_LOG
    public static final Block f_50087_ = byId("chest"); // CHEST
    public static final Block f_50063_ = byId("chiseled_sandstone"); // CHISELED_SANDSTONE
    public static final Block f_50129_ = byId("clay"); // CLAY
    public static final Block f_49997_ = byId("coal_ore"); // COAL_ORE
    public static final Block f_50546_ = byId("coarse_dirt"); // COARSE_DIRT
    public static final Block f_50262_ = byId("cocoa"); // COCOA
    public static final Block f_152505_ = byId("copper_ore"); // COPPER_ORE
    public static final Block f_50121_ = byId("cornflower"); // CORNFLOWER
    public static final Block f_50064_ = byId("cut_sandstone"); // CUT_SANDSTONE
    public static final Block f_50111_ = byId("dandelion"); // DANDELION
    public static final Block f_50055_ = byId("dark_oak_leaves"); // DARK_OAK_LEAVES
    public static final Block f_50004_ = byId("dark_oak_log"); // DARK_OAK_LOG
    public static final Block f_50036_ = byId("dead_bush"); // DEAD_BUSH
    public static final Block f_152469_ = byId("deepslate_coal_ore"); // DEEPSLATE_COAL_ORE
    public static final Block f_152506_ = byId("deepslate_copper_ore"); // DEEPSLATE_COPPER_ORE
    public static final Block f_152479_ = byId("deepslate_emerald_ore"); // DEEPSLATE_EMERALD_ORE
    public static final Block f_152467_ = byId("deepslate_gold_ore"); // DEEPSLATE_GOLD_ORE
    public static final Block f_152468_ = byId("deepslate_iron_ore"); // DEEPSLATE_IRON_ORE
    public static final Block f_152472_ = byId("deepslate_lapis_ore"); // DEEPSLATE_LAPIS_ORE
    public static final Block f_152473_ = byId("deepslate_redstone_ore"); // DEEPSLATE_REDSTONE_ORE
    public static final Block f_50228_ = byId("diorite"); // DIORITE
    public static final Block f_50493_ = byId("dirt"); // DIRT
    public static final Block f_152481_ = byId("dirt_path"); // DIRT_PATH
    public static final Block f_152537_ = byId("dripstone_block"); // DRIPSTONE_BLOCK
    public static final Block f_50268_ = byId("emerald_block"); // EMERALD_BLOCK
    public static final Block f_50264_ = byId("emerald_ore"); // EMERALD_ORE
    public static final Block f_50093_ = byId("farmland"); // FARMLAND
    public static final Block f_50035_ = byId("fern"); // FERN
    public static final Block f_152542_ = byId("flowering_azalea"); // FLOWERING_AZALEA
    public static final Block f_152471_ = byId("flowering_azalea_leaves"); // FLOWERING_AZALEA_LEAVES
    public static final Block f_50074_ = byId("gold_block"); // GOLD_BLOCK
    public static final Block f_49995_ = byId("gold_ore"); // GOLD_ORE
    public static final Block f_50122_ = byId("granite"); // GRANITE
    public static final Block f_50034_ = byId("grass"); // GRASS
    public static final Block f_50440_ = byId("grass_block"); // GRASS_BLOCK
    public static final Block f_49994_ = byId("gravel"); // GRAVEL
    public static final Block f_50126_ = byId("ice"); // ICE
    public static final Block f_50075_ = byId("iron_block"); // IRON_BLOCK
    public static final Block f_49996_ = byId("iron_ore"); // IRON_ORE
    public static final Block f_50053_ = byId("jungle_leaves"); // JUNGLE_LEAVES
    public static final Block f_50002_ = byId("jungle_log"); // JUNGLE_LOG
    public static final Block f_50155_ = byId("ladder"); // LADDER
    public static final Block f_50059_ = byId("lapis_ore"); // LAPIS_ORE
    public static final Block f_50360_ = byId("large_fern"); // LARGE_FERN
    public static final Block f_49991_ = byId("lava"); // LAVA
    public static final Block f_50295_ = byId("light_gray_terracotta"); // LIGHT_GRAY_TERRACOTTA
    public static final Block f_50356_ = byId("lilac"); // LILAC
    public static final Block f_50071_ = byId("lily_of_the_valley"); // LILY_OF_THE_VALLEY
    public static final Block f_220838_ = byId("mangrove_leaves"); // MANGROVE_LEAVES
    public static final Block f_220832_ = byId("mangrove_log"); // MANGROVE_LOG
    public static final Block f_50186_ = byId("melon"); // MELON
    public static final Block f_152544_ = byId("moss_block"); // MOSS_BLOCK
    public static final Block f_50079_ = byId("mossy_cobblestone"); // MOSSY_COBBLESTONE
    public static final Block f_50182_ = byId("mushroom_stem"); // MUSHROOM_STEM
    public static final Block f_50195_ = byId("mycelium"); // MYCELIUM
    public static final Block f_50132_ = byId("oak_fence"); // OAK_FENCE
    public static final Block f_50050_ = byId("oak_leaves"); // OAK_LEAVES
    public static final Block f_49999_ = byId("oak_log"); // OAK_LOG
    public static final Block f_50705_ = byId("oak_planks"); // OAK_PLANKS
    public static final Block f_50086_ = byId("oak_stairs"); // OAK_STAIRS
    public static final Block f_50288_ = byId("orange_terracotta"); // ORANGE_TERRACOTTA
    public static final Block f_50117_ = byId("orange_tulip"); // ORANGE_TULIP
    public static final Block f_50120_ = byId("oxeye_daisy"); // OXEYE_DAISY
    public static final Block f_50354_ = byId("packed_ice"); // PACKED_ICE
    public static final Block f_50358_ = byId("peony"); // PEONY
    public static final Block f_271445_ = byId("pink_petals"); // PINK_PETALS
    public static final Block f_50119_ = byId("pink_tulip"); // PINK_TULIP
    public static final Block f_276668_ = byId("pitcher_plant"); // PITCHER_PLANT
    public static final Block f_50599_ = byId("podzol"); // PODZOL
    public static final Block f_152588_ = byId("pointed_dripstone"); // POINTED_DRIPSTONE
    public static final Block f_50112_ = byId("poppy"); // POPPY
    public static final Block f_152499_ = byId("powder_snow"); // POWDER_SNOW
    public static final Block f_50133_ = byId("pumpkin"); // PUMPKIN
    public static final Block f_50073_ = byId("red_mushroom"); // RED_MUSHROOM
    public static final Block f_50181_ = byId("red_mushroom_block"); // RED_MUSHROOM_BLOCK
    public static final Block f_49993_ = byId("red_sand"); // RED_SAND
    public static final Block f_50301_ = byId("red_terracotta"); // RED_TERRACOTTA
    public static final Block f_50116_ = byId("red_tulip"); // RED_TULIP
    public static final Block f_50173_ = byId("redstone_ore"); // REDSTONE_ORE
    public static final Block f_152549_ = byId("rooted_dirt"); // ROOTED_DIRT
    public static final Block f_50357_ = byId("rose_bush"); // ROSE_BUSH
    public static final Block f_49992_ = byId("sand"); // SAND
    public static final Block f_50062_ = byId("sandstone"); // SANDSTONE
    public static final Block f_50471_ = byId("smooth_sandstone"); // SMOOTH_SANDSTONE
    public static final Block f_50125_ = byId("snow"); // SNOW
    public static final Block f_50127_ = byId("snow_block"); // SNOW_BLOCK
    public static final Block f_152540_ = byId("spore_blossom"); // SPORE_BLOSSOM
    public static final Block f_50051_ = byId("spruce_leaves"); // SPRUCE_LEAVES
    public static final Block f_50000_ = byId("spruce_log"); // SPRUCE_LOG
    public static final Block f_50069_ = byId("stone"); // STONE
    public static final Block f_50130_ = byId("sugar_cane"); // SUGAR_CANE
    public static final Block f_50355_ = byId("sunflower"); // SUNFLOWER
    public static final Block f_50359_ = byId("tall_grass"); // TALL_GRASS
    public static final Block f_50352_ = byId("terracotta"); // TERRACOTTA
    public static final Block f_50081_ = byId("torch"); // TORCH
    public static final Block f_271329_ = byId("torchflower"); // TORCHFLOWER
    public static final Block f_152496_ = byId("tuff"); // TUFF
    public static final Block f_50191_ = byId("vine"); // VINE
    public static final Block f_49990_ = byId("water"); // WATER
    public static final Block f_50287_ = byId("white_terracotta"); // WHITE_TERRACOTTA
    public static final Block f_50118_ = byId("white_tulip"); // WHITE_TULIP
    public static final Block f_50070_ = byId("wither_rose"); // WITHER_ROSE
    public static final Block f_50291_ = byId("yellow_terracotta"); // YELLOW_TERRACOTTA

    /** The block registered under minecraft:id, registering it (with the shape its kind gives) if new. */
    public static synchronized Block byId(String id) {
        String path = id.startsWith("minecraft:") ? id.substring(10) : id;
        ResourceLocation key = new ResourceLocation("minecraft", path);
        Block known = ForgeRegistries.BLOCKS.getValue(key);
        if (known != null) {
            return known;
        }
        Block block = create(path.toLowerCase(Locale.ROOT));
        ForgeRegistries.BLOCKS.register(key, block);
        return block;
    }

    /**
     * Exact names are tested before suffixes, so ladder, chest and stairs get a fixed partial
     * shape before shapeOf runs, and ids matching nothing become a plain Block. In the game a
     * barrel is its own block class rather than a chest, and trapped_chest has its own subclass of
     * ChestBlock; here both are plain ChestBlocks.
     */
    private static Block create(String p) {
        if (p.equals("ladder")) {
            return new LadderBlock(BlockBehaviour.Properties.m_284310_().shape(Block.Shape.PARTIAL));
        }
        if (p.equals("chest") || p.equals("trapped_chest") || p.equals("barrel")) {
            return new ChestBlock(BlockBehaviour.Properties.m_284310_().shape(Block.Shape.PARTIAL));
        }
        if (p.endsWith("_stairs")) {
            return new StairBlock(BlockBehaviour.Properties.m_284310_().shape(Block.Shape.PARTIAL));
        }
        BlockBehaviour.Properties props = BlockBehaviour.Properties.m_284310_().shape(shapeOf(p))
                .replaceable(replaceable(p)).leaves(p.endsWith("_leaves"));
        if (p.equals("fire")) return new FireBlock(props);
        if (p.endsWith("_fence")) return new FenceBlock(props);
        if (p.endsWith("_wall")) return new WallBlock(props);
        if (p.equals("wheat") || p.equals("carrots") || p.equals("potatoes") || p.equals("beetroots")) {
            return new CropBlock(props);
        }
        if (p.endsWith("_stem")) return new StemBlock(props);
        if (p.endsWith("_sapling") || p.endsWith("_tulip") || p.endsWith("mushroom") || FLOWERS.contains(p)
                || p.equals("grass") || p.equals("fern") || p.equals("tall_grass") || p.equals("large_fern")
                || p.equals("dead_bush")) {
            return new BushBlock(props);
        }
        return new Block(props);
    }

    /**
     * The game gives each block state its own collision shape; this stub reduces it to one of five
     * kinds picked by name. Air and fluids are tested before the replaceable check, which also
     * matches air, water and lava, so those keep AIR or FLUID rather than NONE. For example, vine
     * gives NONE, oak_fence gives PARTIAL and stone gives FULL.
     */
    private static Block.Shape shapeOf(String p) {
        if (p.equals("air") || p.equals("cave_air")) return Block.Shape.AIR;
        if (p.equals("water") || p.equals("lava") || p.equals("bubble_column")) return Block.Shape.FLUID;
        if (replaceable(p) || p.endsWith("_sapling") || p.endsWith("torch") || p.endsWith("mushroom")
                || p.endsWith("tulip") || p.endsWith("_petals") || p.equals("sugar_cane") || p.equals("spore_blossom")
                || p.endsWith("_rail") || p.equals("wheat") || p.equals("carrots") || p.equals("potatoes")
                || p.equals("beetroots") || p.endsWith("_stem")
                || p.endsWith("_carpet") || p.endsWith("_banner") || FLOWERS.contains(p)) {
            return Block.Shape.NONE;
        }
        if (p.endsWith("_fence") || p.endsWith("_fence_gate") || p.endsWith("_slab") || p.endsWith("_wall")
                || p.endsWith("_door") || p.endsWith("_trapdoor") || p.endsWith("_pane") || p.equals("chest")
                || p.equals("cactus") || p.equals("bamboo") || p.equals("cocoa") || p.endsWith("azalea")
                || p.equals("pointed_dripstone") || p.equals("dirt_path") || p.equals("farmland") || p.endsWith("_bed")) {
            return Block.Shape.PARTIAL;
        }
        return Block.Shape.FULL;
    }

    private static boolean replaceable(String p) {
        return p.equals("air") || p.equals("cave_air") || p.equals("water") || p.equals("lava")
                || p.equals("bubble_column") || p.equals("grass") || p.equals("fern") || p.equals("tall_grass")
                || p.equals("large_fern") || p.equals("dead_bush") || p.equals("vine") || p.equals("snow") || p.equals("fire");
    }

}
