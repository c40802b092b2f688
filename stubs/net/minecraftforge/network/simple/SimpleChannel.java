// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

// A channel delivered in-process: encode into a buffer, decode it, call the handler.
public class SimpleChannel {
    // The player of this process's client; the stand-in server sets it at login.
    public static volatile Supplier<ServerPlayer> localPlayer = () -> null;

    private record Registration<M>(Class<M> type, int id, NetworkDirection direction,
                                   BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                   BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    private final ResourceLocation name;
    private final Map<Integer, Registration<?>> byId = new HashMap<>();
    private final Map<Class<?>, Registration<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    // Server to client: delivered when the target is this process's player (or no player is known).
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        // Forge sends the message over the network to the target clients; here it is encoded,
        // decoded and handled at once in this process, and dropped when a local player is known
        // and the target is another player.
        Object receiver = Objects.requireNonNull(target.getTarget(), "no receiver for " + message);
        ServerPlayer local = localPlayer.get();
        if (local != null && receiver != local) {
            return; // that player's client is not in this process
        }
        deliver(message, target.getDirection(), null);
    }

    // Client to server: the sender is this process's player.
    public <MSG> void sendToServer(MSG message) {
        deliver(message, NetworkDirection.PLAY_TO_SERVER, localPlayer.get());
    }

    // Number of message classes registered on this channel.
    public synchronized int registeredCount() {
        return byId.size();
    }

    // Stand-in only: forgets every registered message.
    public synchronized void clear() {
        byId.clear();
        byType.clear();
    }

    private synchronized void add(Registration<?> reg) {
        if (byId.containsKey(reg.id())) {
            throw new IllegalStateException(name + ": message id " + reg.id() + " is already taken by " + byId.get(reg.id()).type().getName());
        }
        if (byType.containsKey(reg.type())) {
            throw new IllegalStateException(name + ": message class " + reg.type().getName() + " is already registered");
        }
        byId.put(reg.id(), reg);
        byType.put(reg.type(), reg);
    }

    private synchronized Registration<?> byType(Class<?> type) {
        Registration<?> reg = byType.get(type);
        if (reg == null) {
            throw new IllegalArgumentException(name + ": message class " + type.getName() + " is not registered");
        }
        return reg;
    }

    private synchronized Registration<?> byId(int id) {
        Registration<?> reg = byId.get(id);
        if (reg == null) {
            throw new IllegalStateException(name + ": unknown message id " + id);
        }
        return reg;
    }

    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Registration<?> reg = byType(message.getClass());
        if (reg.direction() != direction) {
            throw new IllegalStateException(name + ": " + reg.type().getName() + " is registered for "
                    + reg.direction() + ", not " + direction);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.m_130130_(reg.id());
        encode(reg, message, buf);
        handle(byId(buf.m_130242_()), buf, sender);
    }

    private static <M> void encode(Registration<M> reg, Object message, FriendlyByteBuf buf) {
        reg.encoder().accept(reg.type().cast(message), buf);
    }

    private static <M> void handle(Registration<M> reg, FriendlyByteBuf buf, ServerPlayer sender) {
        M decoded = reg.decoder().apply(buf);
        // Forge runs the handler on the network thread with the connection's context; here it runs
        // at once on the sending caller's thread, and the context holds only the sender.
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        reg.consumer().accept(decoded, () -> context);
    }

    // Collects the codec and handler of one message class.
    public static class MessageBuilder<MSG> {
        private final SimpleChannel channel;
        private final Class<MSG> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<MSG, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, MSG> decoder;
        private BiConsumer<MSG, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<MSG> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<MSG> encoder(BiConsumer<MSG, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<MSG> decoder(Function<FriendlyByteBuf, MSG> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<MSG> consumerNetworkThread(BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = handler;
            return this;
        }

        public void add() {
            if (id < 0 || encoder == null || decoder == null || consumer == null) {
                throw new IllegalStateException("Message " + type.getName() + " needs an id >= 0, an encoder, a decoder and a handler");
            }
            channel.add(new Registration<>(type, id, direction, encoder, decoder, consumer));
        }
    }
}
