/*
 * Opens one Forge SimpleChannel for the mod and registers every message type on it with its
 * encoder, decoder, handler and allowed direction. Each message gets its id from next(), so ids
 * depend only on the order of the calls in register. Both sides must run register once, in the
 * same order, for an id to mean the same class on client and server. PROTOCOL is the version
 * string each side reports, and both acceptance predicates demand an exact match.
 */
package com.example.villagerecruits.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/** Single SimpleChannel + message registry. */
public final class VRNetwork {
    /**
     * Compared with String.equals on both sides, so a peer reporting any other string, such as
     * "2", fails the version check.
     */
    private static final String PROTOCOL = "1";
    /**
     * The channel is keyed by the village_recruits:main resource location. The first supplier
     * gives this side's version, and the two predicates decide whether the other side's version is
     * accepted on client and on server.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("village_recruits", "main"),
            () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    /**
     * Static and never reset, so a second call to register would hand out ids from 24 upward for
     * the same classes.
     */
    private static int nextId = 0;
    /**
     * Post-increment returns the current value and then advances it, giving 0 to the first
     * message, 1 to the second and so on.
     */
    private static int next() { return nextId++; }

    /**
     * Holds only static members and is never instantiated.
     */
    private VRNetwork() {}

    /**
     * Registration order fixes the ids: C2SRequestOverview gets 0, S2CMerchantData 17 and
     * C2SMerchantSetRecruitTax 23, which makes 24 messages. Inserting a message in the middle
     * renumbers every message after it, so both sides must carry the same list.
     */
    public static void register() {
        // PLAY_TO_SERVER means this message is accepted only when it arrives at the server;
        // PLAY_TO_CLIENT registrations are accepted only on the client.
        CHANNEL.messageBuilder(C2SRequestOverview.class, next(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SRequestOverview::encode).decoder(C2SRequestOverview::decode)
                .consumerNetworkThread(C2SRequestOverview::handle).add();
        // consumerNetworkThread runs the handler on the network thread, so each handler must pass
        // world or screen work to the main thread itself, as S2CMerchantData.handle does with
        // enqueueWork.
        CHANNEL.messageBuilder(S2COverviewData.class, next(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2COverviewData::encode).decoder(S2COverviewData::decode)
                .consumerNetworkThread(S2COverviewData::handle).add();
        CHANNEL.messageBuilder(S2CMarkerData.class, next(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CMarkerData::encode).decoder(S2CMarkerData::decode)
                .consumerNetworkThread(S2CMarkerData::handle).add();
        CHANNEL.messageBuilder(C2SCommandAttack.class, next(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SCommandAttack::encode).decoder(C2SCommandAttack::decode)
                .consumerNetworkThread(C2SCommandAttack::handle).add();
        CHANNEL.messageBuilder(C2SCommandBuild.class, next(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SCommandBuild::encode).decoder(C2SCommandBuild::decode)
                .consumerNetworkThread(C2SCommandBuild::handle).add();
        CHANNEL.messageBuilder(C2SCommandMoveTroops.class, next(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SCommandMoveTroops::encode).decoder(C2SCommandMoveTroops::decode)
                .consumerNetworkThread(C2SCommandMoveTroops::handle).add();
        CHANNEL.messageBuilder(C2SCommandTeleport.class, next(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SCommandTeleport::encode).decoder(C2SCommandTeleport::decode)
                .consumerNetworkThread(C2SCommandTeleport::handle).add();
        CHANNEL.messageBuilder(C2SRequestMaterials.class, next(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SRequestMaterials::encode).decoder(C2SRequestMaterials::decode)
                .consumerNetworkThread(C2SRequestMaterials::handle).add();
        CHANNEL.messageBuilder(S2CMaterialsData.class, next(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CMaterialsData::encode).decoder(S2CMaterialsData::decode)
                .consumerNetworkThread(S2CMaterialsData::handle).add();
        // faction editor
        CHANNEL.messageBuilder(S2CFactionEditorData.class, next(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CFactionEditorData::encode).decoder(S2CFactionEditorData::decode)
                .consumerNetworkThread(S2CFactionEditorData::handle).add();
        // The faction-editor messages share the channel and the id sequence with the rest and take
        // ids 9 through 12.
        CHANNEL.messageBuilder(C2SSaveFaction.class, next(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SSaveFaction::encode).decoder(C2SSaveFaction::decode)
                .consumerNetworkThread(C2SSaveFaction::handle).add();
        CHANNEL.messageBuilder(C2SDeleteFaction.class, next(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SDeleteFaction::encode).decoder(C2SDeleteFaction::decode)
                .consumerNetworkThread(C2SDeleteFaction::handle).add();
        CHANNEL.messageBuilder(S2CEditorResult.class, next(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CEditorResult::encode).decoder(S2CEditorResult::decode)
                .consumerNetworkThread(S2CEditorResult::handle).add();
        // structure-cost editor
        CHANNEL.messageBuilder(S2CStructureEditorData.class, next(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CStructureEditorData::encode).decoder(S2CStructureEditorData::decode)
                .consumerNetworkThread(S2CStructureEditorData::handle).add();
        // The structure-cost editor messages take ids 13 through 16, so their ids follow on
        // directly from the faction editor's.
        CHANNEL.messageBuilder(C2SStructureSelection.class, next(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SStructureSelection::encode).decoder(C2SStructureSelection::decode)
                .consumerNetworkThread(C2SStructureSelection::handle).add();
        CHANNEL.messageBuilder(C2SSaveStructure.class, next(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SSaveStructure::encode).decoder(C2SSaveStructure::decode)
                .consumerNetworkThread(C2SSaveStructure::handle).add();
        CHANNEL.messageBuilder(C2SStructureAction.class, next(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SStructureAction::encode).decoder(C2SStructureAction::decode)
                .consumerNetworkThread(C2SStructureAction::handle).add();
        // merchant terminal
        CHANNEL.messageBuilder(S2CMerchantData.class, next(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CMerchantData::encode).decoder(S2CMerchantData::decode)
                .consumerNetworkThread(S2CMerchantData::handle).add();
        // The merchant's client-to-server messages take ids 18 through 23, directly after
        // S2CMerchantData at 17.
        CHANNEL.messageBuilder(C2SMerchantTrade.class, next(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SMerchantTrade::encode).decoder(C2SMerchantTrade::decode)
                .consumerNetworkThread(C2SMerchantTrade::handle).add();
        CHANNEL.messageBuilder(C2SMerchantSetPrice.class, next(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SMerchantSetPrice::encode).decoder(C2SMerchantSetPrice::decode)
                .consumerNetworkThread(C2SMerchantSetPrice::handle).add();
        CHANNEL.messageBuilder(C2SMerchantDeposit.class, next(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SMerchantDeposit::encode).decoder(C2SMerchantDeposit::decode)
                .consumerNetworkThread(C2SMerchantDeposit::handle).add();
        CHANNEL.messageBuilder(C2SMerchantSetReserve.class, next(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SMerchantSetReserve::encode).decoder(C2SMerchantSetReserve::decode)
                .consumerNetworkThread(C2SMerchantSetReserve::handle).add();
        CHANNEL.messageBuilder(C2SMerchantWithdraw.class, next(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SMerchantWithdraw::encode).decoder(C2SMerchantWithdraw::decode)
                .consumerNetworkThread(C2SMerchantWithdraw::handle).add();
        // This is the last registration, so a message added after it takes id 24 without shifting
        // any existing id.
        CHANNEL.messageBuilder(C2SMerchantSetRecruitTax.class, next(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SMerchantSetRecruitTax::encode).decoder(C2SMerchantSetRecruitTax::decode)
                .consumerNetworkThread(C2SMerchantSetRecruitTax::handle).add();
    }
}
