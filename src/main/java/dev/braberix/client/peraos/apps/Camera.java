package dev.braberix.client.peraos.apps;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.braberix.client.peraos.AppComum;
import dev.braberix.client.peraos.Galeria;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.client.peraos.PeraOS;
import dev.braberix.client.peraos.Selfie;
import dev.braberix.client.peraos.Tela;
import dev.braberix.client.peraos.Visor;
import dev.braberix.client.peraos.Zonas;
import dev.braberix.client.peraos.Zoom;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * App de câmera do peraOS: visor em tela cheia com zoom, grade de terços,
 * timer, modo selfie e miniatura da última foto.
 *
 * <p>Celular e tablet usam layouts diferentes para as ferramentas; no modo
 * selfie as ferramentas são desenhadas por cima do mundo por
 * {@link #desenharSelfie}.
 */
public final class Camera extends AppComum {

    private static final int AMARELO = 0xFFFFD43B;
    /** Tela preta do viewfinder. */
    private static final int PRETO = 0xFF000000;
    private static final int ESCURO = 0xFF111111;
    private static final int VERMELHO = 0xFFFF453A;

    /** Chips de zoom do viewfinder (×). */
    private static final float[] CHIPS = { 1.0F, 2.0F, 5.0F, 10.0F };
    /** Níveis de zoom da selfie. */
    private static final float[] SELFIE_ZOOM = { 0.5F, 1.0F, 2.0F };
    /** Tempo em que a dica fica visível antes de sumir. */
    private static final long DICA_MS = 6000;

    // ── Estado ─────────────────────────────────────────────────────────────

    private boolean grade;
    private boolean selfie;
    private float zoom = 1.0F;
    private float zoomSelfie = 1.0F;
    /** 0 desliga; senão 3 ou 10 segundos. */
    private int timer;
    /** A hora em que o disparo SAI. 0 = contagem não começou. */
    private long contagemAte;
    /**
     * Starting at half of Long.MIN_VALUE keeps "now - flashEm" from overflowing. The difference
     * becomes a huge positive number, so no flash shows and the 4 s timeout counts as expired
     * before the first shot. Starting at Long.MIN_VALUE itself would wrap to a negative difference
     * and make "f < 170" true at startup.
     */
    private long flashEm = Long.MIN_VALUE / 2;
    private long disparouEm = Long.MIN_VALUE / 2;
    /** Quando o viewfinder abriu: a dica dos passos some depois de um tempo. */
    private long abriuEm;
    /** Quando viramos a câmera: a dica reaparece a cada troca, não só na 1ª vez. */
    private long virouEm;
    /** Último segundo da contagem que já tocou o bipe. */
    private int ultimoBip;
    /** Uma foto por vez. */
    private boolean disparando;
    /** A última foto salva nesta sessão. */
    @Nullable
    private String ultima;

    private final Zonas zonasSelfie = new Zonas();

    @Override
    public String id() {
        return "camera";
    }

    // ── Forma da folha ─────────────────────────────────────────────────────

    @Override
    public int fundo() {
        return PRETO;
    }

    @Override
    public boolean telaCheia() {
        return true;
    }

    @Override
    public boolean mira() {
        return true;
    }

    // ── Vida ───────────────────────────────────────────────────────────────

    @Override
    public void abriu() {
        abriuEm = Util.m_137550_();
        virouEm = abriuEm;
    }

    @Override
    public void fechou() {
        // Fechar no meio da contagem cancela a foto.
        contagemAte = 0L;
    }

    @Override
    public void tick() {
        long agora = Util.m_137550_();
        // Se a foto não voltar em quatro segundos, libera o disparador:
        // melhor uma foto perdida do que o botão de disparar mudo pra sempre.
        if (disparando && agora - disparouEm > 4000) {
            disparando = false;
        }
        // A cada tick pede a selfie com o zoom e a proporção do aparelho.
        if (selfie) {
            // The two ratios are the viewfinder shapes passed to Visor.proporcao below: 320/232 ≈
            // 1.3793104 for tablet and 150/320 = 0.46875 for phone. Change both places together.
            Selfie.pedir(zoomSelfie, tablet() ? 1.3793104F : 0.46875F);
            // Enquadra o visor na mesma proporção.
            Visor.proporcao(tablet() ? 320 : 150, tablet() ? 232 : 320);
        }

        if (contagemAte > 0L) {
            long falta = contagemAte - agora;
            // The count is cleared before fotografar so the next tick cannot shoot again.
            if (falta <= 0L) {
                contagemAte = 0L;
                fotografar();
            } else {
                // Rounding up shows the full count first: 2500 ms left reads as 3, and 1 is shown
                // until the end. The beep fires once per new second because ultimoBip only changes
                // when the number does.
                int seg = (int) Math.ceil(falta / 1000.0);
                if (seg != ultimoBip) {
                    ultimoBip = seg;
                    Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance
                            .m_119755_(SoundEvents.f_12215_.m_203334_(), seg == 1 ? 1.6F : 1.2F, 0.5F));
                }
            }
        }
    }

    /** Cancela a contagem em vez de fechar o app. */
    @Override
    public boolean voltar() {
        // Returning true consumes back while a count is running.
        if (contagemAte > 0L) {
            contagemAte = 0L;
            return true;
        }
        return false;
    }

    // ── Disparo ────────────────────────────────────────────────────────────

    /** A última foto desta sessão; sem ela, a primeira da galeria. */
    @Nullable
    private String ultimaFoto() {
        if (ultima != null) {
            return ultima;
        }
        List<String> l = Galeria.fotos();
        return l.isEmpty() ? null : l.get(0);
    }

    private void disparar() {
        if (disparando) {
            return;
        }
        if (timer > 0) {
            if (contagemAte > 0L) {
                // With a timer set, the shutter toggles: the first press starts the count and a
                // second press during the count cancels it.
                contagemAte = 0L; // mais um toque CANCELA
            } else {
                // The timer is multiplied as long: 10 s gives now + 10000 ms.
                contagemAte = Util.m_137550_() + timer * 1000L;
                // Resetting to 0 guarantees that the first second of a new count beeps, even if it
                // matches the last second of the previous count.
                ultimoBip = 0;
            }
            return;
        }
        fotografar();
    }

    private void fotografar() {
        if (disparando) {
            return;
        }
        disparando = true;
        flashEm = Util.m_137550_();
        disparouEm = flashEm;

        // Dois sons sobrepostos fazem o clique do obturador.
        SoundManager sm = Minecraft.m_91087_().m_91106_();
        sm.m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), 1.9F, 0.18F));
        sm.m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12493_, 1.6F, 0.45F));

        Visor.fotografar(img -> Galeria.salvar(img, nome -> {
            ultima = nome;
            disparando = false;
            fotoNovaEm = Util.m_137550_();
        }));
    }

    /** Quando a última foto foi salva: a miniatura pulsa (ver {@link #miniatura}). */
    private long fotoNovaEm = Long.MIN_VALUE / 2;

    private void virar() {
        selfie = !selfie;
        // Flipping the camera cancels any count in progress.
        contagemAte = 0L;
        virouEm = Util.m_137550_();
    }

    private void trocarTimer() {
        // The timer cycles 0 → 3 → 10 → 0.
        timer = timer == 0 ? 3 : (timer == 3 ? 10 : 0);
        // Avisa o novo estado: "x" quando desligado, o tempo quando ligado.
        if (timer == 0) {
            aviso(Glifo.RELOGIO, PeraOS.ILHA_AMARELO, Glifo.FECHAR, PeraOS.ILHA_CINZA);
        } else {
            aviso(Glifo.RELOGIO, PeraOS.ILHA_AMARELO, timer + "s");
        }
    }

    private void abrirUltima() {
        String n = ultimaFoto();
        abrirOutro("galeria", app -> {
            // The name is taken before opening the gallery. Without a photo the gallery just
            // opens.
            if (n != null && app instanceof GaleriaApp g) {
                g.abrirFoto(n);
            }
        });
    }

    /** Versão que abre a galeria a partir da área da miniatura. */
    private void abrirUltima(int[] area) {
        String n = ultimaFoto();
        abrirOutro("galeria", area, app -> {
            if (n != null && app instanceof GaleriaApp g) {
                g.abrirFoto(n);
            }
        });
    }

    private static String zoomTexto(float z) {
        return Zoom.texto(z);
    }

    /**
     * This returns the last chip whose value is not above z, with 0.001 of float tolerance. For
     * chips {1,2,5,10}, z = 3.2 gives index 1 (2×) and z = 1.999 still gives index 1. A z below
     * the first chip falls back to index 0.
     */
    private static int chipAtivo(float z, float[] chips) {
        int i = 0;
        for (int j = 0; j < chips.length; j++) {
            if (z >= chips[j] - 0.001F) {
                i = j;
            }
        }
        return i;
    }

    // ── Entrada ────────────────────────────────────────────────────────────

    @Override
    public void cliqueMira(int botao) {
        if (botao == 0) {
            disparar();
        } else if (botao == 2) {
            virar();
        }
    }

    @Override
    public boolean tecla(int key, int scan, int mods) {
        switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> disparar(); // Enter e Enter do teclado numérico
            case 70 -> virar(); // F
            case 71 -> grade = !grade; // G
            case 84 -> trocarTimer(); // T
            default -> {
                // Teclas 1..N escolhem a pose da selfie.
                if (selfie && key >= 49 && key < 49 + Selfie.Pose.values().length) {
                    Selfie.pose = Selfie.Pose.values()[key - 49];
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean rolou(int x, int y, double delta) {
        if (selfie) {
            // In selfie, each scroll event moves exactly one level, whatever the magnitude of
            // delta, and is clamped to the ends of SELFIE_ZOOM.
            int i = chipAtivo(zoomSelfie, SELFIE_ZOOM) + (delta > 0 ? 1 : -1);
            zoomSelfie = SELFIE_ZOOM[Mth.m_14045_(i, 0, SELFIE_ZOOM.length - 1)];
        } else {
            // The normal zoom grows by a factor of 1.15 per unit of delta, so fractional deltas
            // give smooth steps. For example, 2× with delta 1 becomes 2.3×. The result is clamped
            // to 1–10×.
            zoom = Mth.m_14036_(zoom * (float) Math.pow(1.15, delta), Zoom.MIN, Zoom.MAX);
        }
        return true;
    }

    // ── Render ─────────────────────────────────────────────────────────────

    @Override
    protected void quadro(float pt) {
        // Selfie mode does not request the stored zoom, and the viewfinder is asked for 1.0
        // instead. Selfie zoom goes through Selfie.pedir in tick.
        if (!selfie) {
            Zoom.pedir(zoom);
        }
        // O visor é desenhado virado.
        ResourceLocation v = Visor.pedir(W, telaH, selfie ? 1.0F : Zoom.atual());
        t.ret(0, 0, W, telaH, PRETO);
        if (Visor.pronto()) {
            t.imgVirada(v, 0F, 0F, W, telaH);
        } else {
            t.carregando(W / 2, telaH / 2, 0x99FFFFFF);
        }

        // Duas proporções de tela, dois jeitos de pôr as ferramentas — mesma
        // sessão, mesmo zoom, mesmo disparo.
        if (tablet()) {
            layoutTablet();
        } else {
            layoutCelular();
        }

        // A contagem por cima das ferramentas.
        contagem(tablet() ? (W - 60) / 2 : W / 2, tablet() ? telaH / 2 : (telaH - 64) / 2);

        long f = Util.m_137550_() - flashEm;
        if (f < 170L) {
            // The flash fades linearly over 170 ms from alpha 230 to 0 over black. At f = 85 the
            // alpha is 115. The alpha goes in the top byte, so the value must stay within 0–255.
            t.ret(0, 0, W, telaH, Math.round(230F * (1F - f / 170F)) << 24);
        }
    }

    /** Celular: visor de pé, ferramentas numa faixa no topo e numa barra embaixo. */
    private void layoutCelular() {
        int base = telaH - 64;
        if (grade) {
            terços(0, 0, W, base);
        }
        t.ret(0, 0, W, 26, 0x59000000);
        botaoTimer(8, 8);
        botaoGrade(W - 26, 7);

        dica(30);
        // Zoom e modo ficam logo acima da barra de baixo.
        chipsZoom(W / 2, base - 34);
        modos(W / 2, base - 10);

        t.ret(0, base, W, 64, 0x8C000000);
        miniatura(14, base + 18);
        disparador(W / 2, base + 30);
        botaoVirar(W - 26, base + 30);
    }

    /**
     * Tablet: o visor fica deitado e as ferramentas sobem para uma coluna de
     * 60 px à direita.
     */
    private void layoutTablet() {
        int bx = W - 60;
        if (grade) {
            terços(0, 0, bx, telaH);
        }
        t.ret(bx, 0, 60, telaH, 0x8C000000);

        botaoTimer(bx + 17, 8);
        botaoGrade(bx + 21, 26);
        dica(8);
        // Os chips de zoom ficam em coluna, junto da borda da coluna de ferramentas.
        chipsZoomDePe(bx - 16, telaH / 2 - 36);
        // Modo foto/selfie na coluna, acima do disparador.
        int my = telaH / 2 - 26;
        modo(bx + 30, my, txt("braberix.peraos.ca.foto"), !selfie, () -> {
            if (selfie) {
                virar();
            }
        });
        modo(bx + 30, my + 10, txt("braberix.peraos.ca.selfie"), selfie, () -> {
            if (!selfie) {
                virar();
            }
        });
        disparador(bx + 30, telaH / 2 + 10);
        botaoVirar(bx + 30, telaH / 2 + 44);
        miniatura(bx + 17, telaH - 40);
    }

    /** Linhas de terços da grade, usadas pelos dois layouts. */
    private void terços(int x, int y, int w, int h) {
        // Multiplying before dividing keeps the lines on the thirds: w = 320 gives 106 and 213.
        for (int i = 1; i <= 2; i++) {
            t.ret(x + w * i / 3, y, 1, h, 0x47FFFFFF);
            t.ret(x, y + h * i / 3, w, 1, 0x47FFFFFF);
        }
    }

    /** Dica de uso: some depois de {@link #DICA_MS}, com 800 ms de fade. */
    private void dica(int y) {
        // The hint restarts from whichever is more recent, opening the app or flipping the camera.
        long decorrido = Util.m_137550_() - Math.max(abriuEm, virouEm);
        if (decorrido > DICA_MS + 800) {
            return;
        }
        // Opacity holds at 1 for DICA_MS, then falls over 800 ms. At 6400 ms it is 0.5, which
        // gives alpha 102 of the maximum 204.
        float opacidade = decorrido < DICA_MS ? 1F : 1F - (decorrido - DICA_MS) / 800F;
        int cor = Math.round(opacidade * 204F) << 24 | 0xFFFFFF;
        int largura = tablet() ? W - 60 : W;
        String l1 = txt("braberix.peraos.ca.dica1");
        String l2 = txt("braberix.peraos.ca.dica2");
        t.texto(l1, (largura - t.largura(l1, 0.6666667F)) / 2F, y, cor, 0.6666667F, true);
        t.texto(l2, (largura - t.largura(l2, 0.6666667F)) / 2F, y + 8, cor, 0.6666667F, true);
    }

    /** Relógio: ícone mais o tempo por extenso quando ligado. */
    private void botaoTimer(int x, int y) {
        boolean on = timer > 0;
        String s = on ? timer + "s" : "";
        // The width is 13 px for the icon, plus the rounded-up text width, plus 3 px padding. With
        // the timer off it is only the 13 px icon.
        int w = on ? 13 + (int) Math.ceil(t.largura(s, 0.6666667F)) + 3 : 13;
        t.arred(x, y, w, 13, 6, apertado(x, y, w, 13) ? 0x99000000 : 0x73000000);
        Glifo.RELOGIO.desenhar(t, x + 2, y + 2, on ? AMARELO : 0xFFFFFFFF);
        if (on) {
            t.texto(s, x + 13, y + 4, AMARELO, 0.6666667F);
        }
        // The touch area extends 2 px past the drawn pill on every side.
        zona(x - 2, y - 2, w + 4, 17, this::trocarTimer);
    }

    /** Botão da grade de terços, desenhado como um pequeno "#". */
    private void botaoGrade(int x, int y) {
        t.arred(x, y, 18, 18, 9, grade ? 0xE6FFFFFF : 0x73000000);
        int c = grade ? ESCURO : 0xFFFFFFFF;
        for (int i = 0; i < 2; i++) {
            t.ret(x + 7 + i * 4, y + 4, 1, 10, c);
            t.ret(x + 4, y + 7 + i * 4, 10, 1, c);
        }
        zona(x - 2, y - 2, 22, 22, () -> grade = !grade);
    }

    /** Chips de zoom numa pílula horizontal. */
    private void chipsZoom(int cx, int y) {
        int ativo = chipAtivo(zoom, CHIPS);
        // The pill is 78 px wide, 4 chips × 18 px plus 3 px on each side, and starts 39 px left of
        // cx to be centered.
        int x0 = cx - 39;
        t.arred(x0, y, 78, 18, 9, 0x73000000);
        for (int i = 0; i < CHIPS.length; i++) {
            int xx = x0 + 3 + i * 18;
            // The active chip shows the actual zoom, such as a value between chips. The others
            // show their fixed value without the "×".
            chip(xx, y, i == ativo, i == ativo ? zoomTexto(zoom) : zoomTexto(CHIPS[i]).replace("×", ""), CHIPS[i]);
        }
    }

    /** No tablet os chips de zoom ficam numa pílula vertical. */
    private void chipsZoomDePe(int cx, int y) {
        int ativo = chipAtivo(zoom, CHIPS);
        // The height is 17 px per chip plus 3 px, which is 71 px for four chips.
        t.arred(cx - 9, y, 18, CHIPS.length * 17 + 3, 9, 0x73000000);
        for (int i = 0; i < CHIPS.length; i++) {
            int yy = y + 3 + i * 17;
            boolean marcado = i == ativo;
            int diametro = marcado ? 15 : 12;
            // (15 - d) / 2 centers the smaller disc inside the 15 px slot; 12 gives an offset of 1
            // under integer division.
            t.arred(cx - diametro / 2, yy + (15 - diametro) / 2, diametro, diametro, diametro / 2, 0x99000000);
            String s = marcado ? zoomTexto(zoom) : zoomTexto(CHIPS[i]).replace("×", "");
            // Correção ótica de 1/3 px na centralização do texto.
            t.texto(s, cx - t.largura(s, 0.6666667F) / 2F + 1F / 3F, yy + 5, marcado ? AMARELO : 0xFFFFFFFF,
                    0.6666667F);
            // The value is copied per iteration so that each zone's lambda sets its own chip.
            float valor = CHIPS[i];
            zona(cx - 9, yy, 18, 16, () -> zoom = valor);
        }
    }

    private void chip(int xx, int y, boolean ativo, String s, float valor) {
        int d = ativo ? 15 : 12;
        t.arred(xx + (15 - d) / 2 + 1, y + (18 - d) / 2, d, d, d / 2, 0x99000000);
        t.texto(s, xx + 9 - t.largura(s, 0.6666667F) / 2F + 1F / 3F, y + 6.3333335F,
                ativo ? AMARELO : 0xFFFFFFFF, 0.6666667F);
        zona(xx, y, 18, 18, () -> zoom = valor);
    }

    /** FOTO ↔ SELFIE: o modo não fica escondido atrás do botão virar. */
    private void modos(int cx, int y) {
        String foto = txt("braberix.peraos.ca.foto");
        String self = txt("braberix.peraos.ca.selfie");
        float lf = t.largura(foto, 0.6666667F);
        float ls = t.largura(self, 0.6666667F);
        // The start is chosen so the active label sits at cx. In selfie, foto (lf) + 10 px gap +
        // half of selfie (ls/2) puts the selfie label's center exactly on cx. In photo mode the
        // foto label is centered there.
        float inicioX = selfie ? cx - ls / 2F - 10 - lf : cx - lf / 2F;
        modo(Math.round(inicioX + lf / 2F), y, foto, !selfie, () -> {
            if (selfie) {
                virar();
            }
        });
        modo(Math.round(inicioX + lf + 10 + ls / 2F), y, self, selfie, () -> {
            if (!selfie) {
                virar();
            }
        });
    }

    private void modo(int cx, int y, String s, boolean ativo, Runnable acao) {
        float l = t.largura(s, 0.6666667F);
        t.texto(s, cx - l / 2F, y, ativo ? AMARELO : 0xD9FFFFFF, 0.6666667F, true);
        zona(Math.round(cx - l / 2F - 3), y - 3, Math.round(l + 6), 11, acao);
    }

    /** O disparador: anel branco + miolo escuro + centro branco, vermelho durante a contagem. */
    private void disparador(int cx, int cy) {
        boolean ap = apertado(cx - 15, cy - 15, 30, 30);
        t.arred(cx - 14, cy - 14, 28, 28, 14, 0xFFFFFFFF);
        t.arred(cx - 12, cy - 12, 24, 24, 12, ESCURO);
        // The center shrinks from 11 to 9 while pressed and while a photo is still being saved.
        int r = ap || disparando ? 9 : 11;
        t.arred(cx - r, cy - r, r * 2, r * 2, r, contagemAte > 0 ? VERMELHO : (ap ? 0xFFD0D0D0 : 0xFFFFFFFF));
        zona(cx - 15, cy - 15, 30, 30, this::disparar);
    }

    private void botaoVirar(int cx, int cy) {
        boolean ap = apertado(cx - 13, cy - 13, 26, 26);
        t.arred(cx - 12, cy - 12, 24, 24, 12, ap ? 0xE6505058 : 0xE63C3C42);
        Glifo.VIRAR.desenhar(t, cx - 4.5F + 1F / 6F, cy - 4.5F + 1F / 6F, 0xFFFFFFFF);
        zona(cx - 13, cy - 13, 26, 26, this::virar);
    }

    /** Miniatura da ÚLTIMA foto; tocada, abre a foto na galeria. */
    private void miniatura(int x, int y) {
        String n = ultimaFoto();

        // A miniatura pulsa por 360 ms quando uma foto nova é salva.
        long d = Util.m_137550_() - fotoNovaEm;
        // The pulse is 1 + 0.32·sin(πt)·(1 - t) with t = d/360. At d = 90 that gives about 1.17,
        // and it returns to exactly 1 at 360 ms. Negative d is treated as no pulse.
        float escala = d < 0 || d > 360 ? 1F : 1F + 0.32F * (float) Math.sin(Math.min(1F, d / 360F) * Math.PI)
                * (1F - d / 360F);
        PoseStack ps = t.g().m_280168_();
        boolean pula = escala != 1F;
        // The scale is about the thumbnail's center, x + 12 and y + 12, inside the 26 px frame
        // drawn from x - 1. The pose is pushed only when scaled, and the pop below must stay under
        // the same condition.
        if (pula) {
            ps.m_85836_();
            ps.m_252880_(x + 12, y + 12, 0);
            ps.m_85841_(escala, escala, 1F);
            ps.m_252880_(-(x + 12), -(y + 12), 0);
        }

        t.arred(x - 1, y - 1, 26, 26, 5, 0xE6FFFFFF);
        // The dark tile covers both the case with no photo and the case where Galeria.desenhar
        // returns false.
        if (n == null || !Galeria.desenhar(t, n, 96, x + 1, y + 1, 22, 22)) {
            t.ret(x + 1, y + 1, 22, 22, 0xFF202226);
        }
        t.cantos(x + 1, y + 1, 22, 22, 3, 0xE6FFFFFF);
        if (pula) {
            ps.m_85849_();
        }

        int[] area = { x + 1, y + 1, 22, 22 };
        // Without a photo the thumbnail is drawn but not touchable.
        if (n != null) {
            zona(x - 2, y - 2, 28, 28, () -> abrirUltima(area));
        }
    }

    /** O número grande da contagem, num disco escuro. */
    private void contagem(int cx, int cy) {
        if (contagemAte <= 0L) {
            return;
        }
        String s = String.valueOf((int) Math.ceil((contagemAte - Util.m_137550_()) / 1000.0));
        int escala = 2;
        int larguraRelogio = Tela.larguraRelogio(s, escala);
        t.arred(cx - 24, cy - 24, 48, 48, 24, 0x66000000);
        t.relogio(s, cx - larguraRelogio / 2, cy - 16, escala, 0xFFFFFFFF);
    }

    // ── Selfie ─────────────────────────────────────────────────────────────

    public boolean emSelfie() {
        return selfie;
    }

    /** Repassa um toque às zonas desenhadas por {@link #desenharSelfie}. */
    public boolean toqueSelfie(int x, int y) {
        return zonasSelfie.tocar(x, y);
    }

    /**
     * Sobreposição do modo selfie, pintada por cima do mundo: véu fora do
     * enquadramento, cantos da moldura, poses, zoom, timer, disparador,
     * virar, última foto, contagem e flash. Tudo some junto com
     * {@link Selfie#giro()}.
     */
    public void desenharSelfie(GuiGraphics graficos, int w, int h, int mx, int my, boolean cursor) {
        // Zones are cleared every frame before the early return, so a hidden overlay catches no
        // touches.
        zonasSelfie.limpar();
        // The overlay only appears in the last 40% of the turn: giro 0.6 → 0, 0.8 → 0.5, 1.0 → 1.
        float alfa = Mth.m_14036_((Selfie.giro() - 0.6F) / 0.4F, 0F, 1F);
        if (alfa <= 0.01F) {
            return;
        }
        // O enquadramento mantém a proporção do aparelho em qualquer tamanho de tela.
        Font fonte = Minecraft.m_91087_().f_91062_;
        float asp = tablet() ? 1.3793104F : 0.46875F;
        int fh = h;
        // The frame takes the full height first and narrows to the width only if it would
        // overflow. On a 480×270 tablet screen that gives 372×270, centered with fx = 54.
        int fw = Math.round(h * asp);
        if (fw > w) {
            fw = w;
            fh = Math.round(w / asp);
        }
        int fx = (w - fw) / 2;
        int fy = (h - fh) / 2;

        // O véu escurece o que fica fora do enquadramento.
        int veu = Math.round(alfa * 140) << 24;
        // GuiGraphics.fill takes two corners (x1, y1, x2, y2), not a width and height as t.ret
        // does. The left and right strips cover the full height. The top and bottom strips only
        // span the frame's columns, so no area is darkened twice.
        graficos.m_280509_(0, 0, fx, h, veu);
        graficos.m_280509_(fx + fw, 0, w, h, veu);
        graficos.m_280509_(fx, 0, fx + fw, fy, veu);
        graficos.m_280509_(fx, fy + fh, fx + fw, h, veu);
        // Os quatro cantos do enquadramento e a grade de terços.
        int branco = Math.round(alfa * 230F) << 24 | 0xFFFFFF;
        cantoMoldura(graficos, fx, fy, fw, fh, branco);
        if (grade) {
            for (int i = 1; i <= 2; i++) {
                graficos.m_280509_(fx + fw * i / 3, fy, fx + fw * i / 3 + 1, fy + fh,
                        Math.round(alfa * 71F) << 24 | 0xFFFFFF);
                graficos.m_280509_(fx, fy + fh * i / 3, fx + fw, fy + fh * i / 3 + 1,
                        Math.round(alfa * 71F) << 24 | 0xFFFFFF);
            }
        }

        String titulo = txt("braberix.peraos.ca.selfie");
        graficos.m_280056_(fonte, titulo, (w - fonte.m_92895_(titulo)) / 2, 6,
                Math.round(alfa * 255F) << 24 | 0xFFD43B, true);

        // A dica some depois de um tempo; a troca de câmera a reacende.
        long d = Util.m_137550_() - virouEm;
        if (d < DICA_MS + 800) {
            float opacidade = alfa * (d < DICA_MS ? 1F : 1F - (d - DICA_MS) / 800F);
            String dica = txt("braberix.peraos.ca.dica_selfie");
            graficos.m_280168_().m_85836_();
            graficos.m_280168_().m_85841_(0.75F, 0.75F, 1F);
            // Under the 0.75 scale, the coordinates are in scaled units. The width is divided by
            // 0.75 to center, and y 24 lands at 18 screen px.
            graficos.m_280056_(fonte, dica, Math.round((w / 0.75F - fonte.m_92895_(dica)) / 2F),
                    24, Math.round(opacidade * 204F) << 24 | 0xFFFFFF, true);
            graficos.m_280168_().m_85849_();
        }

        Selfie.Pose[] poses = Selfie.Pose.values();
        // Poses go in a vertical list only when the left margin is at least 64 px.
        if (fx >= 64) {
            // Com espaço à esquerda do enquadramento, as poses ficam numa lista vertical.
            int cx = fx / 2;
            int y = h / 2 - poses.length * 8 - 6;
            String pt = txt("braberix.peraos.ca.poses");
            graficos.m_280056_(fonte, pt, cx - fonte.m_92895_(pt) / 2, y - 12,
                    Math.round(alfa * 170F) << 24 | 0xFFFFFF, true);
            for (int i = 0; i < poses.length; i++) {
                poseChip(graficos, fonte, poses[i], i, cx, y + i * 16, alfa, mx, my, cursor);
            }
        } else {
            // Sem espaço, as poses viram uma faixa horizontal na base do enquadramento.
            int total = 0;
            for (Selfie.Pose p : poses) {
                // Each chip is the text width + 8 plus a 4 px gap. The strip is centered in w - 60
                // to keep clear of the control column.
                total += fonte.m_92895_((p.ordinal() + 1) + " " + p.nome()) + 12;
            }
            int x = (w - 60 - total) / 2;
            int y = fy + fh - 20;
            for (int i = 0; i < poses.length; i++) {
                String s = (i + 1) + " " + poses[i].nome();
                int cw = fonte.m_92895_(s) + 8;
                poseChip(graficos, fonte, poses[i], i, x + cw / 2, y, alfa, mx, my, cursor);
                x += cw + 4;
            }
        }

        // A coluna de controles fica à direita do enquadramento.
        int lado = w - (fx + fw);
        // The control column sits at least 30 px right of the frame, or in the middle of the side
        // margin if that is wider.
        int cx = fx + fw + Math.max(30, lado / 2);
        int mid = h / 2;
        botaoSelfie(graficos, fonte, cx, mid - 74,
                timer > 0 ? txt("braberix.peraos.ca.timer_n", timer)
                        : txt("braberix.peraos.ca.timer"),
                timer > 0, alfa, mx, my, cursor, this::trocarTimer);

        // Os chips de zoom da selfie, com estado próprio.
        int zi = chipAtivo(zoomSelfie, SELFIE_ZOOM);
        // The zoom chips use 20 px slots, 60 px in total, centered on cx.
        int zw = SELFIE_ZOOM.length * 20;
        for (int i = 0; i < SELFIE_ZOOM.length; i++) {
            int zx = cx - zw / 2 + i * 20 + 10;
            boolean marcado = i == zi;
            int r = marcado ? 9 : 7;
            graficos.m_280509_(zx - r, mid - 52 - r, zx + r, mid - 52 + r,
                    Math.round(alfa * 153F) << 24);
            String s = zoomTexto(SELFIE_ZOOM[i]).replace("×", "");
            graficos.m_280168_().m_85836_();
            graficos.m_280168_().m_85841_(0.75F, 0.75F, 1F);
            // Width × 0.375 is half the width at 0.75 scale. The result is divided by 0.75 to
            // convert from screen to scaled coordinates.
            graficos.m_280056_(fonte, s,
                    Math.round((zx - fonte.m_92895_(s) * 0.375F) / 0.75F),
                    Math.round((mid - 55) / 0.75F),
                    Math.round(alfa * 255F) << 24 | (marcado ? 0xFFD43B : 0xFFFFFF), false);
            graficos.m_280168_().m_85849_();
            float valor = SELFIE_ZOOM[i];
            zonasSelfie.zona(zx - 10, mid - 62, 20, 20, () -> zoomSelfie = valor);
        }

        // O disparador — a mesma lógica do viewfinder cheio — e o virar.
        boolean ap = cursor && dentro(mx, my, cx - 16, mid - 16, 32, 32);
        disco(graficos, cx, mid, 16, Math.round(alfa * 255F) << 24 | 0xFFFFFF);
        disco(graficos, cx, mid, 14, Math.round(alfa * 255F) << 24 | 0x111111);
        disco(graficos, cx, mid, ap || disparando ? 10 : 12,
                Math.round(alfa * 255F) << 24 | (contagemAte > 0 ? 0xFF453A : (ap ? 0xD0D0D0 : 0xFFFFFF)));
        zonasSelfie.zona(cx - 16, mid - 16, 32, 32, this::disparar);
        boolean av = cursor && dentro(mx, my, cx - 12, mid + 26, 24, 24);
        disco(graficos, cx, mid + 38, 12, Math.round(alfa * 230F) << 24 | (av ? 0x505058 : 0x3C3C42));
        Glifo.VIRAR.desenhar(graficos, cx - 4.5F, mid + 33.5F, 1F,
                Math.round(alfa * 255F) << 24 | 0xFFFFFF);
        zonasSelfie.zona(cx - 12, mid + 26, 24, 24, this::virar);

        // A última foto logo abaixo do virar, com borda branca.
        String n = ultimaFoto();
        // The border and zone only appear when there is a texture. If tamanho returns null, only
        // the border and the zone remain.
        if (n != null && Galeria.textura(n, 96) != null) {
            int px = cx - 11;
            int py = mid + 58;
            graficos.m_280509_(px - 1, py - 1, px + 23, py + 23, Math.round(alfa * 230F) << 24 | 0xFFFFFF);
            // Recorte central: o maior quadrado da foto, escalado para 22 px.
            int[] tam = Galeria.tamanho(n, 96);
            if (tam != null) {
                // The center crop takes the largest square of the image. A 160×90 image gives
                // ladoRecorte = 90, u = 35, v = 0, scaled by 22/90 to fill 22 px.
                int ladoRecorte = Math.min(tam[0], tam[1]);
                graficos.m_280168_().m_85836_();
                graficos.m_280168_().m_252880_(px, py, 0);
                graficos.m_280168_().m_85841_(22F / ladoRecorte, 22F / ladoRecorte, 1F);
                graficos.m_280163_(Galeria.textura(n, 96), 0, 0,
                        (tam[0] - ladoRecorte) / 2F, (tam[1] - ladoRecorte) / 2F, ladoRecorte, ladoRecorte, tam[0], tam[1]);
                graficos.m_280168_().m_85849_();
            }
            zonasSelfie.zona(px - 2, py - 2, 26, 26, this::abrirUltima);
        }

        // A contagem no centro do enquadramento, em tamanho grande.
        if (contagemAte > 0L) {
            String s = String.valueOf((int) Math.ceil((contagemAte - Util.m_137550_()) / 1000.0));
            int ccx = fx + fw / 2;
            int ccy = fy + fh / 2;
            disco(graficos, ccx, ccy, 22, 0x66000000);
            graficos.m_280168_().m_85836_();
            graficos.m_280168_().m_252880_(ccx, ccy, 0);
            graficos.m_280168_().m_85841_(3F, 3F, 1F);
            graficos.m_280056_(fonte, s, -fonte.m_92895_(s) / 2, -4, 0xFFFFFFFF, true);
            graficos.m_280168_().m_85849_();
        }

        long fl = Util.m_137550_() - flashEm;
        if (fl < 220L) {
            // The selfie flash is white, lasts 220 ms and peaks at alpha 204.
            graficos.m_280509_(0, 0, w, h, Math.round(204F * (1F - fl / 220F)) << 24 | 0xFFFFFF);
        }
    }

    /** Ficha de pose: fundo amarelo quando ativa, cinza sob o cursor. */
    private void poseChip(GuiGraphics graficos, Font fonte, Selfie.Pose p, int i, int cx, int y,
            float alfa, int mx, int my, boolean cursor) {
        String s = (i + 1) + " " + p.nome();
        int cw = fonte.m_92895_(s) + 8;
        int x = cx - cw / 2;
        boolean ativo = Selfie.pose == p;
        boolean ap = cursor && dentro(mx, my, x, y, cw, 13);
        int fundo = ativo ? 0xFFD43B : (ap ? 0x505058 : 0);
        graficos.m_280509_(x, y, x + cw, y + 13, Math.round(alfa * (ativo ? 242 : 153)) << 24 | fundo);
        graficos.m_280056_(fonte, s, x + 4, y + 3, Math.round(alfa * 255F) << 24 | (ativo ? 0x111111 : 0xFFFFFF),
                false);
        zonasSelfie.zona(x, y, cw, 13, () -> Selfie.pose = p);
    }

    /** Botão da coluna da selfie: cápsula translúcida com o glifo de relógio à esquerda. */
    private void botaoSelfie(GuiGraphics graficos, Font fonte, int cx, int y, String s, boolean ativo,
            float alfa, int mx, int my, boolean cursor, Runnable acao) {
        int cw = fonte.m_92895_(s) + 18;
        int x = cx - cw / 2;
        boolean ap = cursor && dentro(mx, my, x, y, cw, 13);
        graficos.m_280509_(x, y, x + cw, y + 13, Math.round(alfa * 153F) << 24
                | (ap ? 0x505058 : 0));
        Glifo.RELOGIO.desenhar(graficos, x + 3, y + 2, 1F,
                Math.round(alfa * 255F) << 24 | (ativo ? 0xFFD43B : 0xFFFFFF));
        graficos.m_280056_(fonte, s, x + 14, y + 3,
                Math.round(alfa * 255F) << 24 | (ativo ? 0xFFD43B : 0xFFFFFF), false);
        zonasSelfie.zona(x, y, cw, 13, acao);
    }

    /** Os quatro cantos do enquadramento, em traços de 10 px. */
    private static void cantoMoldura(GuiGraphics graficos, int x, int y, int w, int h, int cor) {
        int l = 10;
        graficos.m_280509_(x, y, x + l, y + 1, cor);
        graficos.m_280509_(x, y, x + 1, y + l, cor);
        graficos.m_280509_(x + w - l, y, x + w, y + 1, cor);
        graficos.m_280509_(x + w - 1, y, x + w, y + l, cor);
        graficos.m_280509_(x, y + h - 1, x + l, y + h, cor);
        graficos.m_280509_(x, y + h - l, x + 1, y + h, cor);
        graficos.m_280509_(x + w - l, y + h - 1, x + w, y + h, cor);
        graficos.m_280509_(x + w - 1, y + h - l, x + w, y + h, cor);
    }

    /** Disco preenchido por faixas horizontais de 1 px. */
    private static void disco(GuiGraphics graficos, int cx, int cy, int r, int cor) {
        for (int j = -r; j < r; j++) {
            float dy = j + 0.5F;
            // Each 1 px row uses its vertical center (j + 0.5). For r = 12, the top row has dy =
            // -11.5 and a half-width of floor(√11.75) = 3, so it is 6 px wide. Rows with a
            // half-width of 0 are skipped.
            int meia = (int) Math.floor(Math.sqrt(Math.max(0F, r * r - dy * dy)));
            if (meia > 0) {
                graficos.m_280509_(cx - meia, cy + j, cx + meia, cy + j + 1, cor);
            }
        }
    }

    private static boolean dentro(int mx, int my, int x, int y, int w, int h) {
        // The rectangle is half-open, so a point on the right or bottom edge falls outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
