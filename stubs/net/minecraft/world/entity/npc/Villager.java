// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity.npc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A villager: ages and carries food in its 8-slot inventory. */
public class Villager extends AgeableMob implements InventoryCarrier {

    private final SimpleContainer inventory = new SimpleContainer(8);

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    @Override
    public SimpleContainer m_35311_() {
        return inventory;
    }

    @Override
    public double getMovementSpeed() {
        return 0.15;
    }

    @Override
    protected void saveExtra(CompoundTag tag) {
        super.saveExtra(tag);
        tag.m_128365_("Inventory", inventory.save());
    }

    @Override
    protected void loadExtra(CompoundTag tag) {
        super.loadExtra(tag);
        inventory.load(tag.m_128437_("Inventory", Tag.TAG_COMPOUND));
    }
}
