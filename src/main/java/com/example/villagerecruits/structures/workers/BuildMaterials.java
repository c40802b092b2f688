package com.example.villagerecruits.structures.workers;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.FamilyBill;
import com.example.villagerecruits.structures.production.ProductionYields;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** A build's bill from its block items: family units from the stock, everything else in build points. */
public final class BuildMaterials {

    private BuildMaterials() {
    }

    /** Family items (logs, planks, stone, sand, wool...) as units; other items priced in build points. */
    public static FamilyBill splitBill(List<ItemStack> materials) {
        return bill(materials, true);
    }

    /** Materials off: every item priced in build points. */
    public static FamilyBill legacyBill(List<ItemStack> materials) {
        return bill(materials, false);
    }

    /** One item that is no family unit costs what one missing unit costs (FAMILY_UNIT_MONEY_VALUE). */
    private static FamilyBill bill(List<ItemStack> materials, boolean families) {
        FamilyBill bill = new FamilyBill();
        int priced = 0;
        for (ItemStack s : materials) {
            if (s == null || s.m_41619_()) continue;
            ProductionYields.Value v = ProductionYields.classify(s);
            if (families && v.kind == ProductionYields.Kind.FAMILY) bill.add(v.family, ProductionYields.unitsOf(s));
            else priced += s.m_41613_();
        }
        bill.addMoney((int) Math.ceil(priced * VRConfig.COMMON.FAMILY_UNIT_MONEY_VALUE.get()));
        return bill;
    }
}
