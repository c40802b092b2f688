package com.example.villagerecruits.blocks;

import com.example.villagerecruits.ModBlockEntities;
import com.example.villagerecruits.ModBlocks;
import com.example.villagerecruits.api.TowerAPI;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.TowerFootprintSaveData;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.materials.PlayerStorageChest;
import com.example.villagerecruits.expansion.VillageSiteSpacing;
import com.example.villagerecruits.faction.VillageBannerPainter;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.RoadSoftTag;
import com.example.villagerecruits.structures.TowerFootprint;
import com.example.villagerecruits.structures.TowerFoundation;
import com.example.villagerecruits.world.VillageChunkLoader;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Unit;
import net.minecraft.world.Container;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Turns the spawner block into a village structure once. Two guards apply: a per-block generated
 * flag and a per-chunk key in the save data. A second spawner in an already used chunk is
 * therefore removed without building.
 */
public class TowerSpawnerBlockEntity extends BlockEntity {

    private boolean generated = false;
    /**
     * Defaults to true. Only markManualPlacement clears it, and a loaded tag without the key keeps
     * it true.
     */
    private boolean natural = true; // false = piazzato di proposito, si attiva anche se i villaggi naturali sono spenti

    public TowerSpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TOWER_SPAWNER.get(), pos, state);
    }

    /** Marca lo spawner come piazzato di proposito:
     * si attiva anche con i villaggi naturali spenti. */
    public static void markManualPlacement(LevelAccessor level, BlockPos pos) {
        // Does nothing unless the block entity at pos is a tower spawner, so it must run after the
        // block has been placed.
        if (level.m_7702_(pos) instanceof TowerSpawnerBlockEntity be) {
            be.natural = false;
            be.m_6596_();
        }
    }

    /**
     * Runs every tick. After a build or a rejection the block is gone, so later ticks stop here.
     */
    public static void onTick(Level level, BlockPos pos, BlockState state, TowerSpawnerBlockEntity be) {
        activate(level, pos, be);
    }

    /** Genera il villaggio; ritorna la posizione di appoggio della struttura se genera, altrimenti null. */
    public static BlockPos activate(Level level, BlockPos pos, TowerSpawnerBlockEntity be) {

        // Only the server world builds. Client-side calls always return null.
        if (!(level instanceof ServerLevel server)) return null;

        // Dimensione non abilitata: blocco inerte.
        if (!VillageFactionManager.isVillageDimensionAllowed(server)) return null;

        // Usiamo uno stato salvato per non rigenerare la stessa chunk
        int cx = pos.m_123341_() >> 4;
        // The shift floors negative coordinates. For example, x = -1 gives chunk -1 and x = 17
        // gives chunk 1, so the key is "1,-1".
        int cz = pos.m_123343_() >> 4;
        String key = cx + "," + cz;

        VillageFactionSaveData data = VillageFactionSaveData.get(server);

        // The chunk check comes before the per-block flag, so a fresh spawner in a used chunk is
        // removed too.
        if (data.generatedChunks.contains(key)) {
            level.m_7471_(pos, false);
            return null;
        }

        if (be.generated) {
            level.m_7471_(pos, false);
            return null;
        }

        // Villaggi naturali spenti nel config: lo spawner naturale resta inerte,
        // uno piazzato a mano ignora lo switch.
        if (be.natural && !VRConfig.COMMON.NATURAL_VILLAGES_ENABLED.get()) return null;

        // Troppo vicino a un centro esistente: la chunk viene segnata come generata
        // e lo spawner rimosso.
        int minDist = VillageSiteSpacing.naturalMinDistance();
        // A distance of zero or less turns the spacing check off.
        if (minDist > 0) {
            BlockPos tooClose = VillageSiteSpacing
                    .conflictingCenter(server, pos, minDist, true);
            if (tooClose != null) {
                // Marking the chunk makes any later spawner there get removed at once by the check
                // above.
                data.generatedChunks.add(key);
                data.m_77762_();
                level.m_7471_(pos, false);
                return null;
            }
        }

        // Scendi attraverso aria e blocchi morbidi fino alla superficie solida.
        BlockPos current = pos;
        // Stops one block above the world minimum, so "below" never drops under the bottom of the
        // world.
        while (current.m_123342_() > level.m_141937_() + 1) {
            BlockPos below = current.m_7495_();
            BlockState belowState = level.m_8055_(below);
            // Either of the two checked blocks counts as water.
            if (belowState.m_60734_() == Blocks.f_49990_ || belowState.m_60734_() == Blocks.f_50628_) {
                // Sotto c'e' acqua: si costruisce solo se il config lo permette
                // e il bioma non e' oceano.
                boolean isOcean = level.m_204166_(below).m_203656_(BiomeTags.f_207603_);
                // Rejection over water also marks the chunk, so it is never retried.
                if (!VRConfig.COMMON.ALLOW_VILLAGES_OVER_WATER.get() || isOcean) {
                    data.generatedChunks.add(key);
                    data.m_77762_();
                    level.m_7471_(pos, false);
                    return null;
                }
                break; // permesso e non oceano: si costruisce sull'acqua
            }
            // The first block that is neither air nor soft ends the descent. current is then the
            // space just above it, or pos itself if it sits directly on solid ground.
            if (!belowState.m_60795_() && !RoadSoftTag.isSoft(belowState.m_60734_())) break;
            current = below; // aria o blocco morbido sotto: si scende
        }

        // current keeps the x/z of pos, so this is the same chunk as the key.
        ChunkPos chunkPos = new ChunkPos(current);

        // Forza il caricamento della chunk di partenza (una tenuta che scade)
        VillageChunkLoader.hold(server, current, 2400L, "tower spawner: generating a village (TowerSpawnerBlockEntity)");

        ResourceLocation structureId =
                TowerAPI.getRandomStructure(server.f_46441_,
                        server,
                        server.m_204166_(current).m_203334_());

        StructureTemplate template =
                server.m_215082_().m_230359_(structureId);

        StructurePlaceSettings settings =
                new StructurePlaceSettings()
                        .m_74392_(true)
                        .m_74405_(false)
                        .m_163782_(true)
                        .m_74402_(true);

        // Centra la struttura sulla posizione di appoggio
        Vec3i size = template.m_163801_();
        // Centres the footprint on current, with the bottom layer at current's height. For
        // example, size 15x?x21 at x=100, z=50 gives an origin of x=93, z=40.
        BlockPos origin = new BlockPos(
                current.m_123341_() - size.m_123341_() / 2,
                current.m_123342_(),
                current.m_123343_() - size.m_123343_() / 2
        );

        // Estende il ticket alle chunk coperte dalla struttura
        int spanChunks = 1 + (Math.max(size.m_123341_(), size.m_123343_()) / 2 >> 4);
        if (spanChunks > 1) {
            // The add and the later remove take the same type, position, level and value, so the
            // removal matches this ticket.
            server.m_7726_().m_8387_(
                    TicketType.f_9442_,
                    chunkPos,
                    spanChunks,
                    Unit.INSTANCE
            );
        }

        // Placement comes before storage registration, footprint and foundation, because those
        // work on the placed blocks and the structure box.
        template.m_230328_(
                server,
                origin,
                origin,
                settings,
                server.f_46441_,
                2
        );

        // Struttura piazzata: il ticket esteso non serve piu'
        if (spanChunks > 1) {
            // Uses the same arguments as the add above.
            server.m_7726_().m_8438_(TicketType.f_9442_, chunkPos, spanChunks, Unit.INSTANCE);
        }

        // Registra i contenitori della struttura come forzieri giocatore.
        registerStartingStorage(server, origin, size, current);

        // Salva l'impronta della struttura.
        TowerFootprintSaveData.get(server).m_77762_();
        TowerFootprint.record(server, current, origin, size);

        // Riempi le fondamenta sotto la struttura.
        TowerFoundation.fill(server, origin, size);

        // Dipinge lo stendardo con i colori della fazione proprietaria.
        String owner = VillageClaimIntegration.getFactionIdAt(server, current);
        if (owner != null) {
            VillageBannerPainter.paint(server, current, owner);
        }

        // The flag and the chunk key are set only after every placement step has run.
        be.generated = true;

        data.generatedChunks.add(key);
        data.m_77762_();

        // Se lo spawner e' ancora presente, lo rimpiazza con lo stato del blocco
        // sottostante per evitare nuove attivazioni
        if (level.m_8055_(pos).m_60734_() == ModBlocks.TOWER_SPAWNER.get()) {
            BlockState stateBelow = level.m_8055_(pos.m_7495_());
            level.m_7731_(pos, stateBelow, 3);
        }

        // Returns the resting point after the descent, not the spawner position.
        return current;
    }

    // Registra come forzieri giocatore (PlayerStorageChest) tutti i contenitori con
    // BlockEntity dentro il box della struttura.
    private static void registerStartingStorage(ServerLevel server, BlockPos origin, Vec3i size,
                                                BlockPos keyCenter) {
        // max is the inclusive far corner. For example, size 15 gives origin + 14.
        BlockPos min = origin;
        BlockPos max = origin.m_7918_(size.m_123341_() - 1, size.m_123342_() - 1, size.m_123343_() - 1);

        // Walks every chunk column the box touches, with both ends inclusive.
        for (int cx = min.m_123341_() >> 4; cx <= max.m_123341_() >> 4; cx++) {
            for (int cz = min.m_123343_() >> 4; cz <= max.m_123343_() >> 4; cz++) {
                LevelChunk chunk = server.m_7726_().m_7131_(cx, cz);
                // Chunks that are not returned here are skipped, and their containers are not
                // registered.
                if (chunk == null) continue;

                for (Map.Entry<BlockPos, BlockEntity> e : chunk.m_62954_().entrySet()) {
                    if (!(e.getValue() instanceof Container)) continue;
                    BlockPos p = e.getKey();
                    // A chunk can hold block entities outside the box, so each position is checked
                    // against all three axes.
                    if (p.m_123341_() < min.m_123341_() || p.m_123341_() > max.m_123341_()) continue;
                    if (p.m_123342_() < min.m_123342_() || p.m_123342_() > max.m_123342_()) continue;
                    if (p.m_123343_() < min.m_123343_() || p.m_123343_() > max.m_123343_()) continue;

                    PlayerStorageChest.add(server, keyCenter, p);
                }
            }
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        generated = tag.m_128471_("Generated");
        // A tag without "Natural" reads as a natural spawner.
        natural = !tag.m_128441_("Natural") || tag.m_128471_("Natural");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128379_("Generated", generated);
        tag.m_128379_("Natural", natural);
    }
}
