package dev.braberix.client.peraos;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.ClientClock;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.mao.Celular3D;
import dev.braberix.client.mao.MaoEstado;
import dev.braberix.client.media.PhoneRuntime;
import dev.braberix.client.peraos.apps.Camera;
import dev.braberix.item.PhoneItem;
import dev.braberix.item.TabletItem;
import dev.braberix.screen.ControlAction;

import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * A perafone: a {@link PeraOS} drawn into an offscreen {@link Tela}, shown
 * either flat as a floating modal or mapped onto the 3D device held in hand
 * ({@link Celular3D}).
 */
public class PeraScreen extends Screen {
    private final InteractionHand hand;
    private final boolean tablet;
    /** Screen mapped onto the 3D device in hand. */
    private boolean naCara;

    private final PeraOS os;
    private final Tela tela;
    private boolean abriu;

    /** Screen atualmente aberta (null se nenhuma), usada pelo autotest. */
    @Nullable
    private static PeraScreen aberta;

    // ---- Hit-test & layout ----
    private float px, py, pw, ph, pr; // corpo
    private float sx, sy, sw, sh; // tela

    // ---- Camera aim ----
    private boolean mirando;
    private double mx0 = Double.NaN, my0;

    // ---- Pull-down dismiss ----
    private boolean puxandoBarrinha;
    private long puxouEm; // when the pull started (fallback close after 1600 ms)
    private long abaixarEm; // time at which to close after the pull animation

    // ---- On-screen finger (3D) ----
    private boolean apertando;
    /** First finger position (screen uv) this contact. */
    @Nullable
    private float[] dedo0;
    private boolean dedoSeguindo;

    // ---- Camera type before opening; forced to first person while open ----
    @Nullable
    private CameraType cameraAntes;

    /** Wheel accumulator for volume: ±1 per whole notch. */
    private double rodaSoma;

    public PeraScreen(InteractionHand hand) {
        super(Component.m_237115_("item.braberix.perafone"));
        this.hand = hand;
        Minecraft mc = Minecraft.m_91087_();
        this.tablet = mc.f_91074_ != null && TabletItem.is(mc.f_91074_.m_21120_(hand));
        Tela.Modelo m = tablet ? Tela.Modelo.TABLET : Tela.Modelo.CELULAR;
        this.os = PeraOS.de(m);
        this.tela = Tela.de(m);
        // Outside first person with a hand animation: switch to first person while open.
        if (Celular3D.ligado() && !mc.f_91066_.m_92176_().m_90612_() && Celular3D.temAnimacao(hand)) {
            cameraAntes = mc.f_91066_.m_92176_();
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        }
        // Shown on the 3D device when it is in hand; otherwise as a flat panel.
        this.naCara = Celular3D.ligado() && Celular3D.temAparelho(hand);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        if (tablet) {
            // horizontal tablet, at most 600 wide
            final float r = 1.3684211f;
            // The tablet width is the smallest of window width minus 20, a 600 cap, and the
            // height-driven width (height minus 20, times r, but at least 240). In a 427×240
            // window, (240-20)×1.368 gives 301, so pw is 301 and ph is round(301/1.368) = 220.
            pw = Math.min(Math.min(f_96543_ - 20, 600), Math.max(240f, (f_96544_ - 20) * r));
            pw = Math.round(pw);
            ph = Math.round(pw / r);
            // The 240 floor can make the panel taller than the window allows. At a window height
            // of 150, pw becomes 240 and ph 175, which is more than 138, so ph is cut to 138 and
            // pw becomes 189.
            if (ph > f_96544_ - 12) {
                ph = f_96544_ - 12;
                pw = Math.round(ph * r);
            }
        } else {
            // The phone height is held between 180 and 340 whatever the window height. For
            // example, ph=340 gives pw=round(163.2)=163.
            ph = Math.min(340, Math.max(180, f_96544_ - 20));
            pw = Math.round(ph * 0.48f);
        }
        px = (f_96543_ - pw) / 2f;
        py = (f_96544_ - ph) / 2f;
        pr = tablet ? Math.min(pw, ph) * 0.09f : pw * 0.15f;
        // Bezel: thicker on the tablet, thin on the phone
        final float in = tablet ? Math.max(4f, Math.min(pw, ph) * 0.035f) : Math.max(3.5f, pw * 0.032f);
        sh = ph - 2 * in;
        // The Tela keeps its own aspect ratio inside the bezel. If fitting by height makes it too
        // wide, it is fitted by width instead.
        sw = sh * tela.w / tela.h;
        if (sw > pw - 2 * in) {
            sw = pw - 2 * in;
            sh = sw * tela.h / tela.w;
        }
        sx = px + (pw - sw) / 2f;
        sy = py + (ph - sh) / 2f;
        aberta = this;
        // The system cursor is hidden because ponteiro draws its own pointer. In aim mode
        // trocarMira has already set the cursor mode.
        if (!mirando) GLFW.glfwSetInputMode(Minecraft.m_91087_().m_91268_().m_85439_(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN);
        // abriu limits these opening steps to the first call of this method. Later calls only redo
        // the layout, aberta and the cursor mode.
        if (!abriu) {
            abriu = true;
            if (naCara) Celular3D.abrir(hand);
            MaoEstado.focoLocal(true, hand == InteractionHand.MAIN_HAND);
            os.levantou();
            os.mao = naCara ? Celular3D::tocarApp : null;
        }
    }

    // ==================================================================
    //  Render
    // ==================================================================

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        long agora = Util.m_137550_();
        // Close once the pull animation is over, or as a fallback if it never reported back.
        if ((abaixarEm > 0 && agora >= abaixarEm) || (puxandoBarrinha && abaixarEm == 0
                && (agora - puxouEm) > 1600)) {
            abaixarEm = 0;
            puxandoBarrinha = false;
            m_7379_();
        }

        // Aim mode follows the open app while the window is focused.
        boolean mira = os.querMira() && !m_96637_()
                && Minecraft.m_91087_().m_91302_();
        if (mira != mirando) trocarMira(mira);

        // Modo deitado quando o app pede; em 3D segue a animação do aparelho.
        boolean quer = os.querDeitado();
        if (naCara) {
            Celular3D.deitar(quer);
            os.deitadoAgora = Celular3D.deitado() >= 0.5f;
            os.sentido = Celular3D.sentido();
        } else {
            os.deitadoAgora = quer;
            os.sentido = 1;
        }

        // Front camera: the selfie view takes the whole screen.
        if (os.aberto() instanceof Camera cam && Selfie.deFrente()) {
            cam.desenharSelfie(g, f_96543_, f_96544_, mx, my, !mirando);
            if (!mirando) ponteiro(g, mx, my);
            escuroDaTroca(g);
            return;
        }

        // Pointer in Tela pixels (none while aiming).
        float[] c = mirando ? null : paraTela(mx, my);
        int cx = c == null ? -1 : (int) Math.floor(c[0]), cy = c == null ? -1 : (int) Math.floor(c[1]);
        boolean noAparelho = !mirando && naTela(c);

        tela.comecar(g);
        os.desenhar(tela, cx, cy, pt);
        // Escurece a tela conforme o brilho.
        float b = os.brilhoAgora();
        // The dimming overlay is at most 210/255 opaque, so the screen is never fully black. For
        // example, b=0.5 gives alpha 105.
        if (b < 0.999f) tela.ret(0, 0, tela.w, tela.h, ((int) ((1f - b) * 210f)) << 24);
        if (noAparelho && !puxandoBarrinha) tela.cursor(c[0], c[1], apertando);
        tela.terminar();

        if (naCara) {
            Celular3D.usarTela(tela.texturaId());
            // Once no hand holds the device, naCara is turned off and never turned back on while
            // this screen is open.
            if (Celular3D.semMao()) {
                // No hand holding it: fall back to the flat view.
                naCara = false;
                os.mao = null;
                Celular3D.parar();
            }
            if (!mirando && !noAparelho) ponteiro(g, mx, my);
            escuroDaTroca(g);
            return;
        }

        m_280273_(g); // fundo atrás do modal
        corpo(g);
        imagemPlana(g);
        if (!mirando && !noAparelho) ponteiro(g, mx, my);
    }

    /** Mouse pointer: larger over a device button, smaller while pressed. */
    private void ponteiro(GuiGraphics g, int mx, int my) {
        boolean botao = naCara && Celular3D.botaoNoMouse(mx, my) != 0;
        float r = apertando ? 2.6f : botao ? 4.4f : 3.2f;
        Draw.disc(g, mx, my, r + 1.1f, 0x9915171C);
        Draw.disc(g, mx, my, r, botao ? 0xFFFFFFFF : 0xF2FFFFFF);
    }

    /** Véu escuro de {@link Selfie#escuro()} por cima de tudo. */
    private void escuroDaTroca(GuiGraphics g) {
        float e = Selfie.escuro();
        if (e > 0.003f) g.m_280509_(0, 0, f_96543_, f_96544_, Math.round(Math.min(1f, e) * 255) << 24);
    }

    private void corpo(GuiGraphics g) {
        if (os.deitadoAgora) {
            float[] r = telaDeitada();
            // moldura só em volta da tela deitada — sem o bloco em pé atrás
            float in = Math.max(3.5f, r[3] * 0.032f);
            Draw.shadow(g, r[0] - in, r[1] - in, r[2] + 2 * in, r[3] + 2 * in,
                    pr, 10, 22);
            Draw.round(g, r[0] - in, r[1] - in, r[2] + 2 * in, r[3] + 2 * in, pr, 0xFFD5D9E0, 0xFF8E949E);
            Draw.round(g, r[0] - in + 1.2f, r[1] - in + 1.2f, r[2] + 2 * in - 2.4f, r[3] + 2 * in - 2.4f, pr - 1f, 0xFF050507); // bezel preto
            return;
        }
        Draw.shadow(g, px, py, pw, ph, pr, 10, 22);
        if (tablet) {
            // horizontal tablet: buttons on the top edge and on the right side
            Draw.round(g, px + pw * 0.80f, py - 1.7f, pw * 0.09f, 2.2f, 1f, 0xFFB9BEC8); // botão de cima
            Draw.round(g, px + pw - 0.5f, py + ph * 0.20f, 2.2f, ph * 0.2f, 1f, 0xFFB9BEC8); // botão direito
        } else {
            // high vertical: buttons on the right (power + volume)
            Draw.round(g, px + pw - 0.5f, py + ph * 0.24f, 2.2f, ph * 0.07f, 1f, 0xFFB9BEC8); // power
            Draw.round(g, px + pw - 0.5f, py + ph * 0.34f, 2.2f, ph * 0.11f, 1f, 0xFFB9BEC8); // volume
        }
        Draw.round(g, px, py, pw, ph, pr, 0xFFD5D9E0, 0xFF8E949E); // corpo + borda
        Draw.round(g, px + 1.2f, py + 1.2f, pw - 2.4f, ph - 2.4f, pr - 1f, 0xFF050507); // tela escura ao redor
    }

    private void imagemPlana(GuiGraphics g) {
        // Queued GUI draws are flushed first, so the body drawn by corpo ends up under the raw
        // textured quad.
        g.m_280262_(); // flush da UI antes da textura
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, tela.texturaId());
        // Blend is off so the Tela texture's alpha cannot let the body show through. It is turned
        // back on after the upload.
        RenderSystem.disableBlend();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        if (os.deitadoAgora) {
            // Deitado: as coordenadas da textura giram 90° com o quad.
            float[] r = telaDeitada();
            // These vertices must stay the exact inverse of the landscape branch of paraTela.
            // Top-left samples (1,1), and the texture is turned 90° with the quad.
            bb.m_252986_(m, r[0], r[1], 0).m_7421_(1, 1).m_5752_();
            bb.m_252986_(m, r[0], r[1] + r[3], 0).m_7421_(0, 1).m_5752_();
            bb.m_252986_(m, r[0] + r[2], r[1] + r[3], 0).m_7421_(0, 0).m_5752_();
            bb.m_252986_(m, r[0] + r[2], r[1], 0).m_7421_(1, 0).m_5752_();
        } else {
            // v is flipped: the top edge samples v=1 and the bottom edge v=0.
            bb.m_252986_(m, sx, sy, 0).m_7421_(0, 1).m_5752_();
            bb.m_252986_(m, sx, sy + sh, 0).m_7421_(0, 0).m_5752_();
            bb.m_252986_(m, sx + sw, sy + sh, 0).m_7421_(1, 0).m_5752_();
            bb.m_252986_(m, sx + sw, sy, 0).m_7421_(1, 1).m_5752_();
        }
        BufferUploader.m_231202_(bb.m_231175_());
        RenderSystem.enableBlend();
    }

    /** Screen rect (x, y, w, h) of the landscape view, centered. */
    private float[] telaDeitada() {
        // In landscape, width and height swap roles: lh = lw × sw/sh. For sw=150 and sh=300, lw is
        // at most 375 and lh = lw/2. Both sides are fitted to the window with a 12 px margin on
        // each side.
        float lw = Math.min(f_96543_ - 24, sh * 1.25f);
        float lh = lw * sw / sh;
        if (lh > f_96544_ - 24) {
            lh = f_96544_ - 24;
            lw = lh * sh / sw;
        }
        return new float[] { (f_96543_ - lw) / 2f, (f_96544_ - lh) / 2f, lw, lh };
    }

    // ==================================================================
    //  Projeção tela↔pixel
    // ==================================================================

    /** Mouse position in Tela pixels; null when it misses the 3D device. */
    @Nullable
    private float[] paraTela(double mx, double my) {
        if (naCara) {
            float[] uv = Celular3D.naTela(mx, my);
            return uv == null ? null : new float[] { uv[0] * tela.w, uv[1] * tela.h };
        }
        if (os.deitadoAgora) {
            float[] r = telaDeitada();
            float lx = (float) ((mx - r[0]) / r[2]), ly = (float) ((my - r[1]) / r[3]);
            // inverso do mapeamento girado de imagemPlana
            return new float[] { (1f - ly) * tela.w, lx * tela.h };
        }
        return new float[] { (float) ((mx - sx) / sw * tela.w), (float) ((my - sy) / sh * tela.h) };
    }

    /** Whether the point falls inside the Tela. */
    private boolean naTela(@Nullable float[] c) {
        // The bounds are half-open, so c[0] == tela.w counts as outside.
        return c != null && c[0] >= 0 && c[0] < tela.w && c[1] >= 0 && c[1] < tela.h;
    }

    // ==================================================================
    //  Mira
    // ==================================================================

    private void trocarMira(boolean m) {
        mirando = m;
        // NaN marks that no previous sample exists, so the first move after a mode switch does not
        // turn the view by a stale delta.
        mx0 = Double.NaN;
        Window w = Minecraft.m_91087_().m_91268_();
        GLFW.glfwSetInputMode(w.m_85439_(), GLFW.GLFW_CURSOR,
                m ? GLFW.GLFW_CURSOR_DISABLED : GLFW.GLFW_CURSOR_HIDDEN);
        // Leaving aim puts the cursor back at the window centre.
        if (!m) GLFW.glfwSetCursorPos(w.m_85439_(), w.m_85443_() / 2.0, w.m_85444_() / 2.0);
    }

    @Override
    public void m_94757_(double mx, double my) {
        if (mirando) {
            // cursor livre: mira o mundo pelo delta entre frames
            if (!Double.isNaN(mx0)) girar(mx - mx0, my - my0);
            mx0 = mx;
            my0 = my;
            return;
        }
        super.m_94757_(mx, my);
    }

    private static void girar(double dx, double dy) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // The sensitivity setting maps to s = sens × 0.6 + 0.2 and then k = s³ × 8. A setting of
        // 0.5 gives s=0.5 and k=1.0 before the window factor and Zoom.sensibilidade() are applied.
        double s = mc.f_91066_.m_231964_().m_231551_() * 0.6 + 0.2;
        double k = s * s * s * 8.0 * mc.m_91268_().m_85449_() * Zoom.sensibilidade();
        // When this boolean option is set, the vertical delta is negated.
        double dyAplicado = mc.f_91066_.m_231820_().m_231551_() ? -dy : dy;
        mc.f_91074_.m_19884_(dx * k, dyAplicado * k);
    }

    // ==================================================================
    //  Input to tela uv
    // ==================================================================

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // While the pull-down is running or the close is scheduled, every click is swallowed.
        if (puxandoBarrinha || abaixarEm > 0) return true;
        // apertando is set before the branches, so the pointer shrinks even for clicks that go to
        // aim or the selfie. m_6348_ always clears it.
        if (button == 0) apertando = true;
        if (mirando) {
            if (button == 1) abaixar(); else os.cliqueMira(button);
            return true;
        } // em mira o clique vai pro app
        // Selfie: left click goes to the camera, right click lowers
        if (os.aberto() instanceof Camera cam && Selfie.deFrente()) {
            if (button == 1) abaixar();
            else if (button == 0) cam.toqueSelfie((int) mx, (int) my);
            return true;
        }
        if (naCara && button == 1) { // right click lowers the device
            abaixar();
            return true;
        }
        if (button != 0) return true; // outros botões não fazem nada

        if (naCara) {
            int b = Celular3D.botaoNoMouse(mx, my);
            if (b != 0) {
                if (b == 1) botaoLigar(); else botaoVolume(b == 2 ? 1 : -1);
                return true;
            }
        }
        // Modelo 3D ainda não pronto: o clique é consumido.
        if (naCara && !Celular3D.pronto()) return true;

        float[] c = paraTela(mx, my);
        if (!naTela(c)) {
            // Fora da tela: no modal plano, clicar fora do corpo fecha.
            if (!naCara && !os.deitadoAgora && (mx < px || mx >= px + pw || my < py || my >= py + ph)) m_7379_();
            return true;
        }
        os.apertou((int) c[0], (int) c[1]);
        if (naCara) {
            // dedo0 is kept in uv (0..1), not in Tela pixels. m_7979_ scales the difference.
            dedo0 = Celular3D.naTela(mx, my); // início do arrasto do dedo
            dedoSeguindo = false;
        }
        return true;
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (mirando) return true;
        float[] c = paraTela(mx, my);
        if (c != null && button == 0) os.arrastou((int) Math.floor(c[0]), (int) Math.floor(c[1]));
        // Em 3D o dedo segue o cursor depois de se afastar 4 px do primeiro toque.
        if (naCara && button == 0 && dedo0 != null && !puxandoBarrinha) {
            float[] uv = Celular3D.naTela(mx, my);
            if (uv != null) {
                float dxp = (uv[0] - dedo0[0]) * tela.w, dyp = (uv[1] - dedo0[1]) * tela.h;
                // 16 is 4 px squared, measured in Tela pixels. If dedoComecar refuses, it is tried
                // again on the next drag event.
                if (!dedoSeguindo && dxp * dxp + dyp * dyp > 16f)
                    dedoSeguindo = Celular3D.dedoComecar(dedo0[0], dedo0[1]);
                if (dedoSeguindo) Celular3D.dedoMover(uv[0], uv[1]);
            }
        }
        return true;
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // The finger state is reset before the aim check, so a release during aim cannot leave the
        // finger stuck.
        if (button == 0) {
            apertando = false;
            if (dedoSeguindo) Celular3D.dedoSoltar();
            dedoSeguindo = false;
            dedo0 = null;
        }
        if (mirando) return true;
        float[] c = paraTela(mx, my);
        // A release off the device is reported as (-1, -1), so the app still sees the end of the
        // press.
        if (button == 0) os.soltou(c == null ? -1 : (int) Math.floor(c[0]), c == null ? -1 : (int) Math.floor(c[1]));
        return true;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (mirando) {
            // In aim mode the scroll goes to the app with coordinates (-1, -1) and never changes
            // the volume.
            os.rolou(-1, -1, delta);
            return true;
        }
        float[] c = paraTela(mx, my);
        if (naTela(c) && os.rolou((int) c[0], (int) c[1], delta)) {
            // The accumulator is cleared when the app uses the scroll, so leftover fractions do
            // not later become a volume step.
            rodaSoma = 0; // app consumiu a rolagem
            return true;
        }
        // Digitando: a roda não mexe no volume
        if (os.digitando()) return true;
        // Fora disso a roda controla o volume, um passo por unidade acumulada.
        rodaSoma += delta;
        // One volume step fires per whole unit of scroll. Two deltas of 0.5 give one step up, and
        // −2.5 gives two steps down with −0.5 kept.
        while (Math.abs(rodaSoma) >= 1.0) {
            int d = rodaSoma > 0 ? 1 : -1;
            rodaSoma -= d;
            botaoVolume(d);
        }
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // Escape goes back inside the OS first. The screen closes only when os.voltar reports
            // nothing to go back to.
            if (!os.voltar()) m_7379_();
            return true;
        }
        // Em 3D, teclas acionam os botões do aparelho (fora da digitação).
        if (naCara && !os.digitando() && !puxandoBarrinha) {
            if (MaoEstado.BOTAO_LIGAR.m_90832_(key, scan)) {
                botaoLigar();
                return true;
            }
            if (key == GLFW.GLFW_KEY_MINUS || key == GLFW.GLFW_KEY_KP_SUBTRACT
                    || key == GLFW.GLFW_KEY_EQUAL || key == GLFW.GLFW_KEY_KP_ADD) {
                botaoVolume(key == GLFW.GLFW_KEY_MINUS || key == GLFW.GLFW_KEY_KP_SUBTRACT ? -1 : 1);
                return true;
            }
        }
        // App primeiro, depois o padrão da Screen.
        return os.tecla(key, scan, mods) || super.m_7933_(key, scan, mods);
    }

    @Override
    public boolean m_5534_(char c, int mods) {
        return os.caractere(c, mods) || super.m_5534_(c, mods);
    }

    @Override
    public void m_7400_(List<Path> paths) {
        os.arquivos(paths); // arquivos soltos na janela vão pro sistema
    }

    /** Se o jogador pode andar com a tela aberta. */
    public boolean podeAndar() {
        return naCara && !os.digitando();
    }

    private void botaoLigar() {
        Runnable r = os::botaoLigar;
        // Celular3D gets the action to play with the button press. When it returns false, the
        // action runs here at once.
        if (!Celular3D.apertarBotao(true, r)) r.run();
    }

    private void botaoVolume(int dir) {
        Runnable r = () -> {
            // In aim mode either volume direction acts as the aim click, and the volume is left
            // alone.
            if (os.querMira()) {
                os.cliqueMira(0);
                return;
            } // em mira, o volume dispara o clique da mira
            PhoneRuntime pr = PhoneRuntime.get();
            float antes = pr.volume();
            // The volume is snapped to sixteenths and clamped to 0..16. For example, 0.5 plus one
            // step gives round(8)+1 = 9, so 9/16 = 0.5625, sent as 56.
            float v = Math.max(0, Math.min(16, Math.round(antes * 16) + dir)) / 16f;
            pr.control(ControlAction.VOLUME, Math.round(v * 100));
            os.avisoVolume(antes, v, dir);
        };
        if (!Celular3D.apertarVolume(dir, r)) r.run();
    }

    /** Aparelho na cara com o app em mira. */
    public boolean naCamera() {
        return naCara && os.querMira();
    }

    /** Pulo liberado com o aparelho na cara e o app em mira. */
    public boolean podePular() {
        return naCara && os.querMira();
    }

    /** Abaixa o aparelho: em 3D puxa a barrinha e fecha após a animação; senão fecha. */
    private void abaixar() {
        // This guard stops a second lower from starting a new pull or closing early.
        if (puxandoBarrinha || abaixarEm > 0) return;
        // If any condition fails, or puxarBarrinha returns false, the screen closes at once.
        if (naCara && !Selfie.visivel() && os.appParaFechar()
                && Celular3D.puxarBarrinha(os::puxarCasa, () -> {
                    os.soltarCasa();
                    // The close is scheduled 170 ms after the callback, and m_88315_ carries it
                    // out.
                    abaixarEm = Util.m_137550_() + 170; // fecha logo após a animação de baixar
                })) {
            puxandoBarrinha = true;
            puxouEm = Util.m_137550_();
            apertando = false;
            return;
        }
        m_7379_();
    }

    @Override
    public void m_86600_() {
        Minecraft mc = Minecraft.m_91087_();
        // The screen closes as soon as the item in that hand no longer passes PhoneItem.is.
        if (mc.f_91074_ == null || !PhoneItem.is(mc.f_91074_.m_21120_(hand))) {
            m_7379_();
            return;
        }
        os.tick();
    }

    /** Em 3D o aparelho é guardado primeiro e só então a tela fecha. */
    @Override
    public void m_7379_() {
        // When Celular3D.fechar accepts the close, it runs the real close later itself.
        if (naCara && Celular3D.fechar(() -> super.m_7379_())) return;
        super.m_7379_();
    }

    @Override
    public void m_7861_() {
        if (mirando) trocarMira(false);
        GLFW.glfwSetInputMode(Minecraft.m_91087_().m_91268_().m_85439_(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        Selfie.parar();
        if (cameraAntes != null) {
            Minecraft mc = Minecraft.m_91087_();
            // The earlier camera type is restored only if the view is still first person. A change
            // the player made meanwhile is kept.
            if (mc.f_91066_.m_92176_().m_90612_()) mc.f_91066_.m_92157_(cameraAntes);
            cameraAntes = null;
        }
        // aberta is cleared only if it still points at this screen.
        if (aberta == this) aberta = null;
        PhoneRuntime.setWatching(false);
        os.abaixou();
        os.mao = null;
        Celular3D.parar();
        MaoEstado.focoLocal(false, hand == InteractionHand.MAIN_HAND);
        super.m_7861_();
    }

    /**
     * Comandos do autotest: abrir app, voltar, controlar o player ou abrir um
     * aparelho próximo; o resto vai ao app aberto.
     */
    public static void autotest(String acao, String arg) {
        PeraScreen s = aberta;
        // Commands act only while this screen is the one on display.
        if (s == null || Minecraft.m_91087_().f_91080_ != s) return;
        PeraOS os = s.os;
        switch (acao) {
            case "app" -> {
                String id = switch (arg) {
                    // An empty argument opens the controle app.
                    case "", "controle" -> "controle";
                    case "videos" -> "peratube";
                    default -> arg;
                };
                os.trocarPara(id, null);
            }
            case "voltar" -> os.voltar();
            case "celular" -> PhoneRuntime.get().control(
                    ControlAction.valueOf(arg), 0L);
            case "aparelho" -> {
                // abre o n-ésimo aparelho próximo no app controle
                List<ScreenBlockEntity> perto = Aparelhos.perto();
                // A non-numeric argument throws NumberFormatException. An out-of-range index does
                // nothing.
                int i = Integer.parseInt(arg);
                if (i < 0 || i >= perto.size()) return;
                os.trocarPara("controle", a -> {
                    if (a instanceof PeraOS.AbreAparelho ab) ab.abrirAparelho(perto.get(i));
                });
            }
            default -> {
                // o resto vai ao app aberto
                App a = os.aberto();
                if (a != null) a.autotest(acao, arg);
            }
        }
    }

    /**
     * Uma linha de estado pro autotest: app aberto, aparelhos próximos e o
     * player do celular.
     */
    public static String autotestState() {
        PeraScreen s = aberta;
        if (s == null) return "celular fechado";
        App a = s.os.aberto();
        StringBuilder b = new StringBuilder("app=").append(a == null ? "início" : a.id());
        if (a != null && !a.autotestEstado().isEmpty()) b.append(" | ").append(a.autotestEstado());
        List<ScreenBlockEntity> perto = Aparelhos.perto();
        b.append(" | perto=").append(perto.size());
        // At most the first three nearby devices are named, each with its distance rounded to
        // metres.
        for (int i = 0; i < Math.min(3, perto.size()); i++) {
            ScreenBlockEntity be = perto.get(i);
            b.append(i == 0 ? " [" : ", ").append(be.displayName().getString())
                    .append(' ').append(Math.round(Aparelhos.distancia(be))).append("m");
        }
        if (!perto.isEmpty()) b.append(']');
        PhoneRuntime pr = PhoneRuntime.get();
        b.append(" | celular: ").append(pr.items().size()).append(" na fila, ")
                .append(pr.playing() ? "tocando" : "parado")
                .append(" status=").append(pr.status())
                .append(" pos=").append(pr.positionMs(ClientClock.serverNow()) / 1000L)
                .append("s");
        return b.toString();
    }
}
