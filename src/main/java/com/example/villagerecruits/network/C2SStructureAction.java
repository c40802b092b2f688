/*
 * Carries one operator action on a named structure template, chosen by an int code. run looks the
 * template up once. It then toggles the template's verified flag in StructureMetaStore, places it
 * as a build site next to the player, or deletes it through WorkerStructureProvider, and answers
 * each case with an S2CEditorResult.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.structures.meta.StructureMetaStore;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;
import com.talhanation.workers.entities.workarea.BuildArea;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client &rarr; server: an operator acts on a structure: flip its verified flag, place it in front of itself, or delete a saved one. */
public class C2SStructureAction {
    /**
     * These are the wire codes for action, and any other value falls through to the final refusal
     * in run.
     */
    public static final int VERIFY = 0, PLACE = 1, DELETE = 2;

    public final String key;
    public final int action;

    public C2SStructureAction(String key, int action) { this.key = key; this.action = action; }

    public void encode(FriendlyByteBuf buf) { buf.m_130070_(key); buf.m_130130_(action); }

    public static C2SStructureAction decode(FriendlyByteBuf buf) { return new C2SStructureAction(buf.m_130277_(), buf.m_130242_()); }

    public static void handle(C2SStructureAction msg, Supplier<NetworkEvent.Context> ctxSup) {
        Marker.onServer(ctxSup, sp -> { if (!S2CEditorResult.denied(sp)) msg.run(sp); });
    }

    /**
     * The template lookup comes first, so an unknown key is refused for every action, delete
     * included.
     */
    private void run(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        CompoundTag nbt = S2CStructureEditorData.template(level, key);
        if (nbt == null) {
            S2CEditorResult.send(sp, false, "No structure " + key + ".");
        } else if (action == VERIFY) {
            // toggle returns the new state, so true means the structure was just verified and
            // false that it was just unverified; the second is reported as a failed result.
            boolean ok = StructureMetaStore.toggle(level, key);
            S2CEditorResult.send(sp, ok, key + (ok ? " is verified." : " is not verified: builders never fall back to it."));
            S2CStructureEditorData.send(sp);
        } else if (action == PLACE) {
            // Centred in front (south) of the player, at its feet.
            int w = nbt.m_128451_("width");
            // The offset from the player's block is (w - 1) / 2 along x and 2 along z: a width of
            // 7 gives 3 east and 2 south, and a width of 1 gives no x shift.
            BuildArea site = S2CStructureEditorData.site(level, sp.m_20183_().m_7918_((w - 1) / 2, 0, 2), nbt);
            // The site entity is added to the level before building is started on it.
            level.m_7967_(site);
            site.setStartBuild(true);   // places it all at once
            // No editor data is resent here, because placing changes no template.
            S2CEditorResult.send(sp, true, "Placed " + key + ".");
        } else if (action == DELETE && WorkerStructureProvider.save(level, key, null)) {
            S2CEditorResult.send(sp, true, "Deleted " + key + ".");
            S2CStructureEditorData.send(sp);
        } else {
            S2CEditorResult.send(sp, false, "Only saved structures can be deleted.");
        }
    }
}
