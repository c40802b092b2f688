// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.event;

import java.util.function.Consumer;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraftforge.eventbus.api.Event;

// Fired on the mod buses, once per pack type, to collect extra pack sources.
public class AddPackFindersEvent extends Event {
    private final PackType packType;
    private final Consumer<RepositorySource> sources;

    public AddPackFindersEvent(PackType packType, Consumer<RepositorySource> sources) {
        this.packType = packType;
        this.sources = sources;
    }

    public PackType getPackType() {
        return packType;
    }

    // Hands the source on to the pack repository being built.
    public void addRepositorySource(RepositorySource source) {
        sources.accept(source);
    }
}
