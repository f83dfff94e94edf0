/*
 * Carries a change to a screen's access rules from client to server for a player holding MANAGE:
 * setting the access mode, trusting an online player by name, or removing a trusted player by id.
 * The three factories fill the fields an op does not use. Encode and decode keep one field order.
 * handle applies the op inside the callback given to ServerGuard.run.
 */
package dev.braberix.net;

import dev.braberix.screen.AccessMode;
import dev.braberix.security.Permissions;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** The owner adjusting who else can touch the screen. {@code MANAGE} permission. */
public record C2SAccessEdit(BlockPos pos, Op op, AccessMode mode, String name, UUID id) {

    /**
     * Ops travel as their ordinal in one byte, so reordering these constants changes what sent
     * bytes mean; decode turns any unknown byte into SET_MODE.
     */
    public enum Op { SET_MODE, ADD_TRUSTED, REMOVE_TRUSTED }

    /**
     * Filler id sent by SET_MODE and ADD_TRUSTED; handle reads the id only for REMOVE_TRUSTED.
     */
    private static final UUID NIL = new UUID(0, 0);

    public static C2SAccessEdit setMode(BlockPos pos, AccessMode mode) {
        return new C2SAccessEdit(pos, Op.SET_MODE, mode, "", NIL);
    }

    public static C2SAccessEdit add(BlockPos pos, String name) {
        // The mode is filler here, since handle uses the mode only for SET_MODE; the name is
        // resolved to a player on the server.
        return new C2SAccessEdit(pos, Op.ADD_TRUSTED, AccessMode.SO_CONTROLE, name, NIL);
    }

    public static C2SAccessEdit remove(BlockPos pos, UUID id) {
        return new C2SAccessEdit(pos, Op.REMOVE_TRUSTED, AccessMode.SO_CONTROLE, "", id);
    }

    public static void encode(C2SAccessEdit message, FriendlyByteBuf buf) {
        buf.m_130064_(message.pos);
        buf.writeByte(message.op.ordinal());
        buf.writeByte(message.mode.ordinal());
        // The name uses the same bound of 16 here and in decode, and the field order must match
        // decode exactly.
        buf.m_130072_(message.name, 16);
        buf.m_130077_(message.id);
    }

    public static C2SAccessEdit decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        int op = buf.readByte();
        // A byte read back as negative, or past the last op, falls back to SET_MODE.
        Op o = op >= 0 && op < Op.values().length ? Op.values()[op] : Op.SET_MODE;
        return new C2SAccessEdit(pos, o, AccessMode.byIndex(buf.readByte()),
                buf.m_130136_(16), buf.m_130259_());
    }

    public static void handle(C2SAccessEdit message, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        ServerGuard.run(p, message.pos, Permissions.Need.MANAGE, ServerGuard.Rate.EDIT, be -> {
            switch (message.op) {
                case SET_MODE -> {
                    be.setAccessMode(message.mode);
                    S2CFeedback.send(p, true, "braberix.msg.saved");
                }
                case ADD_TRUSTED -> {
                    // A name that finds no player is reported as offline; addTrusted returning
                    // false is reported as a full trusted list.
                    ServerPlayer target = p.f_8924_.m_6846_().m_11255_(message.name);
                    if (target == null) {
                        S2CFeedback.send(p, false, "braberix.msg.player_offline", message.name);
                    } else if (be.addTrusted(target.m_20148_(), target.m_36316_().getName())) {
                        S2CFeedback.send(p, true, "braberix.msg.trusted_added",
                                target.m_36316_().getName());
                    } else {
                        S2CFeedback.send(p, false, "braberix.msg.trusted_full");
                    }
                }
                // Removal sends no feedback message, unlike the other two ops.
                case REMOVE_TRUSTED -> be.removeTrusted(message.id);
            }
        });
    }
}
