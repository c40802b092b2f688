/*
 * Operator screen for structure costs, showing the structure list and selection last sent in
 * VrClient.structures. The arrow buttons only move a local index, which selected() wraps onto the
 * current rows. Verify, Place and Delete send the picked row's key with an action code. The corner
 * buttons, Save and those actions all go to the server, whose answers refresh the shown data and
 * result text. Because initialisation can run again on the same screen, the typed name is carried
 * over.
 */
package com.example.villagerecruits.client;

import com.example.villagerecruits.network.C2SSaveStructure;
import com.example.villagerecruits.network.C2SStructureAction;
import com.example.villagerecruits.network.C2SStructureSelection;
import com.example.villagerecruits.network.S2CStructureEditorData;
import com.example.villagerecruits.network.VRNetwork;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The structure-cost editor (operators): « » pick a structure to verify, place or delete; set selection corners where you stand and save it under a name. */
@OnlyIn(Dist.CLIENT)
public class StructureEditorScreen extends VrScreen {
    /**
     * Never bounded; it may run negative or past the end and is wrapped only when read.
     */
    private int index;
    private EditBox name;

    public StructureEditorScreen() { super("Structure Costs"); }

    /** The structure picked, or null. */
    public S2CStructureEditorData.Row selected() {
        List<S2CStructureEditorData.Row> rows = VrClient.structures != null ? VrClient.structures.rows : List.of();
        // floorMod wraps in both directions: index -1 with 3 rows picks row 2; no data or no rows
        // gives null.
        return rows.isEmpty() ? null : rows.get(Math.floorMod(index, rows.size()));
    }

    @Override
    protected void m_7856_() {
        int cx = f_96543_ / 2, y = f_96544_ / 2 - 60;
        // The arrows send nothing; the next frame simply draws the new pick.
        button(cx - 100, y, 25, "«", b -> index--);
        button(cx + 75, y, 25, "»", b -> index++);
        button(cx - 100, y + 20, 63, "Verify", b -> act(C2SStructureAction.VERIFY));
        button(cx - 32, y + 20, 63, "Place", b -> act(C2SStructureAction.PLACE));
        button(cx + 36, y + 20, 63, "Delete", b -> act(C2SStructureAction.DELETE));
        // Only the corner number is sent; the server decides the position.
        button(cx - 100, y + 48, 95, "Corner A here", b -> VRNetwork.CHANNEL.sendToServer(new C2SStructureSelection(0)));
        button(cx + 5, y + 48, 95, "Corner B here", b -> VRNetwork.CHANNEL.sendToServer(new C2SStructureSelection(1)));
        String typed = name != null ? name.m_94155_() : "";     // kept over a rebuild
        name = m_142416_(new EditBox(f_96547_, cx - 100, y + 68, 140, 16, Component.m_237113_("Name")));
        name.m_94144_(typed);
        // Sends whatever the box holds at click time, empty text included.
        button(cx + 45, y + 68, 55, "Save", b -> VRNetwork.CHANNEL.sendToServer(new C2SSaveStructure(name.m_94155_())));
        button(cx - 47, y + 96, 95, "Close", b -> m_7379_());
    }

    /** Draws the picked structure and its cost, the selection and its cost, then the last answer. */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        S2CStructureEditorData.Row r = selected();
        // With nothing picked the count is 0; a saved, verified row reads e.g. "tower (saved,
        // verified) · 12 units, 30 points".
        int top = drawPicked(g, "Structure", index, r == null ? 0 : VrClient.structures.rows.size(), r == null ? null : r.key()
                + (r.saved() ? " (saved" : " (built in") + (r.verified() ? ", verified)" : ", not verified)") + " · " + r.units() + " units, " + r.points() + " points", "No structures.");
        S2CStructureEditorData d = VrClient.structures;
        // A negative selectionUnits is shown as "too large" instead of a cost.
        String sel = d == null || d.selection.isEmpty() ? "Selection: none (set corners A and B)" : "Selection " + d.selection
                + (d.selectionUnits < 0 ? " · too large" : " · " + d.selectionUnits + " units, " + d.selectionPoints + " points");
        g.m_280137_(f_96547_, sel, f_96543_ / 2, top + 24, 0xB8D4F0);
        drawResult(g, top + 36);
        super.m_88315_(g, mouseX, mouseY, pt);
    }

    private void act(int action) {
        S2CStructureEditorData.Row r = selected();
        // With no structure picked no packet is sent.
        if (r != null) VRNetwork.CHANNEL.sendToServer(new C2SStructureAction(r.key(), action));
    }
}
