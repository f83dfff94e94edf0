package dev.braberix.net;

import dev.braberix.item.PhoneItem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * The client reports whether its focus is on and which hand holds the phone. The server sends on
 * only real changes, to the players tracking the sender.
 */
public record C2SFoco(boolean ativo, boolean principal) {

    /** Quem está com o foco ligado e se segura o celular na mão principal. */
    private static final Map<UUID, Boolean> FOCO = new ConcurrentHashMap<>();

    public static void encode(C2SFoco m, FriendlyByteBuf b) {
        b.writeBoolean(m.ativo);
        b.writeBoolean(m.principal);
    }

    public static C2SFoco decode(FriendlyByteBuf b) {
        return new C2SFoco(b.readBoolean(), b.readBoolean());
    }

    public static void handle(C2SFoco m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        if (p == null || !ServerGuard.rateOk(p, ServerGuard.Rate.INFO)) return;
        // o servidor confere o item: só conta o foco de quem segura um celular na mão indicada
        boolean ativo = m.ativo && PhoneItem.is(p.m_21120_(
                m.principal ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND));
        // Both put and remove return the previous value, so antes is null exactly when the player
        // had no focus recorded before.
        Boolean antes = ativo ? FOCO.put(p.m_20148_(), m.principal)
                              : FOCO.remove(p.m_20148_());
        // A repeated "on, main hand" finds antes == true and sends nothing. A switch of hand while
        // on still goes out.
        if (ativo == (antes != null) && (!ativo || antes == m.principal)) return; // sem mudança
        CBNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> p),
                new S2CFoco(p.m_19879_(), ativo, m.principal));
    }

    /** Alguém começou a ver {@code alvo}: se ele está com o foco ligado, avisa o recém-chegado. */
    public static void aoComecarAVer(ServerPlayer quem, ServerPlayer alvo) {
        // null means the target has no focus on, so the newcomer gets no packet.
        Boolean principal = FOCO.get(alvo.m_20148_());
        if (principal != null)
            CBNetwork.sendTo(quem, new S2CFoco(alvo.m_19879_(), true, principal));
    }

    /** Remove o registro de foco do jogador. */
    public static void esquecer(ServerPlayer p) {
        FOCO.remove(p.m_20148_());
    }
}
