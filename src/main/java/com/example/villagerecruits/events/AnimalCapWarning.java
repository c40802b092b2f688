package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Warns a joining operator when animal_hard_cap is not above the pen slaughter thresholds: a pen
 * is then culled before it ever counts as over-full, so shepherds and ranchers never slaughter.
 */
public class AnimalCapWarning extends OperatorNotice {

    @Override
    protected List<String> lines(ServerPlayer player) {
        VRConfig.Common c = VRConfig.COMMON;
        int cap = c.ANIMAL_HARD_CAP.get();
        int slaughter = Math.max(c.SHEEP_MAX_BEFORE_SLAUGHTER.get(), c.COWS_PER_PEN.get());
        if (cap > slaughter) return List.of();
        return List.of("animal_hard_cap (" + cap + ") must be above " + slaughter
                + " (sheep_max_before_slaughter / cows_per_pen), or pens are culled before workers slaughter."
                + " Fix: /vrfixanimalcap");
    }
}
