// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/** A pack offered on the selection screen: id, title, description from pack.mcmeta, position and source. */
public class Pack {

    private static final Pattern FORMAT = Pattern.compile("\"pack_format\"\\s*:\\s*(\\d+)");
    private static final Pattern DESCRIPTION = Pattern.compile("\"description\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** Where a selected pack goes in the list. */
    public enum Position { TOP, BOTTOM }

    /** Opens a pack's files. */
    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources open(String id);
    }

    private final String id;
    private final Component title;
    private final String description;
    private final int packFormat;
    private final boolean required;
    private final ResourcesSupplier resources;
    private final PackType type;
    private final Position position;
    private final PackSource source;

    private Pack(String id, Component title, String description, int packFormat, boolean required,
            ResourcesSupplier resources, PackType type, Position position, PackSource source) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.packFormat = packFormat;
        this.required = required;
        this.resources = resources;
        this.type = type;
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
        Matcher format = meta == null ? null : FORMAT.matcher(meta);
        if (format == null || !format.find()) {
            return null;
        }
        Matcher desc = DESCRIPTION.matcher(meta);
        return new Pack(id, title, desc.find() ? desc.group(1) : "", Integer.parseInt(format.group(1)), required,
                resources, type, position, source);
    }

    public String getId() {
        return id;
    }

    public Component getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getPackFormat() {
        return packFormat;
    }

    public boolean isRequired() {
        return required;
    }

    public PackType getType() {
        return type;
    }

    public Position getDefaultPosition() {
        return position;
    }

    public PackSource getPackSource() {
        return source;
    }

    public PackResources open() {
        return resources.open(id);
    }
}
