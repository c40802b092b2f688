package com.example.villagerecruits.network;

import com.example.villagerecruits.structures.ingame.StructureSelection;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Client &rarr; server: an operator sets corner A (0) or B (1) of its selection where it stands; answered with fresh editor data. */
public class C2SStructureSelection {
    public final int corner;

    public C2SStructureSelection(int corner) { this.corner = corner; }

    public void encode(FriendlyByteBuf buf) { buf.m_130130_(corner); }

    public static C2SStructureSelection decode(FriendlyByteBuf buf) { return new C2SStructureSelection(buf.m_130242_()); }

    public static void handle(C2SStructureSelection msg, Supplier<NetworkEvent.Context> ctxSup) {
        Marker.onServer(ctxSup, sp -> {
            if (S2CEditorResult.denied(sp)) return;
            BlockPos here = sp.m_20183_();
            StructureSelection.Box box = S2CStructureEditorData.selection(sp);
            // A new selection starts as a single block at the player.
            BlockPos a = box != null ? box.a : here, b = box != null ? box.b : here;
            if (msg.corner == 0) StructureSelection.select(sp, here, b); else StructureSelection.select(sp, a, here);
            S2CStructureEditorData.send(sp);
        });
    }
}
