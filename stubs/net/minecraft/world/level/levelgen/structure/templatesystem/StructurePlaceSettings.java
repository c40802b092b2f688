// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** How a template is placed. The stand-in templates carry no entities, fluids or rotation, so the flags change nothing. */
public class StructurePlaceSettings {

    /** setIgnoreEntities */
    public StructurePlaceSettings m_74392_(boolean value) {
        return this;
    }

    /** setFinalizeEntities */
    public StructurePlaceSettings m_74405_(boolean value) {
        return this;
    }

    /** setKeepLiquids */
    public StructurePlaceSettings m_163782_(boolean value) {
        return this;
    }

    /** setKnownShape */
    public StructurePlaceSettings m_74402_(boolean value) {
        return this;
    }
}
