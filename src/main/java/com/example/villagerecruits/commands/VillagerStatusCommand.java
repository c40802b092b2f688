/*
 * Describes the villager nearest the calling player within 16 blocks: its team name, its growth
 * state read from one age value, and how much bread, carrots and potatoes its inventory holds.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Items;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /villager_status: the nearest villager's team, growth or breeding cooldown, and food. */
public class VillagerStatusCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("villager_status").requires(s -> s.m_6761_(2))
            .executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        Villager v = nearest(sp, Villager.class, 16);
        if (v == null) return fail(src, "No villager within 16 blocks.");
        Team t = v.m_5647_();
        // The age drives three cases. Below zero it is a baby and the negation is the wait, so
        // -1200 prints 'adult in 1200 ticks'; above zero it is a breeding cooldown; exactly zero
        // is an adult that can breed.
        int age = v.m_146764_();
        SimpleContainer inv = v.m_35311_();
        ok(src, "Villager at " + xyz(v.m_20183_()) + ": team " + (t == null ? "none" : t.m_5758_()) + ", "
            + (age < 0 ? "baby, adult in " + -age + " ticks" : age > 0 ? "breeding cooldown " + age + " ticks" : "adult, can breed"));
        return ok(src, "Food: " + inv.m_18947_(Items.f_42406_) + " bread, " + inv.m_18947_(Items.f_42619_) + " carrots, "
            + inv.m_18947_(Items.f_42620_) + " potatoes");
    }
}
