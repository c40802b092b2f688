/*
 * Registers the tower spawner's block entity type with Forge through a deferred register keyed by
 * the mod id. The type pairs the TowerSpawnerBlockEntity constructor with the tower spawner block
 * from ModBlocks.
 */
package com.example.villagerecruits;

import com.example.villagerecruits.blocks.TowerSpawnerBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The mod's block entity types. */
public final class ModBlockEntities {

    private ModBlockEntities() {}

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, VillageRecruitsMod.MODID);

    /**
     * The supplier reads ModBlocks.TOWER_SPAWNER, so that block must be registered before this
     * type is built.
     */
    public static final RegistryObject<BlockEntityType<TowerSpawnerBlockEntity>> TOWER_SPAWNER =
            BLOCK_ENTITIES.register("tower_spawner", () -> BlockEntityType.Builder
                    .m_155273_(TowerSpawnerBlockEntity::new, ModBlocks.TOWER_SPAWNER.get()).m_58966_(null));
}
