/*
 * Sends the client one row per village faction for the faction editor. send gathers each faction's
 * special name, team colour, type, points and counts of known village centres and recruits, sorts
 * the rows by id and sends them to one player. encode and decode mirror each other field by field.
 * C2SSaveFaction calls send after a save so that the editor shows the stored values.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.VrClient;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.special.FactionRelations;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Server &rarr; client: every village faction with its editable values; opens (or refreshes) the faction editor. */
public class S2CFactionEditorData {
    /** name = the faction's special name ("" = none); color = its team's ChatFormatting; type = special type or "normal"; villages = known centres. */
    public record Row(String id, String name, String color, String type, int economy, int expansion, int villages, int recruits) {}

    /**
     * send builds this list already sorted by id.
     */
    public final List<Row> rows;

    public S2CFactionEditorData(List<Row> rows) { this.rows = rows; }

    /** Sends the faction list, by id. */
    public static void send(ServerPlayer sp) {
        List<Row> rows = new ArrayList<>();
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            RecruitsFaction rf = FactionEvents.recruitsFactionManager.getFactionByStringID(f.id);
            // The colour is the first COLORS name whose formatting value equals the recruits
            // faction's team colour. It is "WHITE" when there is no recruits faction for the id or
            // no name matches.
            String color = C2SSaveFaction.COLORS.stream()
                    .filter(c -> rf != null && ChatFormatting.valueOf(c).m_126665_() == rf.getTeamColor()).findFirst().orElse("WHITE");
            // A missing special name is sent as "", and the type comes from FactionRelations
            // rather than from the faction's own field.
            rows.add(new Row(f.id, f.specialName != null ? f.specialName : "", color, FactionRelations.typeIdOf(f.id),
                    f.economyPoints, f.expansionPoints, VillageFactionManager.getAllCentersOfFaction(f).size(), f.recruits.size()));
        }
        // Sorting by id gives the client a fixed order whatever order the manager returns the
        // factions in.
        rows.sort(Comparator.comparing(Row::id));
        Marker.sendTo(sp, new S2CFactionEditorData(rows));
    }

    public void encode(FriendlyByteBuf buf) {
        // Each row is written as four strings, two ints and then the two counts, after the row
        // count that writeList writes first.
        Marker.writeList(buf, rows, (r, b) -> {
            b.m_130070_(r.id()); b.m_130070_(r.name()); b.m_130070_(r.color()); b.m_130070_(r.type()); b.writeInt(r.economy()); b.writeInt(r.expansion());
            b.m_130130_(r.villages()); b.m_130130_(r.recruits());
        });
    }

    public static S2CFactionEditorData decode(FriendlyByteBuf buf) {
        // readList reads the count and then builds each row, so this field order must match encode
        // exactly.
        return new S2CFactionEditorData(Marker.readList(buf, b ->
                new Row(b.m_130277_(), b.m_130277_(), b.m_130277_(), b.m_130277_(), b.readInt(), b.readInt(), b.m_130242_(), b.m_130242_())));
    }

    public static void handle(S2CFactionEditorData msg, Supplier<NetworkEvent.Context> ctxSup) { Marker.onClient(ctxSup, () -> VrClient.accept(msg)); }
}
