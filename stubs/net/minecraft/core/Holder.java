// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/** A registry value with its key (used for biomes). */
public interface Holder<T> {

    /** value */
    T m_203334_();

    /** unwrapKey */
    Optional<ResourceKey<T>> m_203543_();

    /** is(TagKey) */
    boolean m_203656_(TagKey<T> tag);

    /** The holder of a biome. */
    static Holder<Biome> of(Biome biome) {
        return new Holder<>() {
            @Override
            public Biome m_203334_() {
                return biome;
            }

            @Override
            public Optional<ResourceKey<Biome>> m_203543_() {
                return Optional.of(ResourceKey.create(new net.minecraft.resources.ResourceLocation("minecraft", "worldgen/biome"), biome.id()));
            }

            @Override
            public boolean m_203656_(TagKey<Biome> tag) {
                return biome.isIn(tag);
            }
        };
    }
}
