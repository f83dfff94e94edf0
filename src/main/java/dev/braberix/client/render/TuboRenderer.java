package dev.braberix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.braberix.BrabeRix;
import dev.braberix.block.Controles;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.ClientClock;
import dev.braberix.client.media.MediaManager;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.peraos.Relogio;
import dev.braberix.item.TapeItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.ScreenSettings;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Partes da TV de tubo desenhadas sobre o modelo, em pixels (tubo_partes.png, 64x64): sintonizador,
 * volume, teclas acesas, a fita VHS (parada ou animada) e um VISOR digital de 7 segmentos.
 */
final class TuboRenderer {
    private TuboRenderer() {}

    private static final ResourceLocation TEX = BrabeRix.id("textures/block/tubo_partes.png");

    // ── faces (px), vindas do modelo ──
    private static final float PAINEL_Z = 3.25f; // bezel (frente)

    private static final float VIDEO_Z = 2.75f; // frente da tela

    private static final float[] DIAL = {3.25f, 11.75f, 1.0f, 0.5f, 0.75f}; // sintonizador
    private static final float[] VOLUME = {3.25f, 9.25f, 0.75f, 0.375f, 0.5f};
    private static final float[][] TECLAS = {{6.15f, 6.75f}, {5.40f, 6.00f}, {4.65f, 5.25f}, {3.90f, 4.50f}, {3.15f, 3.75f}}; // {x0,x1}

    /**
     * Index-aligned with TECLAS; both arrays must keep the same length and order.
     */
    private static final Controles.Part[] TECLA_PART = {
        Controles.Part.EJETAR, Controles.Part.VOLTAR, Controles.Part.TOCAR, Controles.Part.AVANCAR, Controles.Part.PARAR};

    // regiões da textura dos botões giratórios {u, v, largura, altura} em px: frente e laterais
    private static final float[] BOTAO_FRENTE = {0f, 0f, 16f, 16f};
    private static final float[] BOTAO_LADO = {16f, 0f, 16f, 4f};

    private static final float[] BRANCO = {17f, 9f, 2f, 2f}; // texel branco (uv 17..19, 9..11)

    private static final float[] FITA = {0f, 16f, 32f, 8f}; // frente da fita (32x8, em y16)
    private static final int[] VERDE = {120, 255, 160};
    private static final int[] AMBAR = {255, 176, 64};
    /** Por quanto tempo o VISOR fica no modo CONTADOR depois de o vídeo começar (depois, mostra
     *  a hora). Também volta ao contador sempre que se aperta um botão. */
    private static final long CONTADOR_MS = 3000;

    /** Ponteiros animados por tela (inércia). */
    private static final class Anim {
        float canal = -1f, vol = -1f;
        long last, tocouEm;
        boolean tocava;
    }

    /**
     * Weak keys let the state go once the block entity is unreferenced. Keyed by be, not the
     * controller, so each block eases its own knobs.
     */
    private static final Map<ScreenBlockEntity, Anim> ANIM = new WeakHashMap<>();

    // posição da fita no slot (px) e medidas da caixa da fita
    private static final float SLOT_X = 10.5f;
    private static final float SLOT_Y = 0.68f;
    private static final float MEIO_X = 2.5f; // meia largura
    private static final float MEIO_Y = 0.30f; // meia altura
    private static final float MEIO_Z = 1.375f; // meio do bloco da fita
    // lombada, em relação ao meio do bloco (z): encaixada, no meio do caminho e fora do slot
    private static final float LOMBADA_DENTRO = 2.0f;
    private static final float LOMBADA_METADE = 1.2f;
    private static final float LOMBADA_FORA = -0.4f;

    static void render(ScreenBlockEntity be, PoseStack pose, MultiBufferSource buffers, int light) {
        if (be.m_58904_() == null) return;
        // Tape, keys and channel come from the controller when there is one.
        ScreenBlockEntity ctl = be.controller() != null ? be.controller() : be;
        ScreenRuntime rt = MediaManager.runtime(be);
        ScreenSettings look = rt.lookSettings();
        ScreenRuntime.Status st = rt.status();

        // movimento suave: os botões giratórios seguem o alvo com inércia
        Anim anim = ANIM.computeIfAbsent(be, b -> new Anim());
        long now = System.nanoTime();
        // The first frame gets dt = 0, so nothing moves. The step is capped at 0.1 s so a long
        // stall between frames does not make the knob jump.
        float dt = anim.last == 0 ? 0f : Math.min(0.1f, (now - anim.last) / 1e9f);
        anim.last = now;
        float alvo = canal(ctl, rt.program());
        // A negative value means the knob has never been drawn, so it snaps to the target instead
        // of sweeping in from zero. canal() only returns 0.04..0.96, so this sentinel never
        // collides with a real position.
        if (anim.canal < 0) anim.canal = alvo;
        // Frame-rate independent easing: each frame closes 1 - e^(-2.6·dt) of the gap to the
        // target. At dt = 0.1 s that is about 23%. The volume knob below uses rate 12, which
        // closes about 70% in the same 0.1 s.
        anim.canal += (alvo - anim.canal) * (1f - (float) Math.exp(-dt * 2.6f));
        float vol = look.muted ? 0f : look.volume;
        if (anim.vol < 0) anim.vol = vol;
        anim.vol += (vol - anim.vol) * (1f - (float) Math.exp(-dt * 12f));

        pose.m_85836_();
        ScreenRenderer.orient(pose, be.facing());

        VertexConsumer vc = buffers.m_6299_(RenderType.m_110452_(TEX));
        // sintonizador e volume giram conforme o canal e o volume
        knob(vc, pose, light, DIAL, -135f + anim.canal * 270f);
        knob(vc, pose, light, VOLUME, -135f + anim.vol * 270f);

        ItemStack tape = ctl.tape();
        boolean fita = tape.m_41720_() instanceof TapeItem t && t.kind == TapeItem.Kind.VHS;
        long te = FitaDesenho.desde(ctl, ctl.fitaEntrou(), false);
        // While te is still negative nothing is drawn. The tape only appears when its animation
        // time starts.
        boolean anima = fita && ctl.fitaEntrou() > 0 && te < 900;
        if (anima) {
            if (te >= 0) vhsEntrando(vc, pose, light, ctl, te);
        } else if (fita) fita(vc, pose.m_85850_(), light);
        // fita saindo: desencaixa e volta para quem a tirou
        long ts = FitaDesenho.desde(ctl, ctl.fitaSaiu(), true);
        // Only a removal with type 1 inside its 0..900 ms window is animated.
        if (ctl.fitaSaiu() > 0 && ctl.fitaSaiuTipo() == 1 && ts >= 0 && ts < 900)
            vhsSaindo(vc, pose, light, ctl, ts);

        // Runs to 1500 ms, 600 ms past the 900 ms insert animation. During that time the display
        // shows LOAd and TOCAR is already lit.
        boolean carregando = fita && ctl.fitaEntrou() > 0 && te >= 0 && te < 1500;
        long tecla = be.m_58904_().m_46467_() - ctl.lastKeyTime();
        for (int i = 0; i < TECLAS.length; i++) {
            // lastKey holds a Controles.Part ordinal, so reordering that enum changes which key
            // lights up. 6 ticks is about 0.3 s.
            boolean aperto = tecla >= 0 && tecla < 6 && ctl.lastKey() == TECLA_PART[i].ordinal();
            // TOCAR: aceso enquanto toca, e depois que a fita termina de entrar
            boolean tocando = TECLA_PART[i] == Controles.Part.TOCAR
                && (st == ScreenRuntime.Status.PLAYING || (carregando && te >= 900));
            if (aperto || tocando) {
                // tecla acesa: faixa clara com uma faixa escura por cima
                quadN(vc, pose.m_85850_(), light, TECLAS[i][0], 0.55f, TECLAS[i][1], 0.95f, VIDEO_Z - 0.02f, BRANCO, 124, 126, 131, 255);
                quadN(vc, pose.m_85850_(), light, TECLAS[i][0], 0.86f, TECLAS[i][1], 0.95f, VIDEO_Z - 0.025f, BRANCO, 44, 44, 48, 255);
            }
        }

        // o visor vira CONTADOR do vídeo assim que dá play, dura 3s, e de novo sempre que se
        // pressiona um botão. Fora disso, o relógio do PERA.OS.
        MediaProgram prog = rt.program();
        boolean video = ctl.isOn() && prog != null && prog.hasMedia() && !prog.isImage()
            && (st == ScreenRuntime.Status.PLAYING || st == ScreenRuntime.Status.PAUSED);
        long ms = System.currentTimeMillis();
        boolean tocando = st == ScreenRuntime.Status.PLAYING;
        // Only the rising edge of PLAYING restarts the 3 s counter. tocouEm starts at 0, so before
        // the first play the difference is huge and the clock is shown.
        if (tocando && !anim.tocava) anim.tocouEm = ms;  // marca a subida do play
        anim.tocava = tocando;
        // 60 game ticks is 3 s at 20 ticks per second, the same window as CONTADOR_MS.
        boolean contador = video && (ms - anim.tocouEm < CONTADOR_MS
            || (ctl.lastKey() >= 0 && be.m_58904_().m_46467_() - ctl.lastKeyTime() < 60));

        // The display is written toward decreasing x, so inicio is the right edge of the first
        // character.
        float inicio = 2 + 2.8f;
        String texto;
        boolean pontos;
        int[] cor;
        if (carregando) {
            // fita entrando: o visor mostra LOAd
            texto = "LOAd";
            pontos = false;
            cor = VERDE;
            inicio = 2 + 2.66f; // centraliza os 4 caracteres no visor
        } else if (!contador) {
            texto = Relogio.hora();
            // The colon blinks at 1 Hz, visible in the first half of each second.
            pontos = ms % 1000 < 500;
            cor = AMBAR;
        } else {
            // A negative position is clamped to 0 before it is converted to whole seconds.
            long s = Math.max(0, rt.positionMs(ClientClock.serverNow())) / 1000;
            // From 6000 s (100 min) on, minutes would need three digits, so the display switches
            // to hours:minutes. For example, 5999 s shows "99:59" and 7265 s shows "02:01".
            texto = s >= 6000 ? String.format("%02d:%02d", s / 3600, (s / 60) % 60)
                : String.format("%02d:%02d", s / 60, s % 60);
            // The colon stays steady while playing and blinks only when paused.
            pontos = st != ScreenRuntime.Status.PAUSED || ms % 1000 < 500;
            cor = VERDE; // verde clássico de VCR; o ambar fica pra hora do PERA.OS
        }
        // The display uses a different render type from the knobs and tape, so it gets its own
        // buffer.
        visor(buffers.m_6299_(RenderType.m_234338_(TEX)), pose.m_85850_(), texto, pontos, cor, inicio);
        // Balances the push at the start of render; knob and vhs push and pop their own frames.
        pose.m_85849_();
    }

    // ── FITA ANIMADA ───────
    private static final int[] PRETO_FITA = {24, 24, 27};

    /** Fita entrando: voa da origem até a boca do slot, girando até ficar alinhada, depois
     *  desliza até a metade, para um instante e encaixa. */
    private static void vhsEntrando(VertexConsumer vc, PoseStack pose, int light, ScreenBlockEntity ctl, long t) {
        Vector3f fora = new Vector3f(SLOT_X, SLOT_Y, LOMBADA_FORA + MEIO_Z);
        // Timeline: 0–380 ms flight, 380–700 slide to the halfway point, 700–760 pause, 760–900
        // seat fully.
        if (t < 380) {
            float x = FitaDesenho.u(t, 0, 380f);
            Vector3f de = FitaDesenho.origem(ctl, fora, 12f);
            Vector3f pos = new Vector3f(de).lerp(fora, FitaDesenho.chega(x));
            // The arc peaks 0.9 px above the straight path at mid-flight (x = 0.5) and is zero at
            // both ends.
            pos.y += (float) Math.sin(Math.PI * x) * 0.9f;
            // gira da orientação na mão até ficar alinhada com o slot
            Quaternionf giro = FitaDesenho.giroNaMao(de, fora).slerp(new Quaternionf(), FitaDesenho.suave(x));
            vhs(vc, pose, light, pos, giro);
        } else {
            // dentro do slot: entra até a metade, para e encaixa
            float lombada;
            if (t < 700)
                lombada = Mth.m_14179_(FitaDesenho.suave(FitaDesenho.u(t, 380f, 700f)), LOMBADA_FORA, LOMBADA_METADE);
            else if (t < 760)
                lombada = LOMBADA_METADE; // pausa na metade
            else
                lombada = Mth.m_14179_(FitaDesenho.entra(FitaDesenho.u(t, 760f, 900f)), LOMBADA_METADE, LOMBADA_DENTRO);
            vhs(vc, pose, light, new Vector3f(SLOT_X, SLOT_Y, lombada + MEIO_Z), new Quaternionf());
        }
    }

    /** Fita saindo: desencaixa até a metade, recua até fora do slot e então volta para a
     *  origem, girando no caminho. */
    private static void vhsSaindo(VertexConsumer vc, PoseStack pose, int light, ScreenBlockEntity ctl, long t) {
        if (t < 420) {
            float lombada;
            if (t < 120)
                lombada = Mth.m_14179_(FitaDesenho.sai(FitaDesenho.u(t, 0, 120f)), LOMBADA_DENTRO, 0.9f);
            else
                lombada = Mth.m_14179_(FitaDesenho.suave(FitaDesenho.u(t, 120f, 420f)), 0.9f, LOMBADA_FORA);
            vhs(vc, pose, light, new Vector3f(SLOT_X, SLOT_Y, lombada + MEIO_Z), new Quaternionf());
        } else {
            float x = FitaDesenho.u(t, 420f, 900f);
            Vector3f fora = new Vector3f(SLOT_X, SLOT_Y, LOMBADA_FORA + MEIO_Z);
            Vector3f para = FitaDesenho.origem(ctl, fora, 9f);
            Vector3f pos = new Vector3f(fora).lerp(para, FitaDesenho.entra(x));
            pos.y += (float) Math.sin(Math.PI * x) * 0.7f;
            vhs(vc, pose, light, pos,
                new Quaternionf().slerp(FitaDesenho.giroNaMao(para, fora), FitaDesenho.suave(x)));
        }
    }

    /** A fita VHS 3D: corpo da caixa mais a etiqueta em cima. */
    private static void vhs(VertexConsumer vc, PoseStack pose, int light, Vector3f pos, Quaternionf giro) {
        pose.m_85836_();
        // Positions are in pixels; the pose works in blocks.
        pose.m_252880_(pos.x / 16f, pos.y / 16f, pos.z / 16f);
        pose.m_252781_(giro);
        // corpo 3D
        FitaDesenho.caixa(vc, pose.m_85850_(), light, MEIO_X, MEIO_Y, MEIO_Z, FITA, BRANCO, PRETO_FITA, 64f);
        // etiqueta
        FitaDesenho.cima(vc, pose.m_85850_(), light, -1.3f, -0.55f, MEIO_Z - 0.075f,
            0.45f, 0.16f * 1.9f, BRANCO, 78, 58, 44, 64f);
        pose.m_85849_();
    }

    /** Posição do sintonizador: pelo id do canal (estável por canal), ou pelo índice no programa. */
    private static float canal(ScreenBlockEntity ctl, MediaProgram p) {
        float t = 0.5f;
        if (!ctl.channelId().isEmpty()) {
            // floorMod keeps a negative hashCode in 0..999, and dividing by 999 turns that into
            // 0..1. Each channel id therefore always lands on the same dial position.
            t = Math.floorMod(ctl.channelId().hashCode(), 1000) / 999f;
        } else if (p != null && p.size() > 0) {
            // Centres the mark inside its slot. With size 4 and index 0, t = 0.125, which becomes
            // 0.155 after the mapping below.
            t = (p.index() + 0.5f) / p.size();
        }
        // Keeps the pointer off both ends of the sweep.
        return 0.04f + 0.92f * t;
    }

    /** Botão giratório: gira em torno do próprio eixo e é desenhado como duas caixas cruzadas. */
    private static void knob(VertexConsumer vc, PoseStack pose, int light, float[] c, float graus) {
        pose.m_85836_();
        pose.m_252880_(c[0] / 16f, c[1] / 16f, PAINEL_Z / 16f);
        pose.m_252781_(Axis.f_252403_.m_252977_(graus)); // gira ao redor do próprio eixo
        knobBox(vc, pose.m_85850_(), light, c[2], c[3], c[4], c[2], 0); // frente
        // The 0.01 px offset stops the two front faces from sharing a plane and z-fighting.
        knobBox(vc, pose.m_85850_(), light, c[3], c[2], c[4], c[2], 0.01f); // cruzada, um pouco mais funda
        pose.m_85849_();
    }

    /** Caixa do botão (px): {@code r} é a meia-medida que a frente inteira da textura cobre. */
    private static void knobBox(VertexConsumer vc, PoseStack.Pose p, int light, float hx, float hy, float d, float r, float off) {
        final float s = 1 / 16f, t = 1 / 64f;
        float x = hx * s, y = hy * s, z = (-d - off) * s;
        // Takes the slice of the 16 px front texture that matches this box's half-extent against
        // r. For DIAL's crossed box (hx 0.5, r 1.0), u runs over 4..12 px, so the artwork lines up
        // across both boxes.
        float u0 = (BOTAO_FRENTE[0] + BOTAO_FRENTE[2] * (0.5f - hx / (2f * r))) * t;
        float u1 = (BOTAO_FRENTE[0] + BOTAO_FRENTE[2] * (0.5f + hx / (2f * r))) * t;
        float v0 = (BOTAO_FRENTE[1] + BOTAO_FRENTE[3] * (0.5f - hy / (2f * r))) * t;
        float v1 = (BOTAO_FRENTE[1] + BOTAO_FRENTE[3] * (0.5f + hy / (2f * r))) * t;
        quad(vc, p, light, 0, 0, -1, 255, 255, 255, 255, // frente
            x, y, z, u0, v0, x, -y, z, u0, v1, -x, -y, z, u1, v1, -x, y, z, u1, v0);
        float lu0 = BOTAO_LADO[0] * t, lu1 = (BOTAO_LADO[0] + BOTAO_LADO[2]) * t;
        float lv0 = BOTAO_LADO[1] * t, lv1 = (BOTAO_LADO[1] + BOTAO_LADO[3]) * t;
        quad(vc, p, light, 0, 1, 0, 255, 255, 255, 255, // topo
            -x, y, z, lu0, lv0, -x, y, 0, lu0, lv1, x, y, 0, lu1, lv1, x, y, z, lu1, lv0);
        quad(vc, p, light, 0, -1, 0, 255, 255, 255, 255, // base
            -x, -y, 0, lu0, lv1, -x, -y, z, lu0, lv0, x, -y, z, lu1, lv0, x, -y, 0, lu1, lv1);
        quad(vc, p, light, 1, 0, 0, 255, 255, 255, 255, // direita
            x, y, 0, lu0, lv1, x, -y, 0, lu1, lv1, x, -y, z, lu1, lv0, x, y, z, lu0, lv0);
        quad(vc, p, light, -1, 0, 0, 255, 255, 255, 255, // esquerda
            -x, y, z, lu0, lv0, -x, -y, z, lu1, lv0, -x, -y, 0, lu1, lv1, -x, y, 0, lu0, lv1);
    }

    // ── FITA parada no slot: frente e laterais; a face de trás não é desenhada. ───────────────────
    private static void fita(VertexConsumer vc, PoseStack.Pose p, int light) {
        final float s = 1 / 16f;
        // Fixed 5 px wide box (x 8..13), the same width as the animated tape (2 × MEIO_X).
        float x0 = 8 * s, x1 = 13 * s, y0 = 0.38f * s, y1 = 0.98f * s, z0 = 2f * s, z1 = 2.75f * s;
        final float inv = 1 / 64f;
        float u0 = FITA[0] * inv, u1 = (FITA[0] + FITA[2]) * inv, v0 = FITA[1] * inv, v1 = (FITA[1] + FITA[3]) * inv;
        quad(vc, p, light, 0, 0, -1, 255, 255, 255, 255, // frente
            x1, y1, z0, u0, v0, x1, y0, z0, u0, v1, x0, y0, z0, u1, v1, x0, y1, z0, u1, v0);
        float b0 = BRANCO[0] * inv, b1 = (BRANCO[0] + BRANCO[2]) * inv, c0 = BRANCO[1] * inv, c1 = (BRANCO[1] + BRANCO[3]) * inv;
        quad(vc, p, light, 0, 1, 0, 26, 26, 28, 255, // topo
            x0, y1, z0, b0, c0, x0, y1, z1, b0, c1, x1, y1, z1, b1, c1, x1, y1, z0, b1, c0);
        quad(vc, p, light, 0, -1, 0, 20, 20, 22, 255, // base
            x0, y0, z1, b0, c1, x0, y0, z0, b0, c0, x1, y0, z0, b1, c0, x1, y0, z1, b1, c1);
        quad(vc, p, light, 1, 0, 0, 22, 22, 24, 255, // direita
            x1, y1, z1, b0, c0, x1, y0, z1, b0, c1, x1, y0, z0, b1, c1, x1, y1, z0, b1, c0);
        quad(vc, p, light, -1, 0, 0, 22, 22, 24, 255, // esquerda
            x0, y1, z0, b0, c0, x0, y0, z0, b0, c1, x0, y0, z1, b1, c1, x0, y1, z1, b1, c0);
    }

    /** Visor de 7 segmentos (coordenadas px 2D), escrito da esquerda para x decrescente, com ':' piscando. */
    private static void visor(VertexConsumer vc, PoseStack.Pose p, String texto, boolean pontos, int[] cor, float esq) {
        float base = 0.45f + 1.125f, topo = 0.45f + 1.725f, larg = 0.5f, gap = 0.08f, th = 0.07f, z = VIDEO_Z - 0.04f;
        float x = esq;
        for (char ch : texto.toCharArray()) {
            if (ch == ':') {
                if (pontos) { // dois pontos
                    seg(vc, p, cor, x - 0.13f, base + 0.14f, x - 0.06f, base + 0.21f, z);
                    seg(vc, p, cor, x - 0.13f, topo - 0.21f, x - 0.06f, topo - 0.14f, z);
                }
                // ':' takes 0.28 px. Unknown characters light no segments but still advance a full
                // digit width.
                x -= 0.20f + gap;
                continue;
            }
            String on = switch (ch) {
                case '0' -> "abcdef";
                case '1' -> "bc";
                case '2' -> "abged";
                case '3' -> "abgcd";
                case '4' -> "fgbc";
                case '5' -> "afgcd";
                case '6' -> "afgedc";
                case '7' -> "abc";
                case '8' -> "abcdefg";
                case '9' -> "abcdfg";
                case 'A' -> "abcefg";
                case 'L' -> "def";
                case 'O' -> "abcdef";
                case 'd' -> "bcdeg"; // d minúsculo
                default -> "";
            };
            float l = x, r = x - larg, mid = (base + topo) / 2f;
            for (char sgm : on.toCharArray()) {
                switch (sgm) {
                    case 'a' -> seg(vc, p, cor, r + th, topo - th, l - th, topo, z); // topo
                    case 'b' -> seg(vc, p, cor, r, mid, r + th, topo - th, z); // sup-dir
                    case 'c' -> seg(vc, p, cor, r, base + th, r + th, mid, z); // inf-dir
                    case 'd' -> seg(vc, p, cor, r + th, base, l - th, base + th, z); // base
                    case 'e' -> seg(vc, p, cor, l - th, base + th, l, mid, z); // inf-esq
                    case 'f' -> seg(vc, p, cor, l - th, mid, l, topo - th, z); // sup-esq
                    case 'g' -> seg(vc, p, cor, r + th, mid - th/2, l - th, mid + th/2, z); // meio
                    default -> {}
                }
            }
            x -= larg + gap;
        }
    }

    private static void seg(VertexConsumer vc, PoseStack.Pose p, int[] cor, float x0, float y0, float x1, float y1, float z) {
        // Full packed light, so the display glows regardless of world light.
        quadN(vc, p, LightTexture.FULL_BRIGHT, Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), z,
            BRANCO, cor[0], cor[1], cor[2], 255);
    }

    /** Quad no plano X–Y, normal -z, com cor sólida (no texel branco). */
    private static void quadN(VertexConsumer vc, PoseStack.Pose p, int light, float x0, float y0, float x1, float y1,
                              float z, float[] uv, int r, int g, int b, int a) {
        final float s = 1 / 16f, inv = 1 / 64f;
        float u0 = uv[0] * inv, v0 = uv[1] * inv, u1 = (uv[0] + uv[2]) * inv, v1 = (uv[1] + uv[3]) * inv;
        quad(vc, p, light, 0, 0, -1, r, g, b, a,
            x1 * s, y1 * s, z * s, u0, v0, x1 * s, y0 * s, z * s, u0, v1,
            x0 * s, y0 * s, z * s, u1, v1, x0 * s, y1 * s, z * s, u1, v0);
    }

    // quatro vértices, 5 floats cada: x y z (em blocos) e u v (já em 0..1)
    private static void quad(VertexConsumer vc, PoseStack.Pose p, int light, float nx, float ny, float nz,
                             int r, int g, int b, int a, float... v) {
        // Reads exactly 20 floats: fewer throws ArrayIndexOutOfBoundsException, and extras are
        // ignored.
        for (int i = 0; i < 20; i += 5) {
            vc.m_252986_(p.m_252922_(), v[i], v[i + 1], v[i + 2])
                .m_6122_(r, g, b, a)
                .m_7421_(v[i + 3], v[i + 4])
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(p.m_252943_(), nx, ny, nz)
                .m_5752_();
        }
    }
}
