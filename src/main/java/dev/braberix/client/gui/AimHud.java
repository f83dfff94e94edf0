package dev.braberix.client.gui;

import dev.braberix.block.Controles;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.AimTarget;
import dev.braberix.client.BotoesDeGirar;
import dev.braberix.client.ScreenButtons;
import dev.braberix.client.UiHints;
import dev.braberix.client.gui.player.RadialScreen;
import dev.braberix.client.media.MediaManager;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.render.UsbMenu;
import dev.braberix.config.CBConfig;
import dev.braberix.item.RemoteItem;
import dev.braberix.item.TapeItem;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.ScreenType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Legenda do aparelho sob a mira (ou do aparelho vinculado ao controle remoto
 * na mão): o nome do que está carregado, ou o estado, com dicas de uso.
 *
 * Ao trocar de aparelho, o que saiu desvanece enquanto o novo entra depois de
 * um breve atraso — a mira precisa parar, não só passar por cima.
 */
public final class AimHud {
    /**
     * All durations are in milliseconds and are compared against System.currentTimeMillis.
     */
    private static final long SHOW_DELAY = 140;   // a mira estacionar, não varrer
    private static final long FADE_IN = 180;      // duração do fade-in
    private static final long FADE_OUT = 220;     // duração do fade-out
    /**
     * This is how long the ghost of the closed wheel takes to fade out.
     */
    private static final long GHOST_MS = 140;

    @Nullable private static ScreenBlockEntity aimed;
    // Aparelho que saiu da mira, desvanecendo.
    @Nullable private static ScreenBlockEntity fading;
    /**
     * Recomputed every tick, and shown only when nothing is aimed at or fading.
     */
    @Nullable private static ScreenBlockEntity remote;
    private static long aimedAt;         // quando o aparelho novo ENTROU na mira (delay + fade-in)
    private static long lostAt;          // quando perdeu a mira (início do fade-out)
    private static float lostAlpha;      // alpha na hora da perda (o fade-out começa por ele)

    // Fantasma da rosa recém-fechada, desvanecendo por GHOST_MS; null fora disso.
    @Nullable private static RadialScreen ghost;
    private static long ghostAt;         // quando a rosa fechou
    private static float ghostFrom;      // alpha da rosa ao fechar

    private AimHud() {}

    /** A rosa acabou de fechar: o {@code wheel} é desenhado como fantasma por
     *  um instante. A última chamada vence. */
    public static void wheelGhost(RadialScreen wheel, float alpha) {
        ghost = wheel;
        ghostAt = System.currentTimeMillis();
        ghostFrom = alpha;
    }

    /** Atualiza o aparelho mirado e o do controle remoto, uma vez por tick. */
    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        ScreenBlockEntity now = null;
        // Cleared each tick, so the remote's caption disappears as soon as the remote leaves the
        // hands.
        remote = null;
        if (mc.f_91074_ != null && mc.f_91073_ != null) {
            // With the config off, now stays null, so the current caption fades out instead of
            // vanishing.
            if (Boolean.TRUE.equals(CBConfig.safe(CBConfig.AIM_HUD, true))) {
                // Sem tela aberta vale a mira; com a rosa aberta, o aparelho dela.
                if (mc.f_91080_ == null) {
                    AimTarget.Hit hit = AimTarget.find(mc);
                    now = hit == null ? null : hit.device();
                } else if (mc.f_91080_ instanceof RadialScreen wheel) {
                    now = wheel.device();
                }
                // Controle remoto na mão, vinculado a um aparelho carregado
                // desta dimensão: a legenda também serve a ele.
                ItemStack held = mc.f_91074_.m_21205_();
                // The main hand is checked first. The off hand is used only when the main hand
                // holds no remote.
                if (!(held.m_41720_() instanceof RemoteItem)) held = mc.f_91074_.m_21206_();
                if (held.m_41720_() instanceof RemoteItem) {
                    Optional<GlobalPos> t = RemoteItem.boundTarget(held);
                    // All of these checks must pass; otherwise remote stays null for this tick.
                    if (t.isPresent() && t.get().m_122640_().equals(mc.f_91073_.m_46472_())
                            && mc.f_91073_.m_46749_(t.get().m_122646_())
                            && mc.f_91073_.m_7702_(t.get().m_122646_())
                                    instanceof ScreenBlockEntity be) {
                        // When the block has a controller, the caption follows the controller
                        // instead.
                        remote = be.controller() != null ? be.controller() : be;
                    }
                }
            }
        }
        // Compared by identity, so aiming again at the same block entity keeps its timers.
        if (now != aimed) {
            long t = System.currentTimeMillis();
            if (aimed != null) {
                // O que saiu desvanece a partir do alpha em que estava.
                lostAlpha = fadeIn(t);
                fading = aimed;
                lostAt = t;
            }
            aimed = now;
            aimedAt = t;
        }
    }

    private static float fadeIn(long t) {
        // Alpha stays at 0 for SHOW_DELAY, then eases in over FADE_IN. At 230 ms after entering,
        // the raw progress is (230 - 140) / 180 = 0.5 before easing.
        return Draw.ease(Math.max(0f, Math.min(1f, (t - aimedAt - SHOW_DELAY) / (float) FADE_IN)));
    }
    private static float fadeOut(long t) {
        // Alpha falls linearly from lostAlpha to 0 over FADE_OUT. Halfway through (110 ms), a
        // caption that was at 0.8 shows at 0.4.
        return lostAlpha * (1f - Math.max(0f, Math.min(1f, (t - lostAt) / (float) FADE_OUT)));
    }

    public static void render(GuiGraphics g, float pt, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        // Só com a interface visível, sem tela aberta e em jogo.
        if (!mc.f_91066_.f_92062_ && mc.f_91080_ == null && mc.f_91074_ != null) {
            long t = System.currentTimeMillis();
            if (ghost != null) {
                long since = t - ghostAt;
                // The ghost is drawn before the screen-buttons check, so it shows even when the
                // caption is hidden.
                if (since >= GHOST_MS) ghost = null;
                else ghost.renderGhost(g,
                        ghostFrom * (1f - Draw.ease(since / (float) GHOST_MS)));
            }
            // Com os botões da tela visíveis, a legenda fica de fora.
            if (ScreenButtons.visible()) return;
            ScreenBlockEntity show = null;
            float a = 0f;
            boolean viaRemote = false;
            // The priority order is the aimed device (once it outshines the one fading out), then
            // the one fading out, then the remote's device.
            if (aimed != null && !aimed.m_58901_() && (fading == null || fading.m_58901_()
                    || fadeOut(t) <= Math.max(0.01f, fadeIn(t)))) {
                show = aimed;
                a = fadeIn(t);
            } else if (fading != null && !fading.m_58901_() && fadeOut(t) > 0.01f) {
                // A legenda do que saiu da mira, até terminar de desvanecer.
                show = fading;
                a = fadeOut(t);
            } else if (remote != null && !remote.m_58901_()) {
                show = remote;
                // The remote's caption is shown at full alpha, with no fade.
                a = 1f;
                viaRemote = true;
            }
            // Nothing is drawn below 0.01 alpha, which also covers the SHOW_DELAY window.
            if (show != null && a > 0.01f) caption(g, mc.f_91062_, show, w, h, a, viaRemote);
            return;
        }
    }

    private static void caption(GuiGraphics g, Font font, ScreenBlockEntity be,
                                int w, int h, float a, boolean viaRemote) {
        ScreenRuntime rt = MediaManager.runtime(be);
        MediaProgram p = rt.program();
        // Uma linha: o NOME do que está carregado — ou o estado, quando não há
        // mídia com nome.
        String title;
        if (!be.isOn()) title = Component.m_237115_("braberix.status.off").getString();
        else if (be.source() == ScreenBlockEntity.Source.TAPE && !be.hasPendrive()) {
            String tt = TapeItem.title(be.tape());
            title = tt.isBlank() ? Component.m_237115_("braberix.gui.source.tape_untitled").getString() : tt;
        }
        else if (be.usbMenu()) title = Component.m_237115_("braberix.usb.title").getString()
                + " · " + UsbMenu.nameOf(be);
        else if (p != null && p.hasMedia()) {
            // O título da faixa tocando agora; sem ele, o título do runtime.
            MediaItem it = p.index() >= 0 && p.index() < p.items().size()
                    ? p.items().get(p.index()) : null;
            title = it != null && !it.title().isEmpty() ? it.title() : rt.title();
            // The last fallback is the translated status, using the key braberix.status. followed
            // by the lower-case status name.
            if (title.isEmpty())
                title = Component.m_237115_("braberix.status." + rt.status().name().toLowerCase(Locale.ROOT)).getString();
        }
        else title = Component.m_237115_("braberix.player.nothing").getString();
        if (viaRemote) title = be.displayName().getString() + "  ·  " + title;

        // The width is capped at 260 px or the screen width minus 60, whichever is smaller.
        title = Draw.ellipsize(font, title, Math.min(260, w - 60));
        boolean playing = be.isOn() && p != null && p.hasMedia() && p.clock().playing();
        int accent = be.type().line == ScreenType.Line.RETRO ? UiTheme.ACCENT_RETRO : UiTheme.ACCENT_MODERN;
        // Marca (barras se toca, pausa ou energia se parada) + nome, centrados.
        int tw = font.m_92895_(title) + 13;
        float x = w / 2f - tw / 2f;
        // The caption sits 86 px above the bottom edge.
        float y = h - 86;
        if (playing) Draw.bars(g, x, y + 8, 9f, 8f, 3, 1.5f, Draw.alpha(accent, a), null, true);
        else UiTheme.icon(g, be.isOn() ? UiTheme.Icon.PAUSE : UiTheme.Icon.POWER,
                x, y - 0.5f, 9f, Draw.alpha(0xD9FFFFFF, a));
        g.m_280056_(font, title, (int) x + 13, (int) y, Draw.alpha(0xEBFFFFFF, a), true);

        // Dicas de uso, enquanto UiHints ainda pedir para mostrá-las.
        List<String> hints = new ArrayList<>();
        if (UiHints.showWheelHint())
            hints.add(Component.m_237115_("braberix.hud.hint").getString());
        // This hint only applies to types with a screen, not to a device reached through the
        // remote, and only while the ScreenButtons.KEY check passes.
        if (be.type().hasScreen() && !viaRemote && !ScreenButtons.KEY.m_90862_()
                && UiHints.showScreenButtonsHint())
            hints.add(Component.m_237110_("braberix.hud.hint_buttons",
                    ScreenButtons.KEY.m_90863_()).getString());
        // Com a mira numa peça deste aparelho, a dica da peça substitui as outras.
        var peca = viaRemote ? null
                : BotoesDeGirar.mira(Minecraft.m_91087_());
        boolean naPeca = peca != null && peca.aparelho() == be;
        if (naPeca) {
            hints.clear();
            hints.add(dicaDaPeca(be, peca.peca()));
        }
        if (!hints.isEmpty()) {
            String hint = String.join("  ·  ", hints);
            // Hints are drawn at 75% scale, and the centring multiplies the text width by the same
            // factor.
            float hs = 0.75f;
            // A dica da peça aparece mais forte.
            Draw.text(g, font, hint, w / 2f - font.m_92895_(hint) * hs / 2f, y + 11f,
                    Draw.alpha(naPeca ? 0xE6FFFFFF : 0xB3FFFFFF, a), hs, true);
        }
    }

    /** Dica da peça mirada, com o valor atual quando a peça tem um. */
    private static String dicaDaPeca(ScreenBlockEntity be, Controles.Part peca) {
        return switch (peca) {
            case VOLUME -> {
                float v = MediaManager.runtime(be).lookSettings().muted
                        ? 0f : MediaManager.runtime(be).lookSettings().volume;
                yield Component.m_237110_("braberix.hud.peca.volume",
                        Math.round(v * 100)).getString();
            }
            case SINTONIA -> Component.m_237115_(be.type() == ScreenType.TV_CRT
                    ? "braberix.hud.peca.canal" : "braberix.hud.peca.sintonia").getString();
            // Other parts use a key built from the enum name in lower case.
            default -> Component.m_237115_("braberix.hud.peca." + peca.name().toLowerCase(Locale.ROOT)).getString();
        };
    }
}
