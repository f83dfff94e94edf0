package dev.braberix.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.braberix.BrabeRix;
import dev.braberix.block.ScreenBlock;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.Contorno;
import dev.braberix.client.render.quebra.Roteiros;
import dev.braberix.screen.ScreenType;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.BlockDestructionProgress;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientBlockExtensions;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Efeitos de quebra das telas: partículas ao bater e ao estourar, e
 * rachaduras desenhadas no vidro conforme o andamento da quebra do jogo.
 */

@Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT)
public final class Quebra {
    private Quebra() {}

    public static final IClientBlockExtensions EXTENSOES = new IClientBlockExtensions() {
        @Override
        public boolean addDestroyEffects(BlockState state, Level level, BlockPos pos, ParticleEngine engine) {
            Quebra.estourar(level, pos, state);
            // Returning true keeps the game from adding its own break particles.
            return true;
        }

        @Override
        public boolean addHitEffects(BlockState state, Level level, HitResult alvo, ParticleEngine engine) {
            if (alvo instanceof BlockHitResult b) {
                Quebra.bater(level, b, state);
            }
            // This returns true even for hits that aren't on a block, so the game's hit particles
            // never show for these blocks.
            return true;
        }
    };

    // === Estouro ============================================================

    /** Telas de cristal: todas menos a TV de tubo. */
    static boolean cristal(ScreenType t) {
        return t != ScreenType.TV_CRT;
    }

    private static void estourar(Level level, BlockPos pos, BlockState state) {
        if (!(level instanceof ClientLevel cl) || !(state.m_60734_() instanceof ScreenBlock)) {
            return;
        }
        Roteiros.quebrar(cl, pos, state);
        ESTADOS.remove(pos);
        SUMINDO.add(new Sumindo(pos.m_7949_(), state));
    }

    /**
     * Bloco recém-quebrado: por até 10 ticks, se o estado no mundo mudar,
     * o renderizador é avisado da troca.
     */
    private static final class Sumindo {
        final BlockPos pos;
        final BlockState state;
        int espera = 10;
        Sumindo(BlockPos pos, BlockState state) {
            this.pos = pos;
            this.state = state;
        }
    }

    private static final List<Sumindo> SUMINDO = new ArrayList<>();

    private static Field campo;
    private static boolean semCampo;

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || SUMINDO.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            // With no world loaded, pending entries belong to a world that is gone.
            SUMINDO.clear();
            return;
        }
        Iterator<Sumindo> it = SUMINDO.iterator();
        while (it.hasNext()) {
            Sumindo s = it.next();
            BlockState agora = mc.f_91073_.m_8055_(s.pos);
            // Block states are shared instances, so identity reveals a change. On a change the
            // renderer is told once and the entry dropped; otherwise the entry expires after 10
            // ticks.
            if (agora != s.state) {
                mc.f_91060_.m_109544_(mc.f_91073_, s.pos, s.state, agora, 8);
                it.remove();
            } else if (--s.espera <= 0) {
                it.remove();
            }
        }
    }

    // === Batida =============================================================

    private static void bater(Level level, BlockHitResult alvo, BlockState state) {
        if (!(level instanceof ClientLevel cl)) {
            return;
        }
        BlockPos pos = alvo.m_82425_();
        BlockPos meio = ScreenBlock.meio(pos, state);
        if (meio == null) {
            return; // Sem centro da tela: nada a fazer
        }
        // The centre's state is read from the world unless the hit block is the centre itself.
        Roteiros.bater(cl, alvo, meio, meio.equals(pos) ? state : level.m_8055_(meio));
    }

    // === O andamento da quebra do próprio jogo: estágio e onde ===========

    @Nullable
    private static Int2ObjectMap<BlockDestructionProgress> quebrando() {
        // After one failure the lookup is never retried: the warning is logged once and screens
        // simply don't crack.
        if (semCampo) {
            return null;
        }
        try {
            if (campo == null) {
                campo = ObfuscationReflectionHelper.findField(LevelRenderer.class, "f_109408_");
            }
            return (Int2ObjectMap<BlockDestructionProgress>) campo.get(Minecraft.m_91087_().f_91060_);
        } catch (Throwable t) {
            semCampo = true;
            BrabeRix.LOG.warn("BrabeRix: sem o andamento da quebra dos blocos; as telas não vão rachar", t);
            return null;
        }
    }

    // === Estado por tela =====================================================

    private static final Map<BlockPos, Estado> ESTADOS = new HashMap<>();

    private static final float TAU = 6.2831855f;

    /**
     * Acha o dano em andamento nesta tela (ou num bloco dela) e devolve o
     * estado visual; null quando não há quebra. Ao subir de estágio, pode
     * tocar o estalo.
     */
    @Nullable
    static Estado de(ScreenBlockEntity be, long agora) {
        Int2ObjectMap<BlockDestructionProgress> mapa = quebrando();
        // With no breaking anywhere, every stored state is dropped, so the next crack starts
        // fresh.
        if (mapa == null || mapa.isEmpty()) {
            if (!ESTADOS.isEmpty()) {
                ESTADOS.clear();
            }
            return null;
        }
        Level lvl = be.m_58904_();
        if (lvl == null) {
            return null;
        }
        BlockPos meu = be.m_58899_();
        BlockDestructionProgress quem = null;
        for (BlockDestructionProgress p : mapa.values()) {
            BlockPos pos = p.m_139985_();
            // Only breaking within 2 blocks on each axis counts, on this block or on a block whose
            // centre is this one. The highest stage wins.
            if (Math.abs(pos.m_123341_() - meu.m_123341_()) <= 2
                    && Math.abs(pos.m_123342_() - meu.m_123342_()) <= 2
                    && Math.abs(pos.m_123343_() - meu.m_123343_()) <= 2
                    && (meu.equals(pos) || meu.equals(ScreenBlock.meio(pos, lvl.m_8055_(pos))))
                    && (quem == null || p.m_139988_() > quem.m_139988_())) {
                quem = p;
            }
        }
        // A negative stage counts as no breaking and forgets the state.
        if (quem == null || quem.m_139988_() < 0) {
            ESTADOS.remove(meu);
            return null;
        }
        Estado e = ESTADOS.get(meu);
        if (e == null) {
            e = novo(be, quem, agora);
            ESTADOS.put(meu.m_7949_(), e);
        }
        int p = Math.min(9, quem.m_139988_());
        if (p != e.estagio) {
            // The crack sound only plays when the stage rises from one already seen. The first
            // sighting and any drop stay silent.
            boolean estalou = e.estagio >= 0 && p > e.estagio;
            // This must run before estagio and mudouEm change. quanto still reads the old stage
            // and start time here, so the drawing carries on from where it visibly was instead of
            // jumping. A first stage starts from zero.
            e.antes = e.estagio < 0 ? 0f : e.quanto(agora);
            e.estagio = p;
            e.mudouEm = agora;
            if (estalou) {
                estalo(be, e);
            }
        }
        return e;
    }

    private static Estado novo(ScreenBlockEntity be, BlockDestructionProgress quem, long agora) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 p = Vec3.m_82512_(quem.m_139985_());
        // Se quem quebra é o próprio jogador e a mira está neste bloco, a
        // rachadura nasce no ponto mirado; senão, no centro do bloco.
        if (mc.f_91074_ != null && quem.m_142980_() == mc.f_91074_.m_19879_()
                && mc.f_91077_ instanceof BlockHitResult b
                && b.m_6662_() == HitResult.Type.BLOCK && b.m_82425_().equals(quem.m_139985_())) {
            p = b.m_82450_();
        }
        // The seed mixes position with time, so the same screen cracks differently each time it is
        // broken afresh.
        Estado e = new Estado(be.m_58899_().m_121878_() * 31 + agora, p);
        float[] uv = Contorno.naTela(be, p);
        if (uv != null) {
            // Afastado um pouco da borda.
            e.u = Mth.m_14036_(uv[0], 0.06f, 0.94f);
            e.v = Mth.m_14036_(uv[1], 0.08f, 0.92f);
        } else {
            // Ponto fora da tela: posição sorteada perto do meio.
            Random r = new Random(e.semente);
            e.u = 0.3f + r.nextFloat() * 0.4f;
            e.v = 0.3f + r.nextFloat() * 0.4f;
        }
        return e;
    }

    private static void estalo(ScreenBlockEntity be, Estado e) {
        // A rise always lands on stage 1 or higher, so the sound plays only on stages 3, 6 and 9.
        if (be.m_58904_() instanceof ClientLevel cl && e.estagio % 3 == 0) {
            Roteiros.estalo(cl, be, e.ponto);
        }
    }

    // Cores das listras que aparecem no vidro ligado, na ordem em que surgem.
    private static final int[] LINHAS = {
        0xFF21F3FF, 0xFFFF2FE0, 0xFF39FF5A, 0xFFFFFFFF, 0xFF05060A,
        0xFF3D6BFF, 0xFFFF3B30, 0xFF05060A,
    };

    // Número de passos de um tronco que chega ao canto mais distante.
    private static final int PASSOS = 7;

    // === Geometria da rachadura ============================================

    /**
     * Estado visual da rachadura de uma tela. A rede (troncos, galhos e elos
     * entre troncos vizinhos) é sorteada pela semente e cresce com o estágio.
     */
    static final class Estado {
        final long semente;
        final Vec3 ponto;
        float u = 0.5f, v = 0.5f;
        int estagio = -1;
        long mudouEm;
        float antes;

        private float larg = -1, alt = -1, alcance;
        private float[][] rachas;
        private float[] comeco;
        private float[] elos;
        private float[] mancha;
        private float[] linhas;

        Estado(long semente, Vec3 ponto) {
            this.semente = semente;
            this.ponto = ponto;
        }

        /** Quanto do desenho cresceu até agora, indo suave até o estágio atual. */
        float quanto(long agora) {
            // Stage 9 maps to 1.0, the full drawing. The blend takes 60 units of agora: with antes
            // 0.3 and stage 4 (target 0.5), 30 units in gives 0.4.
            float para = (estagio + 1) / 10f;
            return antes + (para - antes) * Mth.m_14036_((agora - mudouEm) / 60f, 0f, 1f);
        }

        /**
         * Cintilação da tela que racha: apagões sorteados a cada passo de
         * tempo, mais frequentes e mais fundos conforme o estágio sobe.
         */
        float brilho(long agora) {
            float t = (estagio + 1) / 10f;
            long passo = agora / 50L; // mesma luz durante cada passo
            // The chance of a dip grows from 13.5% at stage 0 to 45% at stage 9. Different seed
            // mixes keep the on/off draw and the depth draw independent.
            boolean apaga = sorte(semente + passo * 7_919) < 0.10f + 0.35f * t;
            float fundo = apaga ? 0.35f + 0.55f * sorte(semente * 31 + passo) : 1f;
            // Dimmed steps keep 35–90% of the light. On top of that, the whole screen loses up to
            // 30% as the stage nears 9.
            return fundo * (1f - 0.3f * t);
        }

        private static float sorte(long n) {
            // The xor-shifts and multiply scatter neighbouring inputs, so consecutive steps give
            // unrelated values.
            n ^= n >>> 33;
            n *= -49_064_778_989_728_563L;
            n ^= n >>> 33;
            // The low 24 bits divided by 2^24 give a value in [0, 1).
            return (n & 0xFFFFFFL) / (float) 0x1000000;
        }

        /** Do 0 ao 1 ao longo de cada caminho, cada um no seu começo. */
        private static float cresce(float t, float ini) {
            // Saída suave: rápido no início, desacelerando no fim.
            float x = Mth.m_14036_((t - ini) / Math.max(0.2f, 0.92f - ini), 0f, 1f);
            // The span never drops below 0.2, which keeps the division away from zero and gives
            // late starts room to grow. At x = 0.5 the path already shows 0.75 of its length.
            return 1f - (1f - x) * (1f - x);
        }

        /** Momento em que um caminho com começo {@code ini} alcança a fração {@code f}. */
        private static float chega(float ini, float f) {
            // This is the inverse of cresce, so both must keep the same span and curve. Example:
            // ini 0 and f 0.75 give 1 - sqrt(0.25) = 0.5 of the span 0.92, so t = 0.46.
            return ini + (1f - Mth.m_14116_(Math.max(0f, 1f - f))) * Math.max(0.2f, 0.92f - ini);
        }

        private void montar(float w, float h) {
            larg = w;
            alt = h;
            Random r = new Random(semente);
            float ix = u * w, iy = (1f - v) * h;
            // Alcance: distância do impacto até o canto mais longe.
            alcance = 0f;
            // Corners are checked in the order (0,0), (w,0), (0,h), (w,h).
            for (int c = 0; c < 4; c++) {
                float dx = (c % 2 == 0 ? 0f : w) - ix, dy = (c < 2 ? 0f : h) - iy;
                alcance = Math.max(alcance, Mth.m_14116_(dx * dx + dy * dy));
            }
            float passo = alcance / PASSOS;

            int n = 9 + r.nextInt(4);
            float a0 = r.nextFloat() * TAU;
            List<float[]> todas = new ArrayList<>();
            FloatArrayList comecos = new FloatArrayList();
            float[][] troncos = new float[n][];
            float[] inis = new float[n];
            for (int i = 0; i < n; i++) {
                // Rumos espalhados em volta do impacto, com desvio sorteado.
                float rumo = a0 + TAU * (i + (r.nextFloat() - 0.5f) * 0.5f) / n;
                // Every third trunk gets 1.05 times the reach, enough to pass the farthest corner.
                // The others stop at 45–105%.
                float ate = alcance * (i % 3 == 0 ? 1.05f : 0.45f + 0.6f * r.nextFloat());
                // The first three trunks start at once; the rest wait up to 0.45 of progress.
                float ini = i < 3 ? 0f : r.nextFloat() * 0.45f;
                // Every trunk gets at least two steps, even with a short reach.
                int passos = Math.max(2, Math.round(ate / passo));
                // Points are interleaved as x, y: passos + 1 points, counting the impact.
                float[] pts = new float[(passos + 1) * 2];
                float x = ix, y = iy, a = rumo;
                pts[0] = x;
                pts[1] = y;
                for (int s = 1; s <= passos; s++) {
                    a += (r.nextFloat() - 0.5f) * 0.42f; // oscilação sorteada
                    // Pulling 30% back toward the heading each step keeps the wobble from turning
                    // the trunk around.
                    a += (rumo - a) * 0.3f; // puxa de volta ao rumo
                    float d = passo * (0.75f + 0.5f * r.nextFloat());
                    x += Mth.m_14089_(a) * d;
                    y += Mth.m_14031_(a) * d;
                    pts[s * 2] = x;
                    pts[s * 2 + 1] = y;
                }
                troncos[i] = pts;
                inis[i] = ini;
                todas.add(pts);
                comecos.add(ini);

                if (passos >= 3 && r.nextFloat() < 0.65f) {
                    // Galho curto saindo de um ponto do tronco, em diagonal.
                    int k = 1 + r.nextInt(passos - 1);
                    float ga = rumo + (r.nextBoolean() ? 1f : -1f)
                            * (0.45f + 0.45f * r.nextFloat());
                    int gp = 2 + r.nextInt(2);
                    float[] g = new float[(gp + 1) * 2];
                    float gx = pts[k * 2], gy = pts[k * 2 + 1];
                    g[0] = gx;
                    g[1] = gy;
                    for (int s = 1; s <= gp; s++) {
                        ga += (r.nextFloat() - 0.5f) * 0.5f;
                        float d = passo * (0.5f + 0.4f * r.nextFloat());
                        gx += Mth.m_14089_(ga) * d;
                        gy += Mth.m_14031_(ga) * d;
                        g[s * 2] = gx;
                        g[s * 2 + 1] = gy;
                    }
                    // The branch waits until the trunk has reached its node, plus 0.03. The cap of
                    // 0.85 leaves a late branch room to grow.
                    todas.add(g);
                    // Não nasce antes do tronco alcançar o nó.
                    comecos.add(Math.min(0.85f, chega(ini, (float) k / passos) + 0.03f));
                }
            }
            // rachas and comeco stay index-aligned because each path is added together with its
            // start time.
            rachas = todas.toArray(new float[0][]);
            comeco = comecos.toFloatArray();

            // Elos entre troncos vizinhos em três voltas; cada um surge
            // depois que os dois troncos chegaram ao seu ponto.
            int[] volta = {1, 2, 4};
            // Links join point 1, 2 or 4 of neighbouring trunks, and the last trunk wraps around
            // to the first.
            float[] quando = {0.18f, 0.42f, 0.68f};
            FloatArrayList el = new FloatArrayList();
            for (int k = 0; k < volta.length; k++) {
                int idx = volta[k];
                for (int i = 0; i < n; i++) {
                    float[] a = troncos[i], b = troncos[(i + 1) % n];
                    // Skip the link when either trunk lacks that point, and drop about 30% at
                    // random.
                    if (idx * 2 + 1 >= a.length || idx * 2 + 1 >= b.length
                            || r.nextFloat() < 0.3f) {
                        continue;
                    }
                    // Point index over segment count gives the fraction along each trunk. The link
                    // appears only after both trunks have passed it, plus 0.02, and never before
                    // its round's base moment.
                    float ta = chega(inis[i], (float) idx / (a.length / 2 - 1));
                    float tb = chega(inis[(i + 1) % n], (float) idx / (b.length / 2 - 1));
                    el.add(a[idx * 2]);
                    el.add(a[idx * 2 + 1]);
                    el.add(b[idx * 2]);
                    el.add(b[idx * 2 + 1]);
                    el.add(Math.max(quando[k] + r.nextFloat() * 0.1f, Math.max(ta, tb) + 0.02f));
                }
            }
            elos = el.toFloatArray();

            // Raios desiguais da mancha de luz em volta do impacto.
            mancha = new float[14];
            for (int i = 0; i < mancha.length; i++) {
                // Radii range from 0.55 to 1.3 of the spot radius.
                mancha[i] = 0.55f + 0.75f * r.nextFloat();
            }

            // Listras verticais: posição, meia-largura e momento em que aparecem.
            // As escuras são mais largas.
            linhas = new float[LINHAS.length * 3];
            for (int i = 0; i < LINHAS.length; i++) {
                // Dark stripes get half-widths of 0.012–0.032 against 0.003–0.008 for the others.
                // Both are scaled by the square root of the height, with a minimum height of 0.3.
                boolean apagada = (LINHAS[i] & 0xFFFFFF) == 0x05060A;
                // Each stripe takes three floats: x within ±35% of the width around the impact,
                // kept inside 2–98%; then half-width; then appear moment.
                linhas[i * 3] = Mth.m_14036_(ix + (r.nextFloat() - 0.5f) * w * 0.7f, 0.02f * w, 0.98f * w);
                linhas[i * 3 + 1] = (apagada ? 0.012f + 0.020f * r.nextFloat() : 0.003f + 0.005f * r.nextFloat()) * Mth.m_14116_(Math.max(0.3f, h));
                // The eight stripes appear at 0.14, 0.24 … 0.84 of progress.
                linhas[i * 3 + 2] = 0.14f + 0.10f * i;
            }
        }

        /**
         * Desenha a rachadura no vidro entre {@code x0..x1} e {@code y0..y1},
         * no quadro da face. Com a tela ligada e de cristal, também as
         * listras e a mancha de luz em volta do impacto.
         */
        void vidro(MultiBufferSource buffers, Matrix4f m, Vector3f up, boolean fromBack,
                   float x0, float y0, float x1, float y1, float z, float passo, boolean emissive,
                   boolean ligada, boolean cristal, float esc, int luzDoLugar, long agora) {
            float w = x1 - x0;
            float h = y1 - y0;
            // Glass under 0.05 on either side draws nothing.
            if (w < 0.05f || h < 0.05f) {
                return;
            }
            // The network is rebuilt only when the glass size changes by more than 1e-3. It is
            // seeded, so a rebuild at the same size gives the same cracks.
            if (rachas == null || Math.abs(w - larg) > 1e-3f || Math.abs(h - alt) > 1e-3f) {
                montar(w, h);
            }
            float t = quanto(agora);
            // A screen that is on uses a fixed light value instead of the light at its spot.
            int luz = ligada ? LightTexture.FULL_BRIGHT : luzDoLugar;
            // Seen from the back, x runs from x0 upward; from the front, from x1 downward. This
            // puts the crack on the same spot of the glass from both sides.
            Pincel p = new Pincel(
                    buffers.m_6299_(CBRenderTypes.screen(ScreenRenderer.WHITE, false, emissive)),
                    m, up, fromBack ? x0 : x1, fromBack ? 1f : -1f, y0, w, h, luz);
            float ix = u * w, iy = (1f - v) * h;

            if (ligada && cristal) {
                for (int i = 0; i < LINHAS.length; i++) {
                    float quando = linhas[i * 3 + 2];
                    if (t < quando) {
                        continue;
                    }
                    float x = linhas[i * 3], meia = linhas[i * 3 + 1];
                    p.caixa(Math.max(0, x - meia), 0f, Math.min(w, x + meia), h, z, LINHAS[i]);
                }

                // The spot grows from 3% to 23% of the reach as t goes from 0 to 1. The power 1.6
                // keeps it small early on.
                float raio = alcance * (0.03f + 0.20f * (float) Math.pow(t, 1.6));
                // The outer fan is 14% larger, leaving a rim around the inner one.
                p.leque(ix, iy, raio * 1.14f, mancha, z + passo, 0xD22A1466);
                p.leque(ix, iy, raio, mancha, z + 2 * passo, 0xF5040408);
            }
            // Rachaduras em duas camadas: sombra larga e fio fino por cima.
            float meia = 0.0038f / (float) Math.pow(Math.max(1f, esc), 0.75);
            // Width shrinks with esc: at esc 16 it is 0.0038 / 8 = 0.000475, and esc below 1
            // counts as 1.
            int sombra = ligada ? 0x66060810 : 0x50000000;
            int fio = ligada ? 0xF0EAF2F8 : 0xD8C6D0DA;
            for (int camada = 0; camada < 2; camada++) {
                // Each layer has its own depth step so coplanar quads don't fight: stripes at z,
                // outer spot z + passo, inner spot z + 2·passo, shadow z + 3·passo, fine line z +
                // 4·passo.
                float zc = z + (3 + camada) * passo;
                float larga = camada == 0 ? meia * 2.8f : meia;
                int cor = camada == 0 ? sombra : fio;
                for (int i = 0; i < rachas.length; i++) {
                    float[] pts = rachas[i];
                    float total = 0f;
                    for (int s = 2; s < pts.length; s += 2) {
                        total += dist(pts, s);
                    }
                    float ate = total * cresce(t, comeco[i]);
                    // Galhos não começam no impacto: são mais finos e afinam menos.
                    boolean galho = pts[0] != ix || pts[1] != iy;
                    float andado = 0f;
                    for (int s = 2; s < pts.length && andado < ate; s += 2) {
                        float d = dist(pts, s);
                        // Only the last, partly grown segment is cut short. k is 1 for every
                        // segment before it.
                        float k = Math.min(1f, (ate - andado) / d);
                        float ax = pts[s - 2], ay = pts[s - 1];
                        float bx = ax + (pts[s] - ax) * k, by = ay + (pts[s + 1] - ay) * k;
                        // Trunks taper from 1.5 to 0.6 of the width, branches from 0.75 to 0.39.
                        // The taper is measured over the full path, so a growing crack keeps its
                        // tip width.
                        float g0 = (galho ? 0.75f : 1.5f) - 0.9f * (galho ? 0.4f : 1f) * andado / total;
                        float g1 = (galho ? 0.75f : 1.5f) - 0.9f * (galho ? 0.4f : 1f) * (andado + d * k) / total;
                        p.risco(ax, ay, bx, by, larga * g0, larga * g1, zc, cor);
                        andado += d;
                    }
                }
                // Elos: crescem depressa a partir do seu momento.
                for (int i = 0; i + 4 < elos.length; i += 5) {
                    // Each link is a record of five floats: both end points, then its start
                    // moment. A link takes 0.08 of progress to cross.
                    float k = Mth.m_14036_((t - elos[i + 4]) / 0.08f, 0f, 1f);
                    if (k <= 0f) {
                        continue;
                    }
                    p.risco(
                            elos[i], elos[i + 1],
                            elos[i] + (elos[i + 2] - elos[i]) * k,
                            elos[i + 1] + (elos[i + 3] - elos[i + 1]) * k,
                            larga * 0.7f, larga * 0.7f, zc, cor);
                }
            }
        }

        private static float dist(float[] pts, int s) {
            float dx = pts[s] - pts[s - 2], dy = pts[s + 1] - pts[s - 1];
            // The floor keeps the divisions in vidro away from zero when two points coincide.
            return Math.max(1e-5f, Mth.m_14116_(dx * dx + dy * dy));
        }
    }

    // === Pincel =============================================================

    /** Desenha quads no plano do painel, com os pontos presos à área {@code w} × {@code h}. */
    private static final class Pincel {
        private final VertexConsumer vc;
        private final Matrix4f m;
        private final org.joml.Vector3f n;
        private final float xEsq, sx, y0, w, h;
        private final int luz;

        Pincel(VertexConsumer vc, Matrix4f m, org.joml.Vector3f n,
               float xEsq, float sx, float y0, float w, float h, int luz) {
            this.vc = vc;
            this.m = m;
            this.n = n;
            this.xEsq = xEsq;
            this.sx = sx;
            this.y0 = y0;
            this.w = w;
            this.h = h;
            this.luz = luz;
        }

        private void ponto(float x, float y, float z, int argb) {
            // Points are clamped to the glass, so nothing drawn leaves the w × h area.
            vc.m_252986_(m, xEsq + sx * Mth.m_14036_(x, 0f, w), y0 + Mth.m_14036_(y, 0f, h), z)
                    .m_6122_(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24)
                    .m_7421_(0.5f, 0.5f)
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(luz)
                    .m_5601_(n.x(), n.y(), n.z())
                    .m_5752_();
        }

        /** Retângulo preso ao vidro. */
        void caixa(float ax, float ay, float bx, float by, float z, int argb) {
            if (bx <= ax || by <= ay) {
                return;
            }
            ponto(ax, by, z, argb);
            ponto(ax, ay, z, argb);
            ponto(bx, ay, z, argb);
            ponto(bx, by, z, argb);
        }

        /** Tira cortada na moldura do painel (Liang-Barsky), com largura variando de ponta a ponta. */
        void risco(float ax, float ay, float bx, float by, float meiaA, float meiaB, float z, int argb) {
            float dx = bx - ax, dy = by - ay;
            float t0 = 0f, t1 = 1f;
            // The segment is clipped to [0, w] × [0, h], with p and q as the four edge tests of
            // Liang-Barsky.
            float[] p = {-dx, dx, -dy, dy};
            float[] q = {ax, w - ax, ay, h - ay};
            for (int i = 0; i < 4; i++) {
                // A segment parallel to an edge can't limit t when inside it; when outside,
                // nothing is drawn.
                if (Math.abs(p[i]) < 1e-9f) {
                    if (q[i] < 0f) {
                        return;
                    }
                    continue;
                }
                float r = q[i] / p[i];
                if (p[i] < 0f) {
                    t0 = Math.max(t0, r);
                } else {
                    t1 = Math.min(t1, r);
                }
            }
            if (t0 >= t1) {
                return;
            }
            float x0 = ax + dx * t0, y0s = ay + dy * t0;
            float x1 = ax + dx * t1, y1s = ay + dy * t1;
            float len = Mth.m_14116_(dx * dx + dy * dy);
            if (len < 1e-6f) {
                return;
            }
            float nx = -dy / len, ny = dx / len;
            // Widths follow the clipped ends, so the taper matches the unclipped segment.
            float ma = meiaA + (meiaB - meiaA) * t0;
            float mb = meiaA + (meiaB - meiaA) * t1;
            ponto(x0 + nx * ma, y0s + ny * ma, z, argb);
            ponto(x0 - nx * ma, y0s - ny * ma, z, argb);
            ponto(x1 - nx * mb, y1s - ny * mb, z, argb);
            ponto(x1 + nx * mb, y1s + ny * mb, z, argb);
        }

        /** Leque de triângulos a partir do centro, cada um como quad degenerado; cada raio com seu tamanho. */
        void leque(float cx, float cy, float raio, float[] pontas, float z, int argb) {
            int quantas = pontas.length;
            for (int i = 0; i < quantas; i++) {
                // The index wraps so the last wedge closes on the first.
                int j = (i + 1) % quantas;
                float a = TAU * i / quantas, b = TAU * j / quantas;
                float ax = cx + Mth.m_14089_(a) * raio * pontas[i], ay = cy + Mth.m_14031_(a) * raio * pontas[i];
                float bx = cx + Mth.m_14089_(b) * raio * pontas[j], by = cy + Mth.m_14031_(b) * raio * pontas[j];
                ponto(cx, cy, z, argb);
                ponto(ax, ay, z, argb);
                ponto(bx, by, z, argb);
                // The third point repeats, turning the quad into a triangle.
                ponto(bx, by, z, argb);
            }
        }
    }
}
