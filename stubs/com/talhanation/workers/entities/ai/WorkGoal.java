// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers.entities.ai;

import java.util.EnumSet;

import com.talhanation.workers.entities.AbstractWorkerEntity;
import com.talhanation.workers.entities.workarea.AbstractWorkAreaEntity;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

/** A worker's job: walk into its work area and do one step of work there every WORK_TICKS ticks. */
public class WorkGoal extends Goal {

    public static final int WORK_TICKS = 100;
    protected final AbstractWorkerEntity worker;
    private AbstractWorkAreaEntity area;
    private int timer;

    public WorkGoal(AbstractWorkerEntity worker) {
        this.worker = worker;
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (worker.getWorkAreaClass() == null || worker.getShouldRest() || worker.getShouldFollow() || worker.forcedDeposit
                || worker.getHunger() <= 0) {
            return false;
        }
        if (area == null || area.m_213877_() || !area.canWorkHere(worker)) {
            area = worker.findArea(worker.getWorkAreaClass(), a -> true);
        }
        return area != null;
    }

    @Override
    public void m_8037_() {
        AABB box = area.getArea();
        if (!box.m_82400_(2).m_82390_(worker.m_20182_())) {
            if (worker.m_21573_().m_26571_()) {
                worker.m_21573_().m_26519_((box.minX + box.maxX) / 2, box.minY, (box.minZ + box.maxZ) / 2, 1.0);
            }
        } else if (++timer >= WORK_TICKS) {
            timer = 0;
            worker.work(area);
        }
    }
}
