package dev.braberix.net;

import dev.braberix.block.TapeActions;
import dev.braberix.security.Permissions;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Operações da fita na tela: ejetar ({@link #EJECT}) ou os controles do USB
 * ({@link #USB_PLAY}, {@link #USB_RESUME}, {@link #USB_MENU}, {@link #USB_PAGE}).
 */
public record C2STapeOp(BlockPos pos, int op, int value) {

    /**
     * These codes are the wire format, sent as one byte. Renumbering them breaks compatibility
     * with existing clients.
     */
    public static final int EJECT = 0;
    public static final int USB_PLAY = 1;
    public static final int USB_RESUME = 2;
    public static final int USB_MENU = 3;
    public static final int USB_PAGE = 4;

    /**
     * The short form is an eject with value 0.
     */
    public C2STapeOp(BlockPos pos) {
        this(pos, EJECT, 0);
    }

    public static void encode(C2STapeOp m, FriendlyByteBuf b) {
        b.m_130064_(m.pos);
        b.writeByte(m.op);
        b.m_130130_(m.value);
    }

    public static C2STapeOp decode(FriendlyByteBuf b) {
        // op is not range-checked on read. Any value other than EJECT, known or not, is routed to
        // usb under CONTROL permission.
        return new C2STapeOp(b.m_130135_(), b.readByte(), b.m_130242_());
    }

    public static void handle(C2STapeOp m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        // ejetar só exige ver a tela; as operações do USB exigem controle
        if (m.op == EJECT)
            ServerGuard.run(p, m.pos, Permissions.Need.VIEW, ServerGuard.Rate.EDIT,
                    be -> TapeActions.eject(p, be));
        else
            ServerGuard.run(p, m.pos, Permissions.Need.CONTROL, ServerGuard.Rate.CONTROL,
                    be -> TapeActions.usb(p, be, m.op, m.value));
    }
}
