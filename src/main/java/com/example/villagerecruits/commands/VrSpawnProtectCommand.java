/*
 * Rebuilds MobSpawnProtection's zones for the caller's level. It then reports whether spawn
 * blocking is switched on, how many zones are cached, whether the caller stands in one, and the
 * radius radiusFor gives the nearest faction's capital.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.events.MobSpawnProtection;
import com.example.villagerecruits.faction.VillageFaction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /vrspawnprotect: rebuilds the mob-spawn safe zones now and reports them at the caller's position. */
public class VrSpawnProtectCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrspawnprotect").requires(s -> s.m_6761_(2))
            .executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        ServerLevel level = sp.m_284548_();
        // The rebuild comes first, so the zone count and the safe-zone test below reflect it
        // rather than the last timed refresh. The config switch is only printed; the rebuild runs
        // either way.
        MobSpawnProtection.rebuildZonesNow(level);
        ok(src, "Mob spawn protection " + (VRConfig.COMMON.MOB_SPAWN_BLOCK_ENABLED.get() ? "on" : "off") + ": "
            + MobSpawnProtection.cachedZoneCount() + " zones; here "
            + (MobSpawnProtection.isInSafeZone(level, sp.m_20185_(), sp.m_20189_()) ? "protected." : "not protected."));
        VillageFaction f = nearestFaction(src, sp); if (f == null) return 0;
        return ok(src, "Nearest faction " + f.id + ": radius " + MobSpawnProtection.radiusFor(f, f.center)
            + " around its capital " + xyz(f.center));
    }
}
