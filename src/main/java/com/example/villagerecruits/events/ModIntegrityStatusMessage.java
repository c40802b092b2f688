package com.example.villagerecruits.events;

import com.example.villagerecruits.util.ModIntegrityCheck;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Tells a joining operator the result of the integrity check made at mod construction. */
public class ModIntegrityStatusMessage extends OperatorNotice {

    @Override
    protected List<String> lines(ServerPlayer player) {
        List<String> problems = ModIntegrityCheck.problems();
        return problems.isEmpty() ? List.of("Integrity check passed.")
                : problems.stream().map(p -> "Integrity problem: " + p).toList();
    }
}
