/*
 * Holds the shared GUI look: a fixed ARGB palette, a 64×64-cell icon atlas addressed by enum
 * order, brand icons and colors per music source, and helpers for rounded fills, shadowed panels
 * and color blending. Every helper is static and draws straight into the given GuiGraphics. icon
 * tints a cell and then resets the tint to opaque white, so later draws are not tinted. panel
 * builds on round, and painting order decides what ends up on top.
 */
package dev.braberix.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.braberix.BrabeRix;
import dev.braberix.client.media.imports.MusicSource;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Identidade visual comum da GUI: paleta, atlas de ícones, cores de marca e
 * painéis arredondados.
 */
public final class UiTheme {
    private UiTheme() {}

    // ---- Paleta ----
    public static final int PANEL = 0xF2131518;
    public static final int PANEL_BORDER = 0xFF2A2E35;
    public static final int HEADER = 0xFF191C21;
    public static final int SURFACE = 0xFF20242A;
    public static final int SURFACE_HOVER = 0xFF2A2F37;
    public static final int SURFACE_ACTIVE = 0xFF323844;
    public static final int TEXT = 0xFFE8EAED;
    public static final int TEXT_DIM = 0xFF9AA0A6;
    public static final int TEXT_OFF = 0xFF5F6368;
    public static final int SUCCESS = 0xFF3DDC84;
    public static final int DANGER = 0xFFFF5A5F;
    public static final int WARNING = 0xFFFFB547;
    public static final int ACCENT_MODERN = 0xFF5B8CFF;
    public static final int ACCENT_RETRO = 0xFFFFB547;

    /** Acento atual da identidade. */
    public static int accent = ACCENT_MODERN;

    // ---- Atlas de ícones (textures/gui/icones.png, 512×768; cada célula 64×64) ----
    public static final ResourceLocation ICONS = BrabeRix.id("textures/gui/icones.png");
    /**
     * 8 columns by 12 rows gives 96 cells; the enum uses 95 of them, so cell 95 is never
     * addressed.
     */
    public static final int ICON_COLS = 8;
    public static final int ICON_CELL = 64;
    public static final int ATLAS_W = 512;
    public static final int ATLAS_H = 768;

    /** Ordem declarada = ordem das células no atlas. */
    public enum Icon {
        /**
         * Each icon's cell comes from its ordinal, so new icons must be appended at the end;
         * inserting one in the middle moves every icon after it to the wrong cell.
         */
        PLAY, PAUSE, STOP, RESTART, REWIND, FORWARD, LOOP, POWER,        // 0-7
        VOLUME, MUTE, PASTE, CHECK, CROSS, WARNING, LOCK, USER,          // 8-15
        FILM, IMAGE, MUSIC, PLUS, MINUS, TRASH, CLOSE, GEAR,             // 16-23
        CENTER, RATIO, EYE, REMOTE, NEXT, PREV, SHUFFLE, REPEAT,         // 24-31
        REPEAT_ONE, UP, DOWN, CHANNEL, TAPE, WALL, EJECT, HEART,         // 32-39
        HEART_FULL, HISTORY, QUEUE, SEARCH, LINK, BACK, DRAG, VOL_LOW,   // 40-47
        VOL_HIGH, DISC, PLAYLIST, CLOCK, MORE, REPLAY10, FORWARD10, CHAN_UP, // 48-55
        CHAN_DOWN, INFO, WHEEL, SPARKLE, TV, RADIO, SPEAKER, B_YOUTUBE,  // 56-63
        B_YTMUSIC, B_SPOTIFY, B_APPLE, B_DEEZER, B_SOUNDCLOUD, B_TWITCH, B_FILE, B_WEB, // 64-71
        SUN, OPACITY, MOVE, WIDTH, HEIGHT, FLIP_H, FLIP_V, RANGE,        // 72-79
        HEADPHONES, MP3, PENCIL, Z_SPHERE, Z_BOX, Z_CYLINDER, CAMERA, BRUSH, // 80-87
        RESIZE, ROTATE, SOUND_AREA, RESET, FOLDER, UPLOAD, USB;          // 88-94

        /** Ícones de marca vêm já coloridos (do tom passado só usam o alfa). */
        public boolean colored() {
            // This depends only on the name prefix, so a brand icon must be named with B_ and no
            // other icon may be.
            return name().startsWith("B_");
        }
    }

    /** Desenha um ícone em 16×16, tingido pela cor dada. */
    public static void icon(GuiGraphics g, Icon icon, int x, int y, int color) {
        icon(g, icon, x, y, 16f, color);
    }

    /** Igual, com o tamanho em pixels escolhido. */
    public static void icon(GuiGraphics g, Icon icon, float x, float y, float size, int color) {
        // For B_SPOTIFY (ordinal 65), u = (65 % 8) × 64 = 64 and v = (65 / 8) × 64 = 512.
        int u = (icon.ordinal() % ICON_COLS) * ICON_CELL;
        int v = (icon.ordinal() / ICON_COLS) * ICON_CELL;
        RenderSystem.enableBlend();
        // The unsigned shift keeps the top byte positive, so 0xFF becomes 1.0 instead of a
        // negative value.
        float alpha = ((color >>> 24) & 0xFF) / 255f;
        // Brand artwork keeps its own colors: only the alpha of the given color is used, and the
        // RGB tint stays white.
        if (icon.colored()) {
            g.m_280246_(1f, 1f, 1f, alpha);
        } else {
            g.m_280246_(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f,
                    (color & 0xFF) / 255f, alpha);
        }
        // The cell is drawn at the origin inside a pushed transform: it is translated to a float
        // x, y and scaled by size / 64, so a 64-pixel cell covers size pixels. The pop puts the
        // transform back as it was.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(size / ICON_CELL, size / ICON_CELL, 1f);
        g.m_280163_(ICONS, 0, 0, u, v, ICON_CELL, ICON_CELL, ATLAS_W, ATLAS_H);
        g.m_280168_().m_85849_();
        // Sets the tint back to opaque white so it does not carry over into anything drawn after
        // this.
        g.m_280246_(1f, 1f, 1f, 1f);
    }

    /** Ícone da marca de uma fonte de música. */
    public static Icon brand(MusicSource s) {
        // DIRECT gets the file icon, and every value without its own case falls back to the
        // generic web icon.
        return switch (s) {
            case YOUTUBE -> Icon.B_YOUTUBE;
            case YTMUSIC -> Icon.B_YTMUSIC;
            case SPOTIFY -> Icon.B_SPOTIFY;
            case APPLE -> Icon.B_APPLE;
            case DEEZER -> Icon.B_DEEZER;
            case SOUNDCLOUD -> Icon.B_SOUNDCLOUD;
            case TWITCH -> Icon.B_TWITCH;
            case DIRECT -> Icon.B_FILE;
            default -> Icon.B_WEB;
        };
    }

    /**
     * Brand color matching brand(): YOUTUBE and YTMUSIC share one red, and DIRECT and all other
     * values fall back to ACCENT_MODERN.
     */
    public static int brandColor(MusicSource s) {
        return switch (s) {
            case YOUTUBE, YTMUSIC -> 0xFFFF2D55;
            case SPOTIFY -> 0xFF1ED760;
            case APPLE -> 0xFFFA4A64;
            case DEEZER -> 0xFFA238FF;
            case SOUNDCLOUD -> 0xFFFF6A1A;
            case TWITCH -> 0xFF9146FF;
            default -> ACCENT_MODERN;
        };
    }

    /** Retângulo cheio de cantos arredondados. */
    public static void round(GuiGraphics g, int x, int y, int w, int h, int r, int color) {
        if (w <= 0 || h <= 0) return;
        // The radius is clamped to half the shorter side; for example w=10, h=4, r=6 gives r=2. A
        // radius of 0 or less falls through to a plain rectangle.
        r = Math.min(r, Math.min(w, h) / 2);
        if (r <= 0) { g.m_280509_(x, y, x + w, y + h, color); return; }
        // The middle band covers every row except the top r rows and the bottom r rows, which the
        // loop draws one row at a time.
        g.m_280509_(x, y + r, x + w, y + h - r, color);
        for (int i = 0; i < r; i++) {
            int dy = r - i;
            // For each corner row, the inset is how far the edge of a circle of radius r sits from
            // the side, measured at the row's center (dy − 0.5). With r=6, row 0 gets inset 6 −
            // round(√5.75) = 4, and row 5 gets inset 0.
            int inset = r - (int) Math.round(Math.sqrt(r * r - (dy - 0.5) * (dy - 0.5)));
            g.m_280509_(x + inset, y + i, x + w - inset, y + i + 1, color);
            g.m_280509_(x + inset, y + h - 1 - i, x + w - inset, y + h - i, color);
        }
    }

    /** Desenha o mesmo retângulo cheio e arredondado que {@link #round}. */
    public static void outline(GuiGraphics g, int x, int y, int w, int h, int r, int color) {
        round(g, x, y, w, h, r, color);
    }

    /** Painel arredondado com sombra em duas camadas, contorno e corpo. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // Sombra: duas camadas escuras e tênues, deslocadas para baixo.
        round(g, x - 3, y - 2, w + 6, h + 6, 8, 0x22000000);
        // Each layer is painted over the one before it: first the two shadows, which reach 2–1 px
        // above the body and 4–3 px below it, then the border, and the body last so it covers
        // them.
        round(g, x - 2, y - 1, w + 4, h + 4, 7, 0x33000000);
        // Contorno de 1px em volta do corpo.
        round(g, x - 1, y - 1, w + 2, h + 2, 6, PANEL_BORDER);
        round(g, x, y, w, h, 6, PANEL);
    }

    public static int withAlpha(int color, int alpha) {
        // The alpha is not masked, so it must lie between 0 and 255; any larger value would spill
        // beyond the top byte.
        return (alpha << 24) | (color & 0xFFFFFF);
    }

    // ---- Interpolação de cores ARGB, canal a canal ----
    public static int mix(int a, int b, float t) {
        int aa = a >>> 24, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = b >>> 24, br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        // Each channel is interpolated linearly and truncated toward zero, so an alpha blend of
        // 0xFF and 0x00 at t=0.5 gives 127. A t outside 0..1 can push channels out of the 0–255
        // range.
        int na = (int) (aa + (ba - aa) * t), nr = (int) (ar + (br - ar) * t);
        int ng = (int) (ag + (bg - ag) * t), nb = (int) (ab + (bb - ab) * t);
        return (na << 24) | (nr << 16) | (ng << 8) | nb;
    }
}
