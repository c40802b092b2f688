/*
 * Lets an operator step through the faction rows last received in VrClient and edit one faction's
 * name, colour, type, economy and expansion locally. The edits are sent to the server as a save or
 * a delete request. The selection index is never clamped; every read wraps it with floorMod. The
 * screen is rebuilt in place when new data arrives. A rebuild keeps the typed name only while the
 * same faction stays selected; otherwise it reloads all fields from the row.
 */
package com.example.villagerecruits.client;

import com.example.villagerecruits.network.C2SDeleteFaction;
import com.example.villagerecruits.network.C2SSaveFaction;
import com.example.villagerecruits.network.S2CFactionEditorData;
import com.example.villagerecruits.network.VRNetwork;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The faction editor (operators): « » pick a faction; edit name, team colour, special type and points (Shift = ten times the step); Save or Delete. */
@OnlyIn(Dist.CLIENT)
public class FactionEditorScreen extends VrScreen {
    private int index;
    private EditBox name;
    private String color, type;
    private int economy, expansion;
    /** The faction whose values the fields hold. */
    private String editing;

    public FactionEditorScreen() { super("Faction Editor"); }

    /** The faction being edited, or null. */
    public S2CFactionEditorData.Row selected() {
        List<S2CFactionEditorData.Row> rows = VrClient.factions != null ? VrClient.factions.rows : List.of();
        // floorMod keeps any index in range: with 3 rows, index -1 picks row 2 and index 4 picks
        // row 1.
        return rows.isEmpty() ? null : rows.get(Math.floorMod(index, rows.size()));
    }

    @Override
    protected void m_7856_() {
        int cx = f_96543_ / 2, y = f_96544_ / 2 - 60;
        String typed = name != null ? name.m_94155_() : null;     // edits are kept over a rebuild
        name = m_142416_(new EditBox(f_96547_, cx - 70, y, 140, 16, Component.m_237113_("Name")));
        button(cx - 100, y, 25, "«", b -> select(index - 1));
        button(cx + 75, y, 25, "»", b -> select(index + 1));
        button(cx - 100, y + 24, 95, "Economy -10", b -> economy = Math.max(0, economy - step()));
        button(cx + 5, y + 24, 95, "Economy +10", b -> economy += step());
        button(cx - 100, y + 44, 95, "Expansion -10", b -> expansion = Math.max(0, expansion - step()));
        button(cx + 5, y + 44, 95, "Expansion +10", b -> expansion += step());
        button(cx - 100, y + 64, 95, "Colour »", b -> color = next(C2SSaveFaction.COLORS, color));
        button(cx + 5, y + 64, 95, "Type »", b -> type = next(C2SSaveFaction.TYPES, type));
        button(cx - 100, y + 92, 95, "Save", b -> save());
        button(cx + 5, y + 92, 95, "Delete", b -> delete());
        button(cx - 47, y + 116, 95, "Close", b -> m_7379_());
        S2CFactionEditorData.Row r = selected();
        // After a list change or on the first build, the id no longer matches or is unset, so
        // select reloads every field from the current row.
        if (typed != null && r != null && r.id().equals(editing)) name.m_94144_(typed);
        else select(index);
    }

    /**
     * The step is 10, or 100 while Shift is held. Decrements are floored at 0, so economy 5 minus
     * 10 gives 0.
     */
    private static int step() { return m_96638_() ? 100 : 10; }

    /**
     * Wraps to the first entry after the last. A value missing from the list has indexOf -1, so it
     * also yields the first entry.
     */
    private static String next(List<String> all, String current) { return all.get((all.indexOf(current) + 1) % all.size()); }

    /** Loads a faction's values into the fields. */
    private void select(int i) {
        index = i;
        S2CFactionEditorData.Row r = selected();
        // With no rows, the index still moves but the fields keep their old values.
        if (r == null) return;
        editing = r.id();
        name.m_94144_(r.name());
        color = r.color();
        type = r.type();
        economy = r.economy();
        expansion = r.expansion();
    }

    /** Draws the picked faction and the values being edited (the name is in its field), then the last answer. */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        S2CFactionEditorData.Row r = selected();
        // With no row selected, the count is 0 and picked is null, so drawPicked draws the empty
        // text and never divides by zero.
        int top = drawPicked(g, "Faction", index, r == null ? 0 : VrClient.factions.rows.size(),
                r == null ? null : r.id() + " · " + r.villages() + " villages, " + r.recruits() + " recruits", "No village factions.");
        if (r != null) g.m_280137_(f_96547_, "Colour " + color + " · Type " + type + " · Economy " + economy + " · Expansion " + expansion, f_96543_ / 2, top + 24, 0xB8D4F0);
        drawResult(g, top + 36);
        super.m_88315_(g, mouseX, mouseY, pt);
    }

    private void save() {
        S2CFactionEditorData.Row r = selected();
        // Sends the current field values under the row's id; with no rows nothing is sent.
        if (r != null) VRNetwork.CHANNEL.sendToServer(new C2SSaveFaction(r.id(), name.m_94155_(), color, type, economy, expansion));
    }

    private void delete() {
        S2CFactionEditorData.Row r = selected();
        if (r != null) VRNetwork.CHANNEL.sendToServer(new C2SDeleteFaction(r.id()));
    }
}
