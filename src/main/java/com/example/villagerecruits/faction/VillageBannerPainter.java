/*
 * Recolours every banner block in a village's tower to the dye whose RGB is nearest the owning
 * Recruits faction's team colour. paint looks up the faction and picks the dye through nearestDye.
 * It then scans either the recorded tower footprint or, if none is recorded, a box around the
 * ground at the centre. Each standing or wall banner found is swapped for the same-shaped
 * minecraft banner of that dye, keeping its block-state properties.
 */
package com.example.villagerecruits.faction;

import com.example.villagerecruits.structures.TowerFootprint;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsFaction;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;

/** Recolours the banners of a village's tower to the dye nearest its owner's team colour. */
public final class VillageBannerPainter {

    /**
     * Parallel arrays: DYES[i] names the dye whose colour is DYE_RGB[i], and the names build the
     * registry paths <dye>_banner and <dye>_wall_banner.
     */
    private static final String[] DYES = { "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink",
            "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black" };
    private static final int[] DYE_RGB = { 0xF9FFFE, 0xF9801D, 0xC74EBD, 0x3AB3DA, 0xFED83D, 0x80C71F, 0xF38BAA,
            0x474F52, 0x9D9D97, 0x169C9C, 0x8932B8, 0x3C44AA, 0x835432, 0x5E7C16, 0xB02E26, 0x1D1D21 };
    /** Search box around the centre when no tower footprint is recorded. */
    private static final int RADIUS = 10, BELOW = 4, ABOVE = 24;

    private VillageBannerPainter() {}

    public static void paint(ServerLevel level, BlockPos center, String factionId) {
        if (level == null || center == null || factionId == null) return;
        RecruitsFaction rf = FactionEvents.recruitsFactionManager == null ? null
                : FactionEvents.recruitsFactionManager.getFactionByStringID(factionId);
        // Without a Recruits faction manager or a matching faction there is no team colour, so
        // nothing is painted.
        if (rf == null) return;
        String dye = DYES[nearestDye(rf.getTeamColor())];

        // The tower footprint when recorded, else a box around the centre's ground (its Y may be a stand-in 64).
        TowerFootprint.Print p = TowerFootprint.BY_CENTER.get(VillageFaction.centerKey(center));
        int x0, y0, z0, x1, y1, z1;
        if (p != null) {
            // X and Z end at size - 1, but y1 = baseY + sizeY, so the scan covers one layer above
            // the footprint's height.
            x0 = p.minX(); z0 = p.minZ(); y0 = p.baseY();
            x1 = x0 + p.sizeX() - 1; z1 = z0 + p.sizeZ() - 1; y1 = y0 + p.sizeY();
        } else {
            // Gives up when the centre's chunk isn't loaded, since the heightmap read below needs
            // it.
            if (!level.m_46749_(center)) return;
            int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, center.m_123341_(), center.m_123343_());
            x0 = center.m_123341_() - RADIUS; x1 = center.m_123341_() + RADIUS;
            z0 = center.m_123343_() - RADIUS; z1 = center.m_123343_() + RADIUS;
            // E.g. ground 70 scans Y 66 to 94 over a 21×21 column box.
            y0 = ground - BELOW; y1 = ground + ABOVE;
        }

        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // Loading is checked once per column at y0; an unloaded column is skipped whole.
                if (!level.m_46749_(new BlockPos(x, y0, z))) continue; // unloaded column
                for (int y = y0; y <= y1; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    ResourceLocation key = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
                    // Any block whose registry path ends in _banner counts, wall banners included,
                    // whatever its namespace.
                    if (key == null || !key.m_135815_().endsWith("_banner")) continue;
                    String path = dye + (key.m_135815_().endsWith("_wall_banner") ? "_wall_banner" : "_banner");
                    // A banner already in the target dye and shape is left alone, so repainting
                    // causes no block update.
                    if (path.equals(key.m_135815_())) continue;
                    Block painted = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("minecraft", path));
                    // The new state copies the old one's matching properties (facing or rotation);
                    // flag 3 updates neighbours and sends the change to clients.
                    if (painted != null) level.m_7731_(pos, painted.m_152465_(state), 3);
                }
            }
        }
    }

    /**
     * Squared Euclidean distance over the blue (shift 0), green (8) and red (16) bytes. Only a
     * strictly smaller distance replaces the pick, so on a tie the lower index wins; a colour
     * equal to an entry gets distance 0 for it.
     */
    private static int nearestDye(int rgb) {
        int best = 0;
        long bestDist = Long.MAX_VALUE;
        for (int i = 0; i < DYE_RGB.length; i++) {
            long dist = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                long d = ((rgb >> shift) & 0xFF) - ((DYE_RGB[i] >> shift) & 0xFF);
                dist += d * d;
            }
            if (dist < bestDist) {
                bestDist = dist;
                best = i;
            }
        }
        return best;
    }
}
