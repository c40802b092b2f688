// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/** The server's structure templates, read from data/<namespace>/structures/<path>.nbt on the classpath. */
public class StructureTemplateManager {

    private final Map<ResourceLocation, StructureTemplate> templates = new HashMap<>();

    /** getOrCreate: the template under that id, or a new empty one when no file exists. */
    public StructureTemplate m_230359_(ResourceLocation id) {
        return templates.computeIfAbsent(id, StructureTemplateManager::read);
    }

    private static StructureTemplate read(ResourceLocation id) {
        StructureTemplate template = new StructureTemplate();
        String path = "data/" + id.m_135827_() + "/structures/" + id.m_135815_() + ".nbt";
        try (InputStream in = StructureTemplateManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                template.load(NbtIo.readCompressed(in));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return template;
    }
}
