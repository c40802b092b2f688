/*
 * Checks that a fresh test server offers exactly two built-in data packs and no resource packs.
 * The two packs must come in a fixed order with fixed display titles and sit at Pack.Position.TOP.
 * The second pack must carry a file at the vanilla villages structure set path.
 */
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
            // The list comparison fails if the two ids are swapped or if a third data pack
            // appears, so both order and count are fixed here.
            assertEquals(List.of("village_recruits:replace_villages", "village_recruits:no_natural_villages"),
                    data.stream().map(Pack::m_10446_).toList());
            assertEquals("VR: Replace All Villages", data.get(0).m_10429_().getString());
            assertEquals("VR: No Natural Villages", data.get(1).m_10429_().getString());
            for (Pack p : data) {
                assertFalse(p.m_10453_().m_245251_());
                assertEquals(Pack.Position.TOP, p.m_10451_());
            }
            // Index 1 is the pack the previous assertions showed is titled No Natural Villages.
            assertTrue(data.get(1).m_10445_().hasFile("data/minecraft/worldgen/structure_set/villages.json"));
            assertTrue(s.server.getResourcePacks().isEmpty());
        }
    }
}
