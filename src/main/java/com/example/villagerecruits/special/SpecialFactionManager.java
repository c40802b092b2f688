package com.example.villagerecruits.special;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerLevel;

import static com.example.villagerecruits.special.FactionStance.ALLY;
import static com.example.villagerecruits.special.FactionStance.ENEMY;
import static com.example.villagerecruits.special.FactionStance.NEUTRAL;

/** The built-in special faction types: rolling, arming and assigning them. */
public final class SpecialFactionManager {

    /** Chance that a brand-new village faction gets a special type. */
    private static final double ROLL_CHANCE = 0.1;

    public static final List<SpecialFactionType> TYPES = List.of(
            new SpecialFactionType("bandits",
                    List.of("Redcloak Bandits", "Ashen Raiders", "Black Crow Gang"),
                    (byte) 14, ChatFormatting.DARK_RED, "gra:15,sku:u", PlayerStance.HOSTILE,
                    Map.of("normal", ENEMY, "order", ENEMY, "bandits", NEUTRAL),
                    Map.of("normal", -0.5, "order", -1.0)),
            new SpecialFactionType("order",
                    List.of("Order of the Dawn", "Silver Wardens", "Knights of the Vale"),
                    (byte) 4, ChatFormatting.GOLD, "cbo:u,mc:0", PlayerStance.FRIENDLY,
                    Map.of("bandits", ENEMY, "order", ALLY),
                    Map.of("normal", 0.3, "bandits", -1.0)),
            new SpecialFactionType("nomads",
                    List.of("Wandering Kin", "Dune Riders"),
                    (byte) 1, ChatFormatting.YELLOW, "bs:u,bri:12", PlayerStance.NEUTRAL,
                    Map.of("nomads", ALLY),
                    Map.of("normal", 0.1)));

    /** Type forced on the next rollType; null = roll normally. */
    private static SpecialFactionType armed;

    private SpecialFactionManager() {}

    /** The faction's special type, or null. */
    public static SpecialFactionType typeOf(VillageFaction faction) {
        return faction == null ? null : byId(faction.specialType);
    }

    /** Forces the next rolled type (null clears). */
    public static void armNext(SpecialFactionType type) {
        armed = type;
    }

    /** The type armed for the next roll, or null. */
    public static SpecialFactionType armed() {
        return armed;
    }

    /** The type with this id, or null. */
    public static SpecialFactionType byId(String id) {
        for (SpecialFactionType t : TYPES) {
            if (t.id().equals(id)) return t;
        }
        return null;
    }

    /** The armed type once, else a random type with ROLL_CHANCE, else null. */
    public static SpecialFactionType rollType(ServerLevel level) {
        SpecialFactionType t = armed;
        armed = null;
        if (t != null) return t;
        if (level.f_46441_.m_188500_() >= ROLL_CHANCE) return null;
        return TYPES.get(level.f_46441_.m_188503_(TYPES.size()));
    }

    /** True when every name of the type is held by an existing faction. */
    public static boolean namesExhausted(SpecialFactionType type) {
        return usedNames().containsAll(type.names());
    }

    /** Gives the faction the type and a free name from its pool (numbered when none is left). */
    public static void assign(ServerLevel level, VillageFaction faction, SpecialFactionType type) {
        Set<String> used = usedNames();
        used.remove(faction.specialName);
        List<String> free = new ArrayList<>(type.names());
        free.removeAll(used);
        String name = free.isEmpty() ? null : free.get(level.f_46441_.m_188503_(free.size()));
        for (int n = 2; name == null; n++) {
            String numbered = type.names().get(0) + " " + n;
            if (!used.contains(numbered)) name = numbered;
        }
        faction.specialType = type.id();
        faction.specialName = name;
        VillageClaimIntegration.renameClaims(level, faction);
        VillageFactionSaveData.get(level).m_77762_();
    }

    private static Set<String> usedNames() {
        Set<String> used = new HashSet<>();
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f.specialName != null) used.add(f.specialName);
        }
        return used;
    }
}
