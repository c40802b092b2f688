package com.example.villagerecruits.special;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A special faction type: id (stored in VillageFaction.specialType), pool of faction
 * names, palette, banner patterns ("code:colour,...", colour "u" = the unit colour),
 * its stance toward players and its stances and biases toward other type ids
 * ("normal" = factions without a type).
 */
public record SpecialFactionType(String id, List<String> names, Byte unitColor, ChatFormatting teamColor,
                                 String patterns, PlayerStance playerStance,
                                 Map<String, FactionStance> stances, Map<String, Double> biases) {

    /** Saved banner item with this type's patterns, or null without patterns. */
    public CompoundTag banner(ServerLevel level, byte unitColor) {
        if (patterns == null || patterns.isEmpty()) return null;
        ListTag list = new ListTag();
        for (String p : patterns.split(",")) {
            String[] pc = p.split(":");
            CompoundTag t = new CompoundTag();
            t.m_128359_("Pattern", pc[0]);
            t.m_128405_("Color", pc[1].equals("u") ? unitColor & 15 : Integer.parseInt(pc[1]));
            list.add(t);
        }
        ItemStack banner = new ItemStack(Items.f_42660_);
        banner.m_41698_("BlockEntityTag").m_128365_("Patterns", list);
        return banner.m_41739_(new CompoundTag());
    }

    public FactionStance stanceToward(String otherTypeId) {
        return stances.getOrDefault(otherTypeId, FactionStance.UNSET);
    }

    public double biasToward(String otherTypeId) {
        return biases.getOrDefault(otherTypeId, 0.0);
    }
}
