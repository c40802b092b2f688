// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers.entities.ai;

import java.util.EnumSet;

import com.talhanation.workers.entities.MerchantEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;

/** The merchant's job: staying at its stand (the restriction center) to trade. */
public class MerchantWorkGoal extends Goal {

    private final MerchantEntity merchant;

    public MerchantWorkGoal(MerchantEntity merchant) {
        this.merchant = merchant;
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        BlockPos c = merchant.getRestrictCenter();
        int r = merchant.getRestrictRadius();
        return r > 0 && merchant.m_20275_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() + 0.5) > (double) r * r;
    }

    @Override
    public void m_8037_() {
        BlockPos c = merchant.getRestrictCenter();
        if (merchant.m_21573_().m_26571_()) {
            merchant.m_21573_().m_26519_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() + 0.5, 1.0);
        }
    }
}
