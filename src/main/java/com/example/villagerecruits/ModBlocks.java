/*
 * Registers the tower spawner block, which creates a TowerSpawnerBlockEntity at its position.
 * Ticking is handed to that entity's static onTick, and only for the tower spawner type on a level
 * that passes the side check. A placement by a player flags the spot through
 * TowerSpawnerBlockEntity.markManualPlacement, which is shared state the block entity can read
 * later.
 */
package com.example.villagerecruits;

import com.example.villagerecruits.blocks.TowerSpawnerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BlockBehaviour;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The mod's blocks. */
public final class ModBlocks {

    private ModBlocks() {}

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, VillageRecruitsMod.MODID);

    /**
     * The deferred register runs this supplier itself, so get() on this object is valid only after
     * block registration.
     */
    public static final RegistryObject<Block> TOWER_SPAWNER = BLOCKS.register("tower_spawner",
            () -> new TowerSpawnerBlock(BlockBehaviour.Properties.m_284310_()));

    /** Founds a village tower where it stands: its block entity does the work on the server tick. */
    static final class TowerSpawnerBlock extends Block implements EntityBlock {

        TowerSpawnerBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            // Each placed block gets its own block entity, bound to that position and state.
            return new TowerSpawnerBlockEntity(pos, state);
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                      BlockEntityType<T> type) {
            // No ticker is returned for the client-side level or for any other block entity type.
            // This check is what keeps the cast below from ever seeing a foreign entity.
            if (level.m_5776_() || type != ModBlockEntities.TOWER_SPAWNER.get()) return null;
            // The ticker passes level, position and state straight to the static handler.
            return (l, pos, s, be) -> TowerSpawnerBlockEntity.onTick(l, pos, s, (TowerSpawnerBlockEntity) be);
        }

        /** Placed by a player: a deliberate spawner, active even with natural villages off. */
        @Override
        public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
            // Only a Player placer counts; a null placer or any other living entity leaves the
            // spot unmarked.
            if (placer instanceof Player) TowerSpawnerBlockEntity.markManualPlacement(level, pos);
        }
    }
}
