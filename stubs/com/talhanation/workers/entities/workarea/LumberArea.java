// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers.entities.workarea;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A box of trees: the lumberjack fells them and replants with the sapling. */
public class LumberArea extends AbstractWorkAreaEntity {

    private boolean replant;
    private ItemStack sapling = ItemStack.f_41583_;
    private boolean shearLeaves;
    private boolean stripLogs;

    public LumberArea(EntityType<? extends LumberArea> type, Level level) { super(type, level); }
    public boolean getReplant() { return replant; }
    public void setReplant(boolean replant) { this.replant = replant; }
    public ItemStack getSaplingStack() { return sapling; }
    public void setSaplingStack(ItemStack sapling) { this.sapling = sapling; }
    public void setShearLeaves(boolean shear) { this.shearLeaves = shear; }
    public void setStripLogs(boolean strip) { this.stripLogs = strip; }

    @Override
    protected void saveExtra(CompoundTag tag) {
        super.saveExtra(tag);
        tag.m_128379_("Replant", replant);
        tag.m_128365_("Sapling", sapling.m_41739_(new CompoundTag()));
        tag.m_128379_("ShearLeaves", shearLeaves);
        tag.m_128379_("StripLogs", stripLogs);
    }

    @Override
    protected void loadExtra(CompoundTag tag) {
        super.loadExtra(tag);
        replant = tag.m_128471_("Replant");
        sapling = ItemStack.m_41712_(tag.m_128469_("Sapling"));
        shearLeaves = tag.m_128471_("ShearLeaves");
        stripLogs = tag.m_128471_("StripLogs");
    }
}
