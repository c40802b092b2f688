// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's saved data, each in <data dir>/<name>.dat (gzipped NBT {data: ...}). */
public class DimensionDataStorage {

    private final Path dir;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dir) {
        this.dir = dir;
    }

    /** computeIfAbsent: the cached data, else loaded from its file, else created. */
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        @SuppressWarnings("unchecked")
        T known = (T) cache.get(name);
        if (known != null) {
            return known;
        }
        Path file = dir.resolve(name + ".dat");
        T data;
        if (Files.exists(file)) {
            try {
                data = load.apply(NbtIo.readCompressed(file).m_128469_("data"));
            } catch (IOException e) {
                // A read error escapes here as an UncheckedIOException; Minecraft logs it and then
                // creates fresh data with the supplier.
                throw new UncheckedIOException(e);
            }
        } else {
            data = create.get();
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty data. */
    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().isDirty()) {
                continue;
            }
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", e.getValue().m_7176_(new CompoundTag()));
            try {
                Files.createDirectories(dir);
                NbtIo.writeCompressed(root, dir.resolve(e.getKey() + ".dat"));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            e.getValue().setDirty(false);
        }
    }
}
