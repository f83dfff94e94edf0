/*
 * Carries one change to the client's copy of the channel list. RESET has an empty id and no data,
 * PUT has a channel's id and its saved NBT, and REMOVE has only the id. encode writes op, id and
 * tag in that order, and decode reads them back the same way. The client then passes the record to
 * ClientChannels.apply.
 */
package dev.braberix.net;

import dev.braberix.channel.Channel;
import dev.braberix.client.ClientChannels;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Servidor → Cliente: sync dos canais. Op PUT/REMOVE/RESET; um op desconhecido vira PUT. */
public record S2CChannelSync(Op op, String id, @Nullable CompoundTag data) {
    /**
     * The ordinal is the byte sent on the wire, so reordering these constants changes what each
     * received byte means.
     */
    public enum Op { RESET, PUT, REMOVE }

    public static S2CChannelSync reset() { return new S2CChannelSync(Op.RESET, "", null); }
    public static S2CChannelSync put(Channel c) { return new S2CChannelSync(Op.PUT, c.id, c.save(new CompoundTag())); }
    public static S2CChannelSync removed(String id) { return new S2CChannelSync(Op.REMOVE, id, null); }

    public static void encode(S2CChannelSync m, FriendlyByteBuf b) {
        b.writeByte(m.op.ordinal());
        // The 24 here is repeated in decode; the two must stay equal.
        b.m_130072_(m.id, 24);
        b.m_130079_(m.data);
    }

    public static S2CChannelSync decode(FriendlyByteBuf b) {
        int op = b.readByte();
        // readByte is signed, so a stray value such as -1 or 5 is possible; either one falls back
        // to PUT instead of failing the read.
        Op o = op >= 0 && op < Op.values().length ? Op.values()[op] : Op.PUT;
        return new S2CChannelSync(o, b.m_130136_(24), b.m_130260_());
    }

    public static void handle(S2CChannelSync m, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientChannels.apply(m));
    }
}
