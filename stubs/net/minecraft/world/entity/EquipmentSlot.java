// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity;

/** Equipment slots of a living entity. */
public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
