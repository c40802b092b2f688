// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** A recruit carrying a shield in its off hand (recruits:recruit_shieldman). */
public class RecruitShieldmanEntity extends AbstractRecruitEntity {

    public RecruitShieldmanEntity(EntityType<? extends RecruitShieldmanEntity> type, Level level) { super(type, level); }

    @Override
    public void initSpawn() {
        super.initSpawn();
        if (m_21206_().m_41619_()) {
            m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
        }
    }
}
