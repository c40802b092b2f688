package com.example.villagerecruits.events;

import com.example.villagerecruits.claim.VillageClaimConquestHandler;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.faction.PlayerVillagePermissions;
import com.example.villagerecruits.structures.VillageFireProtection;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Grief-protection for village claims and works footprints (Overworld only, each part
 * behind its own config flag):
 *
 * <ul>
 *   <li><b>Block break</b> — only the owning faction's LEADER can break blocks there.
 *       Members of a player faction may too if granted the break permission; everyone
 *       else is cancelled server-side with a message. Creative OPs bypass this.</li>
 *   <li><b>Block place</b> — same rule for placing.</li>
 *   <li><b>Explosions</b> — protected blocks are removed from explosion damage.</li>
 * </ul>
 *
 * <p>Some crop blocks are free loot and can always be broken.</p>
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class VillageGriefProtection {

    private VillageGriefProtection() {}

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!VRConfig.COMMON.LEADER_ONLY_BLOCK_BREAKING.get()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;
        BlockPos pos = event.getPos();
        VillageFireProtection.FootOwner prot = protectionOwnerAt(level, pos);
        if (prot == null) return;
        String owner = prot.factionId();
        Long centerKey = prot.centerKey();

        // Free loot: anyone may harvest these.
        if (isFreeLootBlock(event.getState().m_60734_())) return;

        Player p = event.getPlayer();
        if (!(p instanceof ServerPlayer player)) return;

        // Creative OPs bypass the protection.
        if (isCreativeAdmin(player)) return;

        if (LeaderInteractionManager
                .isFactionLeader(player, owner)) return;
        // A member granted the break permission may destroy blocks too — grants only
        // apply to player factions.
        if (PlayerBuildConsent.isPlayerFaction(owner) && isMember(player, owner) && centerKey != null
                && PlayerVillagePermissions
                        .isBreakGranted(level, centerKey, player.m_20148_())) return;
        event.setCanceled(true);
        player.m_5661_(Component.m_237113_(
                "\u00a7cThis is a village build \u2014 only the faction leader can break it."), true);
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!VRConfig.COMMON.LEADER_ONLY_BLOCK_PLACING.get()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        BlockPos pos = event.getPos();

        VillageFireProtection.FootOwner prot = protectionOwnerAt(level, pos);
        if (prot == null) return;
        String owner = prot.factionId();
        Long centerKey = prot.centerKey();

        if (isCreativeAdmin(player)) return;
        if (LeaderInteractionManager
                .isFactionLeader(player, owner)) return;
        // A member granted the break permission may place too — grants only
        // apply to player factions.
        if (PlayerBuildConsent.isPlayerFaction(owner) && isMember(player, owner) && centerKey != null
                && PlayerVillagePermissions
                        .isBreakGranted(level, centerKey, player.m_20148_())) return;
        event.setCanceled(true);
        // Resync the inventory so the client gets the item back.
        player.f_36096_.m_150429_();
        player.m_5661_(Component.m_237113_(
                "\u00a7cThis is a village \u2014 only the faction leader can build here."), true);
    }

    /**
     * The faction that PROTECTS pos, with its village centre key: (1) the claim under pos,
     * if it is a real village claim of its owner, otherwise (2) the owner of the works
     * footprint containing pos. Null = unprotected.
     */
    private static VillageFireProtection.FootOwner protectionOwnerAt(ServerLevel level, BlockPos pos) {
        String owner = VillageClaimIntegration.getFactionIdAt(level, pos);
        if (owner != null) {
            Long centerKey = VillageClaimIntegration.getClaimCenterKeyAt(level, pos);
            if (centerKey != null && VillageClaimConquestHandler.isVillageClaim(
                    level, owner, centerFromKey(centerKey)))
                return new VillageFireProtection.FootOwner(owner, centerKey);
        }
        if (!VillageFireProtection.isInWorksFootprint(level, pos)) return null;
        return VillageFireProtection.footprintOwnerAt(level, pos);
    }

    private static BlockPos centerFromKey(long centerKey) {
        int cx = (int) (centerKey >> 32), cz = (int) centerKey;
        return new BlockPos(cx * 16 + 8, 64, cz * 16 + 8);
    }

    /** OP (permission level 2) in creative mode. */
    private static boolean isCreativeAdmin(ServerPlayer player) {
        return player.m_20310_(2) && player.m_7500_();
    }

    private static boolean isMember(ServerPlayer player, String factionId) {
        return player.m_5647_() != null && factionId.equals(player.m_5647_().m_5758_());
    }

    private static boolean isFreeLootBlock(Block block) {
        return block == Blocks.f_50075_
                || block == Blocks.f_50074_
                || block == Blocks.f_50268_;
    }

    // ── Explosions ────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (!VRConfig.COMMON.VILLAGE_BLOCKS_EXPLOSION_IMMUNE.get()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;
        // Blocks in a works footprint or in an owned village claim are spared.
        event.getAffectedBlocks().removeIf(pos -> {
            if (VillageFireProtection.isInWorksFootprint(level, pos)) return true;
            Long ck = VillageClaimIntegration.getClaimCenterKeyAt(level, pos);
            if (ck == null) return false;
            String owner = VillageClaimIntegration.getFactionIdAt(level, pos);
            return owner != null && VillageClaimConquestHandler.isVillageClaim(
                    level, owner, centerFromKey(ck));
        });
    }
}
