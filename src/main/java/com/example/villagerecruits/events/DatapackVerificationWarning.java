package com.example.villagerecruits.events;

import com.example.villagerecruits.structures.meta.StructureMetaStore;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Warns a joining operator about village houses and workstations that StructureMetaStore does not
 * mark verified: a builder whose planned structure cannot be resolved falls back only to verified ones.
 */
public class DatapackVerificationWarning extends OperatorNotice {

    @Override
    protected List<String> lines(ServerPlayer player) {
        List<String> unverified = new ArrayList<>();
        for (WorkerStructureProvider.Candidate c : WorkerStructureProvider.candidates(player.m_284548_(), player.m_20183_())) {
            if (c.category != WorkerStructureProvider.Category.PRODUCTION && !StructureMetaStore.isVerified(c.key)) {
                unverified.add(c.key);
            }
        }
        if (unverified.isEmpty()) return List.of();
        return List.of("Unverified village structures (never used as a build fallback): "
                + String.join(", ", unverified) + ". Details: /vrverifycheck");
    }
}
