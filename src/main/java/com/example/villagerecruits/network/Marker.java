package com.example.villagerecruits.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** A /vr map village centre (relation to the viewer: 0 own, 1 enemy, 2 neutral, 3 ally); also the messages' shared helpers. */
public record Marker(BlockPos center, String factionId, int count, byte relation, boolean capital) {

    void encode(FriendlyByteBuf buf) {
        writePos(buf, center); buf.m_130070_(factionId); buf.m_130130_(count); buf.writeByte(relation); buf.writeBoolean(capital);
    }

    static Marker decode(FriendlyByteBuf buf) {
        return new Marker(readPos(buf), buf.m_130277_(), buf.m_130242_(), buf.readByte(), buf.readBoolean());
    }

    /** A block position as its packed long. */
    static void writePos(FriendlyByteBuf buf, BlockPos pos) { buf.writeLong(pos.m_121878_()); }

    static BlockPos readPos(FriendlyByteBuf buf) { return BlockPos.m_122022_(buf.readLong()); }

    /** A list as its size and then each element. */
    static <T> void writeList(FriendlyByteBuf buf, List<T> list, BiConsumer<T, FriendlyByteBuf> element) {
        buf.m_130130_(list.size());
        for (T t : list) element.accept(t, buf);
    }

    static <T> List<T> readList(FriendlyByteBuf buf, Function<FriendlyByteBuf, T> element) {
        int n = buf.m_130242_();
        List<T> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(element.apply(buf));
        return out;
    }

    /** Sends a server-to-client message to one player. */
    static void sendTo(ServerPlayer sp, Object msg) {
        VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), msg);
    }

    /** Handles a client-to-server message: its work runs on the server thread with the sender (null if none). */
    static void onServer(Supplier<NetworkEvent.Context> ctxSup, Consumer<ServerPlayer> work) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sp = ctx.getSender();
        ctx.enqueueWork(() -> work.accept(sp));
        ctx.setPacketHandled(true);
    }

    /** Handles a server-to-client message: its work runs on the client. */
    static void onClient(Supplier<NetworkEvent.Context> ctxSup, Runnable work) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> work));
        ctx.setPacketHandled(true);
    }
}
