/*
 * Sends one player a short result: an ok flag, a key and an argument. They are written and read in
 * that order and then passed to ClientPackets.feedback on the client.
 */
package dev.braberix.net;

import dev.braberix.client.ClientPackets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Servidor → Cliente: mensagem curta (chave + argumento opcional). */
public record S2CFeedback(boolean ok, String key, String arg) {

    public static void send(ServerPlayer p, boolean ok, String key) { CBNetwork.sendTo(p, new S2CFeedback(ok, key, "")); }
    public static void send(ServerPlayer p, boolean ok, String key, String arg) {
        // A null argument becomes an empty string, so encode always has a string to write; the
        // three-argument send also passes an empty string.
        CBNetwork.sendTo(p, new S2CFeedback(ok, key, arg == null ? "" : arg));
    }

    public static void encode(S2CFeedback m, FriendlyByteBuf b) {
        b.writeBoolean(m.ok);
        // The numbers 128 for the key and 256 for the argument are repeated in decode, and each
        // pair must stay equal.
        b.m_130072_(m.key, 128);
        b.m_130072_(m.arg, 256);
    }

    public static S2CFeedback decode(FriendlyByteBuf b) {
        return new S2CFeedback(b.readBoolean(), b.m_130136_(128), b.m_130136_(256));
    }

    public static void handle(S2CFeedback m, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPackets.feedback(m));
    }
}
