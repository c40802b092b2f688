// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.server.packs.repository;

public interface RepositorySource {
}
