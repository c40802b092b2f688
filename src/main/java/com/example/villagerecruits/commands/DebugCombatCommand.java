/*
 * Reports, in three chat lines, the combat state of the non-worker recruit nearest the caller
 * within 32 blocks. Faction and ranged status come from FactionTargeting and RangedCombat. Group
 * and squad membership are looked up by the recruit's UUID in VillageNPCGroupManager and
 * VillageSquadManager, and the last line gives the current target and how the recruit stands
 * toward the caller. Nothing is changed; the result is 1 once a soldier is found and 0 otherwise.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.npcgroups.RangedCombat;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.npcgroups.VillageSquadManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /debug_combat: the combat state of the soldier (recruit, not worker) nearest the caller: faction, group, squad, target, stance to the caller. */
public class DebugCombatCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("debug_combat").requires(s -> s.m_6761_(2))
            .executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        // Workers are recruit entities too, so the filter drops them to pick only soldiers.
        AbstractRecruitEntity r = nearest(sp, AbstractRecruitEntity.class, 32, e -> !(e instanceof AbstractWorkerEntity));
        if (r == null) return fail(src, "No soldier within 32 blocks.");
        UUID id = r.m_20148_();
        // The group is looked up by UUID in the caller's level; a null group prints as none.
        VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.getGroupForRecruit(sp.m_284548_(), id);
        LivingEntity t = r.m_5448_();
        String fac = FactionTargeting.factionOf(r);
        // The first two ok calls only send lines; their results are dropped, and the third call's
        // result is what the command returns.
        ok(src, r.m_7755_().getString() + " at " + xyz(r.m_20183_()) + ": faction " + (fac == null ? "none" : fac)
            + (RangedCombat.isRanged(r) ? ", ranged (firing band " + RangedCombat.firingBandRange() + ")" : ", melee"));
        ok(src, "Group " + (g == null ? "none" : g.groupID + (VillageSquadManager.isManagedGroup(g) ? " (in squads)" : ""))
            + "; squad: " + (VillageSquadManager.isManaged(id) ? "zone " + xyz(VillageSquadManager.squadZoneOf(id)) : "none"));
        // The stance toward the caller checks allied before enemy, so allied wins if both hold; if
        // neither holds, the caller reads as neutral.
        return ok(src, "Target: " + (t == null ? "none" : t.m_7755_().getString() + " at " + xyz(t.m_20183_())
            + (FactionTargeting.isEnemy(r, t) ? ", an enemy" : ", not an enemy")) + "; you: "
            + (FactionTargeting.areAllied(r, sp) ? "allied" : FactionTargeting.isEnemy(r, sp) ? "enemy" : "neutral"));
    }
}
