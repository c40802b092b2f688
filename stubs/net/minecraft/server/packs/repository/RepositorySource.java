// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

/** Offers packs to the pack repository. */
@FunctionalInterface
public interface RepositorySource {

    void loadPacks(Consumer<Pack> consumer);
}
