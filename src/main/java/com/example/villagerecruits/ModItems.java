/*
 * Registers the tower spawner's block item under the block's name from a static initializer, which
 * runs when the class is loaded. The block's registry object is read only inside the supplier.
 */
package com.example.villagerecruits;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/** The mod's items: the tower spawner's block item. */
public final class ModItems {

    private ModItems() {}

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, VillageRecruitsMod.MODID);

    static {
        ITEMS.register("tower_spawner", () -> new BlockItem(ModBlocks.TOWER_SPAWNER.get(), new Item.Properties()));
    }
}
