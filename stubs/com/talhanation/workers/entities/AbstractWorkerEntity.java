// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers.entities;

import java.util.*;
import java.util.function.Predicate;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.ai.DepositItemsToStorage;
import com.talhanation.workers.entities.ai.WorkGoal;
import com.talhanation.workers.entities.workarea.AbstractWorkAreaEntity;
import com.talhanation.workers.entities.workarea.StorageArea;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A worker: works at a nearby area it may use, keeps goods in slots 6+ and deposits them when forcedDeposit is set
 *  or storage is full. Hunger falls by one a minute; a starving worker does not work. */
public abstract class AbstractWorkerEntity extends AbstractRecruitEntity {

    public static final double AREA_SEARCH_RADIUS = 64;

    /** Go and deposit now; reset when the deposit is done. */
    public boolean forcedDeposit;

    /** Items gathered since the last deposit. */
    public int farmedItems;

    /** The StorageArea deposits prefer. */
    public UUID lastStorage;

    /** Items the worker asks for. */
    public final List<ItemStack> neededItems = new ArrayList<>();
    private float hunger = 100;

    protected AbstractWorkerEntity(EntityType<? extends AbstractWorkerEntity> type, Level level) { super(type, level); }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        f_21345_.m_25352_(2, new DepositItemsToStorage(this));
        f_21345_.m_25352_(5, createWorkGoal());
    }

    /** The goal doing this worker's job. */
    protected Goal createWorkGoal() { return new WorkGoal(this); }

    /** The kind of area it works in, or null. */
    public Class<? extends AbstractWorkAreaEntity> getWorkAreaClass() { return null; }

    /** The storage type its goods go to; null = it does not deposit. */
    public StorageArea.StorageType getStorageType() { return null; }

    /** What it keeps when depositing: tools (subclasses add their supplies). */
    public boolean keeps(ItemStack stack) { return stack.m_41776_() > 0; }

    /** One step of work in the area. */
    public void work(AbstractWorkAreaEntity area) {
    }

    @Override
    public boolean canHoldClaim() { return false; }
    public float getHunger() { return hunger; }
    public void setHunger(float hunger) { this.hunger = hunger; }

    /** The nearest area of the class within AREA_SEARCH_RADIUS that it may use and that passes the filter. */
    public <T extends AbstractWorkAreaEntity> T findArea(Class<T> type, Predicate<T> filter) {
        return m_9236_().m_6443_(type, m_20191_().m_82400_(AREA_SEARCH_RADIUS), a -> a.canWorkHere(this) && filter.test(a))
                .stream().min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
    }

    /** Puts the stack into storage slots 6+ and counts it as farmed; what does not fit is lost. */
    public void addToStorage(ItemStack stack) {
        farmedItems += stack.m_41613_();
        SimpleContainer inv = getInventory();
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 6; i < inv.m_6643_() && !stack.m_41619_(); i++) {
                ItemStack in = inv.m_8020_(i);
                if (pass == 0 && !in.m_41619_() && ItemStack.m_150942_(in, stack)) {
                    int move = Math.min(stack.m_41613_(), in.m_41741_() - in.m_41613_());
                    in.m_41769_(move);
                    stack.m_41774_(move);
                } else if (pass == 1 && in.m_41619_()) {
                    inv.m_6836_(i, stack.m_41620_(Math.min(stack.m_41613_(), stack.m_41741_())));
                }
            }
        }
    }

    /** Takes one item of the kind from its inventory; false when there is none. */
    public boolean takeOne(Item item) {
        SimpleContainer inv = getInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_150930_(item)) {
                inv.m_8020_(i).m_41774_(1);
                return true;
            }
        }
        return false;
    }

    /** No empty storage slot is left. */
    public boolean isStorageFull() {
        for (int i = 6; i < getInventory().m_6643_(); i++) {
            if (getInventory().m_8020_(i).m_41619_()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void aiStep() {
        super.aiStep();
        if (f_19797_ % 1200 == 0 && hunger > 0) {
            hunger--;
        }
    }

    @Override
    protected void saveExtra(CompoundTag tag) {
        super.saveExtra(tag);
        tag.m_128405_("Hunger", Math.round(hunger * 100));
        tag.m_128405_("FarmedItems", farmedItems);
        tag.m_128379_("ForcedDeposit", forcedDeposit);
        if (lastStorage != null) {
            tag.m_128362_("LastStorage", lastStorage);
        }
    }

    @Override
    protected void loadExtra(CompoundTag tag) {
        super.loadExtra(tag);
        hunger = tag.m_128451_("Hunger") / 100f;
        farmedItems = tag.m_128451_("FarmedItems");
        forcedDeposit = tag.m_128471_("ForcedDeposit");
        lastStorage = tag.m_128403_("LastStorage") ? tag.m_128342_("LastStorage") : null;
    }
}
