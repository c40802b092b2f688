// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.event;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

public class ForgeEventFactory {
    private ForgeEventFactory() {
    }

    // Posts PositionCheck: DENY refuses the position, ALLOW and DEFAULT (the stand-in has no spawn rules) accept it.
    public static boolean checkSpawnPosition(Mob mob, ServerLevelAccessor level, MobSpawnType spawnType) {
        MobSpawnEvent.PositionCheck event = new MobSpawnEvent.PositionCheck(mob, level);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult() != net.minecraftforge.eventbus.api.Event.Result.DENY;
    }

    // Posts FinalizeSpawn; unless it is cancelled, runs the mob's own finalizeSpawn.
    public static SpawnGroupData onFinalizeSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
                                                 MobSpawnType spawnType, SpawnGroupData spawnData, CompoundTag spawnTag) {
        MobSpawnEvent.FinalizeSpawn event = new MobSpawnEvent.FinalizeSpawn(mob, level);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return null;
        }
        return mob.m_6518_(level, difficulty, spawnType, spawnData, spawnTag);
    }
}
