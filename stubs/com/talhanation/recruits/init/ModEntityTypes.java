// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits.init;

import com.talhanation.recruits.entities.RecruitEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The recruits: entity types. */
public final class ModEntityTypes {

    private ModEntityTypes() {
    }

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "recruits");

    public static final RegistryObject<EntityType<RecruitEntity>> RECRUIT = ENTITY_TYPES.register("recruit",
            () -> new EntityType<>(RecruitEntity::new, MobCategory.CREATURE, 0.6f, 1.95f));
}
