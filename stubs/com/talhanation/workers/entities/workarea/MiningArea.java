// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers.entities.workarea;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The box a miner digs out, top layer first. */
public class MiningArea extends AbstractWorkAreaEntity {

    public MiningArea(EntityType<? extends MiningArea> type, Level level) { super(type, level); }
}
