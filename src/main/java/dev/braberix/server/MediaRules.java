package dev.braberix.server;

import dev.braberix.config.CBConfig;
import dev.braberix.files.FileRef;
import dev.braberix.screen.MediaItem;
import dev.braberix.security.Permissions;
import dev.braberix.security.UrlPolicy;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Rules for player-supplied media.
 *
 * <p>Every place that accepts media goes through {@link #validate}/{@link #check},
 * so the same whitelist applies everywhere.
 *
 * <p>Admins bypass the whitelist when the config allows it.
 */
public final class MediaRules {
    private MediaRules() {}

    /** Whether this player is allowed to bypass the whitelist. */
    public static boolean bypass(@Nullable ServerPlayer p) {
        // Bypass needs all three: a non-null player, admin rights and the config flag. A null
        // player never bypasses.
        return p != null && Permissions.isAdmin(p) && CBConfig.OPS_BYPASS_WHITELIST.get();
    }

    /**
     * Checks a single URL and returns its normalized form, with the admin bypass applied.
     * {@code by} may be null: in that case the active whitelist applies. File
     * references are checked for existence in the file store instead of the whitelist.
     */
    public static UrlPolicy.Check check(String url, @Nullable ServerPlayer by) {
        FileRef f = FileRef.parse(url);
        if (f != null) {
            // With no player, the server comes from the lifecycle hooks. If that is null too, the
            // file counts as missing instead of throwing.
            MinecraftServer srv = by != null ? by.f_8924_ : ServerLifecycleHooks.getCurrentServer();
            boolean ok = srv != null && FileStore.get(srv).has(f);
            // The file reference's own URL is returned, so file items are normalized the same way
            // as web URLs.
            return new UrlPolicy.Check(ok ? UrlPolicy.Status.OK : UrlPolicy.Status.FILE_MISSING,
                                       f.url(), "");
        }
        // The whitelist flag and list are read from config on every call, so config changes apply
        // to the next check.
        return UrlPolicy.check(url, CBConfig.WHITELIST_ENABLED.get(),
                               CBConfig.WHITELIST.get(), bypass(by));
    }

    /** Validation result: normalized copies of the non-blank items, or the first error and its index. */
    public record Validated(List<MediaItem> items, @Nullable UrlPolicy.Status error, int errorIndex) {
        public boolean ok() { return error == null; }
    }

    /**
     * Validates a list of items, skipping null or blank ones, and normalizes each URL.
     * On error, returns the first offending one (status + index for the UI).
     */
    public static Validated validate(List<MediaItem> items, @Nullable ServerPlayer by) {
        List<MediaItem> out = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            MediaItem it = items.get(i);
            // errorIndex is the position in the input list, skipped items included. For example,
            // [blank, bad] gives errorIndex 1.
            if (it == null || it.url().isBlank()) continue;
            UrlPolicy.Check c = check(it.url(), by);
            if (c.status() != UrlPolicy.Status.OK)
                return new Validated(List.of(), c.status(), i);
            out.add(it.withUrl(c.url()));
        }
        return new Validated(out, null, -1);
    }

    /**
     * Silent filtering where there's nobody to report to: keeps what passes,
     * with normalized URLs.
     */
    public static List<MediaItem> filter(List<MediaItem> items, @Nullable ServerPlayer by) {
        List<MediaItem> out = new ArrayList<>(items.size());
        // Unlike validate, failing items are dropped one by one. The survivors keep their order.
        for (MediaItem it : items) {
            UrlPolicy.Check c = check(it.url(), by);
            if (c.status() == UrlPolicy.Status.OK)
                out.add(it.withUrl(c.url()));
        }
        return out;
    }
}
