/*
 * When a faction loses its capital, onCapitalLost promotes the additional centre whose nearby
 * village NPC group has the most living members. For AI village factions only, it then sends each
 * claimed centre lying more than SPLIT_RADIUS horizontally from that new capital through secede.
 * secede mints a fresh AI faction and moves the centre's claim first, stopping if that fails. It
 * then moves pending recruits, roster, NPC group, city plan, civilians and production sites,
 * repaints the tower banners and broadcasts a war message. The save data is marked dirty after the
 * split.
 */
package com.example.villagerecruits.faction;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.claim.VillageCivilianTransfer;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * A faction that lost its capital: its best-garrisoned remaining centre becomes the capital, and an AI
 * faction's claimed centres farther than {@link #SPLIT_RADIUS} from it break away, each as a new AI
 * village faction taking its claim, garrison, city plan, banner, civilians and production sites.
 */
public final class FactionSplitManager {

    /** Horizontal distance from the new capital beyond which a village breaks away. */
    private static final double SPLIT_RADIUS = 256;

    private FactionSplitManager() {}

    /**
     * Does nothing when there is no faction or no further centre to promote. best starts at -1, so
     * a first centre with no group (count 0) is still chosen and capital is set whenever the loop
     * runs. Only a strictly greater count replaces the pick, so on a tie the earlier centre in
     * additionalCenters wins.
     */
    public static void onCapitalLost(ServerLevel level, VillageFaction defeated) {
        if (defeated == null || defeated.additionalCenters.isEmpty()) return;
        BlockPos capital = null;
        int best = -1;
        for (BlockPos c : defeated.additionalCenters) {
            // Looks for this faction's village group within 64 blocks of each candidate centre;
            // dead or missing members are pruned before counting.
            VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.findVillageGroupNear(level, defeated.id, c, 64.0);
            int n = g == null ? 0 : VillageNPCGroupManager.pruneAndCountMembers(level, g);
            if (n > best) {
                best = n;
                capital = c;
            }
        }
        // The promoted centre leaves the additional list, so the secession loop below never tests
        // it against itself.
        defeated.additionalCenters.remove(capital);
        defeated.center = capital;
        if (VillageFactionManager.isAiVillageFaction(defeated.id)) {
            Set<Long> claimed = new HashSet<>();
            // Only centres still holding a claim of this faction can break away. Matching is by
            // chunk-column key, so a claim centre and a faction centre anywhere in the same 16×16
            // column match whatever their exact block or Y.
            for (BlockPos k : VillageClaimIntegration.getCentersForFaction(level, defeated.id)) claimed.add(VillageFaction.centerKey(k));
            // Iterates a copy because secede removes the seceding centre from additionalCenters.
            for (BlockPos c : new ArrayList<>(defeated.additionalCenters)) {
                double dx = c.m_123341_() - capital.m_123341_(), dz = c.m_123343_() - capital.m_123343_();
                // Squared X/Z distance only, Y ignored. E.g. dx=200, dz=200 gives 80000 > 65536
                // (256²), so that centre splits even though neither axis alone exceeds 256.
                if (dx * dx + dz * dz > SPLIT_RADIUS * SPLIT_RADIUS && claimed.contains(VillageFaction.centerKey(c))) {
                    secede(level, defeated, c);
                }
            }
        }
        VillageFactionSaveData.get(level).m_77762_();
    }

    /** Makes the village at {@code c} a new AI faction of its own. */
    private static void secede(ServerLevel level, VillageFaction from, BlockPos c) {
        // The id is built from the centre's coordinates; if a faction with that id already exists,
        // the current game time is appended to tell them apart.
        String id = "village_" + c.m_123341_() + "_" + c.m_123342_() + "_" + c.m_123343_();
        if (VillageFactionManager.getFaction(id) != null) id += "_" + level.m_46467_();
        RecruitsFaction parent = FactionEvents.recruitsFactionManager.getFactionByStringID(from.id);
        // The new faction takes the team colour of the parent's Recruits faction when one is
        // found, else null.
        VillageFaction to = VillageFactionManager.mintAiFaction(level, id, VillageFactionManager.getVillageOwnerName(id),
                parent != null ? parent.getTeamColor() : null);
        // The claim transfer gates the rest: if it fails, the centre stays in the old faction's
        // additionalCenters and nothing below moves.
        if (!VillageClaimIntegration.transferCenterClaimOwner(level, c, id)) return;
        from.additionalCenters.remove(c);
        to.center = c;
        to.centerLocked = true;
        to.roadsGenerated = from.roadsGenerated;
        // Drafted-but-unspawned recruits are keyed by the centre's chunk column and follow the
        // centre to the new faction.
        Integer pending = from.pendingRecruits.remove(VillageFaction.centerKey(c));
        if (pending != null) to.pendingRecruits.put(VillageFaction.centerKey(c), pending);
        // The group is looked up under the old faction id, so this must run before
        // transferCenterGroup moves the group to the new id.
        VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.findVillageGroupNear(level, from.id, c, 64.0);
        if (g != null) {
            for (UUID u : g.members) {
                from.removeRecruit(u);
                to.addRecruit(u);
            }
        }
        VillageNPCGroupManager.transferCenterGroup(level, from.id, id, c);
        CityPlanManager.transferPlan(level, from.id, id, c);
        VillageBannerPainter.paint(level, c, id);
        VillageCivilianTransfer.transfer(level, from.id, id, c);
        VillageProductionManager.transferSitesNearCenter(level, from.id, id, c);
        VillageAnnouncer.broadcast(level, Component.m_237113_("[War] ").m_130940_(ChatFormatting.DARK_RED).m_7220_(Component.m_237113_(
                VillageAnnouncer.factionDisplayName(level, id).getString() + " breaks away from the fallen "
                + VillageAnnouncer.factionDisplayName(level, from.id).getString() + ".").m_130940_(ChatFormatting.RED)));
    }
}
