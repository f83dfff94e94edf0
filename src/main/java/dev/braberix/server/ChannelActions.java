/*
 * Runs channel actions that a player requests against a screen or a channel. Each action looks up
 * the per-server ChannelManager, checks access through ServerGuard against the screen or the
 * channel itself, returns early on failure and reports the outcome through S2CFeedback. Changes to
 * a channel are followed by ChannelManager.changed. A screen is tuned by passing a channel id to
 * ScreenBlockEntity.tune, and an empty id detaches it.
 */
package dev.braberix.server;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.channel.Channel;
import dev.braberix.channel.ChannelManager;
import dev.braberix.config.CBConfig;
import dev.braberix.net.S2CFeedback;
import dev.braberix.net.ServerGuard;
import dev.braberix.screen.AccessMode;
import dev.braberix.screen.MediaProgram;
import dev.braberix.security.Permissions;
import dev.braberix.security.Permissions.Need;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side channel operations: create (snapshots the screen's current program),
 * tune/untune, zap, edit, mode change and delete. Every path checks permissions through
 * {@link ServerGuard}; program edits are validated by {@link MediaRules}.
 */
public final class ChannelActions {
    private ChannelActions() {}

    /** Creates a channel from the screen's current program (owned by the player) and tunes the screen to it. */
    public static void create(ServerPlayer p, ScreenBlockEntity be, String rawName) {
        if (!ServerGuard.allowed(p, be, Need.EDIT)) return;
        ChannelManager cm = ChannelManager.get(p.f_8924_);
        // Admins skip the per-player cap. With a cap of 3, a player who already owns 3 channels is
        // refused and told the limit.
        if (!Permissions.isAdmin(p)
                && cm.countOwnedBy(p.m_20148_()) >= CBConfig.MAX_CHANNELS_PER_PLAYER.get()) {
            S2CFeedback.send(p, false, "braberix.channel.limit", String.valueOf(CBConfig.MAX_CHANNELS_PER_PLAYER.get()));
            return;
        }
        String base = Channel.normalizeId(rawName);
        if (base == null) {
            S2CFeedback.send(p, false, "braberix.channel.bad_name");
            return;
        }
        String id = base;
        // Clashing ids get suffixes from -2 to -99, and the base is trimmed so the id stays within
        // 24 characters: a taken 24-character base becomes its first 22 characters plus -2. After
        // n reaches 99 the loop stops, and the last candidate is passed on even if it is taken.
        for (int n = 2; cm.get(id) != null && n < 100; n++) {
            String suffix = "-" + n;
            id = (base.length() + suffix.length() > 24 ? base.substring(0, 24 - suffix.length()) : base) + suffix;
        }
        Channel c = cm.create(id, Channel.cleanName(rawName), p, be.program().copy());
        if (c == null) {
            S2CFeedback.send(p, false, "braberix.channel.full");
            return;
        }
        // The manager is notified of the new channel before the screen is tuned to its id.
        cm.changed(c);
        be.tune(c.id);
        S2CFeedback.send(p, true, "braberix.channel.created", c.name);
    }

    public static void tune(ServerPlayer p, ScreenBlockEntity be, String id) {
        if (!ServerGuard.allowed(p, be, Need.EDIT)) return;
        // The lookup uses the id exactly as given, while the feedback shows the channel's display
        // name.
        Channel c = ChannelManager.get(p.f_8924_).get(id);
        if (c == null) {
            S2CFeedback.send(p, false, "braberix.channel.missing");
            return;
        }
        be.tune(c.id);
        S2CFeedback.send(p, true, "braberix.channel.tuned", c.name);
    }

    public static void untune(ServerPlayer p, ScreenBlockEntity be) {
        if (!ServerGuard.allowed(p, be, Need.EDIT)) return;
        // An empty id detaches the screen, and zap treats an empty channelId as untuned.
        be.tune("");
        S2CFeedback.send(p, true, "braberix.channel.untuned");
    }

    public static void zap(ServerPlayer p, ScreenBlockEntity be, int dir) {
        // A screen already tuned to a channel can be zapped with control access; an untuned one needs edit access.
        Need need = be.channelId().isEmpty() ? Need.EDIT : Need.CONTROL;
        if (!ServerGuard.allowed(p, be, need)) return;
        ChannelManager cm = ChannelManager.get(p.f_8924_);
        // Any non-negative dir steps forward and any negative one steps back. From an untuned
        // screen, the empty id is what neighbor receives.
        Channel next = cm.neighbor(be.channelId(), dir >= 0 ? 1 : -1);
        if (next == null) {
            S2CFeedback.send(p, false, "braberix.channel.none");
            return;
        }
        be.tune(next.id);
        S2CFeedback.send(p, true, "braberix.channel.tuned", next.name);
    }

    public static void edit(ServerPlayer p, String id, MediaProgram.Edit edit, boolean quiet) {
        ChannelManager cm = ChannelManager.get(p.f_8924_);
        Channel c = cm.get(id);
        if (c == null) {
            S2CFeedback.send(p, false, "braberix.channel.missing");
            return;
        }
        // No screen is involved here, so access is checked against the channel itself, and only
        // after the lookup succeeds.
        if (!ServerGuard.allowedChannel(p, c, Need.EDIT)) return;
        var v = MediaRules.validate(edit.items(), p);
        if (!v.ok()) {
            // Validation reports the first bad item zero-based and the feedback shows it
            // one-based, so errorIndex 0 prints 1.
            S2CFeedback.send(p, false, "braberix.msg.item_bad", String.valueOf(v.errorIndex() + 1));
            return;
        }
        // The items returned by validation are applied, not the raw edit items, and the current
        // server time is passed along.
        c.program.apply(v.items(), edit, ServerClock.now());
        cm.changed(c);
        // The quiet flag only suppresses the success message; failures are always reported.
        if (!quiet) S2CFeedback.send(p, true, "braberix.msg.saved");
    }

    public static void setMode(ServerPlayer p, String id, AccessMode mode) {
        ChannelManager cm = ChannelManager.get(p.f_8924_);
        Channel c = cm.get(id);
        // An unknown id returns silently here, unlike edit, which reports it.
        if (c == null) return;
        // Mode changes and deletion require MANAGE rather than EDIT.
        if (!ServerGuard.allowedChannel(p, c, Need.MANAGE)) return;
        c.mode = mode;
        cm.changed(c);
        S2CFeedback.send(p, true, "braberix.msg.saved");
    }

    public static void delete(ServerPlayer p, String id) {
        ChannelManager cm = ChannelManager.get(p.f_8924_);
        Channel c = cm.get(id);
        if (c == null) return;
        if (!ServerGuard.allowedChannel(p, c, Need.MANAGE)) return;
        cm.delete(c.id);
        S2CFeedback.send(p, true, "braberix.channel.deleted", c.name);
    }
}
