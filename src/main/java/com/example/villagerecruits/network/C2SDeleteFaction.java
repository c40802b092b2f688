/*
 * Message naming a faction to delete, sent from the faction editor. handle stops for senders that
 * S2CEditorResult.denied refuses. Otherwise it reports an unknown id or deletes the faction and
 * reports success, then resends the editor data. delete removes recruits, garrison groups, claims,
 * the scoreboard team and the Recruits faction, then clears the faction's centres and roster so
 * that cleanupEmptyFactions can drop it.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsClaimSaveData;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.network.NetworkEvent;

/** Client &rarr; server: an operator deletes a faction: its soldiers, garrison groups, claims, team and Recruits faction. */
public class C2SDeleteFaction {
    public final String factionId;

    public C2SDeleteFaction(String factionId) { this.factionId = factionId; }

    public void encode(FriendlyByteBuf buf) { buf.m_130070_(factionId); }

    public static C2SDeleteFaction decode(FriendlyByteBuf buf) { return new C2SDeleteFaction(buf.m_130277_()); }

    public static void handle(C2SDeleteFaction msg, Supplier<NetworkEvent.Context> ctxSup) {
        Marker.onServer(ctxSup, sp -> {
            if (S2CEditorResult.denied(sp)) return;
            VillageFaction f = VillageFactionManager.getFaction(msg.factionId);
            if (f == null) {
                S2CEditorResult.send(sp, false, "No faction " + msg.factionId + ".");
            } else {
                delete(sp.m_284548_(), f);
                S2CEditorResult.send(sp, true, "Deleted " + f.id + ".");
            }
            S2CFactionEditorData.send(sp);
        });
    }

    /** Tears the faction down until it is completely empty, then drops it. */
    private static void delete(ServerLevel level, VillageFaction f) {
        // Iterates a copy of the roster. Recruits loaded in this level are discarded; the ids of
        // the others are recorded in the save data's deletedRecruits.
        for (UUID id : new ArrayList<>(f.recruits)) {
            VillageNPCGroupManager.removeFromAllGroups(level, id);
            if (level.m_8791_(id) instanceof AbstractRecruitEntity r) r.m_146870_();
            else VillageFactionSaveData.get(level).deletedRecruits.add(id);
        }
        // Groups are removed per centre, capital and additional alike, before those fields are
        // cleared below, since the centre list comes from them.
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) VillageNPCGroupManager.removeGroup(level, f.id, c);
        // Claims are read from the overworld's claim data. The list is copied because removeClaim
        // changes it during the loop.
        for (RecruitsClaim c : new ArrayList<>(RecruitsClaimSaveData.get(level.m_7654_().m_129783_()).getAllClaims())) {
            if (f.id.equals(c.getOwnerFactionStringID())) VillageClaimIntegration.removeClaim(level, c);
        }
        PlayerTeam team = level.m_6188_().m_83489_(f.id);
        if (team != null) level.m_6188_().m_83475_(team);
        if (FactionEvents.recruitsFactionManager != null) {
            FactionEvents.recruitsFactionManager.removeTeam(f.id);
            FactionEvents.recruitsFactionManager.save(level);
        }
        // isCompletelyEmpty also needs the faction to hold no claim, which the claim loop above
        // removes.
        f.center = null;
        f.additionalCenters.clear();
        f.recruits.clear();
        VillageFactionManager.cleanupEmptyFactions(level);
    }
}
