package dev.braberix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.ClientPolicy;
import dev.braberix.client.ScreenButtons;
import dev.braberix.client.files.ClientFiles;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.gui.UiTheme;
import dev.braberix.client.media.ImageCache;
import dev.braberix.client.media.YtDlp;
import dev.braberix.client.media.imports.MusicSource;
import dev.braberix.files.FileRef;
import dev.braberix.item.PendriveItem;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Menu shown on a screen holding a pendrive: play-all, resume, a paged grid of
 * the stick's items with thumbnails, and an eject button.
 */
public final class UsbMenu {
    private static final float TILE = 27.0F;
    private static final float GAP = 3.2F;

    private UsbMenu() {}

    public enum Kind { PLAY_ALL, RESUME, ITEM, PREV_PAGE, NEXT_PAGE, EJECT }

    /** A clickable element in screen space; (x, y) is the top-left corner. */
    public record Hit(Kind kind, int index, float x, float y, float w, float h) {
        public boolean in(float px, float py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    /**
     * Measured layout. {@code u} is one hundredth of the plate height; every
     * size, gap and margin is a multiple of it. {@code pad} is the shared inset
     * of the header, the grid and the footer.
     */
    public record Layout(float cw, float ch, float u, float pad, List<Hit> hits, int count, int page, int pages,
                         float headY, float thumbH, float footY, @Nullable String resume) {}

    public static boolean showing(@Nullable ScreenBlockEntity c) {
        return c != null && c.isOn() && c.usbMenu();
    }

    /**
     * Hit areas on the {@code cw}×{@code ch} plate; used both for drawing and
     * for {@link #autotestState}.
     */
    public static Layout layout(ScreenBlockEntity c, float cw, float ch) {
        net.minecraft.client.gui.Font font = net.minecraft.client.Minecraft.m_91087_().f_91062_;
        float u = ch / 100f, pad = 6f * u, gap = GAP * u;
        MediaProgram p = c.tapeProgram();
        int n = p == null ? 0 : p.size();
        List<Hit> hits = new ArrayList<>();

        // Header: eject button on the far edge, then the play-all / resume row.
        float headY = pad + 4.5f * u;
        // EJECT must stay the first hit, because render reads it back with hits.get(0) to place
        // the count and the name.
        hits.add(new Hit(Kind.EJECT, -1, cw - pad - 9f * u, headY - 4.5f * u, 9f * u, 9f * u));
        float rowY = 19f * u, rowH = 9.5f * u;
        String all = Component.m_237115_("braberix.usb.play_all").getString();
        float allW = 11.5f * u + width(font, all, 4.2f * u);
        hits.add(new Hit(Kind.PLAY_ALL, -1, pad, rowY, allW, rowH));
        String resume = resumeLabel(c, p);
        if (resume != null) {
            // The resume width is capped to what is left of the row after play-all and a 3u gap.
            float rw = Math.min(cw - 2 * pad - allW - 3f * u, 11.5f * u + width(font, resume, 4.2f * u));
            // Only keep the resume button when there is room for it.
            if (rw >= 26f * u) hits.add(new Hit(Kind.RESUME, -1, pad + allW + 3f * u, rowY, rw, rowH));
            else resume = null;   // can't fit — don't draw what can't be clicked
        }

        // Grid of 16:9 tiles, at least two columns, paged when it overflows.
        float gy0 = 33f * u, gy1 = ch - pad - 8f * u;
        float gw = cw - 2 * pad;
        // Never fewer than two columns, even when TILE would not fit twice. With cw 177.8 and ch
        // 100 (u 1, pad 6): gw 165.8 gives (165.8 + 3.2) / 30.2 = 5 columns, each 30.6 wide, with
        // thumbnails 17.2 high.
        int cols = Math.max(2, (int) ((gw + gap) / (TILE * u + gap)));
        float tw = (gw - (cols - 1) * gap) / cols;
        float th = tw * 9f / 16f;
        float tileH = th + 7.5f * u;                       // thumb + title line
        // Continuing that example, tiles are 24.7 high in a grid from y 33 to 86, so 56.2 / 27.9
        // gives 2 rows and 10 items per page.
        int rows = Math.max(1, (int) ((gy1 - gy0 + gap) / (tileH + gap)));
        int per = cols * rows;
        // Ceiling division. An empty or missing program still yields one page, so the page clamp
        // below stays in range.
        int pages = Math.max(1, (n + per - 1) / per);
        // The stored page may be stale after the item count changes, so it is clamped to an
        // existing page.
        int page = Mth.m_14045_(c.usbPage(), 0, pages - 1);
        // i indexes the program and k is the slot on this page. The last page may hold fewer than
        // per items.
        for (int i = page * per, k = 0; i < Math.min(n, (page + 1) * per); i++, k++)
            hits.add(new Hit(Kind.ITEM, i, pad + (k % cols) * (tw + gap), gy0 + (k / cols) * (tileH + gap), tw, tileH));

        // Footer: pager arrows when needed, key hint line always.
        float footY = ch - pad - 3f * u;
        if (pages > 1) {
            float s = 4f * u;
            hits.add(new Hit(Kind.PREV_PAGE, -1, cw - pad - 27f * u, footY - s, 2 * s, 2 * s));
            hits.add(new Hit(Kind.NEXT_PAGE, -1, cw - pad - 2 * s, footY - s, 2 * s, 2 * s));
        }
        return new Layout(cw, ch, u, pad, hits, n, page, pages, headY, th, footY, resume);
    }

    /** The hit under a screen-space point, if any. */
    public static @Nullable Hit hitAt(Layout l, float x, float y) {
        // Hits are tested in insertion order and the first match wins.
        for (Hit h : l.hits) if (h.in(x, y)) return h;
        return null;
    }

    /** Resume label with the stored play position, or null when there is nothing to resume. */
    public static @Nullable String resumeLabel(ScreenBlockEntity c, @Nullable MediaProgram p) {
        int i = PendriveItem.lastIndex(c.tape());
        long pos = PendriveItem.lastPosition(c.tape());
        // Nothing to resume when the stored index no longer fits the program, or when playback
        // would restart at the first item from zero.
        if (p == null || i < 0 || i >= p.size() || (i == 0 && pos <= 0)) return null;
        String t = titleOf(p.items().get(i));
        return Component.m_237110_("braberix.usb.resume", new Object[]{t}).getString()
                + (pos > 0 ? " · " + time(pos) : "");
    }

    /** The item's title; a generic label for PC files, the URL otherwise. */
    public static String titleOf(MediaItem it) {
        if (!it.title().isEmpty()) return it.title();
        if (FileRef.is(it.url())) return Component.m_237115_("braberix.pendrive.pc_file").getString();
        return it.url();
    }

    public static String nameOf(ScreenBlockEntity c) {
        String n = PendriveItem.name(c.tape());
        return n.isBlank() ? c.tape().m_41786_().getString() : n;
    }

    // -------------------------------------------------------------- rendering

    public static void render(ScreenBlockEntity c, PoseStack pose, MultiBufferSource buffers, Vector3f up,
                              float ox, float oy, float k, float cw, boolean fromBack,
                              float z, float dz, boolean emissive) {
        // Layout runs at plate height 100, so u is 1 and cw must use the same units. It also runs
        // when p is null.
        Layout l = layout(c, cw, 100f);
        net.minecraft.client.gui.Font font = net.minecraft.client.Minecraft.m_91087_().f_91062_;
        MediaProgram p = c.tapeProgram();
        // Returns before the pose push, so the push and pop stay balanced.
        if (p == null) return;

        float u = l.u, pad = l.pad;
        pose.m_85836_();
        pose.m_252880_(ox, oy, 0f);
        // Mirror X unless seen from the back; Y points down the screen.
        pose.m_85841_(fromBack ? k : -k, -k, 1f);
        Matrix4f m = pose.m_85850_().m_252922_();
        // Depth layers, each one dz further: z1 plate, z2 buttons and tile backs, z3 covers and
        // icons, z4 badges and text.
        float z1 = z + dz, z2 = z + 2f * dz, z3 = z + 3f * dz, z4 = z + 4f * dz;

        // Plate + header
        VertexConsumer w = buffers.m_6299_(CBRenderTypes.screen(ScreenRenderer.WHITE, true, emissive));
        rect(w, m, up, 0, 0, l.cw, l.ch, z1, 0, 0, 1, 1, BG_TOP, BG_BOTTOM);
        // The header tint fades to fully transparent at its bottom edge.
        rect(w, m, up, 0, 0, l.cw, 14f * u, z1 + dz * 0.5f, 0, 0, 1, 1, Draw.alpha(0xFF5B8CFF, 0.10f), 0);
        String usb = Component.m_237115_("braberix.usb.title").getString();
        float chipW = width(font, usb, 3.8f * u) + 5f * u;
        rrect(w, m, up, pad, l.headY - 3.5f * u, chipW, 7f * u, 1.8f * u, z2, 0xFF5B8CFF);
        for (Hit h : l.hits) switch (h.kind) {
            case PLAY_ALL -> rrect(w, m, up, h.x, h.y, h.w, h.h, h.h / 2f, z2, 0xFFF4F6F8);
            case RESUME -> rrect(w, m, up, h.x, h.y, h.w, h.h, h.h / 2f, z2, 0x40FFFFFF);
            // The tile back covers only the thumbnail area. The title below it sits on the plate.
            case ITEM -> rrect(w, m, up, h.x, h.y, h.w, l.thumbH, 1.6f * u, z2, TILE_BG);
            case PREV_PAGE, NEXT_PAGE, EJECT -> rrect(w, m, up, h.x, h.y, h.w, h.h, h.h / 2f, z2, 0x26FFFFFF);
        }

        // Covers: textured quads under everything else, cover-cropped.
        for (Hit h : l.hits) {
            if (h.kind != Kind.ITEM) continue;
            ImageCache.Entry e = thumb(p.items().get(h.index));
            net.minecraft.resources.ResourceLocation tex = e == null || e.status() != ImageCache.Status.READY
                    ? null : e.texture();
            if (tex == null) continue;
            float[] uv = Draw.coverUv(e.width(), e.height(), h.w, l.thumbH);
            // Each cover has its own texture, so each gets its own buffer.
            VertexConsumer t = buffers.m_6299_(CBRenderTypes.screen(tex, true, emissive));
            rrect(t, m, up, h.x, h.y, h.w, l.thumbH, 1.6f * u, z3, uv[0], uv[1], uv[2], uv[3], -1);
        }

        // Duration badges and the progress bar on the item to resume.
        int resumeAt = l.resume != null ? PendriveItem.lastIndex(c.tape()) : -1;
        long resumePos = PendriveItem.lastPosition(c.tape());
        VertexConsumer w2 = buffers.m_6299_(CBRenderTypes.screen(ScreenRenderer.WHITE, true, emissive));
        for (Hit h : l.hits) {
            if (h.kind != Kind.ITEM) continue;
            MediaItem it = p.items().get(h.index);
            // Duration badge, bottom-right of the thumbnail.
            if (it.hintMs() > 0) {
                float bw = width(font, time(it.hintMs()), 3f * u) + 2.4f * u;
                rrect(w2, m, up, h.x + h.w - bw - 1.2f * u, h.y + l.thumbH - 5.6f * u, bw, 4.4f * u, 1.2f * u, z4, 0xCC000000);
            }
            if (h.index == resumeAt && resumePos > 0) {
                // A minimum of 0.04 keeps a sliver visible right after the start. When the
                // duration is unknown, the bar shows half.
                float frac = it.hintMs() > 0 ? Mth.m_14036_(resumePos / (float) it.hintMs(), 0.04f, 1f) : 0.5f;
                float by = h.y + l.thumbH - 1.2f * u;
                rect(w2, m, up, h.x, by, h.x + h.w, by + 1.2f * u, z4, 0, 0, 1, 1, 0x80FFFFFF, 0x80FFFFFF);
                rect(w2, m, up, h.x, by, h.x + h.w * frac, by + 1.2f * u, z4 + dz * 0.5f, 0, 0, 1, 1, RESUME_RED, RESUME_RED);
            }
        }

        // Button icons, plus a kind icon on items without a ready thumbnail.
        VertexConsumer ic = buffers.m_6299_(CBRenderTypes.screen(UiTheme.ICONS, true, emissive));
        for (Hit h : l.hits) {
            float cy = h.y + h.h / 2f;
            switch (h.kind) {
                case PLAY_ALL -> icon(ic, m, up, UiTheme.Icon.PLAY, h.x + 3.4f * u, cy - 2.9f * u, 5.8f * u, z3, 0xFF0B0D10, false);
                case RESUME -> icon(ic, m, up, UiTheme.Icon.HISTORY, h.x + 3.4f * u, cy - 2.9f * u, 5.8f * u, z3, 0xFFFFFFFF, false);
                case ITEM -> {
                    MediaItem it = p.items().get(h.index);
                    ImageCache.Entry e = thumb(it);
                    if (e == null || e.status() != ImageCache.Status.READY) {
                        float s = l.thumbH * 0.42f;
                        icon(ic, m, up, kindIcon(it), h.x + (h.w - s) / 2f, h.y + (l.thumbH - s) / 2f, s, z3, 0x80FFFFFF, false);
                    }
                }
                // The pager buttons stay clickable on the first or last page and are only dimmed
                // there.
                case PREV_PAGE -> icon(ic, m, up, UiTheme.Icon.BACK, h.x + 1.6f * u, h.y + 1.6f * u, h.w - 3.2f * u, z3, l.page > 0 ? 0xE6FFFFFF : 0x4DFFFFFF, false);
                // The back icon is mirrored to serve as the forward arrow.
                case NEXT_PAGE -> icon(ic, m, up, UiTheme.Icon.BACK, h.x + 1.6f * u, h.y + 1.6f * u, h.w - 3.2f * u, z3, l.page < l.pages - 1 ? 0xE6FFFFFF : 0x4DFFFFFF, true);
                case EJECT -> icon(ic, m, up, UiTheme.Icon.EJECT, h.x + 2f * u, h.y + 2f * u, h.w - 4f * u, z3, 0xE6FFFFFF, false);
            }
        }

        // Text: header chip, name and count, then button labels and item titles.
        text(pose, buffers, font, usb, pad + chipW / 2f, l.headY, 3.8f * u, chipW, 0xFFFFFFFF, z4, 0);
        Hit eject = l.hits.get(0);
        String count = Component.m_237110_(l.count == 1 ? "braberix.pendrive.one" : "braberix.pendrive.count", new Object[]{l.count}).getString();
        float countW = width(font, count, 3.8f * u);
        text(pose, buffers, font, count, eject.x - 2.5f * u, l.headY, 3.8f * u, 40f * u, 0xFF9AA0A6, z4, 1);
        // The name takes the space between the chip and the right-aligned count, with a 6u margin.
        text(pose, buffers, font, nameOf(c), pad + chipW + 3f * u, l.headY, 5.4f * u,
                eject.x - 6f * u - countW - (pad + chipW + 3f * u), 0xFFFFFFFF, z4, -1);
        for (Hit h : l.hits) {
            float cy = h.y + h.h / 2f;
            switch (h.kind) {
                case PLAY_ALL -> text(pose, buffers, font, Component.m_237115_("braberix.usb.play_all").getString(), h.x + 10.4f * u, cy, 4.2f * u, h.w - 12f * u, 0xFF0B0D10, z4, -1);
                case RESUME -> text(pose, buffers, font, l.resume, h.x + 10.4f * u, cy, 4.2f * u, h.w - 12.5f * u, 0xFFFFFFFF, z4, -1);
                case ITEM -> {
                    MediaItem it = p.items().get(h.index);
                    if (it.hintMs() > 0) {
                        String d = time(it.hintMs());
                        float bw = width(font, d, 3f * u) + 2.4f * u;
                        // Drawn one dz above the badge background at z4, so the label is not
                        // hidden by it.
                        text(pose, buffers, font, d, h.x + h.w - 1.2f * u - bw / 2f, h.y + l.thumbH - 3.4f * u, 3f * u, bw, 0xFFFFFFFF, z4 + dz, 0);
                    }
                    text(pose, buffers, font, titleOf(it), h.x + 0.4f * u, h.y + l.thumbH + 3.7f * u, 3.5f * u, h.w - 0.8f * u, 0xFFE8EAED, z4, -1);
                }
            }
        }
        String hint = Component.m_237110_("braberix.usb.hint", new Object[]{ScreenButtons.KEY.m_90863_().getString()}).getString();
        // The hint is narrowed by 30u when the pager arrows and the page number share the footer.
        text(pose, buffers, font, hint, pad, l.footY, 3.4f * u, l.cw - 2 * pad - (l.pages > 1 ? 30f * u : 0f), 0xFF6F7680, z4, -1);
        if (l.pages > 1) {
            text(pose, buffers, font, (l.page + 1) + "/" + l.pages, l.cw - pad - 15.5f * u, l.footY, 3.6f * u, 12f * u, 0xFFC4C9D0, z4, 0);
        }
        pose.m_85849_();
    }

    private static UiTheme.Icon kindIcon(MediaItem it) {
        FileRef ref = FileRef.parse(it.url());
        if (ref != null) return switch (ref.kind()) {
            case AUDIO -> UiTheme.Icon.MUSIC;
            case IMAGE -> UiTheme.Icon.IMAGE;
            default -> UiTheme.Icon.FILM;
        };
        MusicSource s = MusicSource.byId(it.source());
        // An unknown source falls back to detection from the URL.
        if (s == MusicSource.OTHER) s = MusicSource.detect(it.url());
        return switch (s) {
            case YTMUSIC, SOUNDCLOUD, SPOTIFY, APPLE, DEEZER -> UiTheme.Icon.MUSIC;
            default -> {
                // Lowercased so extension matching ignores case.
                FileRef.Kind k = FileRef.kindOf(FileRef.extOf(it.url().toLowerCase(java.util.Locale.ROOT)));
                yield k == FileRef.Kind.AUDIO ? UiTheme.Icon.MUSIC
                        : k == FileRef.Kind.IMAGE ? UiTheme.Icon.IMAGE : UiTheme.Icon.FILM;
            }
        };
    }

    // -------------------------------------------------------------- thumbnails

    /** An acquired thumbnail plus the moment it was last drawn. */
    private record Held(ImageCache.Entry entry, long[] lastUse) {}

    private static final Map<String, Held> THUMBS = new HashMap<>();
    /** Cached {@link ClientPolicy#artAllowed} verdicts per thumbnail URL. */
    private static final Map<String, Boolean> ALLOWED = new HashMap<>();

    /** Thumbnail entry for an item, acquired on first use; every call refreshes
     *  its last-use stamp. Local PC files only show when they are images. */
    private static @Nullable ImageCache.Entry thumb(MediaItem it) {
        // The item's own thumbnail takes precedence over one derived from its URL.
        String url = it.thumb().isEmpty() ? YtDlp.knownThumb(it.url()) : it.thumb();
        FileRef ref = FileRef.parse(it.url());
        if (ref != null) {
            // A PC file only gets a thumbnail when it is an image present locally. The file URL
            // itself then serves as the key.
            if (ref.kind() != FileRef.Kind.IMAGE || ClientFiles.local(ref) == null) return null;
            url = it.url();
        } else {
            if (url == null || url.isEmpty()) return null;
            // Policy check first (see ClientPolicy.artAllowed).
            if (ALLOWED.size() > 1024) ALLOWED.clear();
            if (!ALLOWED.computeIfAbsent(url, ClientPolicy::artAllowed)) return null;
        }
        Held h = THUMBS.get(url);
        if (h == null) {
            // One acquire per URL. The matching release happens in trim or reset. The one-element
            // array makes the stamp mutable inside the record.
            h = new Held(ImageCache.acquire(url, 256), new long[1]);
            THUMBS.put(url, h);
        }
        // render calls this for every visible item each frame, which keeps drawn thumbnails out of
        // trim.
        h.lastUse[0] = System.currentTimeMillis();
        return h.entry;
    }

    /** Release the thumbnails not drawn for 5 s. */
    private static void trim(long now) {
        // Removal goes through the iterator so the map is not modified mid-iteration.
        Iterator<Held> it = THUMBS.values().iterator();
        while (it.hasNext()) {
            Held h = it.next();
            if (now - h.lastUse[0] > 5_000) {
                ImageCache.release(h.entry);
                it.remove();
            }
        }
    }

    /** Periodic housekeeping: frees thumbnails that are no longer drawn. */
    public static void tick() {
        if (!THUMBS.isEmpty()) trim(System.currentTimeMillis());
    }

    /** Releases every held thumbnail and forgets the cached policy verdicts. */
    public static void reset() {
        // Every held entry is released before the map forgets it.
        for (Held h : THUMBS.values()) ImageCache.release(h.entry);
        THUMBS.clear();
        ALLOWED.clear();
    }

    // --------------------------------------------------------------- primitives

    private static final int BG_TOP = 0xFF12161C, BG_BOTTOM = 0xFF090B0E, TILE_BG = 0xFF1E232A, RESUME_RED = 0xFFFF2D55;

    static float width(net.minecraft.client.gui.Font font, String s, float size) {
        // Font widths are in units where a line is 9 high, so size is the glyph height in plate
        // units.
        return font.m_92895_(s) * size / 9f;
    }

    /** One full-bright vertex with colour, UV and normal. */
    private static void vertex(VertexConsumer vc, Matrix4f m, Vector3f n, float x, float y, float z, float u, float v, int argb) {
        // The unsigned shift keeps alpha in 0..255. Full block and sky light, so the menu ignores
        // world lighting.
        vc.m_252986_(m, x, y, z).m_6122_((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(LightTexture.FULL_BRIGHT).m_5601_(n.x(), n.y(), n.z()).m_5752_();
    }

    /** Quad over (x0,y0)-(x1,y1) with a vertical gradient from {@code top} to {@code bottom}. */
    private static void rect(VertexConsumer vc, Matrix4f m, Vector3f n, float x0, float y0, float x1, float y1, float z,
                             float u0, float v0, float u1, float v1, int top, int bottom) {
        vertex(vc, m, n, x0, y0, z, u0, v0, top);
        vertex(vc, m, n, x0, y1, z, u0, v1, bottom);
        vertex(vc, m, n, x1, y1, z, u1, v1, bottom);
        vertex(vc, m, n, x1, y0, z, u1, v0, top);
    }

    private static void rrect(VertexConsumer vc, Matrix4f m, Vector3f n, float x, float y, float w, float h, float r, float z, int argb) {
        rrect(vc, m, n, x, y, w, h, r, z, 0, 0, 1, 1, argb);
    }

    /**
     * Rounded rect built from horizontal bands, four per corner arc. UVs map
     * linearly across the bounding box.
     */
    private static void rrect(VertexConsumer vc, Matrix4f m, Vector3f n, float x, float y, float w, float h, float r,
                              float z, float u0, float v0, float u1, float v1, int argb) {
        if (w <= 0 || h <= 0) return;
        // The radius is limited to half the shorter side, so r = h/2 gives a pill.
        r = Math.min(r, Math.min(w, h) / 2f);
        float x1 = x + w, y1 = y + h;
        // A negligible radius is drawn as a single quad.
        if (r <= 0.001f) {
            rect(vc, m, n, x, y, x1, y1, z, u0, v0, u1, v1, argb, argb);
            return;
        }
        // Full-width middle band; the loop adds the top and bottom arcs.
        band(vc, m, n, x, y, w, h, x, y + r, x1, y1 - r, z, u0, v0, u1, v1, argb);
        int steps = 4;
        for (int i = 0; i < steps; i++) {
            // Each arc band is inset by the circle at its vertical midpoint. For r 4 the top band
            // spans 0..1, so dy is 3.5 and the inset is 4 - sqrt(16 - 12.25) ≈ 2.06.
            float ya = y + r * i / steps, yb = y + r * (i + 1) / steps;
            float dy = r - ((ya + yb) / 2f - y);
            float in = r - (float) Math.sqrt(Math.max(0f, r * r - dy * dy));
            band(vc, m, n, x, y, w, h, x + in, ya, x1 - in, yb, z, u0, v0, u1, v1, argb);
            // The same band mirrored onto the bottom arc.
            band(vc, m, n, x, y, w, h, x + in, y1 - (yb - y), x1 - in, y1 - (ya - y), z, u0, v0, u1, v1, argb);
        }
    }

    /** One slice of a rounded rect with the UV sampled at the slice's own box
     *  position mapped over the full (u0,v0)-(u1,v1) of the bounding rect. */
    private static void band(VertexConsumer vc, Matrix4f m, Vector3f n, float x, float y, float w, float h,
                             float bx0, float by0, float bx1, float by1, float z,
                             float u0, float v0, float u1, float v1, int argb) {
        // UV per unit of box width and height, so each band samples its own part of the texture.
        float su = (u1 - u0) / w, sv = (v1 - v0) / h;
        rect(vc, m, n, bx0, by0, bx1, by1, z,
                u0 + (bx0 - x) * su, v0 + (by0 - y) * sv, u0 + (bx1 - x) * su, v0 + (by1 - y) * sv, argb, argb);
    }

    private static void icon(VertexConsumer vc, Matrix4f m, Vector3f n, UiTheme.Icon icon, float x, float y, float s, float z, int argb, boolean mirror) {
        // The icon atlas is a grid 8 wide and 12 high, indexed by ordinal. Ordinal 10 is column 2,
        // row 1.
        float cu = 1f / 8f, cv = 1f / 12f;
        float u0 = (icon.ordinal() % 8) * cu, v0 = (icon.ordinal() / 8) * cv;
        // Mirroring swaps the left and right U.
        float a = mirror ? u0 + cu : u0, b = mirror ? u0 : u0 + cu;
        rect(vc, m, n, x, y, x + s, y + s, z, a, v0, b, v0 + cv, argb, argb);
    }

    /** Ellipsized text, vertically centred on y; align 0 centre, above 0 right, below 0 left. */
    private static void text(PoseStack pose, MultiBufferSource buffers, net.minecraft.client.gui.Font font,
                             String s, float x, float y, float size, float maxW, int color, float z, int align) {
        if (s == null || s.isEmpty() || maxW <= 0) return;
        float k = size / 9f;
        // The width is passed in font units, and never less than 8.
        String t = Draw.ellipsize(font, s, Math.max(8, (int) (maxW / k)));
        float w = font.m_92895_(t) * k;
        pose.m_85836_();
        // Shifted up by 0.45 of the size so the glyphs centre roughly on y.
        pose.m_252880_(align == 0 ? x - w / 2f : align > 0 ? x - w : x, y - size * 0.45f, z);
        pose.m_85841_(k, k, 1f);
        font.m_271703_(t, 0, 0, color, false, pose.m_85850_().m_252922_(), buffers,
                net.minecraft.client.gui.Font.DisplayMode.POLYGON_OFFSET, 0, LightTexture.FULL_BRIGHT);
        pose.m_85849_();
    }

    public static String time(long ms) {
        // Negative input shows as 0:00. 65000 gives 1:05, and 3725000 gives 1:02:05.
        long s = Math.max(0, ms) / 1000;
        long hh = s / 3600, mm = (s / 60) % 60, ss = s % 60;
        return hh > 0 ? String.format(java.util.Locale.ROOT, "%d:%02d:%02d", hh, mm, ss)
                      : String.format(java.util.Locale.ROOT, "%d:%02d", mm, ss);
    }

    /** Summary of the menu state for automated tests. */
    public static String autotestState(ScreenBlockEntity c) {
        if (!showing(c)) return "sem menu";
        // 177.8 by 100 is a 16:9 plate.
        Layout l = layout(c, 177.8f, 100f);
        long items = l.hits.stream().filter(h -> h.kind == Kind.ITEM).count();
        return "USB '" + nameOf(c) + "' " + l.count + " itens, pág. " + (l.page + 1) + "/" + l.pages
                + ", na tela " + items + (l.resume != null ? ", " + l.resume : "");
    }
}
