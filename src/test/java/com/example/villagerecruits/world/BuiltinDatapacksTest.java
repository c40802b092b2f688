package com.example.villagerecruits.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoader;

class BuiltinDatapacksTest {

    @AfterEach
    void reset() {
        ModLoader.reset();
    }

    @Test
    void serverDataGetsTheTwoOptInPacksClientResourcesNone() {
        // As VillageRecruitsMod's constructor does: the handler class on the mod's own bus.
        IEventBus modBus = ModLoader.addMod("village_recruits", BuiltinDatapacks.class);
        modBus.register(BuiltinDatapacks.class);
        List<Pack> data = new ArrayList<>();
        List<Pack> resources = new ArrayList<>();
        ModLoader.postModBusEvent(new AddPackFindersEvent(PackType.SERVER_DATA, src -> src.loadPacks(data::add)));
        ModLoader.postModBusEvent(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, src -> src.loadPacks(resources::add)));
        assertEquals(List.of("village_recruits:replace_villages", "village_recruits:no_natural_villages"),
                data.stream().map(Pack::getId).toList());
        assertEquals("VR: Replace All Villages", data.get(0).getTitle().getString());
        assertEquals("VR: No Natural Villages", data.get(1).getTitle().getString());
        for (Pack p : data) {
            assertFalse(p.getPackSource().shouldAddAutomatically());
            assertEquals(Pack.Position.TOP, p.getDefaultPosition());
        }
        assertTrue(data.get(1).open().hasFile("data/minecraft/worldgen/structure_set/villages.json"));
        assertTrue(resources.isEmpty());
    }
}
