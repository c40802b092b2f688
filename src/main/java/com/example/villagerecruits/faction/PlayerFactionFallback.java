package com.example.villagerecruits.faction;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsFaction;
import com.talhanation.recruits.world.RecruitsPlayerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Paracadute "finto proprietario" — quando il leader di una fazione POSSEDUTA DA UN GIOCATORE
 * se ne va e quella fazione ha ancora dei villaggi addosso.
 *
 * <p>Il comando passa a un membro rimasto (prima fra quelli online, poi fra quelli offline);
 * se non ce n'è nessuno, la fazione passa al finto proprietario. Così una fazione di un
 * giocatore non resta mai orfana se possiede villaggi.
 */
public final class PlayerFactionFallback {

    /**
     * Static helpers only; never instantiated.
     */
    private PlayerFactionFallback() {}

    /**
     * Tenta il salvataggio di {@code teamName}.
     *
     * @return {@code true} se ha preso in mano la fazione (newcomer-leader oppure finto
     *         proprietario). {@code false} se non c'è nulla da fare.
     */
    public static boolean tryRescue(ServerLevel level, String teamName) {
        if (!VRConfig.COMMON.PLAYER_FACTION_ORPHAN_TO_FAKE_OWNER.get()) return false;
        if (level == null || teamName == null) return false;

        RecruitsFaction faction = FactionEvents.recruitsFactionManager.getFactionByStringID(teamName);
        if (faction == null) return false;

        // Già finta: niente da fare.
        if (VillageFactionManager.FAKE_OWNER
                .equals(faction.getTeamLeaderUUID())) return false;

        // NIENTE villaggi = nulla da salvare.
        List<BlockPos> centers = VillageClaimIntegration.getCentersForFaction(level, teamName);
        // Factions without village centers are left to normal handling, and nothing is changed.
        if (centers.isEmpty()) return false;

        // Both values are read before either branch overwrites the leader; they are still needed
        // afterwards to exclude, unregister and remove the outgoing leader.
        UUID leavingLeaderUUID = faction.getTeamLeaderUUID();
        String leavingLeaderName = faction.getTeamLeaderName();
        PlayerTeam team = level.m_6188_().m_83489_(teamName);

        // ── Newcomer-leader: un membro online scelto a caso fra quelli rimasti ──
        UUID newLeaderUUID = null;
        String newLeaderName = null;
        List<ServerPlayer> onlineMembers = new ArrayList<>(
                FactionEvents.recruitsFactionManager.getPlayersInTeam(teamName, level));
        // Il leader uscente non può essere scelto.
        onlineMembers.removeIf(p -> leavingLeaderUUID != null && p.m_20148_().equals(leavingLeaderUUID));
        if (!onlineMembers.isEmpty()) {
            // The list is non-empty here, so the bound passed is at least 1; with 3 candidates the
            // index falls in 0..2.
            ServerPlayer chosen = onlineMembers.get(level.m_213780_().m_188503_(onlineMembers.size()));
            newLeaderUUID = chosen.m_20148_();
            newLeaderName = chosen.m_6302_();
        } else {
            // Nessuno online: si passa a un membro offline scelto a caso.
            List<RecruitsPlayerInfo> offlineMembers = new ArrayList<>();
            for (RecruitsPlayerInfo m : faction.getMembers()) {
                // The chosen entry supplies both the leader UUID and the leader name, so entries
                // missing either cannot be picked.
                if (m == null || m.getUUID() == null || m.getName() == null) continue;
                if (leavingLeaderUUID != null && m.getUUID().equals(leavingLeaderUUID)) continue;
                offlineMembers.add(m);
            }
            if (!offlineMembers.isEmpty()) {
                RecruitsPlayerInfo m =
                        offlineMembers.get(level.m_213780_().m_188503_(offlineMembers.size()));
                newLeaderUUID = m.getUUID();
                newLeaderName = m.getName();
            }
        }

        if (newLeaderUUID != null) {
            // ── Cambio di leader: fazione, squadra in scoreboard e lista membri ──
            faction.setTeamLeaderID(newLeaderUUID);
            faction.setTeamLeaderName(newLeaderName);
            // Team removal goes by name, so it is skipped when the team or the outgoing name is
            // missing.
            if (team != null && leavingLeaderName != null) {
                // Toglie il leader uscente dalla squadra, per NOME.
                level.m_6188_().m_6519_(leavingLeaderName, team);
            }
            if (leavingLeaderName != null) faction.removeMember(leavingLeaderName);
            faction.addMember(newLeaderUUID, newLeaderName);

            // Saved only after leader, team and member list all agree.
            FactionEvents.recruitsFactionManager.save(level);

            Component msg = Component.m_237113_("[" + faction.getTeamDisplayName() + "] ")
                    .m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_("Your leader has left. " + newLeaderName
                            + " is now the leader of the faction.").m_130940_(ChatFormatting.YELLOW));
            // Niente broadcast generico: il nuovo leader riceve il proprio messaggio a parte.
            for (ServerPlayer member : FactionEvents.recruitsFactionManager.getPlayersInTeam(teamName, level)) {
                // The new leader is skipped here so they get only the personal message below.
                if (member.m_20148_().equals(newLeaderUUID)) continue;
                member.m_213846_(msg);
            }
            // Null when the chosen member is offline; the log line reports which case applied.
            ServerPlayer newLeaderPlayer = level.m_7654_().m_6846_().m_11259_(newLeaderUUID);
            if (newLeaderPlayer != null) {
                newLeaderPlayer.m_213846_(
                        Component.m_237113_("[" + faction.getTeamDisplayName() + "] ")
                                .m_130940_(ChatFormatting.GOLD)
                                .m_7220_(Component.m_237113_("Your previous leader has left — you are now the leader. Its "
                                        + centers.size() + " village(s) are yours to command.")
                                        .m_130940_(ChatFormatting.GREEN)));
            }
            System.out.println("[VillageRecruits] Fazione " + teamName + " orfana del leader ma con "
                    + centers.size() + " villaggio/i: comando passato al giocatore " + newLeaderName
                    + (newLeaderPlayer != null ? " (online)" : " (offline)") + ".");
            return true;
        }

        // ── Nessun membro passabile: finto proprietario. ──
        faction.setTeamLeaderID(VillageFactionManager.FAKE_OWNER);
        faction.setTeamLeaderName(VillageFactionManager.getVillageOwnerName(teamName));
        if (team != null && leavingLeaderName != null) {
            level.m_6188_().m_6519_(leavingLeaderName, team);
        }
        if (leavingLeaderName != null) faction.removeMember(leavingLeaderName);
        FactionEvents.recruitsFactionManager.save(level);

        Component msg = Component.m_237113_("[" + faction.getTeamDisplayName() + "] ")
                .m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_("Your leader has left. The faction keeps its "
                        + centers.size() + " village(s) but is now run by a caretaker until a "
                        + "new leader takes over.").m_130940_(ChatFormatting.YELLOW));
        // No new leader exists on this path, so every online member gets the caretaker notice.
        for (ServerPlayer member : FactionEvents.recruitsFactionManager.getPlayersInTeam(teamName, level)) {
            member.m_213846_(msg);
        }
        System.out.println("[VillageRecruits] Fazione " + teamName + " orfana del leader ma con "
                + centers.size() + " villaggio/i: passata a un finto proprietario invece di essere sciolta.");
        // Both rescue paths return true; false means the faction was left untouched.
        return true;
    }
}
