/*
 * Panel that shows the overview, materials and map markers held in VrClient and lets the player
 * steer a cursor. On first build the cursor goes to the first own marker, which also becomes the
 * source. The arrow buttons jump between markers with wrap-around, and N/S/W/E shift the cursor by
 * one chunk. Attack, Move troops, Build village and Teleport send the cursor, source and amount to
 * the server. Refresh asks for new overview and materials data, whose arrival through VrClient
 * rebuilds this open screen.
 */
package com.example.villagerecruits.client;

import com.example.villagerecruits.network.C2SCommandAttack;
import com.example.villagerecruits.network.C2SCommandBuild;
import com.example.villagerecruits.network.C2SCommandMoveTroops;
import com.example.villagerecruits.network.C2SCommandTeleport;
import com.example.villagerecruits.network.C2SRequestMaterials;
import com.example.villagerecruits.network.C2SRequestOverview;
import com.example.villagerecruits.network.Marker;
import com.example.villagerecruits.network.S2CMaterialsData;
import com.example.villagerecruits.network.S2COverviewData;
import com.example.villagerecruits.network.VRNetwork;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The /vr panel: overview, materials, map; orders (attack, move troops from the source, found, teleport) act on a cursor that « » jump between markers and N/S/W/E move a chunk. */
@OnlyIn(Dist.CLIENT)
public class VrPanelScreen extends VrScreen {
    /**
     * One chunk's width in blocks.
     */
    private static final int STEP = 16;
    /**
     * Indexed by Marker.relation(): 0 own, 1 enemy, 2 neutral, 3 allied, each with its § colour
     * code.
     */
    private static final String[] RELATIONS = {"§aown", "§cenemy", "§7neutral", "§ballied"};

    /**
     * Stays -1 until markers exist; jump(1) from -1 lands on marker 0.
     */
    private int marker = -1;
    private BlockPos cursor, source;
    private int amount = 5;     // soldiers to attack with or move, settlers to found a village with

    public VrPanelScreen() { super("Village Recruits"); }

    private List<Marker> markers() { return VrClient.markers != null ? VrClient.markers.markers : List.of(); }

    @Override
    protected void m_7856_() {
        List<Marker> ms = markers();
        // Runs only while no cursor is set, so rebuilds keep cursor and source; with no own
        // village the source stays null.
        if (cursor == null && !ms.isEmpty()) {     // start on the first own village, else the first marker
            marker = 0;
            for (int i = 0; i < ms.size(); i++) if (ms.get(i).relation() == 0) { marker = i; source = ms.get(i).center(); break; }
            cursor = ms.get(marker).center();
        }
        int cx = f_96543_ / 2, y = f_96544_ / 2 - 60;
        button(cx - 100, y, 30, "«", b -> jump(-1));
        button(cx + 70, y, 30, "»", b -> jump(1));
        // The order buttons exist only when there is a cursor, and those needing a source only
        // when one is set, so changing source calls refresh to rebuild them.
        if (cursor != null) {
            button(cx - 15, y - 18, 30, "N", b -> move(0, -STEP));
            button(cx - 15, y + 18, 30, "S", b -> move(0, STEP));
            button(cx - 50, y, 30, "W", b -> move(-STEP, 0));
            button(cx + 20, y, 30, "E", b -> move(STEP, 0));
            button(cx - 100, y + 40, 95, "Source = cursor", b -> { source = cursor; refresh(); });
            // Shift steps by 10, and the amount never drops below 1: 5 minus 10 gives 1; plus has
            // no upper limit.
            button(cx + 5, y + 40, 45, "-", b -> amount = Math.max(1, amount - (m_96638_() ? 10 : 1)));
            button(cx + 55, y + 40, 45, "+", b -> amount += m_96638_() ? 10 : 1);
            if (source != null) {
                button(cx - 100, y + 60, 95, "Attack", b -> VRNetwork.CHANNEL.sendToServer(new C2SCommandAttack(source, cursor, amount)));
                button(cx + 5, y + 60, 95, "Move troops", b -> VRNetwork.CHANNEL.sendToServer(new C2SCommandMoveTroops(source, cursor, amount)));
            }
            // Here the amount is the number of settlers to found the village with.
            button(cx - 100, y + 80, 95, "Build village", b -> VRNetwork.CHANNEL.sendToServer(new C2SCommandBuild(cursor, amount)));
            button(cx + 5, y + 80, 95, "Teleport", b -> VRNetwork.CHANNEL.sendToServer(new C2SCommandTeleport(cursor)));
        }
        button(cx - 100, y + 104, 95, "Refresh", b -> refreshData());
        button(cx + 5, y + 104, 95, "Close", b -> m_7379_());
    }

    /** Puts the cursor on the previous or next marker. */
    private void jump(int delta) {
        List<Marker> ms = markers();
        if (ms.isEmpty()) return;
        // Wraps at both ends: marker 0 jumping -1 with 4 markers lands on 3.
        marker = Math.floorMod(marker + delta, ms.size());
        cursor = ms.get(marker).center();
        refresh();
    }

    /**
     * Moving leaves the marker index alone, so « » still continue from the last jumped marker.
     */
    private void move(int dx, int dz) { cursor = cursor.m_7918_(dx, 0, dz); }

    private static String xz(BlockPos p) { return p.m_123341_() + ", " + p.m_123343_(); }

    /** Draws the overview, the stock, the cursor and the map's markers (» marks the one under the cursor). */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        m_280273_(g);
        int cx = f_96543_ / 2, top = f_96544_ / 2 - 116;
        S2COverviewData o = VrClient.overview;
        S2CMaterialsData m = VrClient.materials;
        g.m_280137_(f_96547_, f_96539_.getString(), cx, top, 0xFFFFFF);
        // Overview and materials lines are skipped until their data arrives.
        if (o != null) g.m_280137_(f_96547_, "Villages " + o.villageCount + " · Economy " + o.economyPoints + " · Expansion " + o.expansionPoints, cx, top + 12, 0x55FF55);
        if (m != null) {
            g.m_280137_(f_96547_, "Wood " + m.wood + " · Stone " + m.stone + " · Sand " + m.sand + " · Wool " + m.wool + " (cap " + m.cap + ")", cx, top + 24, 0xB8D4F0);
            StringBuilder eq = new StringBuilder("Equipment:");
            m.equipment.forEach((k, n) -> eq.append(" ").append(k).append(" ").append(n));
            if (!m.equipment.isEmpty()) g.m_280137_(f_96547_, eq.toString(), cx, top + 36, 0xB8D4F0);
        }
        if (cursor == null) g.m_280137_(f_96547_, "No villages on the map.", cx, top + 48, 0xB8D4F0);
        else g.m_280137_(f_96547_, "Cursor " + xz(cursor) + (source != null ? " · Source " + xz(source) : "") + " · Amount " + amount, cx, top + 48, 0xFFFF55);
        List<Marker> ms = markers();
        for (int i = 0; i < ms.size(); i++) {
            Marker k = ms.get(i);
            // The » marks a marker only when the cursor sits exactly on its centre, so any N/S/W/E
            // step clears it.
            String line = (k.center().equals(cursor) ? "§e» " : "§7  ") + RELATIONS[k.relation()] + " §f" + k.factionId()
                    + (k.capital() ? " (capital)" : "") + " §7" + k.count() + " recruits at " + xz(k.center());
            // Marker lines run down the left edge, 10 pixels apart from top + 12.
            g.m_280056_(f_96547_, line, 4, top + 12 + i * 10, 0xFFFFFF, false);
        }
        super.m_88315_(g, mouseX, mouseY, pt);
    }

    /** Asks the server again; the answers rebuild this screen. */
    private void refreshData() {
        // Both requests go out together; each answer updates its own field and rebuilds this
        // screen while it is open.
        VRNetwork.CHANNEL.sendToServer(new C2SRequestOverview());
        VRNetwork.CHANNEL.sendToServer(new C2SRequestMaterials());
    }
}
