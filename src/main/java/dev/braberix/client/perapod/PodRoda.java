package dev.braberix.client.perapod;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.braberix.client.ClientMp3s;
import dev.braberix.client.ClientPackets;
import dev.braberix.client.Mp3Keys;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.gui.player.RadialScreen;
import dev.braberix.client.peraos.Tela;
import dev.braberix.item.Mp3Item;
import dev.braberix.net.C2SMp3Control;
import dev.braberix.net.C2SMp3Mode;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.ControlAction;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * A roda de comandos do PERAPOD, aberta por uma tecla.
 *
 * <p>É uma tela <b>de segurar</b>: enquanto a tecla está segurada a roda fica aberta; ao soltar,
 * aciona a fatia sob o cursor. Um toque rápido, sem mexer o cursor, vale como tocar/pausar.
 * Com <b>Shift</b>, PRÓXIMA/ANTERIOR avançam/recuam na faixa em vez de trocar de faixa.
 * Clique, arraste no anel, rolo do mouse e atalhos de teclado também valem.
 */
public class PodRoda extends Screen {

    /**
     * Delay before anything is drawn and the length of the fade-in. For example, 140 ms after
     * opening, t = (140 - 70) / 140 = 0.5.
     */
    private static final long APARECE  = 70;
    private static final long SURGE    = 140;

    private final InputConstants.Key tecla;
    private final long abriuEm = Util.m_137550_();
    private boolean segurando;
    private boolean mexeu;
    private boolean agiu;        // já agiu neste gesto: soltar não pode repetir a ação
    private boolean girando;     // o arraste já girou a roda: soltar o botão não aciona a fatia
    private boolean apertando;
    private boolean shiftLivre;

    private final RodaClique roda = new RodaClique();
    private RodaClique.Zona zona = RodaClique.Zona.NADA;   // sob o cursor
    private RodaClique.Zona apertada = RodaClique.Zona.NADA;
    private final Map<RodaClique.Zona, Long> piscouEm = new EnumMap<>(RodaClique.Zona.class);
    private String aviso = "";
    /**
     * Half of Long.MIN_VALUE keeps "now - avisoEm" positive and huge instead of overflowing. With
     * the notice time unset, the legend falls back to the slice name.
     */
    private long avisoEm = Long.MIN_VALUE / 2;
    private double rodaSoma;

    // layout em pixel
    private float cx, cy, r, rMeio;
    private float bx, by, bw, bh;
    private float tx, ty, tw, th;

    /** Aberta pela tecla: já nasce sabendo se ela ainda está segurada. */
    public PodRoda(InputConstants.Key tecla) {
        super(Component.m_237115_("braberix.perapod.titulo"));
        this.tecla = tecla;
        // If the key is already up when the screen opens, the hold gesture never starts. The wheel
        // then stays open for clicks and shortcuts.
        this.segurando = RadialScreen.physicallyDown(tecla);
        // Shift held while opening is ignored until it is released once, so the held modifier does
        // not turn the first action into a seek.
        this.shiftLivre = !m_96638_();
    }

    /** Não pausa o jogo. */
    @Override
    public boolean m_7043_() { return false; }

    @Override
    protected void m_7856_() {
        // Cursor do sistema escondido: a roda desenha o próprio.
        GLFW.glfwSetInputMode(Minecraft.m_91087_().m_91268_().m_85439_(),
                GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN);
        // Raio proporcional à altura da tela, entre 30 e 54.
        r = Mth.m_14036_(this.f_96544_ * 0.105f, 30, 54);
        // Inner radius is a fixed ratio of the outer one. At r = 54 the centre button is about 18
        // px.
        rMeio = r * 0.33513513f;
        float pad = r * 0.17f;
        tw = r * 2f * 1.32f;
        // Screen height follows the POD model's aspect ratio, so the texture is not stretched.
        th = tw * Tela.Modelo.POD.h / Tela.Modelo.POD.w;
        bw = tw + 2f * pad;
        cx = this.f_96543_ / 2f;
        cy = this.f_96544_ / 2f;
        float reserva = r * 0.32f;
        by = cy - r - reserva - th - pad;
        bh = (cy + r + pad * 1.5f) - by;
        bx = cx - bw / 2f;
        tx = cx - tw / 2f;
        ty = by + pad;
    }

    /** A leitura usa o estado físico da tecla de abrir. */
    private boolean tecla() {
        return RadialScreen.physicallyDown(tecla);
    }

    private RodaClique.Zona zonaDoMouse() {
        Minecraft mc = Minecraft.m_91087_();
        // Raw cursor position is in window pixels. It is scaled to GUI units because this runs
        // outside render, where no mouse coordinates are passed in.
        double mx = mc.f_91067_.m_91589_() * this.f_96543_ / mc.m_91268_().m_85443_();
        double my = mc.f_91067_.m_91594_() * this.f_96544_ / mc.m_91268_().m_85444_();
        // Coordinates are divided by r, so the ring's outer edge is 1 and the centre button edge
        // is rMeio / r.
        return RodaClique.zona((float) (mx - cx) / r, (float) (my - cy) / r, 1f, rMeio / r);
    }

    /** Shift só conta depois de ter sido solto ao menos uma vez desde a abertura. */
    private boolean shift() {
        if (!m_96638_()) shiftLivre = true;
        return shiftLivre && m_96638_();
    }

    // ------------------------------------------------------------- tecla

    /** Soltou a tecla: aciona a fatia sob o cursor — ou, num toque rápido, tocar/pausar — e fecha. */
    private void soltar() {
        segurando = false;
        zona = zonaDoMouse();                      // relê o cursor agora
        // Any zone but the centre, including outside the wheel, counts as having moved.
        if (zona != RodaClique.Zona.MEIO) {
            mexeu = true;
        }
        // A quick tap plays or pauses only if the cursor stayed in the centre, nothing else ran,
        // and less than 250 ms passed since opening.
        if (!mexeu && !agiu && Util.m_137550_() - abriuEm < 250) {
            ativar(RodaClique.Zona.TOCAR, false);  // toque rápido = tocar/pausar
        } else if (!agiu && !girando && zona.botao()) {
            ativar(zona, shift());                 // sem giro: aciona a fatia
        }
        // Releasing the key always closes, even when no action ran.
        m_7379_();
    }

    @Override
    public void m_86600_() {
        // Polling catches a release that never arrives as a key event, such as a mouse button
        // bound as the opening key. The key-release handler below only handles keyboard keys.
        if (segurando && !tecla()) {               // por polling
            soltar();
        }
        // With no own player view there is nothing to control, so the wheel closes.
        if (ClientMp3s.mine() == null) {
            m_7379_();
        }
    }

    // ------------------------------------------------------------- ações

    private void ativar(RodaClique.Zona z, boolean shift) {
        PodOS os = PodOS.get();
        // The label is read before acting, so play/pause shows the state before the toggle.
        String feito = nome(z, shift);
        // The flash time is stored for every zone, even the ones that return below without acting.
        piscouEm.put(z, Util.m_137550_());
        switch (z) {
            case PROXIMA -> {
                if (shift) {
                    PodSom.clique();
                    CBNetwork.sendToServer(new C2SMp3Control(ControlAction.SKIP, 10_000));
                } else {
                    os.proxima();
                }
            }
            case ANTERIOR -> {
                if (shift) {
                    PodSom.clique();
                    CBNetwork.sendToServer(new C2SMp3Control(ControlAction.SKIP, -10_000));
                } else {
                    os.anterior();
                }
            }
            // The centre button and the bottom slice do the same thing.
            case TOCAR, MEIO -> os.tocarPausar();
            case MENU -> {
                PodSom.clique();
                ClientPackets.openMp3Player();
            }
            default -> { return; }
        }
        avisar(feito);
    }

    private void avisar(String s) {
        aviso = s;
        avisoEm = Util.m_137550_();
    }

    private static String nome(RodaClique.Zona z, boolean shift) {
        String k = switch (z) {
            case MENU     -> "braberix.perapod.abrir_player";
            case PROXIMA  -> shift ? "braberix.wheel.fwd"  : "braberix.wheel.next";
            case ANTERIOR -> shift ? "braberix.wheel.back" : "braberix.wheel.prev";
            case TOCAR, MEIO -> PodOS.tocando() ? "braberix.wheel.pause" : "braberix.wheel.play";
            default -> "";
        };
        // An unknown zone gives an empty string, and an empty notice shows no legend.
        return k.isEmpty() ? "" : Component.m_237115_(k).getString();
    }

    // ------------------------------------------------------------- desenho

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Also checked in render, so a release closes without waiting for the next tick.
        if (segurando && !tecla()) {
            soltar();
            return;
        }
        long agora = Util.m_137550_();
        float t = (agora - abriuEm - APARECE) / (float) SURGE;
        if (t <= 0) {
            // ainda no atraso inicial: nada a desenhar
            return;
        }
        float a = Draw.ease(Mth.m_14036_(t, 0, 1));

        // mira
        float dx = (mx - cx) / r, dy = (my - cy) / r;
        // Hover tracking starts only after the fade-in delay. soltar reads the cursor again
        // anyway.
        RodaClique.Zona z = RodaClique.zona(dx, dy, 1f, rMeio / r);
        if (z != RodaClique.Zona.MEIO) {
            mexeu = true;
        }
        zona = z;

        boolean preto = preto();
        g.m_280168_().m_85836_();
        // Scale grows from 0.94 to 1 with a slight overshoot. Translating to the centre, scaling,
        // then translating back keeps the wheel centred.
        float s = 0.94f + 0.06f * Draw.easeOutBack(Mth.m_14036_(t, 0, 1));
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_85841_(s, s, 1);
        g.m_280168_().m_252880_(-cx, -cy, 0);

        corpo(g, a, preto);
        tela(g, a);
        rodaDesenho(g, a, preto, agora);

        g.m_280168_().m_85849_();

        // legenda: o aviso da última ação por 900 ms, senão o nome da fatia sob o cursor
        String txt = agora - avisoEm < 900 ? aviso
                : z.botao() ? nome(z, shift()) : "";
        if (!txt.isEmpty()) {
            float ty2 = by + bh + 8f;
            float w = this.f_96547_.m_92895_(txt) + 12;
            Draw.round(g, cx - w / 2f, ty2 - 3, w, 14, 7f, Draw.alpha(0xD0101114, a));
            g.m_280056_(this.f_96547_, txt, (int) (cx - this.f_96547_.m_92895_(txt) / 2f), (int) ty2,
                    Draw.alpha(0xFFF1F3F5, a), false);
        }

        Draw.disc(g, mx, my, 3.2f, Draw.alpha(0xAA101114, a));
        Draw.disc(g, mx, my, 2.2f, Draw.alpha(0xFFFFFFFF, a));
    }

    /**
     * Empty on purpose: no background is drawn.
     */
    @Override
    public void m_280273_(GuiGraphics g) {
        // sem véu: o mundo segue visível atrás
    }

    private static boolean preto() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) return false;
        // Colour comes from the main hand, then the off hand, then the first matching inventory
        // slot. With no player it falls back to light.
        if (Mp3Item.is(p.m_21205_())) return Mp3Item.preto(p.m_21205_());
        if (Mp3Item.is(p.m_21206_()))  return Mp3Item.preto(p.m_21206_());
        for (ItemStack st : p.m_150109_().f_35974_) {
            if (Mp3Item.is(st)) return Mp3Item.preto(st);
        }
        return false;
    }

    /** O corpo do pod, com a moldura da tela. */
    private void corpo(GuiGraphics g, float a, boolean preto) {
        float rr = r * 0.32f;
        Draw.shadow(g, bx, by, bw, bh, rr, 6, (int) (14 * a));
        Draw.round(g, bx, by, bw, bh, rr, Draw.alpha(preto ? 0xFF4A4B51 : 0xFFE8EAEE, a),
                Draw.alpha(preto ? 0xFF2C2D32 : 0xFFC4C7CE, a));
        Draw.outline(g, bx, by, bw, bh, rr, 1f, Draw.alpha(preto ? 0xFF5E6067 : 0xFFF7F8FA, a * 0.8f));
        // moldura escura fina em volta da tela
        Draw.round(g, tx - 2.5f, ty - 2.5f, tw + 5, th + 5, 3f, Draw.alpha(0xFF0C0C0E, a));
    }

    /**
     * A tela do pod: a textura do OS quando ele está vivo; senão, um retângulo apagado.
     */
    private void tela(GuiGraphics g, float a) {
        if (!PodViva.viva()) {
            Draw.round(g, tx, ty, tw, th, 1.5f, Draw.alpha(0xFF1A1B20, a), Draw.alpha(0xFF0E0E11, a));
            return;
        }
        g.m_280262_();
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, Tela.de(Tela.Modelo.POD).texturaId());
        RenderSystem.enableBlend();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // The top edge samples v = 1 and the bottom v = 0, so the texture's rows map bottom-up
        // onto the screen.
        bb.m_252986_(m, tx, ty, 0).m_7421_(0, 1).m_85950_(1f, 1f, 1f, a).m_5752_();
        bb.m_252986_(m, tx, ty + th, 0).m_7421_(0, 0).m_85950_(1f, 1f, 1f, a).m_5752_();
        bb.m_252986_(m, tx + tw, ty + th, 0).m_7421_(1, 0).m_85950_(1f, 1f, 1f, a).m_5752_();
        bb.m_252986_(m, tx + tw, ty, 0).m_7421_(1, 1).m_85950_(1f, 1f, 1f, a).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
    }

    /** A roda: anel com 4 fatias, rótulos e o botão do meio. */
    private void rodaDesenho(GuiGraphics g, float a, boolean preto, long agora) {
        int anel  = preto ? 0xFF1D1D20 : 0xFFF9F9F9;
        int anelF = preto ? 0xFF141416 : 0xFFE9EAEC;
        int letra = preto ? 0xFF8A8C94 : 0xFF8F9299;
        int letraF= preto ? 0xFFC9CBD1 : 0xFF54575E;

        // contorno em volta do anel
        Draw.disc(g, cx, cy, r + 1.2f, Draw.alpha(preto ? 0xFF0E0E10 : 0xFFB9BBC3, a * 0.6f));
        // anel
        Draw.ring(g, cx, cy, rMeio, r, 0f, (float) (Math.PI * 2),
                Draw.alpha(anel, a), Draw.alpha(anelF, a));
        // fatias cheias (glow)
        float[][] setores = {{-0.75f, -0.25f}, {-0.25f, 0.25f}, {0.25f, 0.75f}, {0.75f, 1.25f}};
        // This order must match setores. Angles are in units of π with y pointing down, so -0.5π
        // is up: menu top, next right, play bottom, previous left.
        RodaClique.Zona[] ordem = {RodaClique.Zona.MENU, RodaClique.Zona.PROXIMA,
                RodaClique.Zona.TOCAR, RodaClique.Zona.ANTERIOR};
        for (int i = 0; i < 4; i++) {
            RodaClique.Zona z = ordem[i];
            long pisca = agora - piscouEm.getOrDefault(z, Long.MIN_VALUE / 2);
            // Hover adds 0.75, a press 0.45, and a flash 0.8 that fades over 260 ms. The alpha
            // factor is capped at 1.
            float f = (z == zona ? 0.75f : 0f) + (apertando && z == apertada ? 0.45f : 0f)
                    + Math.max(0, 1f - pisca / 260f) * 0.8f;
            if (f <= 0.01f) {
                continue;
            }
            float a0 = setores[i][0] * (float) Math.PI, a1 = setores[i][1] * (float) Math.PI;
            Draw.ring(g, cx, cy, rMeio + 1f, r - 0.5f, a0, a1,
                    Draw.alpha(preto ? 0x3CFFFFFF : 0x26000000, a * Math.min(1, f)),
                    Draw.alpha(preto ? 0x50FFFFFF : 0x3A000000, a * Math.min(1, f)));
        }

        // rótulos
        float m = (r + rMeio) / 2f;
        float k = r / 54f;          // escala relativa ao raio máximo
        int cMenu = Draw.alpha(zona == RodaClique.Zona.MENU ? letraF : letra, a);
        var menu = Component.m_237115_("braberix.perapod.menu").getString();
        Draw.text(g, this.f_96547_, menu, cx - this.f_96547_.m_92895_(menu) * 0.9f * k / 2f, cy - m - 3.5f * k, cMenu, 0.9f * k, false);
        proxima(g, cx + m, cy, k, Draw.alpha(zona == RodaClique.Zona.PROXIMA ? letraF : letra, a), 1);
        proxima(g, cx - m, cy, k, Draw.alpha(zona == RodaClique.Zona.ANTERIOR ? letraF : letra, a), -1);
        tocarPausar(g, cx, cy + m, k, Draw.alpha(zona == RodaClique.Zona.TOCAR ? letraF : letra, a));

        // botão do meio: fica mais fundo com o cursor em cima enquanto apertado ou logo após o clique
        long piscaMeio = agora - piscouEm.getOrDefault(RodaClique.Zona.MEIO, Long.MIN_VALUE / 2);
        boolean fundo = (zona == RodaClique.Zona.MEIO && (apertando || piscaMeio < 200));
        Draw.disc(g, cx, cy, rMeio + 0.8f, Draw.alpha(preto ? 0xFF0B0B0D : 0xFFC9CCD2, a));
        Draw.ring(g, cx, cy, 0f, rMeio, 0, (float) (Math.PI * 2),
                Draw.alpha(fundo ? (preto ? 0xFF2E2F34 : 0xFFD9DBE0)
                        : (preto ? 0xFF404148 : 0xFFEDEEF1), a),
                Draw.alpha(preto ? 0xFF33343A : 0xFFDDE0E4, a));
    }

    /** ▶▶ em pixel: duas setas e uma barra. */
    private static void proxima(GuiGraphics g, float x, float y, float k, int cor, int dir) {
        float h = 6.2f * k, w = 4.6f * k, gap = 0.2f * k;
        // Offsets the icon start so it sits centred, and dir = -1 mirrors it for "previous".
        float x0 = x - dir * (w + gap + 0.9f * k) / 1f;
        for (int i = 0; i < 2; i++) {
            float bx = x0 + dir * i * (w * 0.92f);
            Draw.convex(g, new float[]{bx, y - h / 2f, bx + dir * w, y, bx, y + h / 2f}, cor);
        }
        float barra = x0 + dir * (2 * w * 0.92f + 0.3f * k);
        // min() puts the bar's left edge correctly whichever way the icon points.
        Draw.round(g, Math.min(barra, barra + dir * 1.3f * k), y - h / 2f, 1.3f * k, h, 0, cor);
    }

    /** ▶❚❚: um só ícone para tocar e pausar. */
    private static void tocarPausar(GuiGraphics g, float x, float y, float k, int cor) {
        float h = 6f * k, w = 4.6f * k;
        float x0 = x - w;
        Draw.convex(g, new float[]{x0, y - h / 2f, x0 + w, y, x0, y + h / 2f}, cor);
        Draw.round(g, x0 + w + 1.2f * k, y - h / 2f, 1.3f * k, h, 0, cor);
        Draw.round(g, x0 + w + 3.4f * k, y - h / 2f, 1.3f * k, h, 0, cor);
    }

    // ------------------------------------------------------------- mouse

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Only the left button drives the wheel.
        if (button != 0) return super.m_6375_(mx, my, button);
        float dx = (float) (mx - cx) / r, dy = (float) (my - cy) / r;
        RodaClique.Zona z = RodaClique.zona(dx, dy, 1f, rMeio / r);
        if (z == RodaClique.Zona.NADA) {
            // clique fora da roda com a tecla já solta: fecha
            if (!segurando) {
                m_7379_();
            }
            return true;
        }
        mexeu = true;
        apertando = true;
        apertada = z;
        girando = false;
        if (z == RodaClique.Zona.MEIO) {
            agiu = true;           // o miolo não gira: cada clique é uma ação
            ativar(z, false);
        } else {
            // Other slices act on release. Here only the start angle is recorded, so a drag can
            // become a turn.
            roda.encostar((float) Math.atan2(dy, dx));
        }
        return true;
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double ddx, double ddy) {
        // Returns true even when ignored, so drags never reach the default handling.
        if (button != 0 || !apertando || apertada == RodaClique.Zona.MEIO) {
            return true;
        }
        float dx = (float) (mx - cx) / r, dy = (float) (my - cy) / r;
        int passos = roda.girar((float) Math.atan2(dy, dx));
        // Small wobbles under the 0.24 threshold still count as a click, not a turn.
        if (!girando && roda.girou() > RodaClique.VIRA_GIRO) {
            girando = true;
        }
        if (girando && passos != 0) {
            PodOS.get().girar(passos);          // arrastar no anel gira o OS
            agiu = true;
        }
        return true;
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        if (button == 0 && apertando) {
            apertando = false;
            if (!girando && apertada.botao()) {  // soltou sem girar: aciona
                agiu = true;
                ativar(apertada, shift());
            }
            roda.soltar();
            apertada = RodaClique.Zona.NADA;
            girando = false;
            return true;
        }
        // Covers a mouse button bound as the opening key.
        if (segurando && !tecla()) {
            soltar();                            // tecla de abrir já solta
            return true;
        }
        return super.m_6348_(mx, my, button);
    }

    /** Rolo do mouse: rola o OS em passos inteiros. */
    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Fractional deltas accumulate. For example, three deltas of 0.4 give one step at 1.2 and
        // keep 0.2.
        rodaSoma += delta;
        while (Math.abs(rodaSoma) >= 1d) {
            int n = rodaSoma > 0 ? 1 : -1;
            rodaSoma -= n;
            PodOS.get().rolar(n);
            agiu = true;
            mexeu = true;
        }
        return true;
    }

    // ------------------------------------------------------------- atalhos

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        Minecraft mc = Minecraft.m_91087_();
        // Esc ou a tecla de inventário fecham a roda, sem ação
        if (key == GLFW.GLFW_KEY_ESCAPE || mc.f_91066_.f_92092_.m_90832_(key, scan)) {
            m_7379_();
            return true;
        }
        PodOS os = PodOS.get();
        boolean sh = shift();
        switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE
                    -> ativar(RodaClique.Zona.TOCAR, false);
            case GLFW.GLFW_KEY_P, GLFW.GLFW_KEY_TAB -> ativar(RodaClique.Zona.MENU, false);
            case GLFW.GLFW_KEY_RIGHT  -> ativar(RodaClique.Zona.PROXIMA, sh);
            case GLFW.GLFW_KEY_LEFT   -> ativar(RodaClique.Zona.ANTERIOR, sh);
            case GLFW.GLFW_KEY_UP     -> os.rolar(1);
            case GLFW.GLFW_KEY_DOWN   -> os.rolar(-1);
            case GLFW.GLFW_KEY_F -> {
                ClientMp3s.View v = ClientMp3s.mine();
                if (v != null) {
                    PodSom.clique();
                    // Flips only the speaker flag and resends the current range unchanged.
                    boolean alto = !v.state().speaker;
                    CBNetwork.sendToServer(new C2SMp3Mode(alto, v.state().range));
                    avisar(Component.m_237115_(alto
                            ? "braberix.perapod.alto_falante"
                            : "braberix.perapod.fone").getString());
                }
            }
            case GLFW.GLFW_KEY_M -> {
                PodSom.clique();
                CBNetwork.sendToServer(new C2SMp3Control(ControlAction.MUTE, 0));
                avisar(Component.m_237115_("braberix.wheel.mute").getString());
            }
            default -> {
                // teclas de volume configuráveis, com gêmeas no teclado numérico
                if (Mp3Keys.VOL_UP.m_90832_(key, scan) || Mp3Keys.VOL_UP_NUM.m_90832_(key, scan)) {
                    os.girarVolume(5);
                } else if (Mp3Keys.VOL_DOWN.m_90832_(key, scan)
                        || Mp3Keys.VOL_DOWN_NUM.m_90832_(key, scan)) {
                    os.girarVolume(-5);
                } else {
                    // Unhandled keys fall through without marking the gesture as used.
                    return super.m_7933_(key, scan, mods);
                }
            }
        }
        // usar um atalho conta como usar a roda: soltar a tecla não repete nada
        agiu = true;
        mexeu = true;
        return true;
    }

    @Override
    public boolean m_7920_(int key, int scan, int mods) {
        // Only keyboard keys match here. Mouse-button keys are caught by polling and by the mouse
        // release.
        if (segurando && tecla.m_84868_() == InputConstants.Type.KEYSYM
                && tecla.m_84873_() == key) {
            soltar();
            return true;
        }
        return super.m_7920_(key, scan, mods);
    }

    @Override
    public void m_7861_() {
        // Restores the cursor that was hidden when the screen was set up.
        GLFW.glfwSetInputMode(Minecraft.m_91087_().m_91268_().m_85439_(),
                GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        super.m_7861_();
    }

    /** Autoteste: posiciona o cursor, clica, gira e solta como um usuário faria. */
    public void autotest(String acao, String arg) {
        switch (acao) {
            case "zona" -> {
                RodaClique.Zona z = RodaClique.Zona.valueOf(arg.toUpperCase(Locale.ROOT));
                float[] c = RodaClique.centroDe(z, rMeio / r);
                double gx = cx + c[0] * r, gy = cy + c[1] * r;
                Minecraft mc = Minecraft.m_91087_();
                // The GUI position is multiplied by the GUI scale because GLFW places the cursor
                // in window pixels, the reverse of zonaDoMouse.
                double sc = mc.m_91268_().m_85449_();
                GLFW.glfwSetCursorPos(mc.m_91268_().m_85439_(), gx * sc, gy * sc);
                // Pointing at any slice but the centre marks the cursor as moved, so a later
                // "soltar" fires that slice instead of the quick-tap play/pause.
                mexeu = z != RodaClique.Zona.MEIO;
                zona = z;
            }
            case "clicar" -> {
                agiu = true;
                ativar(zona, false);
            }
            case "volume" -> {
                PodOS.get().girar(Integer.parseInt(arg));
                agiu = true;
            }
            case "soltar" -> soltar();   // mesmo caminho da tecla
            default -> { }
        }
    }
}
