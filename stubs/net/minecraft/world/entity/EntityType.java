// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/** A kind of entity: how to make one, its category and its size. */
public class EntityType<T extends Entity> {

    /** Makes a new entity of a type in a level. */
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    /** COW */
    public static final EntityType<Cow> f_20557_ = register("minecraft:cow", Cow::new, MobCategory.CREATURE, 0.9f, 1.4f);
    /** SHEEP */
    public static final EntityType<Sheep> f_20520_ = register("minecraft:sheep", Sheep::new, MobCategory.CREATURE, 0.9f, 1.3f);
    public static final EntityType<Villager> VILLAGER = register("minecraft:villager", Villager::new, MobCategory.MISC, 0.6f, 1.95f);
    public static final EntityType<Creeper> CREEPER = register("minecraft:creeper", Creeper::new, MobCategory.MONSTER, 0.6f, 1.7f);
    public static final EntityType<ItemEntity> ITEM = register("minecraft:item", ItemEntity::new, MobCategory.MISC, 0.25f, 0.25f);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    /** Makes a type and registers it under its id. */
    public static <T extends Entity> EntityType<T> register(String id, EntityFactory<T> factory, MobCategory category,
            float width, float height) {
        EntityType<T> type = new EntityType<>(factory, category, width, height);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation(id), type);
        return type;
    }

    /** create: a new entity, not yet added to the level. */
    public T m_20615_(Level level) {
        return factory.create(this, level);
    }

    /** getCategory */
    public MobCategory m_20674_() {
        return category;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }
}
