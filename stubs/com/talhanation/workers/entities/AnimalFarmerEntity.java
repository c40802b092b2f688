// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers.entities;

import java.util.List;

import com.talhanation.workers.entities.workarea.*;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.*;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** An animal farmer: each work step slaughters above the pen's cap, else breeds for a wheat up to cap + 1, else
 *  (special) milks a cow into a bucket or shears a sheep not shorn for two minutes. */
public class AnimalFarmerEntity extends AbstractWorkerEntity {

    public AnimalFarmerEntity(EntityType<? extends AnimalFarmerEntity> type, Level level) { super(type, level); }
    @Override
    public Class<? extends AbstractWorkAreaEntity> getWorkAreaClass() { return AnimalPenArea.class; }
    @Override
    public StorageArea.StorageType getStorageType() { return StorageArea.StorageType.ANIMAL_FARMERS; }

    @Override
    public boolean keeps(ItemStack stack) {
        return super.keeps(stack) || stack.m_150930_(Items.f_42405_) || stack.m_150930_(Items.f_42446_);
    }

    @Override
    public void work(AbstractWorkAreaEntity a) {
        AnimalPenArea pen = (AnimalPenArea) a;
        boolean cows = pen.getAnimalType() == AnimalPenArea.AnimalTypes.COW;
        Level level = m_9236_();
        Class<? extends Animal> kind = cows ? Cow.class : Sheep.class;
        List<? extends Animal> animals = level.m_6443_(kind, pen.getArea(), Animal::m_6084_);
        long now = level.m_46467_();
        if (pen.getSlaughter() && animals.size() > pen.getMaxAnimals()) {
            animals.get(0).m_6074_();
            addToStorage(new ItemStack(cows ? Items.f_42579_ : Items.f_42658_));
            addToStorage(new ItemStack(cows ? Items.f_42454_ : Items.f_41870_));
        } else if (pen.getBreed() && animals.size() >= 2 && animals.size() <= pen.getMaxAnimals() && takeOne(Items.f_42405_)) {
            Animal parent = animals.get(0);
            Animal baby = (Animal) parent.m_6095_().m_20615_(level);
            baby.m_7678_(parent.m_20185_(), parent.m_20186_(), parent.m_20189_(), 0, 0);
            baby.m_146762_(-24000);
            level.m_7967_(baby);
        } else if (pen.getSpecial() && cows && !animals.isEmpty() && takeOne(Items.f_42446_)) {
            addToStorage(new ItemStack(Items.f_42455_));
        } else if (pen.getSpecial() && !cows) {
            animals.stream().filter(s -> now - s.getPersistentData().m_128454_("workers_shorn") >= 2400).findFirst().ifPresent(s -> {
                s.getPersistentData().m_128356_("workers_shorn", now);
                addToStorage(new ItemStack(Items.f_41870_));
            });
        }
    }
}
