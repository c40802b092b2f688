/*
 * Keeps the latest merchant snapshot from the server in a shared volatile field that
 * MerchantScreen reads on every frame and click, and opens a new MerchantScreen when the message
 * asks for it.
 */
package com.example.villagerecruits.client.merchant;

import com.example.villagerecruits.network.S2CMerchantData;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Holds the last-received merchant snapshot for MerchantScreen. */
@OnlyIn(Dist.CLIENT)
public final class MerchantClient {
    public static volatile S2CMerchantData view = null;

    private MerchantClient() {}

    public static void accept(S2CMerchantData msg) {
        view = msg;
        Minecraft mc = Minecraft.m_91087_();
        // Without the open flag, the message only replaces the data that an already shown screen
        // reads.
        if (msg.open) {
            mc.m_91152_(new MerchantScreen());
        }
    }
}
