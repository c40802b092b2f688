/*
 * Carries five int counts and a map of named counts from server to client. encode and decode must
 * walk the fields in the same order, and handle passes the decoded message to VrClient.accept
 * through Marker.onClient.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.VrClient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server &rarr; client: the faction's material stock, its cap and the non-zero equipment counts. */
public class S2CMaterialsData {
    public final int wood, stone, sand, wool, cap;
    public final Map<String, Integer> equipment;

    public S2CMaterialsData(int wood, int stone, int sand, int wool, int cap, Map<String, Integer> equipment) {
        this.wood = wood; this.stone = stone; this.sand = sand; this.wool = wool; this.cap = cap; this.equipment = equipment;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(wood); buf.m_130130_(stone); buf.m_130130_(sand); buf.m_130130_(wool); buf.m_130130_(cap);
        // The entry count goes first so decode knows how many key/int pairs follow; an empty map
        // writes just a zero count and nothing after it.
        buf.m_130130_(equipment.size());
        for (Map.Entry<String, Integer> e : equipment.entrySet()) { buf.m_130070_(e.getKey()); buf.writeInt(e.getValue()); }
    }

    public static S2CMaterialsData decode(FriendlyByteBuf buf) {
        int wood = buf.m_130242_(), stone = buf.m_130242_(), sand = buf.m_130242_(), wool = buf.m_130242_(), cap = buf.m_130242_();
        // A LinkedHashMap keeps the entries in the order they were written, so the client sees
        // them in the order the server's map iterated them.
        Map<String, Integer> equipment = new LinkedHashMap<>();
        for (int i = buf.m_130242_(); i > 0; i--) equipment.put(buf.m_130277_(), buf.readInt());
        return new S2CMaterialsData(wood, stone, sand, wool, cap, equipment);
    }

    public static void handle(S2CMaterialsData msg, Supplier<NetworkEvent.Context> ctxSup) { Marker.onClient(ctxSup, () -> VrClient.accept(msg)); }
}
