/*
 * Builds the structure-cost editor's data on the server and carries it to the client. send lists
 * the structure candidates near the player and costs each resolved template. To cost a template, a
 * BuildArea entity is given the template and its required materials are billed. The player's
 * selected box is captured into a template of the same shape and costed the same way. The result
 * goes out through Marker.sendTo and reaches VrClient.accept on the client; encode and decode must
 * keep the same field order.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.VrClient;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.FamilyBill;
import com.example.villagerecruits.structures.ingame.StructureSelection;
import com.example.villagerecruits.structures.meta.StructureMetaStore;
import com.example.villagerecruits.structures.workers.BuildMaterials;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;
import com.talhanation.workers.entities.workarea.BuildArea;
import com.talhanation.workers.init.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkEvent;

/** Server &rarr; client: opens (or refreshes) the structure-cost editor: each structure's build cost and verified flag, and the selection's cost. */
public class S2CStructureEditorData {
    /** Cost as a build is billed: family units from the stock plus build points. */
    public record Row(String key, boolean saved, boolean verified, int units, int points) {}

    /** Largest selection (blocks) that is costed or saved. */
    static final int MAX_VOLUME = 64 * 64 * 64;

    /**
     * One row per candidate whose template resolves; candidates with no template are left out.
     */
    public final List<Row> rows;
    /** The selection's corners ("" = none) and its cost (-1 = too large). */
    public final String selection;
    public final int selectionUnits, selectionPoints;

    public S2CStructureEditorData(List<Row> rows, String selection, int selectionUnits, int selectionPoints) {
        this.rows = rows; this.selection = selection; this.selectionUnits = selectionUnits; this.selectionPoints = selectionPoints;
    }

    /**
     * Rows come from the candidates around the player's position. The selection is costed only
     * when it lies in the player's dimension and fits within MAX_VOLUME.
     */
    public static void send(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        List<Row> rows = new ArrayList<>();
        for (WorkerStructureProvider.Candidate c : WorkerStructureProvider.candidates(level, sp.m_20183_())) {
            CompoundTag nbt = template(level, c.key);
            // saved is whether WorkerStructureProvider.SAVED holds the key; verified comes from
            // StructureMetaStore.
            if (nbt != null) rows.add(row(level, c.key, WorkerStructureProvider.SAVED.containsKey(c.key), StructureMetaStore.isVerified(c.key), nbt));
        }
        StructureSelection.Box box = selection(sp);
        CompoundTag sel = box != null ? capture(level, box) : null;
        // A missing box and a box over MAX_VOLUME both leave bill null, so both costs go out as
        // -1. Only a missing box gives an empty selection text.
        FamilyBill bill = sel != null ? bill(level, sel) : null;
        // The corners are printed as stored, not sorted to min/max, e.g. "1 64 -3 to 5 70 2".
        String text = box == null ? "" : box.a.m_123341_() + " " + box.a.m_123342_() + " " + box.a.m_123343_()
                + " to " + box.b.m_123341_() + " " + box.b.m_123342_() + " " + box.b.m_123343_();
        Marker.sendTo(sp, new S2CStructureEditorData(rows, text, bill != null ? bill.totalUnits() : -1, bill != null ? bill.freeMoneyCost() : -1));
    }

    private static Row row(ServerLevel level, String key, boolean saved, boolean verified, CompoundTag nbt) {
        FamilyBill b = bill(level, nbt);
        return new Row(key, saved, verified, b.totalUnits(), b.freeMoneyCost());
    }

    /** The structure's template as the builders get it (front south); null if unknown. */
    static CompoundTag template(ServerLevel level, String key) {
        WorkerStructureProvider.Chosen c = WorkerStructureProvider.resolveForRoad(level, null, key, Direction.SOUTH);
        return c != null ? c.nbt : null;
    }

    /** The player's selection in its own dimension, or null. */
    static StructureSelection.Box selection(ServerPlayer sp) {
        StructureSelection.Box box = StructureSelection.of(sp);
        // A box recorded in another dimension is ignored, so its corners are never read from this
        // player's level.
        return box != null && box.dimension == sp.m_9236_().m_46472_() ? box : null;
    }

    /** A build site for the template whose origin is at pos (front south), not yet started. */
    static BuildArea site(ServerLevel level, BlockPos pos, CompoundTag nbt) {
        BuildArea ba = ModEntityTypes.BUILDAREA.get().m_20615_(level);
        // x and z are offset by 0.5 to the block's centre; y is used as given.
        ba.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0f, 0f);
        // Size comes from the template's width, height and depth ints. capture writes these same
        // keys, so captured boxes and stored templates are sized alike.
        ba.setWidthSize(nbt.m_128451_("width"));
        ba.setHeightSize(nbt.m_128451_("height"));
        ba.setDepthSize(nbt.m_128451_("depth"));
        ba.setFacing(Direction.SOUTH);
        ba.setStructureNBT(nbt);
        return ba;
    }

    /** What building the template costs, billed as the builders bill it. */
    static FamilyBill bill(ServerLevel level, CompoundTag nbt) {
        // The site is built at a fixed position from the packed value 0L, not at the player's
        // position. The cost therefore depends only on the template.
        List<ItemStack> items = site(level, BlockPos.m_122022_(0L), nbt).getRequiredMaterials(nbt);
        // MATERIALS_ENABLED chooses between splitBill and legacyBill, so toggling it changes every
        // row's cost and the selection's cost.
        return VRConfig.COMMON.MATERIALS_ENABLED.get() ? BuildMaterials.splitBill(items) : BuildMaterials.legacyBill(items);
    }

    /** The box's blocks as a template (size plus non-air cells {x, y, z, block, state}); null if too large. */
    static CompoundTag capture(ServerLevel level, StructureSelection.Box box) {
        // lo holds the smallest x, y and z of the two corners, so the loops can count upward from
        // it whichever corner was set first.
        BlockPos lo = new BlockPos(Math.min(box.a.m_123341_(), box.b.m_123341_()), Math.min(box.a.m_123342_(), box.b.m_123342_()),
                Math.min(box.a.m_123343_(), box.b.m_123343_()));
        // Sizes are inclusive: corners at x=2 and x=5 give w=4.
        int w = Math.abs(box.a.m_123341_() - box.b.m_123341_()) + 1, h = Math.abs(box.a.m_123342_() - box.b.m_123342_()) + 1,
                d = Math.abs(box.a.m_123343_() - box.b.m_123343_()) + 1;
        // The product is taken as long so a huge box cannot overflow int before the check. For
        // example, 65*64*64 = 266240 > 262144, which returns null.
        if ((long) w * h * d > MAX_VOLUME) return null;
        ListTag blocks = new ListTag();
        // Cell coordinates are relative to lo and run from 0 to size-1 on each axis.
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) for (int z = 0; z < d; z++) {
            BlockState s = level.m_8055_(lo.m_7918_(x, y, z));
            // Air cells are skipped, so an all-air box yields a template with an empty blocks
            // list.
            if (s.m_60795_()) continue;
            CompoundTag state = NbtUtils.m_129202_(s), cell = new CompoundTag();
            cell.m_128405_("x", x); cell.m_128405_("y", y); cell.m_128405_("z", z);
            // The block name is copied out of the state tag's Name string and stored beside the
            // full state tag.
            cell.m_128359_("block", state.m_128461_("Name"));
            cell.m_128365_("state", state);
            blocks.add(cell);
        }
        CompoundTag t = new CompoundTag();
        t.m_128405_("width", w); t.m_128405_("height", h); t.m_128405_("depth", d);
        t.m_128365_("blocks", blocks);
        return t;
    }

    public void encode(FriendlyByteBuf buf) {
        // Each row is written as key, saved, verified, units, points; decode's lambda reads them
        // back in that order.
        Marker.writeList(buf, rows, (r, b) -> {
            b.m_130070_(r.key()); b.writeBoolean(r.saved()); b.writeBoolean(r.verified()); b.writeInt(r.units()); b.writeInt(r.points());
        });
        // The selection fields follow the rows, so the whole row list must be read before them.
        buf.m_130070_(selection); buf.writeInt(selectionUnits); buf.writeInt(selectionPoints);
    }

    public static S2CStructureEditorData decode(FriendlyByteBuf buf) {
        List<Row> rows = Marker.readList(buf, b -> new Row(b.m_130277_(), b.readBoolean(), b.readBoolean(), b.readInt(), b.readInt()));
        // Arguments are evaluated left to right, so the string is read before the two ints,
        // matching encode.
        return new S2CStructureEditorData(rows, buf.m_130277_(), buf.readInt(), buf.readInt());
    }

    public static void handle(S2CStructureEditorData msg, Supplier<NetworkEvent.Context> ctxSup) { Marker.onClient(ctxSup, () -> VrClient.accept(msg)); }
}
