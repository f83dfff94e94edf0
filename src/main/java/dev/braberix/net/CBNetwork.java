/*
 * Sets up the one Forge SimpleChannel the mod uses and gives static shortcuts for sending on it.
 * register() must run before any send shortcut, because it creates CHANNEL and binds each message
 * class to a numeric id along with its encoder, decoder and handler. Ids come from a counter in
 * call order, so the order of the registrations below is part of the wire format and must be the
 * same on client and server. Handlers registered with consumerMainThread are queued onto the game
 * thread. Handlers registered with consumerNetworkThread run as soon as the packet is decoded.
 */
package dev.braberix.net;

import dev.braberix.BrabeRix;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Camada de rede do BrabeRix — canal simples com as mensagens cliente→servidor
 * e servidor→cliente. Cliente e servidor precisam ter a mesma VERSION.
 */
public final class CBNetwork {

    /**
     * Only static state and helpers are used; no instance is ever created.
     */
    private CBNetwork() {}

    /**
     * Sent as the protocol version and compared with equals on both sides, so a peer with any
     * other string is refused. Changing the message list below without changing this string would
     * let peers with different lists connect and decode each other's ids as the wrong classes.
     */
    private static final String VERSION = "16";
    /**
     * Null until register() runs; every send shortcut below calls a method on it, so calling one
     * earlier throws a NullPointerException.
     */
    public static SimpleChannel CHANNEL;

    /**
     * Creates the channel first, then registers the client-to-server messages, then the
     * server-to-client ones. Both sides run this same method, and that is what keeps their ids
     * aligned.
     */
    public static void register() {
        // The channel name comes from BrabeRix.id("main"). The supplier announces VERSION, and
        // both acceptance predicates (client side, then server side) demand an exact match.
        CHANNEL = NetworkRegistry.newSimpleChannel(
            BrabeRix.id("main"),
            () -> VERSION,
            VERSION::equals,
            VERSION::equals
        );

        // Each registration takes the current value and then increments it. C2SEditScreen gets 0,
        // the 22 client-to-server messages use 0 to 21, S2COpenEditor gets 22, and the last one,
        // S2CFones, gets 33. Inserting or moving a call renumbers every message after it.
        int id = 0;

        // Cliente → Server
        CHANNEL.messageBuilder(C2SEditScreen.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SEditScreen::encode).decoder(C2SEditScreen::decode)
            .consumerMainThread(C2SEditScreen::handle).add();

        // Client-to-server messages use PLAY_TO_SERVER, and their main-thread handlers run on the
        // server's game thread, not on the network thread that decoded them.
        CHANNEL.messageBuilder(C2SControl.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SControl::encode).decoder(C2SControl::decode)
            .consumerMainThread(C2SControl::handle).add();

        CHANNEL.messageBuilder(C2SMediaInfo.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SMediaInfo::encode).decoder(C2SMediaInfo::decode)
            .consumerMainThread(C2SMediaInfo::handle).add();

        CHANNEL.messageBuilder(C2SAccessEdit.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SAccessEdit::encode).decoder(C2SAccessEdit::decode)
            .consumerMainThread(C2SAccessEdit::handle).add();

        CHANNEL.messageBuilder(C2SPlaylistUpload.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SPlaylistUpload::encode).decoder(C2SPlaylistUpload::decode)
            .consumerMainThread(C2SPlaylistUpload::handle).add();

        CHANNEL.messageBuilder(C2SChannelOp.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SChannelOp::encode).decoder(C2SChannelOp::decode)
            .consumerMainThread(C2SChannelOp::handle).add();

        CHANNEL.messageBuilder(C2SWallOp.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SWallOp::encode).decoder(C2SWallOp::decode)
            .consumerMainThread(C2SWallOp::handle).add();

        CHANNEL.messageBuilder(C2STapeOp.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2STapeOp::encode).decoder(C2STapeOp::decode)
            .consumerMainThread(C2STapeOp::handle).add();

        CHANNEL.messageBuilder(C2STapeRecord.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2STapeRecord::encode).decoder(C2STapeRecord::decode)
            .consumerMainThread(C2STapeRecord::handle).add();

        CHANNEL.messageBuilder(C2SOpenPlayer.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SOpenPlayer::encode).decoder(C2SOpenPlayer::decode)
            .consumerMainThread(C2SOpenPlayer::handle).add();

        CHANNEL.messageBuilder(C2SMp3Control.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SMp3Control::encode).decoder(C2SMp3Control::decode)
            .consumerMainThread(C2SMp3Control::handle).add();

        CHANNEL.messageBuilder(C2SMp3Mode.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SMp3Mode::encode).decoder(C2SMp3Mode::decode)
            .consumerMainThread(C2SMp3Mode::handle).add();

        CHANNEL.messageBuilder(C2SMp3Info.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SMp3Info::encode).decoder(C2SMp3Info::decode)
            .consumerMainThread(C2SMp3Info::handle).add();

        CHANNEL.messageBuilder(C2SFileOffer.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SFileOffer::encode).decoder(C2SFileOffer::decode)
            .consumerMainThread(C2SFileOffer::handle).add();

        // Chunks e acks de arquivo — handlers na thread de rede.
        CHANNEL.messageBuilder(C2SFileChunk.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SFileChunk::encode).decoder(C2SFileChunk::decode)
            .consumerNetworkThread(C2SFileChunk::handle).add();

        // Like the chunk message before it, acks are handled on the network thread, so they are
        // processed on arrival instead of waiting in the game thread's queue.
        CHANNEL.messageBuilder(C2SFileAck.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SFileAck::encode).decoder(C2SFileAck::decode)
            .consumerNetworkThread(C2SFileAck::handle).add();

        // The file request goes back to a main-thread handler, unlike the chunk and ack messages
        // just before it.
        CHANNEL.messageBuilder(C2SFileRequest.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SFileRequest::encode).decoder(C2SFileRequest::decode)
            .consumerMainThread(C2SFileRequest::handle).add();

        // Celular (Phone).
        CHANNEL.messageBuilder(C2SPhoneCast.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SPhoneCast::encode).decoder(C2SPhoneCast::decode)
            .consumerMainThread(C2SPhoneCast::handle).add();

        // Renomear pen-drive.
        CHANNEL.messageBuilder(C2SPendriveName.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SPendriveName::encode).decoder(C2SPendriveName::decode)
            .consumerMainThread(C2SPendriveName::handle).add();

        // Estados visuais de mão (inspeção, foco) e botão.
        CHANNEL.messageBuilder(C2SInspecionar.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SInspecionar::encode).decoder(C2SInspecionar::decode)
            .consumerMainThread(C2SInspecionar::handle).add();
        // C2SFoco takes id 20; its server-to-client counterpart S2CFoco is registered further down
        // with id 32.
        CHANNEL.messageBuilder(C2SFoco.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SFoco::encode).decoder(C2SFoco::decode)
            .consumerMainThread(C2SFoco::handle).add();
        // C2SBotao is the last client-to-server message, with id 21; the server-to-client ids
        // continue from 22.
        CHANNEL.messageBuilder(C2SBotao.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SBotao::encode).decoder(C2SBotao::decode)
            .consumerMainThread(C2SBotao::handle).add();

        // Servidor → Cliente
        CHANNEL.messageBuilder(S2COpenEditor.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2COpenEditor::encode).decoder(S2COpenEditor::decode)
            .consumerMainThread(S2COpenEditor::handle).add();

        // S2CClockSync gets id 23. Its decode stamps the arrival time while still on the network
        // thread, before the handler is queued onto the client's main thread, so the queue delay
        // is not counted in that time.
        CHANNEL.messageBuilder(S2CClockSync.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CClockSync::encode).decoder(S2CClockSync::decode)
            .consumerMainThread(S2CClockSync::handle).add();

        // S2CFeedback gets id 24 and S2CPolicySync, next, gets 25.
        CHANNEL.messageBuilder(S2CFeedback.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CFeedback::encode).decoder(S2CFeedback::decode)
            .consumerMainThread(S2CFeedback::handle).add();

        CHANNEL.messageBuilder(S2CPolicySync.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CPolicySync::encode).decoder(S2CPolicySync::decode)
            .consumerMainThread(S2CPolicySync::handle).add();

        // S2CChannelSync gets id 26 and carries the RESET, PUT and REMOVE updates for the client's
        // channel list.
        CHANNEL.messageBuilder(S2CChannelSync.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CChannelSync::encode).decoder(S2CChannelSync::decode)
            .consumerMainThread(S2CChannelSync::handle).add();

        // S2CMp3Sync (id 27) and S2CMp3Stop (id 28) set and clear one entity's MP3 state on the
        // client.
        CHANNEL.messageBuilder(S2CMp3Sync.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CMp3Sync::encode).decoder(S2CMp3Sync::decode)
            .consumerMainThread(S2CMp3Sync::handle).add();

        CHANNEL.messageBuilder(S2CMp3Stop.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CMp3Stop::encode).decoder(S2CMp3Stop::decode)
            .consumerMainThread(S2CMp3Stop::handle).add();

        // File status (29) and file chunks (30) are handled on the network thread. In that mode
        // the packet is not marked handled for them, so their handle methods call
        // setPacketHandled(true) themselves.
        CHANNEL.messageBuilder(S2CFileStatus.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CFileStatus::encode).decoder(S2CFileStatus::decode)
            .consumerNetworkThread(S2CFileStatus::handle).add();

        CHANNEL.messageBuilder(S2CFileChunk.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CFileChunk::encode).decoder(S2CFileChunk::decode)
            .consumerNetworkThread(S2CFileChunk::handle).add();

        // Estados visuais remotos (mão e fones).
        CHANNEL.messageBuilder(S2CInspecionar.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CInspecionar::encode).decoder(S2CInspecionar::decode)
            .consumerMainThread(S2CInspecionar::handle).add();
        // S2CFoco takes id 32, mirroring C2SFoco at id 20.
        CHANNEL.messageBuilder(S2CFoco.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CFoco::encode).decoder(S2CFoco::decode)
            .consumerMainThread(S2CFoco::handle).add();
        // S2CFones is the last registration, id 33; a new message added after it would get 34.
        CHANNEL.messageBuilder(S2CFones.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CFones::encode).decoder(S2CFones::decode)
            .consumerMainThread(S2CFones::handle).add();

    }

    // ── atalhos de envio ─────────────────────────────────────────────
    public static void sendTo(ServerPlayer player, Object msg) {
        // Targets exactly one player; the PLAYER target takes a supplier, so the player is wrapped
        // in a lambda. It needs a ServerPlayer, so it is only usable on the server side.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    public static void sendToAll(Object msg) {
        // Sends the same message to every player connected to the server.
        CHANNEL.send(PacketDistributor.ALL.noArg(), msg);
    }

    public static void sendToServer(Object msg) {
        // Client side: the message goes to the server on the same channel and must be one of the
        // PLAY_TO_SERVER classes registered above.
        CHANNEL.sendToServer(msg);
    }
}
