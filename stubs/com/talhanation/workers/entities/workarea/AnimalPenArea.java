// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers.entities.workarea;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A pen of cows or sheep: the animal farmer breeds up to the cap, slaughters above it, and (special) milks or shears. */
public class AnimalPenArea extends AbstractWorkAreaEntity {

    public enum AnimalTypes { COW, SHEEP }

    private AnimalTypes animalType = AnimalTypes.COW;
    private boolean special;
    private boolean breed;
    private boolean slaughter;
    private int maxAnimals = 8;

    public AnimalPenArea(EntityType<? extends AnimalPenArea> type, Level level) { super(type, level); }
    public AnimalTypes getAnimalType() { return animalType; }
    public void setAnimalType(AnimalTypes type) { this.animalType = type; }
    public boolean getSpecial() { return special; }
    public void setSpecial(boolean special) { this.special = special; }
    public boolean getBreed() { return breed; }
    public void setBreed(boolean breed) { this.breed = breed; }
    public boolean getSlaughter() { return slaughter; }
    public void setSlaughter(boolean slaughter) { this.slaughter = slaughter; }
    public int getMaxAnimals() { return maxAnimals; }
    public void setMaxAnimals(int max) { this.maxAnimals = max; }

    @Override
    protected void saveExtra(CompoundTag tag) {
        super.saveExtra(tag);
        tag.m_128359_("AnimalType", animalType.name());
        tag.m_128379_("Special", special);
        tag.m_128379_("Breed", breed);
        tag.m_128379_("Slaughter", slaughter);
        tag.m_128405_("MaxAnimals", maxAnimals);
    }

    @Override
    protected void loadExtra(CompoundTag tag) {
        super.loadExtra(tag);
        animalType = AnimalTypes.valueOf(tag.m_128461_("AnimalType"));
        special = tag.m_128471_("Special");
        breed = tag.m_128471_("Breed");
        slaughter = tag.m_128471_("Slaughter");
        maxAnimals = tag.m_128451_("MaxAnimals");
    }
}
