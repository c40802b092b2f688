/*
 * Lets an operator overwrite one village faction's special name, team colour, special type,
 * economy points and expansion points. handle checks the operator rights, the faction, the name
 * length, and the colour and type against COLORS and TYPES before it touches anything, so a
 * refused request changes nothing. On success it updates the faction, renames its claims and calls
 * the save data. It then sends a result and a fresh faction list.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.special.SpecialFactionManager;
import com.talhanation.recruits.FactionEvents;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.network.NetworkEvent;

/** Client &rarr; server: an operator saves a faction's name ("" = none; claims are renamed), team colour, special type and points. */
public class C2SSaveFaction {
    /**
     * The limit is counted after trimming: "  Oakvale  " counts as 7 characters and passes, while
     * a 33-character name is refused.
     */
    private static final int MAX_NAME = 32;
    /** What the editor steps through: the chat colours by name; the special types by id, "normal" = none. */
    public static final List<String> COLORS = Stream.of(ChatFormatting.values()).filter(ChatFormatting::m_126664_).map(Enum::name).toList(),
            TYPES = Stream.concat(Stream.of("normal"), SpecialFactionManager.TYPES.stream().map(t -> t.id())).toList();

    /**
     * color must be a COLORS entry and type a TYPES entry, with "normal" for no special type.
     */
    public final String factionId, name, color, type;
    public final int economyPoints, expansionPoints;

    public C2SSaveFaction(String factionId, String name, String color, String type, int economyPoints, int expansionPoints) {
        this.factionId = factionId; this.name = name; this.color = color; this.type = type;
        this.economyPoints = economyPoints; this.expansionPoints = expansionPoints;
    }

    /**
     * decode reads these back in the same order: four strings, then the two point values.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(factionId); buf.m_130070_(name); buf.m_130070_(color); buf.m_130070_(type); buf.writeInt(economyPoints); buf.writeInt(expansionPoints);
    }

    public static C2SSaveFaction decode(FriendlyByteBuf buf) {
        return new C2SSaveFaction(buf.m_130277_(), buf.m_130277_(), buf.m_130277_(), buf.m_130277_(), buf.readInt(), buf.readInt());
    }

    public static void handle(C2SSaveFaction msg, Supplier<NetworkEvent.Context> ctxSup) {
        Marker.onServer(ctxSup, sp -> {
            // A non-operator gets a refusal from denied and the handler stops here, and a null
            // sender stops silently.
            if (S2CEditorResult.denied(sp)) return;
            VillageFaction f = VillageFactionManager.getFaction(msg.factionId);
            if (f == null) {
                S2CEditorResult.send(sp, false, "No faction " + msg.factionId + ".");
                return;
            }
            // Leading and trailing spaces are dropped both for the length check and for the stored
            // name, so a name of only spaces becomes "" and clears the special name.
            String name = msg.name.trim();
            if (name.length() > MAX_NAME) {
                S2CEditorResult.send(sp, false, "Names are " + MAX_NAME + " characters at most.");
                return;
            }
            // Checking membership first keeps ChatFormatting.valueOf below from throwing, because
            // COLORS holds only enum constant names.
            if (!COLORS.contains(msg.color) || !TYPES.contains(msg.type)) {
                S2CEditorResult.send(sp, false, "Unknown colour or type.");
                return;
            }
            ServerLevel level = sp.m_284548_();
            f.specialName = name.isEmpty() ? null : name;
            // Negative points are clamped to zero, so -5 becomes 0 and 12 stays 12.
            f.economyPoints = Math.max(0, msg.economyPoints);
            f.expansionPoints = Math.max(0, msg.expansionPoints);
            f.specialType = msg.type.equals("normal") ? null : msg.type;
            FactionEvents.recruitsFactionManager.setTeamColor(f.id, ChatFormatting.valueOf(msg.color));
            // This runs after specialName is set, so the claims are renamed from the already
            // updated faction.
            VillageClaimIntegration.renameClaims(level, f);
            VillageFactionSaveData.get(level).m_77762_();
            S2CEditorResult.send(sp, true, "Saved " + f.id + ".");
            // The list is resent so the editor shows the stored values after trimming and
            // clamping.
            S2CFactionEditorData.send(sp);
        });
    }
}
