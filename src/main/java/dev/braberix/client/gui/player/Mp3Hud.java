/*
 * Turns changes in the local player's MP3 state into a time until which the card stays visible,
 * then decides each frame whether the card is wanted and paints it. tick compares the current
 * item, track serial, play state, output, volume and mute against the last* fields and pushes
 * showUntil forward. volumeTouched also pushes it forward. render checks config, open screens,
 * that time and whether an MP3 is held, eases SHOWN toward the target and slides the card in from
 * the chosen corner. draw then paints the cover, title, second line and bar. All state is static
 * and shared between tick, volumeTouched, reset and render.
 */
package dev.braberix.client.gui.player;

import dev.braberix.client.ClientClock;
import dev.braberix.client.ClientMp3s;
import dev.braberix.client.gui.Anim;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.gui.UiTheme;
import dev.braberix.client.media.MediaDevice;
import dev.braberix.client.media.MediaManager;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.media.YtDlp;
import dev.braberix.client.media.imports.MusicSource;
import dev.braberix.config.CBConfig;
import dev.braberix.item.Mp3Item;
import dev.braberix.portable.Mp3State;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;

/**
 * HUD do MP3: cartão num canto da tela com capa, título, tempo e volume. Entra deslizando
 * via {@code pose.translate} e some sozinha depois de um tempo sem mudanças.
 */
public final class Mp3Hud {

    /**
     * Card size, used both to place the card in a corner and as the slide distance.
     */
    private static final int W = 180;
    private static final int H = 44;
    private static final int MARGIN = 6;

    private static final Covers COVERS = new Covers();
    private static final Anim SHOWN = new Anim(9f, 0f);
    /**
     * Reused every frame as the buffer that rt.spectrum fills for the four output bars.
     */
    private static final float[] LEVELS = new float[4];

    /** Até aqui = HUD visível por ter sinalizado mudança (auto-esconde). */
    private static long showUntil;
    /** Última mudança de volume: por um instante a 2ª linha mostra o volume. */
    private static long volumeAt;

    /**
     * Starts null, so the first tick with a view always counts as an item change; the other last*
     * fields are only compared after they have been recorded.
     */
    @Nullable private static UUID lastId;
    private static int lastSerial = Integer.MIN_VALUE;
    private static boolean lastPlaying, lastMuted, lastSpeaker;
    private static float lastVolume = -1f;

    private Mp3Hud() {}

    public static void tick() {
        COVERS.tick();

        ClientMp3s.View v = ClientMp3s.mine();
        long now = System.currentTimeMillis();
        // Clearing lastId means the MP3 reappearing later counts as a new item and shows the card
        // for 6 s.
        if (v == null) { lastId = null; return; }
        Mp3State st = v.state();
        MediaProgram p = st.program;
        boolean playing = p.hasMedia() && p.clock().playing();

        // On an item switch only the 6 s branch runs, since the remaining last* values belong to
        // the previous item.
        if (!st.id.equals(lastId)) {
            show(now, 6000);        // pegou / guardou / trocou de item
        } else {
            if (p.serial() != lastSerial) show(now, 6000);   // programa mudou (faixa nova)
            if (playing != lastPlaying || st.speaker != lastSpeaker) show(now, 4000);
            // The 0.001 tolerance ignores float jitter; stamping volumeAt makes draw show the
            // volume instead of artist and time.
            if (Math.abs(st.volume - lastVolume) > 0.001f || st.muted != lastMuted) {
                show(now, 4000);
                volumeAt = now;
            }
        }
        lastId = st.id;
        lastSerial = p.serial();
        lastPlaying = playing;
        lastMuted = st.muted;
        lastSpeaker = st.speaker;
        lastVolume = st.volume;
    }

    private static void show(long now, long ms) {
        // Only extends the deadline: a 6000 ms show at t=0 followed by a 4000 ms show at t=1000
        // keeps 6000, not 5000.
        showUntil = Math.max(showUntil, now + ms);
    }

    /** Mostra a HUD com a barra de volume quando o volume é mexido. */
    public static void volumeTouched() {
        long now = System.currentTimeMillis();
        show(now, 4000);
        volumeAt = now;
    }

    /**
     * Releases all covers and forgets the item so the next tick shows the card again; volumeAt is
     * left as it was.
     */
    public static void reset() {
        COVERS.releaseAll();
        lastId = null;
        showUntil = 0;
    }

    private static boolean holding(Minecraft mc) {
        return mc.f_91074_ != null
                && (Mp3Item.is(mc.f_91074_.m_21205_()) || Mp3Item.is(mc.f_91074_.m_21206_()));
    }

    public static void render(GuiGraphics g, float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        ClientMp3s.View v = ClientMp3s.mine();
        CBConfig.Mp3HudMode mode = CBConfig.safe(CBConfig.MP3_HUD, CBConfig.Mp3HudMode.AUTO);
        // Wanted only with a view, mode not NUNCA, the flag f_92062_ false and either no screen or
        // chat open; then SEMPRE, an unexpired showUntil or holding an MP3 is enough.
        boolean want = v != null && mode != CBConfig.Mp3HudMode.NUNCA && !mc.f_91066_.f_92062_
                && (mc.f_91080_ == null || mc.f_91080_ instanceof ChatScreen)
                && (mode == CBConfig.Mp3HudMode.SEMPRE || System.currentTimeMillis() < showUntil || holding(mc));
        float a = SHOWN.to(want ? 1f : 0f);
        // SHOWN keeps animating even while nothing is drawn, so fading out continues until the
        // value drops below 0.02.
        if (a < 0.02f || v == null) return;

        CBConfig.HudCorner corner = CBConfig.safe(CBConfig.MP3_HUD_CORNER, CBConfig.HudCorner.CIMA_ESQUERDA);
        boolean right = corner == CBConfig.HudCorner.CIMA_DIREITA || corner == CBConfig.HudCorner.BAIXO_DIREITA;
        boolean bottom = corner == CBConfig.HudCorner.BAIXO_ESQUERDA || corner == CBConfig.HudCorner.BAIXO_DIREITA;
        float e = Draw.ease(a);
        float x = right ? sw - W - MARGIN : MARGIN;
        float y = bottom ? sh - H - MARGIN : MARGIN;
        // At e=0 the card is pushed W+2*MARGIN = 192 px outward, so a left corner starts at x =
        // 6-192 = -186, fully off screen.
        x += (right ? 1 : -1) * (W + MARGIN * 2) * (1f - e);

        // Push, translate and pop keep draw in local coordinates 0..W, 0..H without affecting
        // later HUD drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        draw(g, mc.f_91062_, v.state(), a);
        g.m_280168_().m_85849_();
    }

    // ---- desenho ----

    private static void draw(GuiGraphics g, Font font, Mp3State st, float a) {
        MediaProgram p = st.program;
        MediaDevice rt = MediaManager.myMp3();
        MediaItem cur = current(p);
        boolean playing = p.hasMedia() && p.clock().playing();
        // Spinner only while the runtime reports LOADING and the program is playing.
        boolean loading = rt != null && rt.status() == ScreenRuntime.Status.LOADING && playing;
        int PAD = 6;

        Draw.shadow(g, 0, 0, W, H, 10, 4, Math.round(16 * a));
        Draw.round(g, 0, 0, W, H, 10, Draw.alpha(0xF0101216, a), Draw.alpha(0xF00B0C0F, a));
        Draw.outline(g, 0, 0, W, H, 10, 1f, Draw.alpha(0x1FFFFFFF, a));

        // capa + estado do chip
        float cs = H - PAD * 2;
        float cx = PAD, cy = PAD;
        int alpha = Math.round(255 * a);
        // Cover side is 44-12 = 32 px; with no item an empty thumb is passed and the music icon is
        // drawn instead.
        COVERS.draw(g, cur == null ? "" : Covers.thumbOf(cur), cx, cy, cs, cs, 7, 128, alpha,
                UiTheme.Icon.MUSIC, Draw.mix(0xFF1A1D23, 0xFF5B8CFF, 0.18f));
        if (loading) {
            Draw.round(g, cx, cy, cs, cs, 7, Draw.alpha(0x8C000000, a));
            Draw.spinner(g, cx + cs / 2, cy + cs / 2, 7, 2f, Draw.alpha(0xFFFFFFFF, a));
        } else if (!playing && cur != null) {
            Draw.round(g, cx, cy, cs, cs, 7, Draw.alpha(0x73000000, a));
            UiTheme.icon(g, UiTheme.Icon.PAUSE, cx + cs / 2 - 7, cy + cs / 2 - 7, 14, Draw.alpha(0xE6FFFFFF, a));
        }

        // Text column: tx = 6+32+7 = 45 and tw = 180-45-8 = 127 px.
        float tx = cx + cs + (PAD + 1);
        int tw = (int) (W - tx - (PAD + 2));

        // indicador de saída (topo-direita) + barras áudio-reativas se tocando
        UiTheme.icon(g, st.speaker ? UiTheme.Icon.SPEAKER : UiTheme.Icon.HEADPHONES, W - 17, PAD - 1, 11,
                Draw.alpha(st.speaker ? 0xFF5B8CFF : 0xFF9AA1AC, a));
        if (playing && rt != null) {
            // When spectrum reports no real levels, null is passed along with the flag set.
            boolean real = rt.spectrum(LEVELS);
            Draw.bars(g, W - PAD - 26f, PAD - 1 + 10f, 11, 9, 4, 1.2f, Draw.alpha(0xFF5B8CFF, a),
                    real ? LEVELS : null, !real);
        }

        String[] parts = split(cur, rt);
        String title = parts[0].isEmpty() ? Component.m_237115_("braberix.mp3.empty").getString() : parts[0];
        // tw-28 leaves room for the output icon and bars at the top right.
        g.m_280056_(font, Draw.ellipsize(font, title, tw - 28), (int) tx, PAD + 1, Draw.alpha(0xFFF1F3F5, a), false);

        long now = System.currentTimeMillis();
        // The second line and the bar show volume for 1.6 s after the last change.
        boolean vol = now - volumeAt < 1600;

        // 2ª linha: ícone da plataforma · (volume | artista · mm:ss / mm:ss | AO VIVO)
        int sx = (int) tx;
        if (cur != null && !vol) {
            // With an empty source id, the platform is detected from the URL instead.
            MusicSource src = cur.source().isEmpty() ? MusicSource.detect(cur.url()) : MusicSource.byId(cur.source());
            UiTheme.icon(g, UiTheme.brand(src), sx, PAD + 12, 9, Draw.alpha(0xFFFFFFFF, a));
            sx += 12;
        }
        // The runtime's duration is preferred; a duration of 0 while playing is treated as a live
        // stream.
        long dur = rt != null ? rt.durationMs() : p.effectiveDuration();
        long pos = p.hasMedia() ? p.position(ClientClock.serverNow()) : 0L;
        int room = (int) (tx + tw) - sx;
        String line2;
        if (vol) {
            int v = Math.round(st.volume * 100);
            line2 = st.muted ? Component.m_237115_("braberix.wheel.mute").getString()
                    : Component.m_237110_("braberix.wheel.volume", v).getString();
        } else {
            String time = dur > 0 ? PlayerScreen.fmt(pos) + " / " + PlayerScreen.fmt(dur)
                    : dur == 0 && playing ? Component.m_237115_("braberix.player.live").getString() : "";
            // Artist gets the room left after " · time", but never less than 20 px.
            String who = Draw.ellipsize(font, parts[1], Math.max(20, room - (time.isEmpty() ? 0 : font.m_92895_(" · " + time))));
            line2 = time.isEmpty() ? who : who.isEmpty() ? time : who + " · " + time;
        }
        g.m_280056_(font, Draw.ellipsize(font, line2, room), sx, PAD + 13, Draw.alpha(0xFF9AA1AC, a), false);

        // 3ª linha: barra de progresso / volume
        float by = PAD + 27;
        Draw.round(g, tx, by, tw, 3, 1.5f, Draw.alpha(0x33FFFFFF, a));
        if (vol) {
            int v = Math.round(st.volume * 100);
            if (!st.muted && v > 0) Draw.round(g, tx, by, Math.max(3, tw * v / 100f), 3, 1.5f, Draw.alpha(0xFF5B8CFF, a));
        } else if (dur > 0) {
            // Clamped fraction, e.g. pos 30000 / dur 120000 = 0.25 gives a 31.75 px fill, and
            // never less than 3 px.
            float pf = Math.max(0f, Math.min(1f, (float) pos / dur));
            if (pf > 0) Draw.round(g, tx, by, Math.max(3, tw * pf), 3, 1.5f, Draw.alpha(0xFFFFFFFF, a));
        } else if (dur == 0 && playing) {
            // Alpha factor swings between 0.1 and 1.0, with a period of about 2011 ms (2π·320).
            float pulse = 0.55f + 0.45f * (float) Math.sin(now / 320.0);
            Draw.round(g, tx, by, tw, 3, 1.5f, Draw.alpha(0xFFFF3B5C, a * pulse));
        }
    }

    @Nullable
    private static MediaItem current(MediaProgram p) {
        if (!p.hasMedia()) return null;
        int i = p.index();
        // An index outside the item list yields null, the same as having no media.
        return i >= 0 && i < p.items().size() ? p.items().get(i) : null;
    }

    /**
     * Title comes from the item, then the yt-dlp cache, then the runtime; the last " — " splits it
     * into title and artist (3-char separator), e.g. "A — B — C" gives "A — B" and "C". Without a
     * separator the artist slot holds the URL's host.
     */
    private static String[] split(@Nullable MediaItem it, @Nullable MediaDevice rt) {
        if (it == null) return new String[]{"", ""};
        String t = it.title();
        if (t.isEmpty()) t = YtDlp.knownTitle(it.url());
        if (t.isEmpty() && rt != null) t = rt.title();
        int dash = t.lastIndexOf(" — ");
        if (dash > 0) return new String[]{t.substring(0, dash), t.substring(dash + 3)};
        if (t.isEmpty()) t = PlayerScreen.pretty(it.url());
        return new String[]{t, PlayerScreen.host(it.url())};
    }
}
