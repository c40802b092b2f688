// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where, and with which permission level. */
public class CommandSourceStack {

    private final CommandSource output;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final Entity entity;

    public CommandSourceStack(CommandSource output, Vec3 position, ServerLevel level, int permission, Entity entity) {
        this.output = output;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.entity = entity;
    }

    /** The source of a player's commands. */
    public static CommandSourceStack of(ServerPlayer player) {
        return new CommandSourceStack(player, player.m_20182_(), player.m_284548_(),
                player.m_20310_(4) ? 4 : player.m_20310_(2) ? 2 : 0, player);
    }

    /** getEntity (null for the console) */
    public Entity m_81373_() {
        return entity;
    }

    /** getLevel */
    public ServerLevel m_81372_() {
        return level;
    }

    /** getPosition */
    public Vec3 m_81371_() {
        return position;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permission >= level;
    }

    /** sendFailure: a red message to the source. */
    public void m_81352_(Component message) {
        output.m_213846_(Component.m_237113_("").m_7220_(message).m_130940_(ChatFormatting.RED));
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        output.m_213846_(message.get());
    }
}
