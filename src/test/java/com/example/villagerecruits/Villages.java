package com.example.villagerecruits;

import java.util.ArrayList;
import java.util.List;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/** Village set-ups the tests start from, made the way the game makes them. */
public final class Villages {

    private Villages() {
    }

    /** A recruit block and recruits summoned beside it, as a village garrison spawns. */
    public static List<RecruitEntity> aiVillage(TestServer s, BlockPos block, int recruits) {
        // The recruit block is placed before any recruit is spawned next to it.
        s.run("/setblock " + block.m_123341_() + " " + block.m_123342_() + " " + block.m_123343_() + " recruits:recruit_block");
        List<RecruitEntity> out = new ArrayList<>();
        for (int i = 0; i < recruits; i++) {
            // Four recruits per row, starting two blocks off the block. For example, i = 5 gives
            // the offset (+3, 0, +3).
            out.add(s.spawn(ModEntityTypes.RECRUIT.get(), block.m_7918_(2 + i % 4, 0, 2 + i / 4)));
        }
        return out;
    }

    /** A second, non-operator player who joins a faction with /recruits join (none when null). */
    public static ServerPlayer member(TestServer s, String name, String faction) {
        ServerPlayer p = s.player(name);
        if (faction != null) {
            s.runAs(p, "/recruits join " + faction);
        }
        return p;
    }

    /** The test player's own village, founded as a player founds one: a faction, a claim there, a recruit block, recruits. */
    public static VillageFaction playerVillage(TestServer s, String name, BlockPos block, int recruits) {
        int x = block.m_123341_(), y = block.m_123342_(), z = block.m_123343_();
        // The order matters: the faction must exist before the claim, and /recruits claim claims
        // where the player stands, so the move comes first.
        s.run("/recruits faction " + name, "move " + x + " " + y + " " + z, "/recruits claim",
                "/setblock " + x + " " + y + " " + z + " recruits:recruit_block");
        for (int i = 0; i < recruits; i++) {
            // This is the same four-per-row grid as aiVillage, but through /summon, so the
            // recruits come in as a player's summoned ones do.
            s.run("/summon recruits:recruit " + (x + 2 + i % 4) + " " + y + " " + (z + 2 + i / 4));
        }
        return VillageFactionManager.getFaction(name);
    }
}
