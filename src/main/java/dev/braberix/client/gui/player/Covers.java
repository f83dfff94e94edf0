package dev.braberix.client.gui.player;

import dev.braberix.client.ClientPolicy;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.gui.UiTheme;
import dev.braberix.client.media.ImageCache;
import dev.braberix.client.media.YtDlp;
import dev.braberix.screen.MediaItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Cover art for one control: images are held while drawn and released once
 * they have not been drawn for a few seconds.
 *
 * <p>An image is only requested when {@link ClientPolicy#artAllowed} allows
 * its URL; the verdict is remembered per URL.
 */
final class Covers {

    /** An acquired cache entry and when it was last drawn. */
    private record Held(ImageCache.Entry entry, long[] lastUse) {}

    /**
     * Entries are keyed by side and URL, so one URL at two sizes holds two entries.
     */
    private final Map<String, Held> held = new HashMap<>();
    /** Policy verdicts memoised per URL. */
    private final Map<String, Boolean> allowed = new HashMap<>();

    /**
     * The cover URL for an item: its own thumbnail, or one derived from its
     * page URL when it has none.
     */
    static String thumbOf(MediaItem it) {
        // An empty result means there is no art to get.
        if (it == null) return "";
        if (!it.thumb().isEmpty()) return it.thumb();
        return YtDlp.knownThumb(it.url());
    }

    /** The entry for the URL's art, or null when policy (or the URL) offers none. */
    @Nullable
    ImageCache.Entry get(String url, int side) {
        if (url == null || url.isEmpty()) return null;
        // The memo is dropped whole once it passes 2048 URLs, after which verdicts are asked
        // again.
        if (allowed.size() > 2048) allowed.clear(); // keep the memo bounded
        // A refused URL is never acquired.
        if (!allowed.computeIfAbsent(url, ClientPolicy::artAllowed)) return null;
        String key = side + "|" + url;
        Held h = held.get(key);
        if (h == null) {
            // Each key is acquired once, and every acquire is undone by tick or releaseAll. The
            // one-slot array lets the timestamp change inside the record.
            h = new Held(ImageCache.acquire(url, side), new long[1]);
            held.put(key, h);
        }
        // Every get renews the entry's lease.
        h.lastUse[0] = System.currentTimeMillis();
        return h.entry;
    }

    /**
     * Draws the rounded cover into {@code x,y,w,h} at {@code alpha}, or the
     * fallback icon while it is missing or loading. Returns the entry (or
     * null when no art is eligible).
     */
    @Nullable
    ImageCache.Entry draw(GuiGraphics g, String url, float x, float y, float w, float h,
                          float r, int side, int alpha, UiTheme.Icon fallback, int fallbackBg) {
        ImageCache.Entry e = get(url, side);
        ResourceLocation tex = e != null && e.status() == ImageCache.Status.READY ? e.texture() : null;
        if (tex != null) {
            float[] uv = Draw.coverUv(e.width(), e.height(), w, h);
            Draw.texRound(g, tex, x, y, w, h, r, uv[0], uv[1], uv[2], uv[3], (alpha << 24) | 0xFFFFFF);
        } else {
            Draw.round(g, x, y, w, h, r, Draw.alpha(fallbackBg, alpha / 255f));
            float s = Math.min(w, h) * 0.55f;
            // A shimmer sweeps across while the image is loading.
            if (e != null && e.status() == ImageCache.Status.LOADING) {
                // The shimmer sweeps once every 1200 ms. sx runs from x − 12 to x + w, so the
                // 12-pixel band enters and leaves whole.
                float p = (System.currentTimeMillis() % 1200L) / 1200f;
                float sx = x + (w + 12f) * p - 12f;
                // The scissor keeps the band within the cover and is closed below.
                g.m_280588_((int) x, (int) y, (int) Math.ceil(x + w), (int) Math.ceil(y + h));
                Draw.hGradient(g, sx, y, sx + 6f, y + h,
                        0x00FFFFFF, Draw.alpha(0x18FFFFFF, alpha / 255f));
                Draw.hGradient(g, sx + 6f, y, sx + 12f, y + h,
                        Draw.alpha(0x18FFFFFF, alpha / 255f), 0x00FFFFFF);
                g.m_280618_();
            }
            UiTheme.icon(g, fallback, x + (w - s) / 2f, y + (h - s) / 2f, s,
                    Draw.alpha(0x66FFFFFF, alpha / 255f));
        }
        return e;
    }

    /**
     * Called regularly by the owning control: releases cover art not drawn
     * for a few seconds.
     */
    void tick() {
        long now = System.currentTimeMillis();
        Iterator<Held> it = held.values().iterator();
        while (it.hasNext()) {
            Held h = it.next();
            // Entries go once they have not been drawn for over 4 s.
            if (now - h.lastUse[0] > 4000) {
                ImageCache.release(h.entry);
                it.remove();
            }
        }
    }

    void releaseAll() {
        for (Held h : held.values()) ImageCache.release(h.entry);
        held.clear();
    }
}
