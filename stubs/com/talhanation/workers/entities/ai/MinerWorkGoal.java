// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers.entities.ai;

import com.talhanation.workers.entities.MinerEntity;

/** The miner's job: digging out its MiningArea. */
public class MinerWorkGoal extends WorkGoal {

    public MinerWorkGoal(MinerEntity miner) { super(miner); }
}
