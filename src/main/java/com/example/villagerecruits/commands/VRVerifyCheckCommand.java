/*
 * Walks the structure candidates WorkerStructureProvider returns for the source's level and block
 * position. It prints each key with its lowercased category and whether StructureMetaStore
 * verifies it, then ends with one summary line naming the unverified keys outside the PRODUCTION
 * category.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.structures.meta.StructureMetaStore;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /vrverifycheck: which village structures StructureMetaStore verifies (the check DatapackVerificationWarning reports). */
public class VRVerifyCheckCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrverifycheck").requires(s -> s.m_6761_(2))
            .executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        Vec3 p = src.m_81371_();
        List<String> unverified = new ArrayList<>();
        for (WorkerStructureProvider.Candidate c : WorkerStructureProvider.candidates(src.m_81372_(), BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_))) {
            boolean ok = StructureMetaStore.isVerified(c.key);
            ok(src, c.key + " (" + c.category.name().toLowerCase() + "): " + (ok ? "verified" : "UNVERIFIED"));
            // Production candidates are still printed but never enter the summary list, so when
            // every unverified key is a production site the command prints the 'every house and
            // workstation' line.
            if (!ok && c.category != WorkerStructureProvider.Category.PRODUCTION) unverified.add(c.key);
        }
        // Both outcomes go through ok, so the summary is a report and not a failure.
        return unverified.isEmpty() ? ok(src, "Every house and workstation can serve as a build fallback.")
            : ok(src, "Never used as a build fallback: " + String.join(", ", unverified));
    }
}
