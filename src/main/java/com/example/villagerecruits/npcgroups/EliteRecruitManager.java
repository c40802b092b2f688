package com.example.villagerecruits.npcgroups;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Elite village soldiers: a few unowned recruits are promoted on spawn ("VR_Elite"). Elites are
 * better equipped, lead a group only when no other soldier can, and drop no gear.
 */
public final class EliteRecruitManager {

    private EliteRecruitManager() {}

    /** Chance in percent that a village recruit spawns as an elite. */
    private static final int ELITE_CHANCE = 10;

    /** Rolls once per recruit (the outcome is stored either way). */
    public static void maybeMakeElite(ServerLevel level, AbstractRecruitEntity recruit) {
        CompoundTag pd = recruit.getPersistentData();
        // The stored tag, true or false, prevents a second roll for the same recruit.
        if (pd.m_128441_("VR_Elite")) return;
        // A draw from 0 to 99 below 10 gives a 10% chance.
        boolean elite = level.f_46441_.m_188503_(100) < ELITE_CHANCE;
        pd.m_128379_("VR_Elite", elite);
        // The current display name is read before renaming, so "Elite " is prefixed to it.
        if (elite) distinguish(recruit, "Elite " + recruit.m_7755_().getString());
    }

    public static boolean isElite(AbstractRecruitEntity recruit) {
        return recruit.getPersistentData().m_128471_("VR_Elite");
    }

    /** Names a distinguished soldier and fills its empty hands: an iron axe, a shield unless ranged. */
    static void distinguish(AbstractRecruitEntity recruit, String name) {
        recruit.m_6593_(Component.m_237113_(name));
        // Only empty hands are filled; existing gear is kept.
        if (recruit.m_6844_(EquipmentSlot.MAINHAND).m_41619_()) {
            recruit.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42386_));
        }
        // Ranged recruits get no shield.
        if (recruit.m_6844_(EquipmentSlot.OFFHAND).m_41619_() && !RangedCombat.isRanged(recruit)) {
            recruit.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
        }
    }
}
