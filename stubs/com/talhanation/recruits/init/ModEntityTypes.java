// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits.init;

import com.talhanation.recruits.entities.*;

import net.minecraft.world.entity.*;
import net.minecraftforge.registries.*;

/** The recruits: entity types. */
public final class ModEntityTypes {

    private ModEntityTypes() {
    }

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "recruits");

    public static final RegistryObject<EntityType<RecruitEntity>> RECRUIT = recruit("recruit", RecruitEntity::new);
    public static final RegistryObject<EntityType<RecruitShieldmanEntity>> RECRUIT_SHIELDMAN = recruit("recruit_shieldman",
            RecruitShieldmanEntity::new);
    public static final RegistryObject<EntityType<BowmanEntity>> BOWMAN = recruit("bowman", BowmanEntity::new);
    /**
     * Crossbowman and nomad build BowmanEntity, and horseman builds RecruitEntity, in this stub;
     * Recruits gives each its own entity class.
     */
    public static final RegistryObject<EntityType<BowmanEntity>> CROSSBOWMAN = recruit("crossbowman", BowmanEntity::new);
    public static final RegistryObject<EntityType<BowmanEntity>> NOMAD = recruit("nomad", BowmanEntity::new);
    public static final RegistryObject<EntityType<RecruitEntity>> HORSEMAN = recruit("horseman", RecruitEntity::new);

    private static <T extends Entity> RegistryObject<EntityType<T>> recruit(String id, EntityType.EntityFactory<T> factory) {
        return ENTITY_TYPES.register(id, () -> new EntityType<>(factory, MobCategory.CREATURE, 0.6f, 1.95f));
    }
}
