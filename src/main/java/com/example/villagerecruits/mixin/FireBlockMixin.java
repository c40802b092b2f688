/*
 * Injects at the head of Forge's FireBlock.tryCatchFire and cancels the call when
 * VillageFireProtection reports the position as protected. The block there is then neither burnt
 * nor replaced by fire in that spread attempt. remap=false keeps the target name as written, since
 * the method comes from Forge.
 */
package com.example.villagerecruits.mixin;

import com.example.villagerecruits.structures.VillageFireProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FireBlock;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Fire does not catch the blocks of village works (VillageFireProtection): Forge's FireBlock.tryCatchFire ends at once there. */
@Mixin(FireBlock.class)
public class FireBlockMixin {

    @Inject(method = "tryCatchFire", at = @At("HEAD"), cancellable = true, remap = false)
    private void villageRecruits$spareVillageWorks(Level level, BlockPos pos, int chance, RandomSource random, int age,
                                                   Direction face, CallbackInfo ci) {
        // Only this catch attempt is cancelled; the fire block itself and spread to unprotected
        // positions carry on.
        if (VillageFireProtection.isProtected(level, pos)) {
            ci.cancel();
        }
    }
}
