// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** An item that places a block. */
public class BlockItem extends Item {

    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        Item.linkBlock(block, this);
    }

    public Block getBlock() {
        return block;
    }
}
