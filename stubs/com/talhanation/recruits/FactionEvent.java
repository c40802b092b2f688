// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits;

import com.talhanation.recruits.world.RecruitsFaction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** Faction events, posted on the Forge bus. */
public class FactionEvent extends Event {

    private final ServerLevel level;
    private final RecruitsFaction faction;

    public FactionEvent(ServerLevel level, RecruitsFaction faction) {
        this.level = level;
        this.faction = faction;
    }

    public ServerLevel getLevel() { return level; }
    public RecruitsFaction getFaction() { return faction; }

    /** A player has founded a faction (it exists when this is posted). */
    public static class Created extends FactionEvent {
        private final ServerPlayer creator;

        public Created(ServerLevel level, ServerPlayer creator, RecruitsFaction faction) {
            super(level, faction);
            this.creator = creator;
        }

        public ServerPlayer getCreator() { return creator; }
    }

    /** A player is leaving a faction (still a member when this is posted). */
    public static class PlayerLeave extends FactionEvent {
        private final ServerPlayer player;

        public PlayerLeave(ServerLevel level, RecruitsFaction faction, ServerPlayer player) {
            super(level, faction);
            this.player = player;
        }

        public ServerPlayer getPlayer() { return player; }
    }
}
