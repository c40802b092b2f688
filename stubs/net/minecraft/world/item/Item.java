// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.registries.ForgeRegistries;

/** An item type: stack size and durability. */
public class Item {

    private static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    /** Item settings. */
    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;

        public Properties stacksTo(int size) {
            this.maxStackSize = size;
            return this;
        }

        public Properties durability(int damage) {
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }
    }

    private final int maxStackSize;
    private final int maxDamage;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
    }

    /** Registers a vanilla item under minecraft:id. */
    public static <T extends Item> T register(String id, T item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", id), item);
        return item;
    }

    /** The item that places a block, or null. */
    public static Item byBlock(Block block) {
        java.util.Objects.requireNonNull(Items.f_42406_); // the vanilla items register (and link their blocks) first
        return BY_BLOCK.get(block);
    }

    static void linkBlock(Block block, Item item) {
        BY_BLOCK.putIfAbsent(block, item);
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    /** getDefaultInstance */
    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    /** Forge: whether a stack of this item can perform a tool action. */
    public boolean canPerformAction(ItemStack stack, ToolAction action) {
        return false;
    }

    public ResourceLocation id() {
        return ForgeRegistries.ITEMS.getKey(this);
    }

    @Override
    public String toString() {
        return String.valueOf(id());
    }
}
