// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;

/** A logged-in player; the chat it receives is kept and printed on the console. */
public class ServerPlayer extends Player {

    public static final EntityType<ServerPlayer> TYPE = EntityType.register("minecraft:player", (t, l) -> null,
            MobCategory.MISC, 0.6f, 1.8f);

    private final MinecraftServer server;
    private int permissionLevel;
    private final List<Component> received = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(TYPE, level, profile);
        this.server = server;
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    @Override
    protected int getPermissionLevel() {
        return permissionLevel;
    }

    /** sendSystemMessage: kept, and printed as plain text with its click commands. */
    @Override
    public void m_213846_(Component message) {
        received.add(message);
        server.printChat(this, message);
    }

    /** Every message the player received, oldest first. */
    public List<Component> receivedMessages() {
        return received;
    }

    /** Dying players come back at the spawn point with full health. */
    @Override
    protected void afterDeath() {
        setHealth(getMaxHealth());
        m_6021_(0.5, m_9236_().m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5);
    }
}
