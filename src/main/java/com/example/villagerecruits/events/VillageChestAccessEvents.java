package com.example.villagerecruits.events;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.economy.materials.PlayerStorageChest;
import com.example.villagerecruits.faction.PlayerVillagePermissions;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.VillageFireProtection;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Right-click gating of claimed village / player-work storage chests.
 *
 * <ul>
 *   <li><b>AI villages</b> (chest in a works footprint claimed by a non-player faction):
 *       everyone is denied — resources can't be moved without trade. OP creative is
 *       allowed through.</li>
 *   <li><b>Player works</b>: the faction LEADER always gets access; members additionally
 *       need the "chest" permission; non-members, survival OPs included, are denied.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public class VillageChestAccessEvents {

    /** Reach from a village centre within which a chest can count as "its" chest. */
    private static final double MAX_CHEST_DIST = 160.0;

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        BlockPos pos = event.getPos();
        if (!(level.m_7702_(pos) instanceof Container)) return;

        // OP creative: free hand. OPs in survival are gated like everyone else.
        if (player.m_20310_(2) && player.m_7500_()) return;

        // Double chests: check both halves, so right-clicking the partner half can't
        // slip past the checks below.
        BlockPos other = PlayerStorageChest.otherHalf(level, pos);

        // 1) An AI village's own world storage: RESOURCES ONLY MOVE WITH TRADE,
        //    plain members included.
        if (isAiVillageChest(level, pos)
                || (other != null && isAiVillageChest(level, other))) {
            denyAiAccess(event, player);
            return;
        }

        // 2) One of OUR designated stock chests. Resolve the centre and its owning
        //    faction by position.
        Long centerKey = PlayerStorageChest.centerKeyOf(pos.m_121878_());
        if (centerKey == null && other != null) centerKey = PlayerStorageChest.centerKeyOf(other.m_121878_());
        if (centerKey != null) {
            String ownerId = ownerOfCenterKey(level, centerKey);
            if (ownerId != null && PlayerBuildConsent.isPlayerFaction(ownerId)) {
                if (LeaderInteractionManager.isFactionLeader(player, ownerId)) return; // leader: OK
                if (isMember(player, ownerId)) {
                    if (PlayerVillagePermissions
                            .isChestGranted(level, centerKey, player.m_20148_())) return;
                }
                denyAccess(event, player);
                return;
            }
        }

        // 3) Other village-owned chests (registered or deposit chests). Find which
        //    player-faction centre it belongs to by reach.
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction == null || faction.id == null) continue;
            if (!PlayerBuildConsent.isPlayerFaction(faction.id)) continue; // AI villages handled above
            for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(faction)) {
                if (center == null) continue;
                if (center.m_123331_(pos) > MAX_CHEST_DIST * MAX_CHEST_DIST) continue;
                if (!isVillageChest(center, pos)
                        && !(other != null && isVillageChest(center, other))) continue;
                if (LeaderInteractionManager.isFactionLeader(player, faction.id)) return; // leader: OK
                if (isMember(player, faction.id)) {
                    if (PlayerVillagePermissions
                            .isChestGranted(level, VillageFaction.centerKey(center), player.m_20148_())) return;
                }
                denyAccess(event, player);
                return;
            }
        }
    }

    /** Cancels the interaction on a player faction's gated storage. */
    private static void denyAccess(PlayerInteractEvent.RightClickBlock event, ServerPlayer player) {
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        player.m_5661_(Component.m_237113_(
                "\u00a7cOnly the faction leader can open the village storage."), true);
    }

    /** Denies access to an AI village's storage: resources only move with trade. */
    private static void denyAiAccess(PlayerInteractEvent.RightClickBlock event, ServerPlayer player) {
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        player.m_5661_(Component.m_237113_(
                "\u00a7cThis is an AI village's storage \u2014 trade with its merchant instead."), true);
    }

    private static boolean isMember(ServerPlayer player, String factionId) {
        return player.m_5647_() != null && factionId.equals(player.m_5647_().m_5758_());
    }

    /** True iff {@code pos} is inside a works footprint whose claim is owned by a
     *  non-player faction — that storage is gated. */
    private static boolean isAiVillageChest(ServerLevel level, BlockPos pos) {
        if (!VillageFireProtection.isInWorksFootprint(level, pos)) return false;
        String owner = VillageClaimIntegration.getFactionIdAt(level, pos);
        return owner != null && !PlayerBuildConsent.isPlayerFaction(owner);
    }

    private static String ownerOfCenterKey(ServerLevel level, long centerKey) {
        int cx = (int) (centerKey >> 32), cz = (int) centerKey;
        return VillageClaimIntegration.getFactionIdAt(level, new BlockPos(cx * 16 + 8, 64, cz * 16 + 8));
    }

    /** True iff {@code pos} is a registered storage chest of this centre or one of its
     *  deposit chests. */
    private static boolean isVillageChest(BlockPos center, BlockPos pos) {
        if (PlayerStorageChest
                .chestsOf(VillageFaction.centerKey(center))
                .contains(pos.m_121878_())) return true;
        for (BlockPos deposit : VillageProductionManager.depositChestsOf(center)) {
            if (deposit != null && deposit.equals(pos)) return true;
        }
        return false;
    }
}
