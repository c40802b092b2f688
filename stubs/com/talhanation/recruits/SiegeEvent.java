// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits;

import com.talhanation.recruits.world.RecruitsClaim;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Siege of a claim, posted on the Forge bus by the claim manager. */
public class SiegeEvent extends Event {

    private final ServerLevel level;
    private final RecruitsClaim claim;

    public SiegeEvent(ServerLevel level, RecruitsClaim claim) {
        this.level = level;
        this.claim = claim;
    }

    public ServerLevel getLevel() { return level; }
    public RecruitsClaim getClaim() { return claim; }

    /** Enemy soldiers hold the claim and none of its owner's are left in it; the claim still names the defender. */
    public static class Start extends SiegeEvent {
        public Start(ServerLevel level, RecruitsClaim claim) { super(level, claim); }
    }

    /** One step of a running siege; a cancelled step does not bring the capture closer. */
    @Cancelable
    public static class Tick extends SiegeEvent {
        public Tick(ServerLevel level, RecruitsClaim claim) { super(level, claim); }
    }

    /** The claim has been taken: it already names the winner. */
    public static class Success extends SiegeEvent {
        public Success(ServerLevel level, RecruitsClaim claim) { super(level, claim); }
    }

    /** The siege is over, taken or not. */
    public static class End extends SiegeEvent {
        public End(ServerLevel level, RecruitsClaim claim) { super(level, claim); }
    }
}
