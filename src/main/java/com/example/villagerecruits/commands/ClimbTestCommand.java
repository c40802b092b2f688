/*
 * Finds the recruit nearest the calling player using the shared nearest helper, then asks
 * RecruitClimbManager to force it into climbing and reports whether climbing took and where it is
 * headed. The command is refused if no recruit is in range or the recruit already climbs. register
 * only wires the command; run does the work and returns 1 on success and 0 on any refusal.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.climb.RecruitClimbManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /climb_test: forces the recruit nearest the caller (within 32 blocks) into climbing mode. */
public class ClimbTestCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("climb_test").requires(s -> s.m_6761_(2))
            .executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        AbstractRecruitEntity r = nearest(sp, AbstractRecruitEntity.class, 32);
        if (r == null) return fail(src, "No recruit within 32 blocks.");
        // This check runs first, so a second call reports the climb that is already running
        // instead of forcing it again.
        if (RecruitClimbManager.isClimbing(r)) return fail(src, "Recruit " + r.m_20148_() + " is already climbing.");
        RecruitClimbManager.forceClimb(r);
        // isClimbing is read again after forceClimb, so the reply shows whether the force actually
        // took effect.
        return ok(src, "Recruit " + r.m_20148_() + " climbing: " + RecruitClimbManager.isClimbing(r)
            + ", destination: " + RecruitClimbManager.currentDestination(r) + ".");
    }
}
