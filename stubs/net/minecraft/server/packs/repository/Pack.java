// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/** A pack offered on the selection screen: id, title, position and source. */
public class Pack {

    private static final Pattern FORMAT = Pattern.compile("\"pack_format\"\\s*:\\s*(\\d+)");

    /** Where a selected pack goes in the list. */
    public enum Position { TOP }

    /** Opens a pack's files. */
    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources open(String id);
    }

    private final String id;
    private final Component title;
    private final ResourcesSupplier resources;
    private final Position position;
    private final PackSource source;

    private Pack(String id, Component title, ResourcesSupplier resources, Position position, PackSource source) {
        this.id = id;
        this.title = title;
        this.resources = resources;
        this.position = position;
        this.source = source;
    }

    /** readMetaAndCreate: reads pack.mcmeta; null when it is missing or has no pack_format. */
    public static Pack m_245429_(String id, Component title, boolean required, ResourcesSupplier resources, PackType type,
            Position position, PackSource source) {
        String meta;
        try {
            meta = resources.open(id).readRootFile("pack.mcmeta");
        } catch (IOException e) {
            return null;
        }
        if (meta == null || !FORMAT.matcher(meta).find()) {
            return null;
        }
        return new Pack(id, title, resources, position, source);
    }

    /** getId */
    public String m_10446_() {
        return id;
    }

    /** getTitle */
    public Component m_10429_() {
        return title;
    }

    /** getDefaultPosition */
    public Position m_10451_() {
        return position;
    }

    /** getPackSource */
    public PackSource m_10453_() {
        return source;
    }

    /** open */
    public PackResources m_10445_() {
        return resources.open(id);
    }
}
