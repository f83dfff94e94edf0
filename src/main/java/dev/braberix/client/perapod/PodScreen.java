package dev.braberix.client.perapod;

import dev.braberix.client.Mp3Keys;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.mao.Pod3D;
import dev.braberix.net.C2SMp3Control;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.ControlAction;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;

import org.lwjgl.glfw.GLFW;

/** The iPod wheel interface, opened with the item's right-click. */
public class PodScreen extends Screen {

    private final InteractionHand mao;
    private final PodOS os = PodOS.get();
    private final RodaClique roda = new RodaClique();

    /** We're conjured onto the player's face: drive their first-person view from the rig. */
    private final boolean naCara;
    private boolean abriu;
    @Nullable private CameraType cameraAntes;

    /** Which control the pointer went down on (`NADA` when no drag is in progress). */
    private RodaClique.Zona apertada = RodaClique.Zona.NADA;
    private long apertouEm;
    /** When a held next/previous button last stepped the playlist. */
    private long avancouEm;
    private boolean apertando;
    private boolean girando;
    /** The held button already advanced - don't also fire its click on release. */
    private boolean segurou;
    private float anguloDedo = (float) Math.PI / 4;
    /** The finger lifts off the wheel at this time after a virtual turn or press. */
    private long soltarDedoEm;
    /** Fractional scroll notches carried across smooth-scrolling trackpad events - without this a
     *  slow scroll rounds to zero and the wheel never moves. */
    private double rodaSoma;

    @Nullable private static PodScreen aberta;

    public PodScreen(InteractionHand mao) {
        super(Component.m_237115_("item.braberix.mp3"));
        this.mao = mao;
        Minecraft mc = Minecraft.m_91087_();
        // The previous camera is remembered only when this constructor changes it, so a null
        // cameraAntes means there is nothing to restore on removal.
        if (!mc.f_91066_.m_92176_().m_90612_() && Pod3D.temAnimacao(mao)) {
            cameraAntes = mc.f_91066_.m_92176_();
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        }
        // Decided once, here; when false, the first draw closes the screen.
        naCara = Pod3D.temAnimacao(mao);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        aberta = this;
        // The cursor stays hidden while the iPod is up; closing restores the normal cursor.
        GLFW.glfwSetInputMode(
                Minecraft.m_91087_().m_91268_().m_85439_(),
                GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN);
        // The flag keeps the rig's opening and levantou to the first run of this method for this
        // screen instance, even if the method runs again.
        if (!abriu) {
            abriu = true;
            if (naCara) Pod3D.abrir(mao);
            os.levantou();
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        if (!naCara || Pod3D.semMao()) {
            // The rig or arm is missing: no face to wear the screen on.
            m_7379_();
            return;
        }
        // No backdrop: the 3D iPod stays put and only the press feedback is drawn.
        if (apertando && apertada != RodaClique.Zona.NADA) return;
        float r = apertando ? 2.6F : 3.4F;
        Draw.disc(g, mx, my, r + 1.2F, 0x99101114);     // outer ring
        Draw.disc(g, mx, my, r, 0xF2FFFFFF);            // the cursor dot
        Draw.disc(g, mx, my, r - 1.4F, 0x66101114);     // inner shade
    }

    /** No background of its own: the 3D rig and the OS paint the moment. */
    @Override
    public void m_280273_(GuiGraphics g) {}

    @Override
    public void m_86600_() {
        // Holding next/previous repeats: the first repeat waits 450 ms, then one step every 250 ms.
        long agora = Util.m_137550_();
        // avancouEm is set to the press time on press, so the 250 ms gap is already met and only
        // the 450 ms hold delay gates the first repeat. A press that turned into a drag never
        // repeats.
        if (apertando && !girando && (apertada == RodaClique.Zona.PROXIMA || apertada == RodaClique.Zona.ANTERIOR)
                && agora - apertouEm > 450 && agora - avancouEm >= 250) {
            avancouEm = agora;
            segurou = true; // holding doesn't also fire the button's single-click action on release
            os.avancar(apertada == RodaClique.Zona.PROXIMA ? 1 : -1);
            PodSom.tique();
        }
        // Zero means no lift is pending. The lift lands on the first call here at or after the
        // deadline, not at the exact millisecond.
        if (soltarDedoEm > 0 && agora >= soltarDedoEm) {
            soltarDedoEm = 0;
            Pod3D.soltar();
        }
    }

    /** Where a point on the glass is on the wheel: {@code {x, y, glassX, glassY}} - the
     *  wheel-local point for the rotation, the glass coordinates for taps. */
    @Nullable
    private static float[] naRoda(double mx, double my) {
        float[] frente = Pod3D.naFrente(mx, my);
        if (frente == null) return null;
        // Glass to wheel-local: the wheel's center sits at glass (0, -2.0) and its ring radius is
        // 1.85 glass units, so the ring's edge is at distance 1. The y sign flips: glass (0,
        // -3.85) gives (0, 1), the TOCAR side.
        return new float[] {
                (frente[0] - 0.0F) / 1.85F,
                -(frente[1] - -2.0F) / 1.85F,
                frente[0],
                frente[1]
        };
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (button == 1) {
            m_7379_();
            return true;
        }
        if (button != 0) return true;
        if (!Pod3D.pronto()) return true; // the arm hasn't come up yet - a press would miss
        float[] pos = naRoda(mx, my);
        if (pos == null) return true; // the pointer missed the iPod's front
        // Taps on the glass press the screen's controls.
        if (pos[2] >= -2.45F
                && pos[2] <= 2.45F
                && pos[3] >= 0.775F
                && pos[3] <= 4.45F) {
            // The glass window spans x -2.45..2.45 (4.9 wide) and y 0.775..4.45 (3.675 tall). Here
            // y is flipped so the top edge is row 0: glass (0, 2.6125) lands at (W/2, H/2). A tap
            // here never reaches the wheel.
            float sx = (pos[2] - -2.45F) / 4.9F * PodOS.W;
            float sy = (4.45F - pos[3]) / (4.45F - 0.775F) * PodOS.H;
            os.tocarTela(sx, sy);
            return true;
        }
        // Zones in wheel-local units: ring radius 1, center button radius 0.33513513.
        RodaClique.Zona z = RodaClique.zona(pos[0], pos[1], 1.0F, 0.33513513F);
        if (z == RodaClique.Zona.NADA) return true;
        apertando = true;
        apertada = z;
        apertouEm = avancouEm = Util.m_137550_();
        girando = false;
        segurou = false;
        // Clears any lift pending from a scroll or keyboard press, so the finger isn't pulled off
        // mid-press.
        soltarDedoEm = 0;
        // The finger comes down on the button it's pressing.
        float[] centro = RodaClique.centroDe(z, 0.33513513F);
        Pod3D.tocar(centro[0], centro[1], true);
        // The center acts on the press itself, and release has no MEIO case. Other zones record
        // the starting angle for a drag.
        if (z == RodaClique.Zona.MEIO) os.centro();
        else roda.encostar((float) Math.atan2(pos[1], pos[0]));
        return true;
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (button != 0 || !apertando || apertada == RodaClique.Zona.MEIO || apertada == RodaClique.Zona.NADA) return true;
        float[] pos = naRoda(mx, my);
        if (pos == null) return true;
        float angulo = (float) Math.atan2(pos[1], pos[0]);
        int passos = roda.girar(angulo);
        // girar runs before this check. A step needs |acumulado| of at least PASSO (0.314), and
        // total, never below |acumulado|, must pass VIRA_GIRO (0.24) to get there. So girando is
        // set in the same call that first returns steps, and none are lost.
        if (!girando && roda.girou() > RodaClique.VIRA_GIRO) {
            girando = true;
        }
        if (girando) {
            // The finger follows the turn.
            anguloDedo = angulo;
            // 0.68 puts the finger near the ring's middle (centroDe gives 0.5 + 0.335/2, about
            // 0.668).
            Pod3D.tocar(Mth.m_14089_(angulo) * 0.68F,
                    Mth.m_14031_(angulo) * 0.68F, false);
            if (passos != 0) os.girar(passos);
        }
        return true;
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        if (button != 0 || !apertando) return true;
        apertando = false;
        // A drag or a hold already acted - only a quick click fires the button's action.
        if (!girando && !segurou) {
            // MEIO and NADA fall to default: the center already acted on press.
            switch (apertada) {
                case MENU -> os.menu();
                case PROXIMA -> os.proxima();
                case ANTERIOR -> os.anterior();
                case TOCAR -> os.tocarPausar();
                default -> {}
            }
        }
        roda.soltar();
        Pod3D.soltar();
        apertada = RodaClique.Zona.NADA;
        girando = false;
        return true;
    }

    /** Two-finger trackpads and smooth-scrolling mice deliver fractional notches per event.
     *  The scroll is accumulated: once it crosses one notch the wheel ticks, and leftover
     *  fractions carry to the next event. */
    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (!Pod3D.pronto()) return true;
        // Example: deltas 0.4, 0.4, 0.4 give nothing, nothing, then one step with 0.2 carried. A
        // single 3.0 gives three steps in one event; -1.5 gives one backward step with -0.5
        // carried. Scroll before the rig is ready is dropped, not stored.
        rodaSoma += delta;
        while (Math.abs(rodaSoma) >= 1) {
            int n = rodaSoma > 0 ? 1 : -1;
            rodaSoma -= n;
            // The finger turns by what rolar returns, not by n.
            girarDedo(os.rolar(n));
        }
        return true;
    }

    /** A virtual turn of the wheel: the finger visibly follows - unless the open page wants
     *  the focus. */
    private void girarDedo(int passos) {
        // rolar has already run by now, so under focus the OS still scrolls and only the finger
        // stays still.
        if (os.querFoco()) return;
        // anguloDedo carries across turns and drags, so the finger continues around the ring from
        // where it last stopped, 18° per step.
        anguloDedo += passos * RodaClique.PASSO;
        Pod3D.tocar(Mth.m_14089_(anguloDedo) * 0.68F,
                Mth.m_14031_(anguloDedo) * 0.68F, false);
        soltarDedoEm = Util.m_137550_() + 90; // hold just long enough to read
    }

    /** A button pressed by keyboard: the finger comes down on the button and it acts. */
    private void apertarPeloTeclado(RodaClique.Zona z, Runnable acao) {
        // Under focus the action still runs, just without the finger.
        if (os.querFoco()) {
            acao.run();
            return;
        }
        float[] centro = RodaClique.centroDe(z, 0.33513513F);
        Pod3D.tocar(centro[0], centro[1], true);
        // Presses hold the finger 120 ms, turns 90 ms.
        soltarDedoEm = Util.m_137550_() + 120;
        acao.run();
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        Minecraft mc = Minecraft.m_91087_();
        boolean digitando = os.digitando();
        // While a field is open vanilla's key bindings must NOT get keys first: only Escape closes
        // the iPod then; otherwise the inventory key closes it too.
        if (key == GLFW.GLFW_KEY_ESCAPE
                || !digitando && mc.f_91066_.f_92092_.m_90832_(key, scan)) {
            m_7379_();
            return true;
        }
        if (!Pod3D.pronto()) return true; // mid-opening: keys can't land where the model isn't
        // In a field, rolar's result isn't passed to girarDedo, so the finger doesn't move. Left,
        // right, Enter and Space go to tecla.
        if (digitando) {
            // Up/down arrows scroll; every other key goes to the field.
            if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN) {
                os.rolar(key == GLFW.GLFW_KEY_UP ? 1 : -1);
            } else {
                os.tecla(key, mods);
            }
            return true;
        }
        switch (key) {
            case GLFW.GLFW_KEY_UP -> girarDedo(os.rolar(1));
            case GLFW.GLFW_KEY_DOWN -> girarDedo(os.rolar(-1));
            case GLFW.GLFW_KEY_LEFT -> apertarPeloTeclado(RodaClique.Zona.ANTERIOR, os::anterior);
            case GLFW.GLFW_KEY_RIGHT -> apertarPeloTeclado(RodaClique.Zona.PROXIMA, os::proxima);
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER ->
                    apertarPeloTeclado(RodaClique.Zona.MEIO, os::centro);
            case GLFW.GLFW_KEY_BACKSPACE -> apertarPeloTeclado(RodaClique.Zona.MENU, os::menu);
            case GLFW.GLFW_KEY_SPACE -> apertarPeloTeclado(RodaClique.Zona.TOCAR, os::tocarPausar);
            // M toggles mute through the server.
            case GLFW.GLFW_KEY_M -> CBNetwork
                    .sendToServer(new C2SMp3Control(ControlAction.MUTE, 0L));
            default -> {
                // The volume keys step the volume by 5.
                if (Mp3Keys.VOL_UP.m_90832_(key, scan)
                        || Mp3Keys.VOL_UP_NUM.m_90832_(key, scan)) {
                    os.girarVolume(5);
                } else if (Mp3Keys.VOL_DOWN.m_90832_(key, scan)
                        || Mp3Keys.VOL_DOWN_NUM.m_90832_(key, scan)) {
                    os.girarVolume(-5);
                } else return super.m_7933_(key, scan, mods);
            }
        }
        return true;
    }

    @Override
    public boolean m_5534_(char chr, int mods) {
        // Only a field takes typed characters; otherwise they go to vanilla.
        if (Pod3D.pronto() && os.digitando()) return os.caractere(chr);
        return super.m_5534_(chr, mods);
    }

    /** Files dragged onto the open iPod drop into the playlist. */
    @Override
    public void m_7400_(List<Path> paths) {
        os.arquivos(paths);
    }

    /** Escape/close begins the take-off - the rig rests first, then the screen closes.
     *  Off the rig: plain close. */
    @Override
    public void m_7379_() {
        // super::m_7379_ is handed over rather than this::m_7379_, so the deferred close skips
        // this override and can't start the take-off again. A false return means there was no
        // take-off to run.
        if (!Pod3D.fechar(super::m_7379_)) {
            super.m_7379_();
        }
    }

    @Override
    public void m_7861_() {
        Pod3D.parar();
        // Cleared only if no newer PodScreen has taken the slot in its own init.
        if (aberta == this) aberta = null;
        Minecraft mc = Minecraft.m_91087_();
        // Restored only when the constructor changed the camera.
        if (cameraAntes != null) {
            mc.f_91066_.m_92157_(cameraAntes);
            cameraAntes = null;
        }
        // Give the normal cursor back.
        GLFW.glfwSetInputMode(mc.m_91268_().m_85439_(),
                GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        super.m_7861_();
    }

    /** Drives the iPod by action name for automated tests, the same way a player would. */
    public void autotest(String acao, String arg) {
        switch (acao) {
            case "girar" -> {
                // Unlike "rolar", n goes straight to both the OS and the finger. A non-numeric arg
                // throws NumberFormatException.
                int n = Integer.parseInt(arg);
                os.girar(n);
                girarDedo(n);
            }
            case "rolar" -> girarDedo(os.rolar(Integer.parseInt(arg)));
            case "meio" -> apertarPeloTeclado(RodaClique.Zona.MEIO, os::centro);
            case "menu" -> apertarPeloTeclado(RodaClique.Zona.MENU, os::menu);
            case "proxima" -> apertarPeloTeclado(RodaClique.Zona.PROXIMA, os::proxima);
            case "anterior" -> apertarPeloTeclado(RodaClique.Zona.ANTERIOR, os::anterior);
            case "tocar" -> apertarPeloTeclado(RodaClique.Zona.TOCAR, os::tocarPausar);
            case "tela" -> {
                // The glass the same way a player taps it: straight in glass coordinates.
                String[] xy = arg.split(",");
                // arg is "x,y"; without a comma the second index throws.
                os.tocarTela(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            }
            case "pagina" -> os.autotestPagina(arg);
            case "digitar" -> os.autotestDigitar(arg);
            // Enter goes to the field first; the center button acts only if tecla returns false.
            case "enter" -> { if (!os.tecla(GLFW.GLFW_KEY_ENTER, 0)) os.centro(); }
            case "arquivos" -> {
                List<Path> ps = new ArrayList<>();
                // Entries are pipe-separated, blanks are skipped and each is stripped, so "a.mp3|
                // b.mp3|" gives two paths.
                for (String s : arg.split("\\|")) if (!s.isBlank()) ps.add(Path.of(s.strip()));
                os.arquivos(ps); // the same callback as dropping these files
            }
            default -> {}
        }
    }
}
