/*
 * Tells the client whether a faction or structure editor request succeeded, with a message to
 * show. denied is the shared check that the editor handlers call first, and it sends a refusal of
 * this same type itself.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.VrClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Server &rarr; client: how a faction- or structure-editor request went. */
public class S2CEditorResult {
    public final boolean ok;
    public final String message;

    public S2CEditorResult(boolean ok, String message) { this.ok = ok; this.message = message; }

    /**
     * Wraps the values in a message and sends it to that one player only.
     */
    public static void send(ServerPlayer sp, boolean ok, String message) { Marker.sendTo(sp, new S2CEditorResult(ok, message)); }

    /** The editors are for operators: false for one, else refuses the request. */
    static boolean denied(ServerPlayer sp) {
        // With no sender there is nobody to tell, so the request is refused without a message.
        if (sp == null) return true;
        // Only a player for whom this check with argument 2 holds is let through, and every other
        // player gets the refusal below.
        if (sp.m_20310_(2)) return false;
        send(sp, false, "Only operators can use the editors.");
        return true;
    }

    public void encode(FriendlyByteBuf buf) { buf.writeBoolean(ok); buf.m_130070_(message); }

    public static S2CEditorResult decode(FriendlyByteBuf buf) { return new S2CEditorResult(buf.readBoolean(), buf.m_130277_()); }

    /**
     * Marker.onClient queues the work, which passes the message to VrClient.accept.
     */
    public static void handle(S2CEditorResult msg, Supplier<NetworkEvent.Context> ctxSup) { Marker.onClient(ctxSup, () -> VrClient.accept(msg)); }
}
