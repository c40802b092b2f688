/*
 * Places a plot's building without a builder. tryBuildStructure finds the faction's plan and plot
 * whose anchor matches the position. It picks the structure through resolve, or through the
 * provider's own choice when no plot matches. It then checks for water, creates a build area,
 * charges the village through pay and hands the job to BuildStructureScheduler. A failing step
 * returns false and nothing is queued. A planned plot that would stand in water is also marked
 * built, so it is not tried again.
 */
package com.example.villagerecruits.structures;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.VillageConstructionSpend;
import com.example.villagerecruits.economy.materials.FamilyBill;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.workers.BuildMaterials;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;
import com.talhanation.workers.entities.workarea.BuildArea;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/** Buildings placed without builders (CONSTRUCTION_ENABLED off), and where a plot's building stands. */
public final class VillageBuildingManager {

    private VillageBuildingManager() {
    }

    /** Pays for and queues the plot's planned structure at pos; false = not now (unpaid, or skipped in water). */
    public static boolean tryBuildStructure(ServerLevel level, String factionId, BlockPos pos) {
        VillageFaction f = VillageFactionManager.getFaction(factionId);
        // Returns false for an unknown faction, a null position or an unloaded chunk at pos,
        // before any plan is searched.
        if (f == null || pos == null || !level.m_46749_(pos)) return false;
        CityPlan plan = null;
        Plot plot = null;
        // Plots match on x and z only; height is ignored. The loop has no break, so if several of
        // the faction's plots share the column, the last one found wins, together with its plan.
        for (CityPlan cp : CityPlanManager.getAll().values()) {
            if (!factionId.equals(cp.factionId)) continue;
            for (Plot p : cp.plots) {
                if (p.anchor != null && p.anchor.m_123341_() == pos.m_123341_() && p.anchor.m_123343_() == pos.m_123343_()) {
                    plan = cp;
                    plot = p;
                }
            }
        }
        // Without a matching plot, the provider chooses a structure for the bare position. The
        // scheduler then gets the faction's main centre instead of a plan centre.
        WorkerStructureProvider.Chosen chosen = plot != null ? resolve(level, plot) : WorkerStructureProvider.choose(level, pos);
        if (chosen == null) return false;
        if (VillageBuilderManager.wouldPlaceInWater(level, factionId, pos, chosen)) {
            if (plot != null) { // skipped for good, as the builder does
                plot.built = true;
                CityPlanManager.setDirty(level);
            }
            return false;
        }
        BuildArea area = VillageBuilderManager.createPositionedBuildArea(level, factionId, pos, chosen);
        if (area == null) return false;
        // The bill is made from the area's required materials for the chosen template, so payment
        // can only be taken once a build area exists.
        if (!pay(level, f, area.getRequiredMaterials(chosen.nbt))) return false;
        BuildStructureScheduler.enqueue(level, factionId, plan != null ? plan.center : f.center, pos, chosen, area);
        return true;
    }

    /** Charges block items to the village (family units and build points, as the builder bills); false = cannot pay. */
    public static boolean pay(ServerLevel level, VillageFaction f, List<ItemStack> items) {
        // MATERIALS_ENABLED decides how the items are split into a bill, by material family or the
        // legacy way. Both give a bill with a free-money cost.
        FamilyBill bill = VRConfig.COMMON.MATERIALS_ENABLED.get() ? BuildMaterials.splitBill(items) : BuildMaterials.legacyBill(items);
        // Materials are checked, then money is checked, then money is spent. Because of the
        // short-circuit, spending runs only when both checks pass.
        if (!VillageMaterialStock.canAfford(f, bill) || !VillageConstructionSpend.canAfford(f, bill.freeMoneyCost())
                || !VillageConstructionSpend.spend(level, f, bill.freeMoneyCost())) return false;
        if (VillageMaterialStock.spend(level, f, bill)) return true;
        // The materials could not be taken after the money was, so the money is refunded and the
        // village ends up charged nothing.
        VillageConstructionSpend.refund(level, f, bill.freeMoneyCost());
        return false;
    }

    /** The plot's planned structure turned to face its road, on the road's height (groundOverride). */
    public static WorkerStructureProvider.Chosen resolve(ServerLevel level, Plot plot) {
        BlockPos rc = plot.roadConnect;
        // The template is turned toward the plot's street, using the direction VillageAutoBuilder
        // reports for the plot.
        WorkerStructureProvider.Chosen c = WorkerStructureProvider.resolveForRoad(level, plot.anchor, plot.structureKey,
                VillageAutoBuilder.roadDirectionOf(plot));
        // The surface height is read only when the road connection's chunk is loaded. Block x and
        // z shifted right by four give chunk coordinates, e.g. x 37 gives chunk 2 and x -1 gives
        // chunk -1. Otherwise groundOverride keeps whatever resolveForRoad set.
        if (c != null && rc != null && level.m_7232_(rc.m_123341_() >> 4, rc.m_123343_() >> 4)) {
            c.groundOverride = RoadGround.surfaceYNoTrees(level, rc.m_123341_(), rc.m_123343_());
        }
        return c;
    }
}
