// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits;

import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Diplomacy events, posted on the Forge bus. */
public class DiplomacyEvent extends Event {

    private final ServerLevel level;

    public DiplomacyEvent(ServerLevel level) { this.level = level; }
    public ServerLevel getLevel() { return level; }

    /** Faction A's relation toward B is about to change; cancelling keeps the old one. */
    @Cancelable
    public static class RelationChanged extends DiplomacyEvent {
        private final String factionA;
        private final String factionB;
        private final DiplomacyStatus oldStatus;
        private final DiplomacyStatus newStatus;

        public RelationChanged(ServerLevel level, String a, String b, DiplomacyStatus oldStatus, DiplomacyStatus newStatus) {
            super(level);
            this.factionA = a;
            this.factionB = b;
            this.oldStatus = oldStatus;
            this.newStatus = newStatus;
        }

        public String getFactionA() { return factionA; }
        public String getFactionB() { return factionB; }
        public DiplomacyStatus getOldStatus() { return oldStatus; }
        public DiplomacyStatus getNewStatus() { return newStatus; }
    }
}
