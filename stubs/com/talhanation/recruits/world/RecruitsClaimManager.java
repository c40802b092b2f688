// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits.world;

import java.util.*;

import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.SiegeEvent;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

/** The live claim index and sieges: ENEMY soldiers alone in a claim besiege it (Start, Tick per check);
 *  SIEGE_WIN_CHECKS uncancelled Ticks hand it over (Success, End), else it ends when that stops (End). */
public class RecruitsClaimManager {

    public static final int SIEGE_CHECK_TICKS = 20;
    public static final int SIEGE_WIN_CHECKS = 30;

    private final ServerLevel level;
    private final Map<RecruitsClaim, Siege> sieges = new HashMap<>();

    /** A running siege: who attacks and how many uncancelled ticks it has had. */
    private static final class Siege {
        String attacker;
        int progress;
    }

    public RecruitsClaimManager(ServerLevel overworld) { this.level = overworld; }
    private List<RecruitsClaim> claims() { return RecruitsClaimSaveData.get(level).getAllClaims(); }

    /** The claim holding the chunk, or null. */
    public RecruitsClaim getClaim(ChunkPos chunk) {
        for (RecruitsClaim c : claims()) {
            if (c.containsChunk(chunk)) {
                return c;
            }
        }
        return null;
    }

    /** Adds the claim to the saved list unless it is there already. */
    public void addOrUpdateClaim(ServerLevel level, RecruitsClaim claim) {
        RecruitsClaimSaveData data = RecruitsClaimSaveData.get(level);
        if (!data.getAllClaims().contains(claim)) {
            data.getAllClaims().add(claim);
        }
        data.m_77762_();
    }

    /** Picks up a replaced claim list: sieges of claims no longer in it end. */
    public void load(ServerLevel level) {
        for (RecruitsClaim c : new ArrayList<>(sieges.keySet())) {
            if (!claims().contains(c)) {
                endSiege(c);
            }
        }
    }

    /** There are no clients to sync: the claims are only marked for saving. */
    public void broadcastClaimsToAll(ServerLevel level) { RecruitsClaimSaveData.get(level).m_77762_(); }
    public boolean isUnderSiege(RecruitsClaim claim) { return sieges.containsKey(claim); }

    /** Runs the sieges; called every server tick. */
    public void tick() {
        if (level.m_46467_() % SIEGE_CHECK_TICKS != 0) {
            return;
        }
        for (RecruitsClaim claim : new ArrayList<>(claims())) {
            String attacker = besieger(claim);
            Siege siege = sieges.get(claim);
            if (attacker == null) {
                if (siege != null) {
                    endSiege(claim);
                }
            } else if (siege == null) {
                siege = new Siege();
                siege.attacker = attacker;
                sieges.put(claim, siege);
                post(new SiegeEvent.Start(level, claim));
            } else if (!post(new SiegeEvent.Tick(level, claim))) {
                siege.progress = attacker.equals(siege.attacker) ? siege.progress + 1 : 1;
                siege.attacker = attacker;
                RecruitsFaction winner = FactionEvents.recruitsFactionManager.getFactionByStringID(attacker);
                if (siege.progress >= SIEGE_WIN_CHECKS && winner != null) {
                    claim.setOwnerFaction(winner);
                    RecruitsClaimSaveData.get(level).m_77762_();
                    post(new SiegeEvent.Success(level, claim));
                    endSiege(claim);
                }
            }
        }
    }

    private void endSiege(RecruitsClaim claim) {
        sieges.remove(claim);
        post(new SiegeEvent.End(level, claim));
    }

    private static boolean post(Event event) { return MinecraftForge.EVENT_BUS.post(event); }

    /** The enemy faction with the most soldiers in the claim while none of the owner's are there, else null. */
    private String besieger(RecruitsClaim claim) {
        String owner = claim.getOwnerFactionStringID();
        RecruitsDiplomacyManager diplomacy = FactionEvents.recruitsDiplomacyManager;
        if (owner == null || diplomacy == null || claim.getChunks().isEmpty()) {
            return null;
        }
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (ChunkPos c : claim.getChunks()) {
            minX = Math.min(minX, c.m_45604_());
            minZ = Math.min(minZ, c.m_45605_());
            maxX = Math.max(maxX, c.m_45604_() + 16);
            maxZ = Math.max(maxZ, c.m_45605_() + 16);
        }
        Map<String, Integer> soldiers = new HashMap<>();
        for (AbstractRecruitEntity r : level.m_6443_(AbstractRecruitEntity.class,
                new AABB(minX, level.m_141937_(), minZ, maxX, level.m_151558_(), maxZ),
                r -> r.m_6084_() && r.canHoldClaim() && r.m_5647_() != null && claim.containsChunk(new ChunkPos(r.m_20183_())))) {
            soldiers.merge(r.m_5647_().m_5758_(), 1, Integer::sum);
        }
        if (soldiers.containsKey(owner)) {
            return null;
        }
        String best = null;
        for (Map.Entry<String, Integer> e : soldiers.entrySet()) {
            boolean enemy = diplomacy.getRelation(owner, e.getKey()) == DiplomacyStatus.ENEMY
                    || diplomacy.getRelation(e.getKey(), owner) == DiplomacyStatus.ENEMY;
            if (enemy && (best == null || e.getValue() > soldiers.get(best))) {
                best = e.getKey();
            }
        }
        return best;
    }
}
