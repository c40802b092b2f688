// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers;

import com.talhanation.workers.init.ModEntityTypes;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** The Workers mod, loaded by the server as Forge loads it: registers its workers and work areas. */
@Mod("workers")
public class Main {

    public Main(FMLJavaModLoadingContext context) { ModEntityTypes.ENTITY_TYPES.register(context.getModEventBus()); }
}
