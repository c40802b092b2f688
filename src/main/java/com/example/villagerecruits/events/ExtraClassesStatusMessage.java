/*
 * Reads the two flags ExtraClassesCompat sets at world load and always returns exactly one line,
 * even when neither class can be hired.
 */
package com.example.villagerecruits.events;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Tells a joining operator which optional recruit classes village leaders can hire. */
public class ExtraClassesStatusMessage extends OperatorNotice {

    @Override
    protected List<String> lines(ServerPlayer player) {
        return List.of("Extra hire classes: Captain " + state(ExtraClassesCompat.CAPTAIN_MOD_PRESENT, "Small Ships")
                + ", Siege Engineer " + state(ExtraClassesCompat.SIEGE_MOD_PRESENT, "Siege Weapons") + ".");
    }

    /**
     * With present false and mod "Small Ships", this yields "off (needs Small Ships)".
     */
    private static String state(boolean present, String mod) {
        return present ? "available" : "off (needs " + mod + ")";
    }
}
