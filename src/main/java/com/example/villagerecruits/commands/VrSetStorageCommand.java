/*
 * Registers the container nearest the calling player as a storage chest. It scans for container
 * block entities around the player, then finds the faction whose claim covers the chosen one and
 * that faction's centre nearest to it. It refuses a chest already keyed to that centre, and
 * otherwise adds the chest and, for a double chest, its other half.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.economy.materials.PlayerStorageChest;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /vrsetstorage: the container nearest the caller (4 blocks) becomes a storage chest of the village whose claim it is on. */
public class VrSetStorageCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrsetstorage").requires(s -> s.m_6761_(2))
            .executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        ServerLevel level = sp.m_284548_();
        BlockPos at = sp.m_20183_(), chest = null;
        // Offsets -4 to 4 on each axis give 729 positions. Only a strictly smaller distance
        // replaces the pick, so on a tie the first found in x, then y, then z order stays.
        for (int dx = -4; dx <= 4; dx++) for (int dy = -4; dy <= 4; dy++) for (int dz = -4; dz <= 4; dz++) {
            BlockPos p = at.m_7918_(dx, dy, dz);
            if (level.m_7702_(p) instanceof Container && (chest == null || p.m_123331_(at) < chest.m_123331_(at))) chest = p;
        }
        if (chest == null) return fail(src, "No chest or other container within 4 blocks.");
        String id = VillageClaimIntegration.getFactionIdAt(level, chest);
        VillageFaction f = id == null ? null : VillageFactionManager.getFaction(id);
        BlockPos center = VillageFactionManager.getNearestCenterOfFaction(level, f, chest);
        if (center == null) return fail(src, "The container at " + xyz(chest) + " is not on a village's claim.");
        // centerKeyOf gives a Long that is null for a chest not yet registered, and the null test
        // runs first. A chest keyed to some other centre passes this check and goes on to be added
        // for this one.
        Long key = PlayerStorageChest.centerKeyOf(chest.m_121878_());
        if (key != null && key == VillageFaction.centerKey(center)) {
            return fail(src, "The container at " + xyz(chest) + " is already a storage chest of " + f.id + ".");
        }
        PlayerStorageChest.add(level, center, chest);
        BlockPos other = PlayerStorageChest.otherHalf(level, chest);
        if (other != null) PlayerStorageChest.add(level, center, other);
        return ok(src, "The container at " + xyz(chest) + " is now a storage chest of " + f.id + "'s village at " + xyz(center) + ".");
    }
}
