// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits;

import com.talhanation.recruits.init.ModEntityTypes;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** The Recruits mod, loaded by the server as Forge loads it: registers its entity types. */
@Mod("recruits")
public class Main {

    public Main(FMLJavaModLoadingContext context) {
        ModEntityTypes.ENTITY_TYPES.register(context.getModEventBus());
    }
}
