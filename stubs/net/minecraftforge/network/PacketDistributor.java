// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

// Picks who receives a server-to-client message.
public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT);

    private final NetworkDirection direction;

    private PacketDistributor(NetworkDirection direction) {
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(direction, input);
    }

    // A direction plus the receiver, looked up at send time.
    public static class PacketTarget {
        private final NetworkDirection direction;
        private final Supplier<?> input;

        PacketTarget(NetworkDirection direction, Supplier<?> input) {
            this.direction = direction;
            this.input = input;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        // The receiver (for PLAYER, the ServerPlayer).
        public Object getTarget() {
            return input.get();
        }
    }
}
