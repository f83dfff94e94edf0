package dev.braberix.net;

import dev.braberix.block.ScreenBlock;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.channel.Channel;
import dev.braberix.channel.ChannelManager;
import dev.braberix.screen.ControlAction;
import dev.braberix.security.Permissions;
import dev.braberix.server.ServerClock;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A playback or device control action on a screen, or on the channel the screen
 * is tuned to.
 */
public record C2SControl(BlockPos pos, ControlAction action, long value) {

    public static void encode(C2SControl message, FriendlyByteBuf buf) {
        buf.m_130064_(message.pos);
        buf.writeByte(message.action.ordinal());
        // value is sent as a long; each action reads it in its own way.
        buf.m_130103_(message.value);
    }

    public static C2SControl decode(FriendlyByteBuf buf) {
        return new C2SControl(buf.m_130135_(), ControlAction.byIndex(buf.readByte()), buf.m_130258_());
    }

    public static void handle(C2SControl message, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        // VIEW so para chegar ao bloco; {@code apply} confere a permissao de cada ato.
        ServerGuard.run(p, message.pos, Permissions.Need.VIEW,
                ServerGuard.Rate.CONTROL, be -> apply(p, be, message.action, message.value));
    }

    /**
     * Aplica {@code action} no {@code be}, conferindo a permissao de cada ato; com a tela
     * num canal, o transporte age sobre o programa do canal.
     */
    public static void apply(ServerPlayer p, ScreenBlockEntity be, ControlAction action, long value) {
        // Posicionar o aparelho exige EDIT.
        if (action == ControlAction.POSICAO) {
            // Positioning also needs the block entity to be in a level.
            if (be.m_58904_() != null && ServerGuard.allowed(p, be, Permissions.Need.EDIT)) {
                // Clamps value to 0..2, so 5 becomes 2 and -3 becomes 0.
                int qual = (int) Math.max(0, Math.min(2, value));
                // Blocks other than Caixa and Projetor ignore positioning.
                if (be.m_58900_().m_60734_() instanceof ScreenBlock.Caixa caixa) {
                    caixa.posicao(be.m_58904_(), be.m_58899_(), be.m_58900_(), qual, p);
                } else if (be.m_58900_().m_60734_() instanceof ScreenBlock.Projetor proj) {
                    proj.posicao(be.m_58904_(), be.m_58899_(), be.m_58900_(), qual, p);
                    // Refaz o foco; se mudou, avisa os clientes.
                    if (be.focar()) {
                        be.markUpdated();
                    }
                }
            }
            return;
        }
        // Device actions always go to the screen itself, even when it is tuned to a channel.
        if (action.isDevice()) {
            // Acoes do proprio aparelho exigem CONTROL.
            if (ServerGuard.allowed(p, be, Permissions.Need.CONTROL)) {
                be.deviceControl(action, value);
            }
            return;
        }
        // Canal: o transporte e do programa do canal, e a permissao e conferida no canal.
        if (be.source() == ScreenBlockEntity.Source.CHANNEL) {
            Channel channel = be.tunedChannel();
            // A screen tuned to a channel that no longer resolves ignores transport actions.
            if (channel == null) {
                return;
            }
            // Com o aparelho desligado, play/toggle so liga o aparelho.
            if (!be.isOn() && (action == ControlAction.PLAY || action == ControlAction.TOGGLE)) {
                if (ServerGuard.allowed(p, be, Permissions.Need.CONTROL)) {
                    be.deviceControl(ControlAction.POWER, 0L);
                }
                return;
            }
            // This permission is checked against the channel, not the screen.
            if (!ServerGuard.allowedChannel(p, channel,
                    action.isEdit() ? Permissions.Need.EDIT : Permissions.Need.CONTROL)) {
                return;
            }
            // The channel program is stamped with the server clock, and the manager is told only
            // after the change is made.
            channel.program.control(action, value, ServerClock.now());
            ChannelManager.get(p.f_8924_).changed(channel);
            return;
        }
        // Without a channel, the screen's own program is used and permission is checked on the
        // screen.
        if (ServerGuard.allowed(p, be,
                action.isEdit() ? Permissions.Need.EDIT : Permissions.Need.CONTROL)) {
            be.programControl(action, value);
        }
    }
}
