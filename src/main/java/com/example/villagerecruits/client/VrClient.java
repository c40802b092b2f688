package com.example.villagerecruits.client;

import com.example.villagerecruits.network.S2CEditorResult;
import com.example.villagerecruits.network.S2CFactionEditorData;
import com.example.villagerecruits.network.S2CMarkerData;
import com.example.villagerecruits.network.S2CMaterialsData;
import com.example.villagerecruits.network.S2COverviewData;
import com.example.villagerecruits.network.S2CStructureEditorData;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Holds the last data of the /vr panel and the two editors, and opens or refreshes their screens. */
@OnlyIn(Dist.CLIENT)
public final class VrClient {
    public static volatile S2COverviewData overview = null;
    public static volatile S2CMaterialsData materials = null;
    public static volatile S2CMarkerData markers = null;
    public static volatile S2CFactionEditorData factions = null;
    public static volatile S2CStructureEditorData structures = null;
    /** The last editor answer. */
    public static volatile S2CEditorResult result = null;

    private VrClient() {}

    /** The overview opens the panel. */
    public static void accept(S2COverviewData msg) {
        overview = msg;
        show(VrPanelScreen.class, VrPanelScreen::new, true);
    }

    public static void accept(S2CMaterialsData msg) {
        materials = msg;
        show(VrPanelScreen.class, VrPanelScreen::new, false);
    }

    public static void accept(S2CMarkerData msg) {
        markers = msg;
        show(VrPanelScreen.class, VrPanelScreen::new, false);
    }

    public static void accept(S2CFactionEditorData msg) {
        factions = msg;
        show(FactionEditorScreen.class, FactionEditorScreen::new, true);
    }

    public static void accept(S2CStructureEditorData msg) {
        structures = msg;
        show(StructureEditorScreen.class, StructureEditorScreen::new, true);
    }

    public static void accept(S2CEditorResult msg) {
        result = msg;
    }

    /** Rebuilds the open screen of that type; else opens a new one if asked to. */
    private static void show(Class<? extends VrScreen> type, Supplier<VrScreen> make, boolean open) {
        Minecraft mc = Minecraft.m_91087_();
        if (type.isInstance(mc.f_91080_)) ((VrScreen) mc.f_91080_).refresh();
        else if (open) {
            result = null;     // a new editor starts without the last one's answer
            mc.m_91152_(make.get());
        }
    }
}
