package dev.braberix.client.peraos;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.braberix.BrabeRix;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.ForgeHooksClient;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A tela do aparelho. Desenha num framebuffer próprio, em resolução {@link #S} vezes
 * maior que a lógica, com coordenadas em px lógicos da tela. Entre {@link #comecar}
 * e {@link #terminar} tudo que passa pelo GuiGraphics vai pra esse alvo; depois a
 * textura fica disponível em {@link #texturaId()}.
 */
public final class Tela {

    /** Resolução interna por pixel lógico. */
    public static final int S = 3;

    /** Os 3 tamanhos do aparelho (largura × altura lógica da tela). */
    public enum Modelo {
        CELULAR(150, 320),
        TABLET(320, 232),
        POD(160, 120);      // 4:3

        public final int w, h;
        Modelo(int w, int h) { this.w = w; this.h = h; }
    }

    private static final Tela CELULAR = new Tela(Modelo.CELULAR);
    private static final Tela TABLET = new Tela(Modelo.TABLET);
    private static final Tela POD = new Tela(Modelo.POD);

    /** A superfície de desenho desse modelo (uma por modelo, reusada). */
    public static Tela de(Modelo m) { return m == Modelo.TABLET ? TABLET : (m == Modelo.POD ? POD : CELULAR); }

    public final Modelo modelo;
    /** Largura/altura em px LÓGICOS (o que a tela desenha). */
    public final int w, h;

    private TextureTarget imagem;     // o alvo de renderização da tela
    private GuiGraphics g;            // o GuiGraphics recebido em comecar
    private Font font;                // fonte do mc
    private Matrix4f projAntes;       // projeção sobrescrita (restaura no fim)
    private VertexSorting ordemAntes;

    private Tela(Modelo m) { this.modelo = m; this.w = m.w; this.h = m.h; }

    /** ID da textura GL com a tela desenhada (0 se ainda não existe). */
    public int texturaId() { return imagem == null ? 0 : imagem.m_83975_(); }

    /** Liga o alvo da tela e prepara projeção/model-view em px lógicos. */
    public void comecar(GuiGraphics gg) {
        Minecraft mc = Minecraft.m_91087_();
        // Alvo criado uma vez; limpa em preto opaco.
        if (imagem == null) {
            // One target per model is reused across frames: 450×960 for CELULAR, 960×696 for
            // TABLET and 480×360 for POD.
            imagem = new TextureTarget(w * S, h * S, true, Minecraft.f_91002_);
            imagem.m_83931_(0f, 0f, 0f, 1f);
            imagem.m_83936_(GL_LINEAR);         // quad escalado fica liso
        }
        this.g = gg;
        this.font = mc.f_91062_;

        // Garante que o que foi enfileirado ANTES desenhe no framebuffer do Minecraft,
        // antes de apontar pro nosso.
        gg.m_280262_();

        // Guarda projeção e ordem de profundidade pra restaurar no fim.
        projAntes = new Matrix4f(RenderSystem.getProjectionMatrix());
        ordemAntes = RenderSystem.getVertexSorting();

        // --- liga o nosso alvo: limpa e desenha lá ---
        imagem.m_83954_(Minecraft.f_91002_);
        imagem.m_83947_(true);

        // Ortográfica em px lógicos da tela.
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, w, h, 0, 1000, ForgeHooksClient.getGuiFarPlane()), VertexSorting.f_276633_);
        PoseStack mv = RenderSystem.getModelViewStack();
        // This push is undone by the pop in terminar, so each comecar needs exactly one terminar.
        mv.m_85836_();
        mv.m_166856_();
        mv.m_252880_(0, 0, 1000 - ForgeHooksClient.getGuiFarPlane());
        RenderSystem.applyModelViewMatrix();
        recortes.clear();
    }

    /** Fecha o desenho: restaura projeção/model-view e religa o alvo principal. */
    public void terminar() {
        g.m_280262_(); // desenha o que sobrou no nosso alvo
        // Zera o recorte e solta o scissor ANTES de religar o principal.
        if (!recortes.isEmpty()) { recortes.clear(); RenderSystem.disableScissor(); }
        // Força só o ALFA pra 1 (opaco), preservando o RGB (glClear respeita o colorMask).
        RenderSystem.colorMask(false, false, false, true);
        RenderSystem.clearColor(0f, 0f, 0f, 1f);
        RenderSystem.clear(GL_COLOR_BUFFER_BIT, Minecraft.f_91002_);
        RenderSystem.colorMask(true, true, true, true);
        // Restaura projeção/model-view e religa o alvo principal do Minecraft.
        RenderSystem.setProjectionMatrix(projAntes, ordemAntes);
        RenderSystem.getModelViewStack().m_85849_();
        RenderSystem.applyModelViewMatrix();
        Minecraft.m_91087_().m_91385_().m_83947_(true);
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    // --- desenho (coords lógicas da tela) ----

    public GuiGraphics g() { return g; }
    public Font fonte() { return font; }

    /** Retângulo sólido (px lógicos). */
    public void ret(int x, int y, int ww, int hh, int argb) {
        // Empty sizes and fully transparent colours draw nothing.
        if (ww <= 0 || hh <= 0 || (argb >>> 24) == 0) return;
        g.m_280509_(x, y, x + ww, y + hh, argb);
    }

    /** Retângulo arredondado sólido. Faixas de pixel inteiro nos cantos + miolo. */
    public void arred(int x, int y, int ww, int hh, int r, int argb) {
        if (ww <= 0 || hh <= 0 || (argb >>> 24) == 0) return;
        // The radius is capped at half the shorter side, so the top and bottom rows never overlap.
        // For ww = 10, hh = 6 and r = 5, r becomes 3 and the six corner rows fill the height with
        // no middle part.
        r = Math.max(0, Math.min(r, Math.min(ww, hh) / 2));
        for (int j = 0; j < r; j++) {
            int d = recuo(r, r - j - 0.5f);
            g.m_280509_(x + d, y + j, x + ww - d, y + j + 1, argb);
            g.m_280509_(x + d, y + hh - 1 - j, x + ww - d, y + hh - j, argb);
        }
        if (hh - 2 * r > 0) g.m_280509_(x, y + r, x + ww, y + hh - r, argb);
    }

    /** Pinta só a parte de FORA dos cantos arredondados (mesma geometria do
     *  {@link #arred}), com a cor de fundo, pra arredondar algo já desenhado. */
    public void cantos(int x, int y, int ww, int hh, int r, int argb) {
        cantos(x, y, ww, hh, r, argb, argb);
    }

    /** {@link #cantos} com uma cor nos cantos de cima ({@code cima}) e outra nos de
     *  baixo ({@code base}). */
    public void cantos(int x, int y, int ww, int hh, int r, int cima, int base) {
        r = Math.max(0, Math.min(r, Math.min(ww, hh) / 2));
        for (int j = 0; j < r; j++) {
            int d = recuo(r, r - j - 0.5f);
            // Rows with no inset have nothing outside the curve to cover.
            if (d <= 0) continue;
            ret(x,          y + j,          d, 1, cima);
            ret(x + ww - d, y + j,          d, 1, cima);
            ret(x,          y + hh - 1 - j, d, 1, base);
            ret(x + ww - d, y + hh - 1 - j, d, 1, base);
        }
    }
    /** Cor da faixa que {@link #faixas} pinta na linha {@code j} — mesmo gradiente. */
    public static int corDaFaixa(int y, int hh, int cima, int base, int n, int j) {
        // faixa k começa em y + hh*k/n; pega a última que começa até a linha j
        int i = 0;
        // j is an absolute row, like y. For y = 0, hh = 10, n = 3 and j = 5, band 1 matches and f
        // = 0.5. Rows above y get cima.
        for (int k = n - 1; k >= 0; k--) { if (y + (hh * k) / n <= j) { i = k; break; } }
        return mistura(cima, base, n <= 1 ? 0f : (float) i / (n - 1));
    }

    /** Quanto o arredondado recua da borda (r = raio, dy = distância vertical até o
     *  centro do canto). O "-0.01" evita arredondar pra cima por erro de ponto flutuante. */
    private static int recuo(int r, float dy) {
        // For r = 4 the rows from the top give dy = 3.5, 2.5, 1.5, 0.5 and insets 3, 1, 1, 1, so
        // only the outermost row is pulled in noticeably.
        return (int) Math.ceil(r - Math.sqrt(Math.max(0f, r * r - dy * dy)) - 0.01f);
    }

    /** Contorno de retângulo arredondado, traço de 1px. Coord px lógica. */
    public void contorno(int x, int y, int ww, int hh, int r, int argb) {
        if (ww <= 0 || hh <= 0 || (argb >>> 24) == 0) return;
        r = Math.max(0, Math.min(r, Math.min(ww, hh) / 2));
        for (int j = 0; j < hh; j++) {
            int d = recuoLinha(j, hh, r);
            if (j == 0 || j == hh - 1) {
                g.m_280509_(x + d, y + j, x + ww - d, y + j + 1, argb); // primeira/última linha: cheia
                continue;
            }
            // Nos lados, pinta do recuo desta linha até o da linha vizinha mais perto da
            // borda (mínimo 1px), pra o traço acompanhar a curva sem buracos.
            int fora = recuoLinha(j < hh / 2 ? j - 1 : j + 1, hh, r);
            int ate = Math.max(d + 1, fora);
            g.m_280509_(x + d, y + j, x + ate, y + j + 1, argb);
            g.m_280509_(x + ww - ate, y + j, x + ww - d, y + j + 1, argb);
        }
    }
    /** {@link #recuo} da linha {@code j}: 0 fora da altura dos cantos. */
    static int recuoLinha(int j, int hh, int r) {
        // The bottom rows mirror the top ones: the last row (j = hh - 1) gets dy = r - 0.5, the
        // same as row 0.
        float dy = j < r ? (r - j - 0.5f) : j >= hh - r ? (j - (hh - r) + 0.5f) : 0f;
        return dy > 0f ? recuo(r, dy) : 0;
    }

    /** Retângulo com gradiente vertical em {@code n} faixas. */
    public void faixas(int x, int y, int ww, int hh, int cima, int base, int n) {
        for (int i = 0; i < n; i++) {
            // The bands tile with no gaps, and the last one ends exactly at y + hh. For hh = 10
            // and n = 3 the edges are 0, 3, 6, 10, giving heights 3, 3, 4. The first band is
            // exactly cima and the last exactly base.
            int y0 = y + (hh * i) / n;
            int y1 = y + (hh * (i + 1)) / n;
            ret(x, y0, ww, y1 - y0, mistura(cima, base, n <= 1 ? 0f : (float) i / (n - 1)));
        }
    }

    /** Mistura de cor ARGB (f 0=a, 1=b), canal a canal. */
    public static int mistura(int a, int b, float f) {
        int r = 0;
        for (int s = 0; s < 32; s += 8) {
            int ca = a >>> s & 0xFF, cb = b >>> s & 0xFF;
            // Alpha is blended too, since s covers all four bytes. For example,
            // mistura(0xFF000000, 0xFFFFFFFF, 0.5f) gives 0xFF808080. An f outside 0..1 wraps
            // through & 0xFF instead of clamping.
            r |= (Math.round(ca + (cb - ca) * f) & 0xFF) << s;
        }
        return r;
    }

    /** Linha horizontal de 1px. */
    public void linhaH(int x, int y, int ww, int argb) {
        ret(x, y, ww, 1, argb);
    }

    /** Texto na escala k. (x,y) = canto do texto em px lógicos. */
    public void texto(String s, float x, float y, int argb, float k, boolean sombra) {
        // Alpha below 4 out of 255 is skipped.
        if (s == null || s.isEmpty() || (argb >>> 24) < 4) return; // quase invisível: não desenha
        g.m_280168_().m_85836_();
        // Translating before scaling keeps (x, y) in unscaled logical px; only the text itself is
        // scaled by k.
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(k, k, 1f);
        // The shadow is a quarter of each RGB channel. Masking with 0xFCFCFC before >> 2 stops
        // bits from spilling into the channel below; for example, 0xFFFFFFFF gives 0xFF3F3F3F. The
        // offset (1,1) is scaled, so it moves k px.
        if (sombra) g.m_280056_(font, s, 1, 1, (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2), false);
        g.m_280056_(font, s, 0, 0, argb, false);
        g.m_280168_().m_85849_();
    }
    public void texto(String s, float x, float y, int argb, float k) { texto(s, x, y, argb, k, false); }
    /** Centraliza na tela toda (eixo x inteiro). */
    public void meio(String s, float y, int argb, float k, boolean sombra) {
        texto(s, (w - largura(s, k)) / 2f, y, argb, k, sombra);
    }
    /** Centraliza dentro de uma coluna [x0, x0+larg]. */
    public void meioDe(String s, float x0, float larg, float y, int argb, float k, boolean sombra) {
        texto(s, x0 + (larg - largura(s, k)) / 2f, y, argb, k, sombra);
    }
    /** Largura visual do texto na escala k (px lógicos). */
    public float largura(String s, float k) { return font.m_92895_(s) * k; }

    /** Corta com "..." se a largura na escala k passa de {@code larg} px da tela. */
    public String cabe(String s, float larg, float k) {
        if (largura(s, k) <= larg) return s;
        // The limit is in unscaled font units: the width in px divided by k, minus the width of
        // "...". stripTrailing avoids a space before the dots.
        String r = font.m_92834_(s, (int) (larg / k - font.m_92895_("...")));
        return r.stripTrailing() + "...";
    }

    /** Quebra por PALAVRAS em linhas de {@code larg} px (escala k), no máximo {@code max}
     *  linhas; a última é cortada com "...". Palavra maior que a linha sai cortada. */
    public List<String> quebrar(String s, float larg, float k, int max) {
        List<String> out = new ArrayList<>();
        if (s == null || s.isEmpty() || max <= 0) return out;
        String resto = s.strip();
        while (!resto.isEmpty() && out.size() < max) {
            if (largura(resto, k) <= larg) { out.add(resto); return out; } // sobrou tudo
            // The last allowed line takes all the remaining text, shortened with "...".
            if (out.size() == max - 1) { out.add(cabe(resto, larg, k)); return out; } // última
            String cabe = font.m_92834_(resto, (int) (larg / k)); // o que cabe
            int corte = cabe.lastIndexOf(' ');
            // With no space to break at, the word is cut at the fitting length. At least 1
            // character is taken, so resto always shrinks and the loop ends.
            if (corte <= 0) corte = Math.max(1, cabe.length()); // palavra maior que a linha
            out.add(resto.substring(0, corte).stripTrailing());
            resto = resto.substring(corte).stripLeading();
        }
        return out;
    }

    /** Indicador de carregando: 8 pontos em círculo, o da vez aceso e os anteriores
        apagando aos poucos; avança a cada 90 ms. */
    public void carregando(int cx, int cy, int argb) {
        // The dots are on a radius of about 4 px, going clockwise on screen (y grows downward)
        // starting from the top.
        final int[][] p = {{0, -4}, {3, -3}, {4, 0}, {3, 3}, {0, 4}, {-3, 3}, {-4, 0}, {-3, -3}};
        int frente = (int) (Util.m_137550_() / 90 % 8);
        int a = (argb >>> 24);
        for (int i = 0; i < 8; i++) {
            int atras = (frente - i + 8) % 8;
            // The lit dot gets full alpha, and the dots behind it fade to 0.63, 0.51, 0.39, 0.27,
            // then hold at 0.15. One full turn takes 8 steps.
            float f = atras == 0 ? 1f : Math.max(0.15f, 0.75f - atras * 0.12f);
            ret(cx + p[i][0], cy + p[i][1], 1, 1, ((int) (a * f) << 24) | (argb & 0xFFFFFF));
        }
    }

    /** X de {@code n}×{@code n} px — duas diagonais de pontos. */
    public void xis(int x, int y, int n, int argb) {
        for (int i = 0; i < n; i++) {
            ret(x + i, y + i, 1, 1, argb);
            // For odd n the centre point belongs to both diagonals and is drawn only once, so
            // translucent colours don't show darker there.
            if (n - 1 - i != i) ret(x + n - 1 - i, y + i, 1, 1, argb);
        }
    }

    // --- Imagens --------

    /** Cola uma textura inteira no retângulo (px lógicos). {@code tw/th} = tamanho real
     *  da textura. */
    public void img(ResourceLocation tex, int x, int y, int ww, int hh, int tw, int th) {
        g.m_280411_(tex, x, y, ww, hh, 0f, 0f, tw, th, tw, th);
    }

    /** Recorta uma região da textura e estica até {@code ww × hh}. (sx, sy) = px DENTRO
     *  da textura; (sw, sh) = tamanho do recorte; tw/th = textura inteira. */
    public void imgParte(ResourceLocation tex, float x, float y, float ww, float hh,
                         float sx, float sy, int sw, int sh, int tw, int th) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        // The sw × sh region is stretched by ww/sw and hh/sh to fill ww × hh. Translating before
        // scaling keeps (x, y) in logical px.
        g.m_280168_().m_85841_(ww / (float) sw, hh / (float) sh, 1f);
        g.m_280163_(tex, 0, 0, sx, sy, sw, sh, tw, th);
        g.m_280168_().m_85849_();
    }

    /** Textura inteira no quad com o v invertido (virada na vertical). */
    public void imgVirada(ResourceLocation tex, float x, float y, float ww, float hh) {
        g.m_280262_();
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, tex);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // The top edge samples v = 1 and the bottom edge v = 0, which flips the image vertically.
        bb.m_252986_(m, x, y, 0).m_7421_(0f, 1f).m_5752_();
        bb.m_252986_(m, x, y + hh, 0).m_7421_(0f, 0f).m_5752_();
        bb.m_252986_(m, x + ww, y + hh, 0).m_7421_(1f, 0f).m_5752_();
        bb.m_252986_(m, x + ww, y, 0).m_7421_(1f, 1f).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
    }

    /** Quadrilátero qualquer com textura, em {@code n} fatias ao longo do u.
     *  {@code c} = x0,y0,x1,y1,x2,y2,x3,y3: os cantos 0 e 3 ficam na borda de v0,
     *  1 e 2 na de v1. O alfa vai de {@code alfaCima} (borda v0) a {@code alfaBaixo}
     *  (borda v1). */
    public void imgQuad(ResourceLocation tex, float[] c, float u0, float v0, float u1, float v1,
                         float alfaCima, float alfaBaixo, int n) {
        g.m_280262_();
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, tex);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // Splitting along u into n quads makes the texture follow the edges piecewise-linearly. A
        // single quad on a non-parallelogram shape would bend the texture along its diagonal. n <=
        // 0 draws nothing, and c must hold 8 values.
        for (int i = 0; i < n; i++) {
            float a = (float) i / n, b = (float) (i + 1) / n;
            float ua = u0 + (u1 - u0) * a, ub = u0 + (u1 - u0) * b;
            bb.m_252986_(m, lerp(c[0], c[6], a), lerp(c[1], c[7], a), 0)
                    .m_7421_(ua, v0).m_85950_(1, 1, 1, alfaCima).m_5752_();
            bb.m_252986_(m, lerp(c[2], c[4], a), lerp(c[3], c[5], a), 0)
                    .m_7421_(ua, v1).m_85950_(1, 1, 1, alfaBaixo).m_5752_();
            bb.m_252986_(m, lerp(c[2], c[4], b), lerp(c[3], c[5], b), 0)
                    .m_7421_(ub, v1).m_85950_(1, 1, 1, alfaBaixo).m_5752_();
            bb.m_252986_(m, lerp(c[0], c[6], b), lerp(c[1], c[7], b), 0)
                    .m_7421_(ub, v0).m_85950_(1, 1, 1, alfaCima).m_5752_();
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }
    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /** Imagem multiplicada por uma cor ARGB. */
    public void imgCor(ResourceLocation tex, int x, int y, int ww, int hh, int tw, int th, int argb) {
        g.m_280262_();
        // The colour is reset to white afterwards so later draws don't inherit this tint.
        g.m_280246_(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f,
                (argb & 0xFF) / 255f, (argb >>> 24) / 255f);
        RenderSystem.enableBlend();
        img(tex, x, y, ww, hh, tw, th);
        g.m_280262_();
        g.m_280246_(1f, 1f, 1f, 1f);
    }
    private static final int GL_LINEAR = 9729;
    private static final int GL_COLOR_BUFFER_BIT = 16384;
    private static final int GL_READ_FRAMEBUFFER = 36008;
    private static final int GL_DRAW_FRAMEBUFFER = 36009;
    private static final int GL_FRAMEBUFFER = 36160;

    // --- Dígitos do relógio ------------------------------------
    //
    // Textura 93×16 px com os glifos lado a lado: 0-9 com 9 px de largura cada e o
    // ':' com 3 px no fim.
    public static final ResourceLocation DIGITOS = BrabeRix.id("textures/peraos/digitos.png");
    private static final String ORDEM = "0123456789:";

    private static int digL(char c) { return c == ':' ? 3 : 9; }
    /**
     * ':' has index 10, so x = 90, and its 3 px end exactly at the texture width of 93.
     */
    private static int digX(char c) { int i = ORDEM.indexOf(c); return i < 0 ? 0 : Math.min(i, 10) * 9; }

    /** Largura em px lógicos (×k) de uma hora tipo "6:00" / "10:27". */
    public static int larguraRelogio(String s, int k) {
        int l = 0;
        // For example, "10:27" at k = 1 gives 4 × (9 + 1) + (3 + 1) = 44, minus the final gap =
        // 43. An empty string gives 0.
        for (int i = 0; i < s.length(); i++) l += (digL(s.charAt(i)) + 1) * k; // +1 de espaçamento
        return Math.max(0, l - k); // sem a folga do último
    }

    /** Desenha a hora em (x,y) na escala INTEIRA k, tingida pela cor {@code argb}.
     *  Caractere fora de ORDEM não desenha (e não anda o cursor). */
    public void relogio(String s, int x, int y, int k, int argb) {
        g.m_280262_();
        // The tint applies to everything drawn until the reset to white at the end of this method.
        g.m_280246_(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f,
                (argb & 0xFF) / 255f, (argb >>> 24) / 255f);
        RenderSystem.enableBlend();
        int cx = x;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (ORDEM.indexOf(c) < 0) continue;
            // Each glyph is drawn 16 × k tall. Only characters found in ORDEM move the cursor.
            g.m_280411_(DIGITOS, cx, y, digL(c) * k, 16 * k, digX(c), 0, digL(c), 16, 93, 16);
            cx += (digL(c) + 1) * k;
        }
        g.m_280262_();
        g.m_280246_(1f, 1f, 1f, 1f);
    }

    /** Cursor circular translúcido com contorno; menor enquanto aperta. px lógicos. */
    public void cursor(float x, float y, boolean apertando) {
        int d = apertando ? 7 : 9;
        g.m_280168_().m_85836_();
        // The cursor size is odd (7 or 9) with radius d/2 (3 or 4). Shifting by d/2f puts the
        // centre on (x, y), even at fractional positions.
        g.m_280168_().m_252880_(x - d / 2f, y - d / 2f, 0);
        arred(0, 0, d, d, d / 2, apertando ? 0x9944474F : 0x668E9099);
        contorno(0, 0, d, d, d / 2, apertando ? 0xE6FFFFFF : 0xB3FFFFFF);
        g.m_280168_().m_85849_();
    }

    // --- Camadas intermediárias e desfoque -----------------------------------

    private final TextureTarget[] camadas = new TextureTarget[2];
    private final TextureTarget[] borrao = new TextureTarget[4]; // cada nível com metade da resolução
    private final Deque<int[]> recortesAntes = new ArrayDeque<>();
    private int camadaAtiva = -1; // < 0 = alvo principal da tela

    /** Começa a pintar a camada {@code i} (0-1): limpa e aponta o alvo pra ela.
     *  Suspende o recorte atual enquanto a camada está ativa. */
    public void camada(int i) {
        g.m_280262_();
        if (camadas[i] == null) {
            camadas[i] = new TextureTarget(w * S, h * S, true, Minecraft.f_91002_);
            camadas[i].m_83931_(0f, 0f, 0f, 1f);
            camadas[i].m_83936_(GL_LINEAR);
        }
        // The outer clip stack is set aside for the duration of the layer and put back by
        // fimCamada. Calls must pair one to one: a second camada before fimCamada would save the
        // already emptied stack.
        recortesAntes.clear();
        recortesAntes.addAll(recortes);
        recortes.clear();
        RenderSystem.disableScissor();
        camadas[i].m_83954_(Minecraft.f_91002_);
        camadas[i].m_83947_(true);
        camadaAtiva = i;
    }

    /** Volta pro alvo principal da tela (mesmo fim do {@link #terminar}) e reativa o recorte. */
    public void fimCamada() {
        g.m_280262_(); // o que ficou enfileirado pertence à camada, não ao próximo alvo
        // The scissor goes off before the clear because glClear honours the scissor box. Otherwise
        // only the clipped area would get its alpha forced to 1.
        if (!recortes.isEmpty()) { recortes.clear(); RenderSystem.disableScissor(); }
        // The layer is later composed with blending, so alpha below 1 left by translucent draws
        // would make it more transparent than the opacity a passed to comporCamada.
        RenderSystem.colorMask(false, false, false, true);
        RenderSystem.clearColor(0f, 0f, 0f, 1f);
        RenderSystem.clear(GL_COLOR_BUFFER_BIT, Minecraft.f_91002_);
        RenderSystem.colorMask(true, true, true, true);
        imagem.m_83947_(true);
        camadaAtiva = -1;
        recortes.addAll(recortesAntes);
        recortesAntes.clear();
        // Only a clip that existed before the layer is switched back on.
        int[] r = recortes.peek(); // só reativa o recorte que existia
        if (r != null) aplicar(r);
    }

    /** Compõe a camada {@code i} no alvo atual, com opacidade {@code a}, dentro de um
     *  retângulo arredondado ({@code jx, jy, jw, jh}, raio {@code r}). {@code (x, y, ww, hh)}
     *  é o retângulo onde a camada inteira ficaria; as UVs saem dele. */
    public void comporCamada(int i, float x, float y, float ww, float hh, int jx, int jy, int jw, int jh, int r,
                             float a) {
        TextureTarget c = camadas[i];
        // Opacity at or below 0.003 is treated as invisible and skips all GL work. A layer never
        // started with camada draws nothing.
        if (c == null || jw <= 0 || jh <= 0 || ww <= 0f || hh <= 0f || a <= 0.003f) return;
        g.m_280262_();
        r = Math.max(0, Math.min(r, Math.min(jw, jh) / 2));
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, c.m_83975_());
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The opacity goes through the shader colour and is reset to white at the end.
        RenderSystem.setShaderColor(1f, 1f, 1f, Math.min(1f, a));
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        for (int j = 0; j < r; j++) {
            int d = recuo(r, r - j - 0.5f);
            faixa(bb, m, jx + d, jy + j, jx + jw - d, jy + j + 1, x, y, ww, hh);
            faixa(bb, m, jx + d, jy + jh - 1 - j, jx + jw - d, jy + jh - j, x, y, ww, hh);
        }
        faixa(bb, m, jx, jy + r, jx + jw, jy + jh - r, x, y, ww, hh);
        BufferUploader.m_231202_(bb.m_231175_());
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /** Faixa retangular com UVs calculadas a partir do retângulo (x, y, ww, hh).
     *  v invertido: a textura do framebuffer vem de cabeça pra baixo. */
    private static void faixa(BufferBuilder bb, Matrix4f m, float x0, float y0, float x1, float y1,
                              float x, float y, float ww, float hh) {
        if (x1 <= x0 || y1 <= y0) return; // faixa vazia
        // UVs come from the full layer rectangle, so a rounded strip samples the matching part of
        // the layer. For example, with x = 0 and ww = 150, a strip starting at x0 = 10 gets u0 ≈
        // 0.067.
        float u0 = (x0 - x) / ww, u1 = (x1 - x) / ww;
        float v0 = 1f - (y0 - y) / hh, v1 = 1f - (y1 - y) / hh;
        bb.m_252986_(m, x0, y0, 0).m_7421_(u0, v0).m_5752_();
        bb.m_252986_(m, x0, y1, 0).m_7421_(u0, v1).m_5752_();
        bb.m_252986_(m, x1, y1, 0).m_7421_(u1, v1).m_5752_();
        bb.m_252986_(m, x1, y0, 0).m_7421_(u1, v0).m_5752_();
    }

    /** Textura inteira esticada no retângulo, com opacidade {@code a}. */
    public void imgAlfa(ResourceLocation tex, float x, float y, float ww, float hh, int tw, int th, float a) {
        if (a <= 0.003f) return;
        g.m_280262_();
        g.m_280246_(1f, 1f, 1f, Math.min(1f, a));
        RenderSystem.enableBlend();
        imgParte(tex, x, y, ww, hh, 0, 0, tw, th, tw, th);
        g.m_280262_(); // nada mais sai com a cor do alfa
        g.m_280246_(1f, 1f, 1f, 1f);
    }

    /** Desfoca o alvo atual (camada ativa ou a tela): reduz pela metade 4 vezes, amplia
     *  de volta e pinta o resultado por cima com opacidade {@code forca}. */
    public void desfocar(float forca) {
        if (forca <= 0.01f) return;
        g.m_280262_();
        TextureTarget de = camadaAtiva >= 0 ? camadas[camadaAtiva] : imagem;
        if (de == null) return;
        boolean recortando = !recortes.isEmpty();
        if (recortando) RenderSystem.disableScissor(); // as cópias cobrem o alvo inteiro
        for (int i = 0; i < borrao.length; i++) {
            // Each level halves the source, never below 1 px. On CELULAR (450×960 internal) the
            // levels are 225×480, 112×240, 56×120 and 28×60.
            int bw = Math.max(1, de.f_83915_ >> (i + 1)),
                bh = Math.max(1, de.f_83916_ >> (i + 1));
            // A level is recreated only when the source size changes. The old target is freed
            // first.
            if (borrao[i] == null || borrao[i].f_83915_ != bw || borrao[i].f_83916_ != bh) {
                if (borrao[i] != null) borrao[i].m_83930_(); // tamanho mudou: recria
                borrao[i] = new TextureTarget(bw, bh, false, Minecraft.f_91002_);
                borrao[i].m_83936_(GL_LINEAR);
            }
            copiar(i == 0 ? de : borrao[i - 1], borrao[i]);
        }
        // Scaling back up to level 0 (half resolution) with linear filtering produces the blur;
        // level 0 is then stretched over the whole screen.
        for (int i = borrao.length - 2; i >= 0; i--) copiar(borrao[i + 1], borrao[i]);
        // copiar leaves framebuffer 0 bound, so the source target must be bound again before the
        // quad is drawn.
        de.m_83947_(true);
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, borrao[0].m_83975_());
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, Math.min(1f, forca));
        // The identity matrix ignores the current pose, but the projection from comecar is still
        // in place. The quad 0..w × 0..h therefore always covers the whole screen.
        Matrix4f m = new Matrix4f(); // tela inteira, sem a pose atual
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        bb.m_252986_(m, 0, 0, 0).m_7421_(0f, 1f).m_5752_();
        bb.m_252986_(m, 0, h, 0).m_7421_(0f, 0f).m_5752_();
        bb.m_252986_(m, w, h, 0).m_7421_(1f, 0f).m_5752_();
        bb.m_252986_(m, w, 0, 0).m_7421_(1f, 1f).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        if (recortando) aplicar(recortes.peek());
    }

    /** Copia um framebuffer pro outro na GPU (blit com filtro linear, escalando). */
    private static void copiar(TextureTarget de, TextureTarget para) {
        GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, de.f_83920_);
        GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, para.f_83920_);
        GlStateManager._glBlitFrameBuffer(0, 0, de.f_83915_, de.f_83916_,
                0, 0, para.f_83915_, para.f_83916_, GL_COLOR_BUFFER_BIT, GL_LINEAR);
        // This leaves no screen target bound; callers rebind their own.
        GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    // --- Recorte (scissor) --------------------
    // Retângulo em px LÓGICOS, transformado pela pose atual. Pilha: recorte dentro de
    // recorte vira interseção.
    private final Deque<int[]> recortes = new ArrayDeque<>();

    public void recortar(int x, int y, int ww, int hh) {
        g.m_280262_(); // o que já foi enfileirado sai com o recorte ANTERIOR
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        Vector3f a = m.transformPosition(new Vector3f(x, y, 0));
        Vector3f b = m.transformPosition(new Vector3f(x + ww, y + hh, 0));
        // Taking min/max keeps the corners ordered even when the pose mirrors or rotates by 180
        // degrees.
        int[] r = {Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)),
                   Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y))};
        int[] fora = recortes.peek();
        // Nested clips are intersected in logical px after the pose. Disjoint clips give x1 < x0
        // or y1 < y0, which aplicar turns into a zero-size scissor.
        if (fora != null) r = new int[]{Math.max(r[0], fora[0]), Math.max(r[1], fora[1]),
                Math.min(r[2], fora[2]), Math.min(r[3], fora[3])};
        recortes.push(r);
        aplicar(r);
    }

    /** Solta o recorte de {@link #recortar}, religando o anterior (ou desligando). */
    public void soltar() {
        g.m_280262_();
        // poll on an empty stack returns null, so an extra soltar only turns the scissor off.
        recortes.poll();
        int[] r = recortes.peek();
        if (r == null) RenderSystem.disableScissor();
        else aplicar(r);
    }

    private void aplicar(int[] r) {
        int x0 = Math.max(0, r[0]), y0 = Math.max(0, r[1]);
        int x1 = Math.min(w, r[2]), y1 = Math.min(h, r[3]);
        // GL scissor coordinates start at the bottom-left of the framebuffer, so the bottom edge
        // is flipped to h - y1 and everything is multiplied by S. For example, on CELULAR (h =
        // 320) a clip from y 10 to 30 becomes y = (320 - 30) * 3 = 870 with height 60. An empty or
        // inverted rectangle ends up with zero width or height, so it clips everything.
        RenderSystem.enableScissor(x0 * S, (h - Math.max(y0, y1)) * S,
                Math.max(0, x1 - x0) * S, Math.max(0, y1 - y0) * S);
    }
}
