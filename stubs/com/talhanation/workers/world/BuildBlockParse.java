// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers.world;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/** What a builder needs to place a block. */
public final class BuildBlockParse {

    private final Item item;

    private BuildBlockParse(Item item) { this.item = item; }

    /** The block's item. A minecraft: block without one gets its block item on first use (as Blocks makes blocks);
     *  air, fluids and blocks whose id names another item give null. */
    public static synchronized BuildBlockParse parseBlock(Block block) {
        Item item = Item.byBlock(block);
        ResourceLocation id = block.id();
        if (item == null && id != null && "minecraft".equals(id.m_135827_()) && !ForgeRegistries.ITEMS.containsKey(id)
                && block.shape() != Block.Shape.AIR && block.shape() != Block.Shape.FLUID) {
            item = Item.register(id.m_135815_(), new BlockItem(block, new Item.Properties()));
        }
        return new BuildBlockParse(item);
    }

    public Item getItem() { return item; }
}
