package dev.braberix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.braberix.BrabeRix;
import dev.braberix.block.Controles;
import dev.braberix.block.ScreenBlock;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.media.MediaManager;
import dev.braberix.client.media.ScreenRuntime;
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
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Desenha as partes animadas do rádio: knobs, teclas, deck com tampa, fita com
 * carretéis, ponteiro de estação e agulha do VU, reagindo ao áudio e aos controles.
 */
final class RadioRenderer {
    private RadioRenderer() {}

    private static final ResourceLocation TEX = BrabeRix.id("textures/block/radio_partes.png");
    private static final float PZ = 5.25f;
    private static final float Y1 = 8.75f;
    private static final float[][] KNOBS = {{5.25f, 4.4f}, {2.75f, 4.4f}};
    private static final float TECLA_X1 = 6.25f;
    private static final float TECLA_Z0 = 6.0f;
    private static final float TECLA_Z1 = 7.25f;
    private static final float[] DECK = {2.1f, 5.9f, 1.5f, 3.1f};
    private static final float[] FITA = {2.35f, 5.65f, 1.55f, 3.05f};
    private static final float ESCALA_ESQ = 4.62f;
    private static final float ESCALA_DIR = 2.12f;
    private static final float PONTEIRO_Y0 = 5.75f;
    private static final float PONTEIRO_Y1 = 7.6f;
    private static final float VU_X = 5.475f;
    private static final float VU_Y = 5.77f;
    static final int VOLTAR = 0;
    static final int TOCAR = 1;
    private static final float[] BOTAO_FRENTE = {0, 0, 16, 16};
    private static final float[] BOTAO_LADO = {16, 0, 16, 4};
    private static final float[] TECLA_LADO = {16, 4, 16, 4};
    private static final float[] FITA_UV = {0, 16, 32, 16};
    private static final float[] CARRETEL = {32, 16, 16, 16};
    private static final float[] BRANCO = {49, 17, 2, 2}; // texel branco, tingido pela cor do vértice

    // Animação client-only, por instância de máquina.
    private static final class Anim {
        /**
         * A negative value means not yet seen, so the first frame jumps straight to the target
         * instead of sweeping up from zero.
         */
        float needle = -1f; // ponteiro de estação (0..1)
        float vol = -1f;    // ponteiro de volume (0..1)
        float reel;         // ângulo dos reels (graus)
        float vu;           // agulha do VU (0..1, amortecida)
        long last;          // nanos do último frame (cálculo do dt)
    }

    /**
     * Keyed weakly, so a machine's animation state is dropped once its block entity is no longer
     * referenced anywhere else.
     */
    private static final Map<ScreenBlockEntity, Anim> ANIM = new WeakHashMap<>();
    /**
     * One scratch buffer shared by every radio; spectrum refills it before each read.
     */
    private static final float[] BANDS = new float[16];
    private static final float ABERTA = 32f; // ângulo da tampa aberta (graus)
    private static final float ACIMA = 1.6f;  // altura da fita acima da tampa ao chegar (px)

    static void render(ScreenBlockEntity be, PoseStack pose, MultiBufferSource buffers, int light) {
        // The key timing below reads game time through this, so nothing is drawn without it.
        if (be.m_58904_() == null) return;
        ScreenRuntime rt = MediaManager.runtime(be);
        ScreenSettings look = rt.lookSettings();
        ScreenRuntime.Status st = rt.status();
        boolean playing = st == ScreenRuntime.Status.PLAYING;
        ItemStack tape = be.tape();
        boolean fita = tape.m_41720_() instanceof TapeItem;

        // ── Animação de inserir/ejetar a fita (tempos em ms desde o evento).
        long te = FitaDesenho.desde(be, be.fitaEntrou(), false);
        long ts = FitaDesenho.desde(be, be.fitaSaiu(), true);
        // 1150 ms is when tampaEntrando reaches zero, so the entering phase ends with the lid
        // shut.
        boolean entrando = fita && be.fitaEntrou() > 0L && te < 1150L;
        // Ejection animates only for fitaSaiuTipo() 2, and only for the 1000 ms that tampaSaindo
        // spans.
        boolean saindo = be.fitaSaiu() > 0L && be.fitaSaiuTipo() == 2 && ts >= 0L && ts < 1000L;
        // Depois de entrar, a tecla de play desce sozinha por um instante.
        boolean kPisco = fita && be.fitaEntrou() > 0L && te >= 1300L && te < 2050L;

        // Estado amortecido (aproximação exponencial).
        Anim a = ANIM.computeIfAbsent(be, k -> new Anim());
        long now = System.nanoTime();
        // The first frame gets dt 0. The 0.1 s cap keeps a long pause from snapping the pointers
        // or jumping the reels a large step.
        float dt = (a.last == 0L) ? 0f : Math.min(0.1f, (now - a.last) / 1e9f);
        a.last = now;
        float alvo = estacao(be, rt.program());
        // This easing is frame-rate independent: each frame closes 1 - e^(-k·dt) of the gap. At 60
        // fps (dt ≈ 0.0167 s) k 2.6 closes about 4.2%, and the volume pointer with k 12 closes
        // about 18%.
        if (a.needle < 0f) a.needle = alvo; else a.needle += (alvo - a.needle) * (1f - (float) Math.exp(-dt * 2.6f));
        float vol = look.muted ? 0f : look.volume;
        if (a.vol < 0f) a.vol = vol; else a.vol += (vol - a.vol) * (1f - (float) Math.exp(-dt * 12f));
        // The reels turn at 220 degrees per second; wrapping at 360 keeps the angle from growing
        // without bound.
        if (playing && fita) a.reel = (a.reel + dt * 220f) % 360f;

        // Nível: RMS das 16 bandas do espectro, escalado pelo volume. Mexer no volume
        // empurra a agulha; girar a sintonia a derruba.
        float nivel = 0f;
        // Example: all 16 bands at 0.25 give an RMS of 0.25, doubled to 0.5, then scaled by the
        // smoothed volume and capped at 1.
        if (playing && rt.spectrum(BANDS)) {
            float soma = 0f;
            for (float b : BANDS) soma += b * b;
            nivel = Math.min(1f, (float) Math.sqrt(soma / BANDS.length) * 2f * a.vol);
        }
        // This is the number of ticks since the last control press; a negative difference turns
        // off every key effect below.
        long tecla = be.m_58904_().m_46467_() - be.lastKeyTime();
        // -1 matches none of the five keys drawn below, whose indices run 0 to 4.
        int apertada = (tecla >= 0 && tecla < 6L) ? be.lastKey() : -1;
        if (tecla >= 0 && tecla < 14L && be.lastKey() == Controles.Part.VOLUME.ordinal()) {
            nivel = Math.max(nivel, a.vol);
        }
        if (tecla >= 0 && tecla < 9L && be.lastKey() == Controles.Part.SINTONIA.ordinal()) {
            nivel *= 0.15f;
        }
        // The needle rises fast (k 22) and falls slowly (k 3.5), so peaks register and then decay
        // gently.
        a.vu += (nivel - a.vu) * (1f - (float) Math.exp(-dt * (nivel > a.vu ? 22f : 3.5f)));

        // Paired with the pop at the end of render; everything below is drawn in the oriented
        // block frame.
        pose.m_85836_();
        ScreenRenderer.orient(pose, be.facing());
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110452_(TEX));

        // Knobs: o primeiro mostra o volume, o segundo a estação.
        knob(vc, pose, light, KNOBS[0][0], KNOBS[0][1], -135f + a.vol * 270f);
        // Maps 0..1 onto a 270-degree sweep for both knobs: 0 gives -135, 0.5 gives 0, 1 gives
        // +135.
        knob(vc, pose, light, KNOBS[1][0], KNOBS[1][1], -135f + a.needle * 270f);
        // 5 teclas; a 2ª fica baixa enquanto toca, e a última apertada desce por um instante.
        for (int i = 0; i < 5; i++) {
            float x1 = 6.17f - i * 0.9f; // da direita para a esquerda, folga de 0.08px
            float x0 = x1 - 0.82f;
            // Key 1 is the one that stays down while playing or during kPisco.
            boolean baixa = (i == TOCAR && (playing || kPisco)) || i == apertada;
            // A lowered top sits 0.1 px above the 8.75 base and a raised one 0.3 px; tecla draws
            // the sides down to 8.7.
            tecla(vc, pose.m_85850_(), light, i, x0, x1, Y1 + (baixa ? 0.1f : 0.3f));
        }

        // ── Deck + tampa (dobradiça na borda de trás).
        float tampa = entrando && te >= 0L ? tampaEntrando(te) : saindo ? tampaSaindo(ts) : 0f;
        // Below 0.01 degrees the lid counts as closed, and the flat glass in the else branch is
        // drawn instead. Lower z lies nearer the -Z front: the mouth at 5.246 sits behind the tape
        // (5.22), pointers (5.215), reels (5.205) and glass (5.13).
        if (tampa > 0.01f) { // boca escura do deck aberto
            quadN(vc, pose.m_85850_(), light, DECK[0], DECK[2], DECK[1], DECK[3], 5.246f, BRANCO, 14, 14, 16, 255);
        }
        // 150 ms matches the start of the flight in k7Entrando.
        if (entrando && te >= 150L) {
            k7Entrando(vc, pose, light, be, te, tampa);
        }
        if (saindo) k7Saindo(vc, pose, light, be, ts, tampa);

        // Fita dentro do deck (sem fita o deck fica vazio).
        if (fita && !entrando) {
            // The tape is hidden while entering, because k7Entrando draws the moving cassette
            // then.
            quadN(vc, pose.m_85850_(), light, FITA[0], FITA[2], FITA[1], FITA[3], 5.22f, FITA_UV, 255, 255, 255, 255);
            // Carretéis girando.
            for (float rx : new float[]{FITA[1] - 0.30f * (FITA[1] - FITA[0]), FITA[1] - 0.70f * (FITA[1] - FITA[0])}) {
                // Reel centres sit 30% and 70% of the tape width in from the right edge; with a
                // width of 3.3 px that puts them at x 4.66 and 3.34.
                pose.m_85836_();
                pose.m_252880_(rx / 16f, (FITA[3] - 0.52f * (FITA[3] - FITA[2])) / 16f, 0f);
                pose.m_252781_(Axis.f_252403_.m_252977_(a.reel));
                quadN(vc, pose.m_85850_(), light, -0.30f, -0.30f, 0.30f, 0.30f, 5.205f, CARRETEL, 255, 255, 255, 255);
                pose.m_85849_();
            }
        }

        // Ponteiros em luz cheia quando o bloco está aceso.
        int luz = be.m_58900_().m_61143_(ScreenBlock.LIT) ? LightTexture.FULL_BRIGHT : light;

        // ── Ponteiro da estação: um traço vermelho na escala.
        float px = ESCALA_ESQ + (ESCALA_DIR - ESCALA_ESQ) * a.needle;
        // A needle of 0 puts the mark at x 4.62 and a needle of 1 at 2.12.
        quadN(vc, pose.m_85850_(), luz, px - 0.035f, PONTEIRO_Y0, px + 0.035f, PONTEIRO_Y1, 5.215f, BRANCO, 214, 38, 30, 255);

        // ── Agulha do VU: gira ±46 graus em volta do pivô.
        pose.m_85836_();
        // The pivot is converted from px to block units; a.vu 0 tilts the needle -46 degrees and 1
        // tilts it +46.
        pose.m_252880_(VU_X / 16f, VU_Y / 16f, 0f);
        pose.m_252781_(Axis.f_252403_.m_252977_(-46f + a.vu * 92f));
        quadN(vc, pose.m_85850_(), luz, -0.025f, 0.0f, 0.025f, 1.3f, 5.215f, BRANCO, 26, 24, 22, 255);
        pose.m_85849_();

        // ── Tampa erguida, girada na dobradiça.
        if (tampa > 0.01f) {
            pose.m_85836_();
            // Inside this push the lid is drawn in hinge space, with y running from 0 to alto (1.6
            // px) starting at the hinge edge.
            dobradica(pose, tampa);
            float alto = DECK[3] - DECK[2];
            PoseStack.Pose q = pose.m_85850_();
            // Bordas escuras da tampa.
            float g = 0.09f, f = -0.005f;
            // f -0.005 puts the dark borders just in front of the glass drawn at 0.
            quadN(vc, q, light, DECK[0],     0f, DECK[0] + g, alto, f, BRANCO, 38, 38, 42, 255);
            quadN(vc, q, light, DECK[1] - g, 0f, DECK[1],     alto, f, BRANCO, 38, 38, 42, 255);
            quadN(vc, q, light, DECK[0], alto - g, DECK[1], alto, f, BRANCO, 38, 38, 42, 255);
            quadN(vc, q, light, DECK[0], 0f,       DECK[1], g,    f, BRANCO, 38, 38, 42, 255);
            FitaDesenho.cima(vc, q, light, DECK[0], -0.07f, DECK[1], 0.05f, alto, BRANCO, 52, 52, 56, 64f);
            // Vidro translúcido da tampa.
            quadN(buffers.m_6299_(RenderType.m_110473_(TEX)), q, light, DECK[0], 0f, DECK[1], alto, 0f, BRANCO, 70, 74, 84, 92);
            pose.m_85849_();
        } else {
            // Fechada, a tampa é vidro: deixa ver a fita dentro.
            VertexConsumer glass = buffers.m_6299_(RenderType.m_110473_(TEX));
            // Same glass colour and alpha as the raised lid, laid flat at z 5.13, the hinge depth.
            quadN(glass, pose.m_85850_(), light, DECK[0], DECK[2], DECK[1], DECK[3], 5.13f, BRANCO, 70, 74, 84, 92);
        }

        pose.m_85849_();
    }

    // A fita que voa entre a mão e a tampa (meias-medidas em px).
    private static final float K7_X = (FITA[0] + FITA[1]) / 2f;
    /**
     * The half-extents come to 1.65 × 0.75 px, with a half depth of 0.175 px.
     */
    private static final float K7_MEIO_X = (FITA[1] - FITA[0]) / 2f;
    private static final float K7_MEIO_Y = (FITA[3] - FITA[2]) / 2f;
    private static final float K7_MEIO_Z = 0.175f;
    // Cor das laterais da fita.
    private static final int[] CINZA_FITA = {34, 33, 36};

    // Gira em volta da borda de trás do deck (z = 5.13px).
    private static void dobradica(PoseStack pose, float graus) {
        // 0.320625 is 5.13 / 16, the hinge depth in block units. The -graus about X matches
        // giroTampa and naTampa, so the flying cassette lines up with the lid.
        pose.m_252880_(0f, DECK[2] / 16f, 0.320625f);
        pose.m_252781_(Axis.f_252529_.m_252977_(-graus));
    }

    // Ângulo da tampa ao inserir: abre com mola, espera a fita e fecha suave.
    private static float tampaEntrando(long t) {
        // Timeline: the lid springs open over 0–220 ms, holds at 32 degrees until 950, then eases
        // shut by 1150.
        if (t < 220L) return ABERTA * FitaDesenho.mola(FitaDesenho.u(t, 0f, 220f));
        if (t < 950L) return ABERTA;
        if (t < 1150L) return ABERTA * (1f - FitaDesenho.suave(FitaDesenho.u(t, 950f, 1150f)));
        return 0f;
    }

    // Ângulo da tampa ao ejetar.
    private static float tampaSaindo(long t) {
        // The lid springs open over 0–200 ms, holds until 700, then eases shut by 1000; render
        // only calls this while ts < 1000.
        if (t < 200L) return ABERTA * FitaDesenho.mola(FitaDesenho.u(t, 0f, 200f));
        if (t < 700L) return ABERTA;
        return ABERTA * (1f - FitaDesenho.suave(FitaDesenho.u(t, 700f, 1000f)));
    }

    private static void k7Entrando(VertexConsumer vc, PoseStack pose, int light, ScreenBlockEntity be, long t, float tampa) {
        // The flight spans 150–650 ms; render never calls this before 150.
        if (t < 650L) {
            // Voo da mão até acima da tampa aberta.
            float x = FitaDesenho.u(t, 150f, 650f);
            Vector3f alvo = naTampa(ABERTA, ACIMA);
            Vector3f de = FitaDesenho.origem(be, alvo, 11f);
            Vector3f pos = new Vector3f(de).lerp(alvo, FitaDesenho.chega(x));
            // A sine arc lifts the cassette up to 0.8 px at the midpoint and adds nothing at
            // either end.
            pos.y += (float) Math.sin(Math.PI * x) * 0.8f; // arco da trajetória
            k7(vc, pose, light, pos, FitaDesenho.giroNaMao(de, alvo).slerp(giroTampa(ABERTA), FitaDesenho.suave(x)));
            return;
        }
        // Assenta na tampa e acompanha o fechamento.
        float acima = ACIMA * (1f - FitaDesenho.suave(FitaDesenho.u(t, 650f, 850f)));
        // Over 650–850 ms the hover height drops from 1.6 px to 0; after that the cassette rides
        // the closing lid.
        k7(vc, pose, light, naTampa(tampa, acima), giroTampa(tampa));
    }

    private static void k7Saindo(VertexConsumer vc, PoseStack pose, int light, ScreenBlockEntity be, long t, float tampa) {
        if (t < 450L) {
            // Sobe da tampa aberta.
            float acima = 1.8f * FitaDesenho.sai(FitaDesenho.u(t, 250f, 450f));
            // The cassette rises 1.8 px over 250–450 ms while following the lid angle.
            k7(vc, pose, light, naTampa(tampa, acima), giroTampa(tampa));
            return;
        }
        // From 850 ms on no cassette is drawn while the lid finishes closing at 1000.
        if (t >= 850L) return;
        // Voo de volta para a mão.
        float x = FitaDesenho.u(t, 450f, 850f);
        // The flight starts where the rise ended, so there is no jump at 450 ms.
        Vector3f de = naTampa(ABERTA, 1.8f);
        Vector3f para = FitaDesenho.origem(be, de, 9f);
        Vector3f pos = new Vector3f(de).lerp(para, FitaDesenho.entra(x));
        pos.y += (float) Math.sin(Math.PI * x) * 0.6f;
        k7(vc, pose, light, pos, giroTampa(ABERTA).slerp(FitaDesenho.giroNaMao(para, de), FitaDesenho.suave(x)));
    }

    // Centro da fita (px) pousada na tampa girada por graus, erguida acima px.
    private static Vector3f naTampa(float graus, float acima) {
        // The point is built relative to the hinge: y is the tape centre above the deck edge, 1.55
        // + 0.75 - 1.5 = 0.8 px plus acima. It is then rotated with the lid.
        Vector3f v = new Vector3f(0f, FITA[2] + K7_MEIO_Y - DECK[2] + acima, 0.26499987f);
        new org.joml.Quaternionf().rotationX((float) Math.toRadians(-graus)).transform(v);
        // This moves the point from hinge space to the hinge itself, at x 4.0 (K7_X), y 1.5 and z
        // 5.13 px.
        return v.add(K7_X, DECK[2], 5.13f);
    }

    private static org.joml.Quaternionf giroTampa(float graus) {
        return new org.joml.Quaternionf().rotationX((float) Math.toRadians(-graus));
    }

    private static void k7(VertexConsumer vc, PoseStack pose, int light, Vector3f pos, org.joml.Quaternionf giro) {
        pose.m_85836_();
        // Positions are in px; dividing by 16 gives block units.
        pose.m_252880_(pos.x / 16f, pos.y / 16f, pos.z / 16f);
        pose.m_252781_(giro);
        FitaDesenho.caixa(vc, pose.m_85850_(), light, K7_MEIO_X, K7_MEIO_Y, K7_MEIO_Z, FITA_UV, BRANCO, CINZA_FITA, 64f);
        float w = FITA[1] - FITA[0];
        for (float rx : new float[]{K7_MEIO_X - 0.30f * w, K7_MEIO_X - 0.70f * w}) {
            float cy = K7_MEIO_Y - 0.52f * (FITA[3] - FITA[2]);
            // z -0.19 sits just outside the box front, whose half depth is 0.175.
            quadN(vc, pose.m_85850_(), light, rx - 0.30f, cy - 0.30f, rx + 0.30f, cy + 0.30f, -0.19f, CARRETEL, 255, 255, 255, 255);
        }
        pose.m_85849_();
    }

    /** Fração da escala: com canal, cada um tem a sua estação (hash);
     *  sem canal, a posição na fila do programa. */
    private static float estacao(ScreenBlockEntity be, MediaProgram p) {
        float t = 0.5f;
        if (!be.channelId().isEmpty()) {
            // floorMod keeps negative hash codes in 0..999, so t spans 0..1.
            t = Math.floorMod(be.channelId().hashCode(), 1000) / 999f;
        } else if (p != null && p.size() > 0) {
            // t is the centre of the item's slot: index 2 of 5 gives 2.5 / 5 = 0.5.
            t = (p.index() + 0.5f) / p.size();
        }
        // The result always stays within 0.04..0.96.
        return 0.04f + 0.92f * t; // dentro da escala, sem encostar nas pontas
    }

    // Knob: duas caixas cruzadas, giradas pelo ângulo em volta do centro.
    private static void knob(VertexConsumer vc, PoseStack pose, int light, float cx, float cy, float graus) {
        pose.m_85836_();
        pose.m_252880_(cx / 16f, cy / 16f, PZ / 16f);
        pose.m_252781_(Axis.f_252403_.m_252977_(graus));
        PoseStack.Pose p = pose.m_85850_();
        // Half-sizes in px give a 1.2 × 0.7 bar crossed with a 0.7 × 1.2 bar, both 0.5 px deep.
        float r = 0.6f;
        float s = 0.35f;
        float d = 0.5f;
        knobBox(vc, p, light, r, s, d, 0f);
        // The second box reaches 0.01 px further out, so the two fronts are not at the same depth.
        knobBox(vc, p, light, s, r, d, 0.01f);
        pose.m_85849_();
    }

    // Caixa do knob: frente recortada do botão no atlas e quatro lados com a faixa lateral.
    private static void knobBox(VertexConsumer vc, PoseStack.Pose p, int light, float hx, float hy, float d, float off) {
        // s converts px into block units (1/16); t converts texels into UVs on the 64-texel atlas.
        float s = 0.0625f;
        float t = 0.015625f;
        float x = hx * s;
        float y = hy * s;
        float z = (-d - off) * s;
        // This crops the 16-texel button face to the box width, with 1.2 px as the full face. hx
        // 0.6 uses all of it; hx 0.35 uses only texels 3.33 to 12.67 (0.5 ± 0.2917 of 16).
        float u0 = (BOTAO_FRENTE[0] + BOTAO_FRENTE[2] * (0.5f - hx / 1.2f)) * t;
        float u1 = (BOTAO_FRENTE[0] + BOTAO_FRENTE[2] * (0.5f + hx / 1.2f)) * t;
        float v0 = (BOTAO_FRENTE[1] + BOTAO_FRENTE[3] * (0.5f - hy / 1.2f)) * t;
        float v1 = (BOTAO_FRENTE[1] + BOTAO_FRENTE[3] * (0.5f + hy / 1.2f)) * t;
        quad(vc, p, light, 0f, 0f, -1f, 255, 255, 255, 255,
                x, y, z, u0, v0, x, -y, z, u0, v1, -x, -y, z, u1, v1, -x, y, z, u1, v0);
        float[] l = BOTAO_LADO;
        float lu0 = l[0] * t;
        float lu1 = (l[0] + l[2]) * t;
        float lv0 = l[1] * t;
        float lv1 = (l[1] + l[3]) * t;
        quad(vc, p, light, 0f, 1f, 0f, 255, 255, 255, 255,
                -x, y, z, lu0, lv0, -x, y, 0f, lu0, lv1, x, y, 0f, lu1, lv1, x, y, z, lu1, lv0);
        quad(vc, p, light, 0f, -1f, 0f, 255, 255, 255, 255,
                -x, -y, 0f, lu0, lv1, -x, -y, z, lu0, lv0, x, -y, z, lu1, lv0, x, -y, 0f, lu1, lv1);
        quad(vc, p, light, 1f, 0f, 0f, 255, 255, 255, 255,
                x, y, 0f, lu0, lv1, x, -y, 0f, lu1, lv1, x, -y, z, lu1, lv0, x, y, z, lu0, lv0);
        quad(vc, p, light, -1f, 0f, 0f, 255, 255, 255, 255,
                -x, y, z, lu0, lv0, -x, -y, z, lu1, lv0, -x, -y, 0f, lu1, lv1, -x, y, 0f, lu0, lv1);
    }

    // Tecla: tampo com o ícone i do atlas e quatro lados, do tampo até y0.
    private static void tecla(VertexConsumer vc, PoseStack.Pose p, int light, int i, float x0, float x1, float topo) {
        float z0 = TECLA_Z0;
        float z1 = TECLA_Z1;
        float y0 = 8.7f;
        // Key icons are 6 texels wide starting at u 32, so i 4 uses 56..62 of the 64-texel atlas.
        float u0 = (32 + i * 6) / 64f;
        float u1 = (38 + i * 6) / 64f;
        float v0 = 0f;
        float v1 = 0.125f;
        float s = 0.0625f;
        quad(vc, p, light, 0f, 1f, 0f, 255, 255, 255, 255,
                x0 * s, topo * s, z0 * s, u1, v1, x0 * s, topo * s, z1 * s, u1, v0,
                x1 * s, topo * s, z1 * s, u0, v0, x1 * s, topo * s, z0 * s, u0, v1);
        float lu0 = TECLA_LADO[0] / 64f;
        float lu1 = (TECLA_LADO[0] + TECLA_LADO[2]) / 64f;
        float lv0 = TECLA_LADO[1] / 64f;
        float lv1 = (TECLA_LADO[1] + TECLA_LADO[3]) / 64f;
        quad(vc, p, light, 0f, 0f, -1f, 255, 255, 255, 255,
                x1 * s, topo * s, z0 * s, lu0, lv0, x1 * s, y0 * s, z0 * s, lu0, lv1,
                x0 * s, y0 * s, z0 * s, lu1, lv1, x0 * s, topo * s, z0 * s, lu1, lv0);
        quad(vc, p, light, 0f, 0f, 1f, 255, 255, 255, 255,
                x0 * s, topo * s, z1 * s, lu0, lv0, x0 * s, y0 * s, z1 * s, lu0, lv1,
                x1 * s, y0 * s, z1 * s, lu1, lv1, x1 * s, topo * s, z1 * s, lu1, lv0);
        quad(vc, p, light, 1f, 0f, 0f, 255, 255, 255, 255,
                x1 * s, topo * s, z1 * s, lu0, lv0, x1 * s, y0 * s, z1 * s, lu0, lv1,
                x1 * s, y0 * s, z0 * s, lu1, lv1, x1 * s, topo * s, z0 * s, lu1, lv0);
        quad(vc, p, light, -1f, 0f, 0f, 255, 255, 255, 255,
                x0 * s, topo * s, z0 * s, lu0, lv0, x0 * s, y0 * s, z0 * s, lu0, lv1,
                x0 * s, y0 * s, z1 * s, lu1, lv1, x0 * s, topo * s, z1 * s, lu1, lv0);
    }

    // Quad de frente (normal -Z) em px, com UV em texels do atlas 64x64.
    private static void quadN(VertexConsumer vc, PoseStack.Pose p, int light, float x0, float y0, float x1, float y1,
            float z, float[] uv, int r, int g, int b, int alpha) {
        float s = 0.0625f;
        float u0 = uv[0] / 64f;
        float v0 = uv[1] / 64f;
        float u1 = (uv[0] + uv[2]) / 64f;
        float v1 = (uv[1] + uv[3]) / 64f;
        // x1 gets u0 so the texture is not mirrored when seen from the -Z side.
        quad(vc, p, light, 0f, 0f, -1f, r, g, b, alpha,
                x1 * s, y1 * s, z * s, u0, v0, x1 * s, y0 * s, z * s, u0, v1,
                x0 * s, y0 * s, z * s, u1, v1, x0 * s, y1 * s, z * s, u1, v0);
    }

    // Emite 4 vértices; v traz x, y, z, u, v de cada um.
    private static void quad(VertexConsumer vc, PoseStack.Pose p, int light, float nx, float ny, float nz, int r, int g,
            int b, int alpha, float... v) {
        // v must hold at least 20 floats, five per vertex; fewer throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 20; i += 5) {
            vc.m_252986_(p.m_252922_(), v[i], v[i + 1], v[i + 2]).m_6122_(r, g, b, alpha).m_7421_(v[i + 3], v[i + 4])
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(p.m_252943_(), nx, ny, nz).m_5752_();
        }
    }
}
