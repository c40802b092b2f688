package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Warns a joining operator when the expansion search radius does not reach past the minimum
 * distance: no site could qualify, so the expansion search silently uses min_distance + 200.
 */
public class ExpansionDistanceWarning extends OperatorNotice {

    @Override
    protected List<String> lines(ServerPlayer player) {
        VRConfig.Common c = VRConfig.COMMON;
        int min = c.EXPANSION_MIN_DISTANCE.get();
        int search = c.EXPANSION_SEARCH_RADIUS.get();
        if (!c.EXPANSION_ENABLED.get() || search > min) return List.of();
        return List.of("expansion search_radius (" + search + ") must be above min_distance (" + min
                + "); settlements are searched within " + (min + 200) + " blocks instead. Fix: /vrfixexpansiondist");
    }
}
