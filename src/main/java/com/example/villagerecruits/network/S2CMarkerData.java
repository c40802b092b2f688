/*
 * Carries a list of Marker values from server to client: encode writes the list through
 * Marker.writeList with Marker::encode, decode rebuilds it with Marker.readList and
 * Marker::decode, and handle passes the rebuilt message to VrClient.accept through
 * Marker.onClient.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.VrClient;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server &rarr; client: the village centres on the /vr map. */
public class S2CMarkerData {
    public final List<Marker> markers;

    public S2CMarkerData(List<Marker> markers) { this.markers = markers; }

    public void encode(FriendlyByteBuf buf) { Marker.writeList(buf, markers, Marker::encode); }

    public static S2CMarkerData decode(FriendlyByteBuf buf) { return new S2CMarkerData(Marker.readList(buf, Marker::decode)); }

    public static void handle(S2CMarkerData msg, Supplier<NetworkEvent.Context> ctxSup) { Marker.onClient(ctxSup, () -> VrClient.accept(msg)); }
}
