// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers.entities.workarea;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A box whose chests take the goods of the kinds of workers it allows. */
public class StorageArea extends AbstractWorkAreaEntity {

    /** Kinds of workers; bit (1 << index) in the storage mask. */
    public enum StorageType {
        LUMBERS, MINERS, FARMERS, ANIMAL_FARMERS;

        public int getIndex() { return ordinal(); }
    }

    private int mask;

    public StorageArea(EntityType<? extends StorageArea> type, Level level) { super(type, level); }

    public Set<StorageType> getStorageTypes() {
        Set<StorageType> out = EnumSet.noneOf(StorageType.class);
        for (StorageType t : StorageType.values()) {
            if ((mask & 1 << t.getIndex()) != 0) {
                out.add(t);
            }
        }
        return out;
    }

    public void setStorageTypes(int mask) { this.mask = mask; }

    @Override
    protected void saveExtra(CompoundTag tag) {
        super.saveExtra(tag);
        tag.m_128405_("StorageTypes", mask);
    }

    @Override
    protected void loadExtra(CompoundTag tag) {
        super.loadExtra(tag);
        mask = tag.m_128451_("StorageTypes");
    }
}
