// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.fml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import com.mojang.logging.LogUtils;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.locating.IModFile;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixins;

// Stand-in only: loads the mods of the build's class directories the way Forge does at start.
public final class ModLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    // Class files that mention @Mod or @Mod.EventBusSubscriber contain this text.
    private static final byte[] MOD_MARKER = "net/minecraftforge/fml/common/Mod".getBytes(StandardCharsets.UTF_8);

    private ModLoader() {
    }

    // A class directory seen as a mod file; resources are copied next to the classes.
    private record DirectoryModFile(Path root) implements IModFile, IModFileInfo {
        @Override
        public IModFile getFile() {
            return this;
        }

        @Override
        public Path findResource(String... pathName) {
            Path path = root.resolve(String.join("/", pathName)).normalize();
            return path.startsWith(root) && Files.exists(path) ? path : null;
        }
    }

    private record Found(Class<?> type, Path root) {
    }

    // Clears the Forge bus, constructs every @Mod, registers the subscribers, fills registries, loads COMMON configs.
    public static synchronized void loadMods(Path gameDir) {
        reset();
        ClassLoader loader = ModLoader.class.getClassLoader();
        List<Found> mods = new ArrayList<>();
        List<Found> subscribers = new ArrayList<>();
        for (Path root : classDirectories(loader)) {
            // Forge finds @Mod and @Mod.EventBusSubscriber classes from the annotation data of its
            // mod-file scan; here a raw byte search of each class file picks the candidates, and
            // load() plus isAnnotationPresent then confirm them.
            for (String name : markedClassNames(root)) {
                Class<?> type = load(name, loader);
                if (type == null) {
                    continue;
                }
                if (type.isAnnotationPresent(Mod.class)) {
                    mods.add(new Found(type, root));
                }
                if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) {
                    subscribers.add(new Found(type, root));
                }
            }
        }
        // As in Forge, every mod is listed before the first one is constructed.
        for (Found found : mods) {
            // Forge takes each mod id from the mod file's mods.toml and matches it to the @Mod
            // class; here the annotation value alone names the mod, and no mods.toml is read.
            String modId = found.type().getAnnotation(Mod.class).value();
            ModList.get().add(new ModContainer(modId, new DirectoryModFile(found.root()), new EventBus()));
            addMixinConfigs(found.root());
        }
        for (Found found : mods) {
            construct(found);
        }
        for (Found found : subscribers) {
            subscribe(found);
        }
        for (IForgeRegistry<?> registry : ForgeRegistries.all()) {
            postModBusEvent(new RegisterEvent(registry));
        }
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, gameDir.resolve("config"));
        LOGGER.info("Loaded {} mod(s) and {} event subscriber class(es)", mods.size(), subscribers.size());
    }

    // Posts an event on every loaded mod's own bus (e.g. AddPackFindersEvent).
    public static void postModBusEvent(Event event) {
        for (ModContainer container : ModList.get().containers()) {
            container.getEventBus().post(event);
        }
    }

    // Forgets the loaded mods, the Forge bus handlers, the network messages and the tracked configs.
    public static synchronized void reset() {
        MinecraftForge.EVENT_BUS.unregisterAll();
        ModList.get().clear();
        NetworkRegistry.resetChannels();
        ConfigTracker.INSTANCE.reset();
    }

    // Hands Mixin the configs that the mod file's manifest names in MixinConfigs, as Forge does.
    private static void addMixinConfigs(Path root) {
        Path manifest = root.resolve("META-INF/MANIFEST.MF");
        if (!Files.exists(manifest)) {
            return;
        }
        try (InputStream in = Files.newInputStream(manifest)) {
            String configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
            for (String config : configs == null ? new String[0] : configs.split(",")) {
                Mixins.addConfiguration(config.trim());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void construct(Found found) {
        String modId = found.type().getAnnotation(Mod.class).value();
        IEventBus modBus = ModList.get().getModContainerById(modId).orElseThrow().getEventBus();
        try {
            Constructor<?> ctor = found.type().getDeclaredConstructor(FMLJavaModLoadingContext.class);
            ctor.setAccessible(true);
            ctor.newInstance(new FMLJavaModLoadingContext(modBus));
            LOGGER.info("Constructed mod {} ({})", modId, found.type().getName());
        } catch (InvocationTargetException e) {
            // Forge gathers mod construction failures into a loading error report; here the first
            // failure throws at once, so the remaining mods are not constructed.
            throw new IllegalStateException("Mod " + modId + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod " + modId + " has no usable constructor", e);
        }
    }

    private static void subscribe(Found found) {
        Mod.EventBusSubscriber sub = found.type().getAnnotation(Mod.EventBusSubscriber.class);
        // Forge registers a subscriber only when the running side is listed in value(); here any
        // non-empty list registers it, whichever sides it names.
        if (sub.value().length == 0) {
            return; // for no side at all
        }
        IEventBus bus = MinecraftForge.EVENT_BUS;
        if (sub.bus() == Mod.EventBusSubscriber.Bus.MOD) {
            ModContainer owner = ownerOf(sub.modid(), found.root());
            if (owner == null) {
                LOGGER.warn("No mod for MOD-bus subscriber {}; skipped", found.type().getName());
                return;
            }
            bus = owner.getEventBus();
        }
        try {
            bus.register(found.type());
        } catch (LinkageError e) {
            LOGGER.warn("Subscriber {} skipped: {}", found.type().getName(), e.toString());
        }
    }

    // The mod named by the annotation, else the mod found in the same class directory.
    private static ModContainer ownerOf(String modId, Path root) {
        for (ModContainer container : ModList.get().containers()) {
            boolean sameRoot = container.getModFileInfo() instanceof DirectoryModFile file && file.root().equals(root);
            if (modId.isEmpty() ? sameRoot : container.getModId().equals(modId)) {
                return container;
            }
        }
        return null;
    }

    private static Class<?> load(String name, ClassLoader loader) {
        try {
            Class<?> type = Class.forName(name, false, loader);
            type.getAnnotations(); // may fail on a half-built class
            return type;
        } catch (ClassNotFoundException | LinkageError | RuntimeException e) {
            return null;
        }
    }

    // Directories (not jars) on the class path, in class-path order.
    private static List<Path> classDirectories(ClassLoader loader) {
        Set<Path> dirs = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                addDirectory(dirs, Paths.get(entry));
            }
        }
        try {
            for (URL url : Collections.list(loader.getResources(""))) {
                if ("file".equals(url.getProtocol())) {
                    addDirectory(dirs, Paths.get(url.toURI()));
                }
            }
        } catch (IOException | URISyntaxException e) {
            LOGGER.warn("Cannot list class directories: {}", e.toString());
        }
        return new ArrayList<>(dirs);
    }

    private static void addDirectory(Set<Path> dirs, Path path) {
        if (Files.isDirectory(path)) {
            dirs.add(path.toAbsolutePath().normalize());
        }
    }

    // Names of the classes under root whose class file mentions the Mod annotation, sorted.
    private static List<String> markedClassNames(Path root) {
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(p -> p.toString().endsWith(".class"))
                    .filter(ModLoader::mentionsMod)
                    .map(p -> root.relativize(p).toString())
                    .map(s -> s.substring(0, s.length() - ".class".length()).replace(File.separatorChar, '.'))
                    .filter(s -> !s.endsWith("module-info") && !s.endsWith("package-info"))
                    .sorted()
                    .toList();
        } catch (IOException | UncheckedIOException e) {
            LOGGER.warn("Cannot scan {}: {}", root, e.toString());
            return List.of();
        }
    }

    private static boolean mentionsMod(Path classFile) {
        try {
            byte[] bytes = Files.readAllBytes(classFile);
            outer:
            for (int i = 0; i <= bytes.length - MOD_MARKER.length; i++) {
                for (int j = 0; j < MOD_MARKER.length; j++) {
                    if (bytes[i + j] != MOD_MARKER[j]) {
                        continue outer;
                    }
                }
                return true;
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }
}
