/*
 * Lets an operator store the blocks of its current selection as a named structure template. handle
 * reads the sender's selection, captures it from the level and checks the name and the capture. It
 * then passes the result to WorkerStructureProvider.save and sends back a result and fresh
 * structure editor data.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.structures.ingame.StructureSelection;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Client &rarr; server: an operator saves its selection under a name (a structure's key replaces its template; a new name adds a house). */
public class C2SSaveStructure {
    public final String name;

    public C2SSaveStructure(String name) { this.name = name; }

    public void encode(FriendlyByteBuf buf) { buf.m_130070_(name); }

    public static C2SSaveStructure decode(FriendlyByteBuf buf) { return new C2SSaveStructure(buf.m_130277_()); }

    public static void handle(C2SSaveStructure msg, Supplier<NetworkEvent.Context> ctxSup) {
        Marker.onServer(ctxSup, sp -> {
            if (S2CEditorResult.denied(sp)) return;
            // Trimmed, so "  hut " is saved as "hut" and a name of only spaces counts as empty.
            String name = msg.name.trim();
            StructureSelection.Box box = S2CStructureEditorData.selection(sp);
            // The capture runs before the name is checked, even when the name turns out empty. A
            // null box leaves nbt null, and a box whose capture is null is reported below as too
            // large.
            CompoundTag nbt = box != null ? S2CStructureEditorData.capture(sp.m_284548_(), box) : null;
            if (name.isEmpty()) {
                S2CEditorResult.send(sp, false, "Give the structure a name.");
            } else if (nbt == null) {
                // With both an empty name and no selection, only the name message is sent, because
                // the name branch comes first.
                S2CEditorResult.send(sp, false, box == null ? "Select a region first (corners A and B)."
                        : "The selection is too large (" + S2CStructureEditorData.MAX_VOLUME + " blocks at most).");
            } else {
                WorkerStructureProvider.save(sp.m_284548_(), name, nbt);
                // The count reported is the size of the captured "blocks" list.
                S2CEditorResult.send(sp, true, "Saved " + name + " (" + nbt.m_128437_("blocks", 10).size() + " blocks).");
                S2CStructureEditorData.send(sp);
            }
        });
    }
}
