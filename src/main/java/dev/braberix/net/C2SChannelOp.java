/*
 * Carries channel requests from a screen to the server: creating a named channel, tuning the
 * screen to a channel or off it, zapping in a direction, changing a channel's access mode, or
 * deleting it. Factories fill unused fields with empty strings, zero or null. handle checks only
 * VIEW at the screen through ServerGuard.run and passes each op to ChannelActions. SET_MODE and
 * DELETE name the channel by id and do not pass the screen.
 */
package dev.braberix.net;

import dev.braberix.screen.AccessMode;
import dev.braberix.screen.MediaProgram;
import dev.braberix.security.Permissions;
import dev.braberix.server.ChannelActions;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Tune in, zap, and create/tune/delete/access-mode of named channels (see {@link dev.braberix.server.ChannelActions}). */
public record C2SChannelOp(BlockPos pos, Op op, String id, String name, int arg,
                           @Nullable MediaProgram.Edit edit) {

    /**
     * Sent as the ordinal in one byte; an unknown byte decodes as TUNE, so reordering constants
     * changes what sent ops mean.
     */
    public enum Op { CREATE, TUNE, UNTUNE, ZAP, SET_MODE, DELETE }

    public static C2SChannelOp create(BlockPos pos, String name) {
        return new C2SChannelOp(pos, Op.CREATE, "", name, 0, null);
    }

    public static C2SChannelOp tune(BlockPos pos, String channelId) {
        return new C2SChannelOp(pos, Op.TUNE, channelId, "", 0, null);
    }

    public static C2SChannelOp untune(BlockPos pos) {
        return new C2SChannelOp(pos, Op.UNTUNE, "", "", 0, null);
    }

    /**
     * arg carries the direction as given; any int is sent, and its sign or size is left to
     * ChannelActions.zap.
     */
    public static C2SChannelOp zap(BlockPos pos, int dir) {
        return new C2SChannelOp(pos, Op.ZAP, "", "", dir, null);
    }

    public static C2SChannelOp setMode(BlockPos pos, String channelId, AccessMode mode) {
        // For SET_MODE, arg holds the mode's ordinal, which handle turns back with
        // AccessMode.byIndex.
        return new C2SChannelOp(pos, Op.SET_MODE, channelId, "", mode.ordinal(), null);
    }

    public static C2SChannelOp delete(BlockPos pos, String channelId) {
        return new C2SChannelOp(pos, Op.DELETE, channelId, "", 0, null);
    }

    public static void encode(C2SChannelOp message, FriendlyByteBuf buf) {
        buf.m_130064_(message.pos);
        buf.writeByte(message.op.ordinal());
        // id and name use the bounds 24 and 32, and decode reads them with the same bounds in the
        // same order.
        buf.m_130072_(message.id, 24);
        buf.m_130072_(message.name, 32);
        buf.m_130130_(message.arg);
        // A presence flag goes before the optional edit, and decode reads the edit only when that
        // flag is true, so the two must stay in step.
        buf.writeBoolean(message.edit != null);
        if (message.edit != null) {
            message.edit.write(buf);
        }
    }

    public static C2SChannelOp decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        int op = buf.readByte();
        Op o = op >= 0 && op < Op.values().length ? Op.values()[op] : Op.TUNE;
        String id = buf.m_130136_(24);
        String name = buf.m_130136_(32);
        int arg = buf.m_130242_();
        MediaProgram.Edit edit = buf.readBoolean() ? MediaProgram.Edit.read(buf) : null;
        return new C2SChannelOp(pos, o, id, name, arg, edit);
    }

    public static void handle(C2SChannelOp message, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        ServerGuard.run(p, message.pos, Permissions.Need.VIEW, ServerGuard.Rate.EDIT, be -> {
            switch (message.op) {
                case CREATE -> ChannelActions.create(p, be, message.name);
                case TUNE -> ChannelActions.tune(p, be, message.id);
                case UNTUNE -> ChannelActions.untune(p, be);
                case ZAP -> ChannelActions.zap(p, be, message.arg);
                case SET_MODE -> ChannelActions.setMode(p, message.id,
                        AccessMode.byIndex(message.arg));
                case DELETE -> ChannelActions.delete(p, message.id);
            }
        });
    }
}
