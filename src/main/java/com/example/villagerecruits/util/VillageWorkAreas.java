package com.example.villagerecruits.util;

import com.talhanation.workers.entities.workarea.AbstractWorkAreaEntity;

/** Marks the work areas a village spawned, with a flag in their persistent data that survives reloads. */
public final class VillageWorkAreas {

    private VillageWorkAreas() {
    }

    private static final String TAG = "VR_VillageArea";

    public static void mark(AbstractWorkAreaEntity area) {
        if (area != null) area.getPersistentData().m_128379_(TAG, true);
    }

    public static boolean isVillageArea(AbstractWorkAreaEntity area) {
        return area != null && area.getPersistentData().m_128471_(TAG);
    }
}
