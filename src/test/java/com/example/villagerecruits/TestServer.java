package com.example.villagerecruits;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Boots the stand-in server on a world folder with one operator player and drives its console. */
public final class TestServer implements AutoCloseable {

    public final MinecraftServer server;
    public final ServerPlayer player;
    private final Main console;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public TestServer(Path worldDir) {
        // Auto-flush is on, and the server output and the console share this one buffer, so run()
        // sees both.
        PrintStream ps = new PrintStream(out, true, StandardCharsets.UTF_8);
        server = new MinecraftServer(worldDir);
        server.setOutput(ps);
        server.start();
        // Level 4 is the operator level; EditorsTest lowers it to 0 to check that orders are then
        // refused.
        player = server.login("Tester", 4);
        console = new Main(server, player, ps);
    }

    /** Runs console lines and returns what they printed. */
    public String run(String... lines) {
        // Each call returns only the text printed by its own lines, and earlier unread output is
        // dropped.
        out.reset();
        for (String line : lines) {
            console.handle(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs console lines as another player (the console's `as` verb) and returns what they printed. */
    public String runAs(ServerPlayer p, String... lines) {
        out.reset();
        for (String line : lines) {
            // Every line is sent through the console's `as` verb under the player's name, so it
            // runs as that player and not as the operator.
            console.handle("as " + p.m_36316_().getName() + " " + line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The online player of that name, logged in by the console's `as` verb on first use. */
    public ServerPlayer player(String name) {
        // A harmless `as` line logs the player in if they are not online; orElseThrow fails the
        // test if no player of that name is online afterwards.
        run("as " + name + " inventory");
        return server.m_6846_().m_11314_().stream().filter(p -> p.m_36316_().getName().equals(name)).findFirst().orElseThrow();
    }

    public ServerLevel level() {
        return server.overworld();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
        }
    }

    /** Creates an entity of a type at a block position and adds it to the level. */
    public <T extends Entity> T spawn(EntityType<T> type, BlockPos pos) {
        T e = type.m_20615_(level());
        // The +0.5 on the first and third coordinates stands the entity in the middle of the block
        // instead of on its corner.
        e.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);
        level().m_7967_(e);
        return e;
    }

    @Override
    public void close() {
        // Tests open this with try-with-resources, so a world folder is released before the next
        // TestServer reopens it.
        server.stop();
    }
}
