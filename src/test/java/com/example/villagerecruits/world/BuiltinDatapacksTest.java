package com.example.villagerecruits.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;

import net.minecraft.server.packs.repository.Pack;

class BuiltinDatapacksTest {

    @Test
    void serverDataGetsTheTwoOptInPacksClientResourcesNone(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            List<Pack> data = s.server.getDataPacks();
            assertEquals(List.of("village_recruits:replace_villages", "village_recruits:no_natural_villages"),
                    data.stream().map(Pack::getId).toList());
            assertEquals("VR: Replace All Villages", data.get(0).getTitle().getString());
            assertEquals("VR: No Natural Villages", data.get(1).getTitle().getString());
            for (Pack p : data) {
                assertFalse(p.getPackSource().shouldAddAutomatically());
                assertEquals(Pack.Position.TOP, p.getDefaultPosition());
            }
            assertTrue(data.get(1).open().hasFile("data/minecraft/worldgen/structure_set/villages.json"));
            assertTrue(s.server.getResourcePacks().isEmpty());
        }
    }
}
