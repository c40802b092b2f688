/*
 * Carries three ints from server to client, and handle passes the decoded message to
 * VrClient.accept through Marker.onClient.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.VrClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server &rarr; client: the /vr overview (villages, economy and expansion points); opens the panel. */
public class S2COverviewData {
    public final int villageCount, economyPoints, expansionPoints;

    public S2COverviewData(int villageCount, int economyPoints, int expansionPoints) {
        this.villageCount = villageCount; this.economyPoints = economyPoints; this.expansionPoints = expansionPoints;
    }

    public void encode(FriendlyByteBuf buf) {
        // villageCount is written with m_130130_ and the two point totals with writeInt, so decode
        // must read them back with the matching calls.
        buf.m_130130_(villageCount); buf.writeInt(economyPoints); buf.writeInt(expansionPoints);
    }

    public static S2COverviewData decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the three reads run in the same
        // order encode wrote them.
        return new S2COverviewData(buf.m_130242_(), buf.readInt(), buf.readInt());
    }

    public static void handle(S2COverviewData msg, Supplier<NetworkEvent.Context> ctxSup) { Marker.onClient(ctxSup, () -> VrClient.accept(msg)); }
}
