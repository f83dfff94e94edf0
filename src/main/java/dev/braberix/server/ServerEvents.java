package dev.braberix.server;

import dev.braberix.channel.ChannelManager;
import dev.braberix.config.CBConfig;
import dev.braberix.net.C2SFoco;
import dev.braberix.net.CBNetwork;
import dev.braberix.net.S2CClockSync;
import dev.braberix.net.S2CPolicySync;
import dev.braberix.net.ServerGuard;
import dev.braberix.portable.PortableManager;

import java.util.ArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Events on the logical server: clock sync, channels, carried MP3 players
 * and per-player state. */
public final class ServerEvents {
    /**
     * 40 ticks, at 20 ticks per second.
     */
    private static final int HEARTBEAT_TICKS = 20 * 2; // clock sync every 2 s
    private static int tick;

    private ServerEvents() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // tick is incremented only here, once per END phase. The checks below reuse that value, so
        // this line must stay first. The sync is sent only while m_7416_() is positive.
        if (++tick % HEARTBEAT_TICKS == 0 && e.getServer().m_7416_() > 0) {
            CBNetwork.sendToAll(new S2CClockSync(ServerClock.now()));
        }
        // Advances channels every other tick.
        if (tick % 2 == 0) ChannelManager.get(e.getServer()).tick();
        // Carried screens, every 10 ticks while players are online.
        if (tick % 10 == 0
                && e.getServer().m_7416_() > 0)
            PortableManager.get(e.getServer()).tick(e.getServer());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            // Clock sync first, then the policy, then the channels.
            CBNetwork.sendTo(sp, new S2CClockSync(ServerClock.now()));
            CBNetwork.sendTo(sp, policyPacket(sp));
            ChannelManager.get(sp.f_8924_).sendAll(sp);
        }
    }

    /** Logout: drops the player's carried MP3 player and per-player state. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            // Each subsystem keeps its own per-player state. A new one needs its own forget call
            // here, or its entries outlive the session.
            PortableManager.get(sp.f_8924_).onLogout(sp);
            C2SFoco.esquecer(sp);
            ServerGuard.forget(sp);
            PlaylistUploads.forget(sp);
            FileStore.get(sp.f_8924_).forget(sp);
        }
    }

    /** Opens the file store when the server starts. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) {
        FileStore.get(e.getServer());
    }

    /** Server stopped: releases the file store. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) {
        FileStore.stopped(e.getServer());
    }

    /** A player starts watching another player: sends the carried MP3 player
     * and the current foco state. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking e) {
        // Acts only when both the watcher and the tracked entity are server players. Tracking
        // other entities is ignored.
        if (e.getEntity() instanceof ServerPlayer watcher
                && e.getTarget() instanceof ServerPlayer carrier) {
            PortableManager.get(watcher.f_8924_).onStartTracking(watcher, carrier);
            C2SFoco.aoComecarAVer(watcher, carrier);
        }
    }

    /** Respawn: resends the carried MP3 player. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp)
            PortableManager.get(sp.f_8924_).resend(sp);
    }

    /** Dimension change: resends the carried MP3 player. */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp)
            PortableManager.get(sp.f_8924_).resend(sp);
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        CBCommands.register(e.getDispatcher());
    }

    /** Builds the policy packet for one player. {@code files}: 0 = nobody may
     * send files, 1 = this player may not, 2 = this player may. */
    public static S2CPolicySync policyPacket(ServerPlayer p) {
        // NINGUEM gives 0 for everyone. Otherwise canSend picks 2 or 1 for this player.
        int files = CBConfig.FILES_WHO.get() == CBConfig.FileSenders.NINGUEM ? 0
                : FileStore.canSend(p) ? 2 : 1;
        // The whitelist is reported as active unless this player bypasses it.
        boolean lista = CBConfig.WHITELIST_ENABLED.get()
                && !MediaRules.bypass(p);
        // The packet gets its own ArrayList instead of the config's list.
        return new S2CPolicySync(lista, new ArrayList<>(CBConfig.WHITELIST.get()),
                                 files, FileStore.maxFileBytes());
    }

    /** Sends the current policy to every online player. */
    public static void broadcastPolicy() {
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        // No server running: nothing is sent.
        if (srv == null) return;
        // One packet per player, since its contents depend on the player.
        for (ServerPlayer p : srv.m_6846_().m_11314_())
            CBNetwork.sendTo(p, policyPacket(p));
    }
}
