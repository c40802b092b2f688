// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    private NetworkEvent() {
    }

    // What a message handler knows about the delivery.
    public static class Context {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        // The sending player for client-to-server messages, else null.
        public ServerPlayer getSender() {
            return sender;
        }

        // Network and main thread are one here: the work runs at once.
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            runnable.run();
            return CompletableFuture.completedFuture(null);
        }

        // Delivery is in-process: there is nobody to acknowledge to.
        public void setPacketHandled(boolean packetHandled) {
        }
    }
}
