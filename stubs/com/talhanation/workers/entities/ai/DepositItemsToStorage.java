// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers.entities.ai;

import java.util.*;

import com.talhanation.workers.entities.AbstractWorkerEntity;
import com.talhanation.workers.entities.workarea.StorageArea;

import net.minecraft.world.*;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/** Takes a worker's goods (all it does not keep) to the chests of a StorageArea of its kind, lastStorage first. */
public class DepositItemsToStorage extends Goal {

    /** The steps, in order. */
    public enum State { SELECT_STORAGE, MOVE_TO_STORAGE, OPEN_CHEST, DEPOSIT }

    private final AbstractWorkerEntity worker;

    /** Candidate storages of this deposit. */
    public final List<StorageArea> storageAreaStack = new ArrayList<>();
    public StorageArea storageArea;
    public State state;
    private final List<Container> chests = new ArrayList<>();
    private long retryAt;
    private int walked;

    public DepositItemsToStorage(AbstractWorkerEntity worker) {
        this.worker = worker;
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    public void setState(State state) { this.state = state; }

    @Override
    public boolean m_8036_() {
        return worker.getStorageType() != null && (worker.forcedDeposit || worker.isStorageFull())
                && worker.m_9236_().m_46467_() >= retryAt;
    }

    @Override
    public boolean m_8045_() { return state != null; }
    @Override
    public void m_8056_() { state = State.SELECT_STORAGE; }

    @Override
    public void m_8037_() {
        if (state == State.SELECT_STORAGE) {
            if (storageAreaStack.isEmpty()) {
                storageAreaStack.addAll(worker.m_9236_().m_6443_(StorageArea.class, worker.m_20191_().m_82400_(
                        AbstractWorkerEntity.AREA_SEARCH_RADIUS), a -> a.canWorkHere(worker)
                        && a.getStorageTypes().contains(worker.getStorageType())));
                storageAreaStack.sort(Comparator.comparingDouble(worker::m_20280_));
            }
            storageAreaStack.removeIf(a -> a.m_213877_());
            storageArea = storageAreaStack.stream().filter(a -> a.m_20148_().equals(worker.lastStorage)).findFirst()
                    .orElse(storageAreaStack.isEmpty() ? null : storageAreaStack.get(0));
            if (storageArea == null) {
                finish(false);
                return;
            }
            walked = 0;
            state = State.MOVE_TO_STORAGE;
        } else if (state == State.MOVE_TO_STORAGE) {
            AABB box = storageArea.getArea();
            if (box.m_82400_(2).m_82390_(worker.m_20182_())) {
                state = State.OPEN_CHEST;
            } else if (++walked > 1200 || storageArea.m_213877_()) {
                finish(false);
            } else if (worker.m_21573_().m_26571_()) {
                worker.m_21573_().m_26519_((box.minX + box.maxX) / 2, box.minY, (box.minZ + box.maxZ) / 2, 1.0);
            }
        } else if (state == State.OPEN_CHEST) {
            chests.clear();
            storageArea.find(p -> {
                if (worker.m_9236_().m_7702_(p) instanceof Container c) {
                    chests.add(c);
                }
                return false;
            });
            state = State.DEPOSIT;
        } else if (state == State.DEPOSIT) {
            SimpleContainer inv = worker.getInventory();
            for (int i = 6; i < inv.m_6643_(); i++) {
                ItemStack s = inv.m_8020_(i);
                for (int c = 0; c < chests.size() && !s.m_41619_() && !worker.keeps(s); c++) {
                    s = Containers.insert(chests.get(c), s);
                }
                inv.m_6836_(i, s);
            }
            finish(!chests.isEmpty());
        }
    }

    /** Ends the deposit; a failed one waits five seconds before the next try. */
    private void finish(boolean done) {
        state = null;
        worker.forcedDeposit = false;
        if (done) {
            worker.farmedItems = 0;
        } else {
            retryAt = worker.m_9236_().m_46467_() + 100;
        }
        storageAreaStack.clear();
        chests.clear();
    }

    @Override
    public void m_8041_() { worker.m_21573_().m_26573_(); }
}
