// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers.init;

import com.talhanation.workers.entities.*;
import com.talhanation.workers.entities.workarea.*;

import net.minecraft.world.entity.*;
import net.minecraftforge.registries.*;

/** The workers: entity types: workers and work areas. */
public final class ModEntityTypes {

    private ModEntityTypes() {
    }

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "workers");

    public static final RegistryObject<EntityType<MerchantEntity>> MERCHANT = worker("merchant", MerchantEntity::new);
    public static final RegistryObject<EntityType<BuilderEntity>> BUILDER = worker("builder", BuilderEntity::new);
    public static final RegistryObject<EntityType<MinerEntity>> MINER = worker("miner", MinerEntity::new);
    public static final RegistryObject<EntityType<LumberjackEntity>> LUMBERJACK = worker("lumberjack", LumberjackEntity::new);
    public static final RegistryObject<EntityType<FarmerEntity>> FARMER = worker("farmer", FarmerEntity::new);
    public static final RegistryObject<EntityType<AnimalFarmerEntity>> ANIMAL_FARMER = worker("animal_farmer", AnimalFarmerEntity::new);

    public static final RegistryObject<EntityType<BuildArea>> BUILDAREA = area("build_area", BuildArea::new);
    public static final RegistryObject<EntityType<StorageArea>> STORAGEAREA = area("storage_area", StorageArea::new);
    public static final RegistryObject<EntityType<LumberArea>> LUMBERAREA = area("lumber_area", LumberArea::new);
    public static final RegistryObject<EntityType<CropArea>> CROPAREA = area("crop_area", CropArea::new);
    public static final RegistryObject<EntityType<AnimalPenArea>> ANIMAL_PEN_AREA = area("animal_pen_area", AnimalPenArea::new);
    public static final RegistryObject<EntityType<MiningArea>> MININGAREA = area("mining_area", MiningArea::new);

    private static <T extends Entity> RegistryObject<EntityType<T>> worker(String id, EntityType.EntityFactory<T> factory) {
        return ENTITY_TYPES.register(id, () -> new EntityType<>(factory, MobCategory.CREATURE, 0.6f, 1.95f));
    }

    /** Work areas are one-block markers at their origin. */
    private static <T extends Entity> RegistryObject<EntityType<T>> area(String id, EntityType.EntityFactory<T> factory) {
        return ENTITY_TYPES.register(id, () -> new EntityType<>(factory, MobCategory.MISC, 1f, 1f));
    }
}
