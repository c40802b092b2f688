/*
 * Picks the village group whose patrol centre is closest to the caller, skipping attack groups and
 * groups without a centre. It then hard-teleports each resolvable, living member that is not
 * already close to the caller to the caller's position. The reply sets the number moved against
 * the size of the whole member list, so the skipped members make up the difference; a run that
 * moves no one is a failure.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager.NPCGroup;
import com.example.villagerecruits.util.VRTeleport;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /debug_group_tp: teleports the loaded members of the village group nearest the caller to him. */
public class DebugGroupTpCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("debug_group_tp").requires(s -> s.m_6761_(2))
            .executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        ServerLevel level = sp.m_284548_();
        NPCGroup g = null;
        // Starting at the largest double means the first eligible group always wins the first
        // comparison; on a tie, the earlier group in the iteration is kept.
        double best = Double.MAX_VALUE;
        for (NPCGroup x : VillageNPCGroupManager.getAllGroups(level).values()) {
            if (x.isAttackGroup || x.patrolCenter == null) continue;
            double d = x.patrolCenter.m_123331_(sp.m_20183_());
            if (d < best) {
                best = d;
                g = x;
            }
        }
        // Fires when there are no groups or every group was skipped as an attack group or for
        // lacking a patrol centre.
        if (g == null) return fail(src, "No village group in this world.");
        int n = 0;
        for (UUID id : g.members) {
            Entity e = level.m_8791_(id);
            // Members that resolve to null, that fail m_6084_, or whose m_20280_ to the caller is
            // 16 or less are skipped and not counted.
            if (e == null || !e.m_6084_() || e.m_20280_(sp) <= 16) continue;
            VRTeleport.hardTeleport(level, e, sp.m_20185_(), sp.m_20186_(), sp.m_20189_());
            n++;
        }
        // n is still 0 only when every member was skipped, and that case is reported as a failure
        // rather than as zero teleported.
        if (n == 0) return fail(src, "No member of " + g.groupID + " to bring: none loaded, or all already here.");
        return ok(src, "Teleported " + n + " of " + g.members.size() + " members of " + g.groupID + " to you.");
    }
}
