package com.example.villagerecruits.economy.materials;

import java.util.EnumMap;
import java.util.Map;

/** A build's cost: family units paid from the material stock plus a build-point ("money") part. */
public final class FamilyBill {

    public final Map<ResourceFamily, Integer> units = new EnumMap<>(ResourceFamily.class);
    private int money;

    /** Adds units of one family (accumulates). */
    public void add(ResourceFamily family, int units) {
        if (family != null && units > 0) this.units.merge(family, units, Integer::sum);
    }

    /** Adds build points to the money part. */
    public void addMoney(int points) {
        if (points > 0) money += points;
    }

    public int totalUnits() {
        int n = 0;
        for (int v : units.values()) n += v;
        return n;
    }

    public int freeMoneyCost() {
        return money;
    }

    /** No units and no money. */
    public boolean isEmpty() {
        return totalUnits() <= 0 && money <= 0;
    }
}
