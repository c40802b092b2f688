// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** How a template is placed. The stand-in templates carry no entities, fluids or rotation, so the flags are only kept. */
public class StructurePlaceSettings {

    boolean ignoreEntities;
    boolean finalizeEntities;
    boolean keepLiquids = true;
    boolean knownShape;

    /** setIgnoreEntities */
    public StructurePlaceSettings m_74392_(boolean value) {
        ignoreEntities = value;
        return this;
    }

    /** setFinalizeEntities */
    public StructurePlaceSettings m_74405_(boolean value) {
        finalizeEntities = value;
        return this;
    }

    /** setKeepLiquids */
    public StructurePlaceSettings m_163782_(boolean value) {
        keepLiquids = value;
        return this;
    }

    /** setKnownShape */
    public StructurePlaceSettings m_74402_(boolean value) {
        knownShape = value;
        return this;
    }
}
