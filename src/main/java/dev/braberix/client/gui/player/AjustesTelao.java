package dev.braberix.client.gui.player;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.gui.Anim;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaProgram;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Big-screen panel: a control module under the screen it belongs to.
 *
 * <p>The volume is a knob: dragging turns it, a tap without turning toggles
 * mute, and scrolling over the bottom strip steps it.
 */
public final class AjustesTelao extends AjustesNoPainel {

    // ------------------------------------------------------------------
    // Geometry of the visor under the controls.
    // ------------------------------------------------------------------

    private static final int VX = 102;
    private static final int VY = 279;
    private static final int VW = 160;

    // Visor text colours: lit and dim.
    private static final int VFD = 0xFFFFC65A;
    private static final int VFD_FRACO = 0xFFA8792C;

    /** Dims the room around the screen while playing, and lights it again otherwise. */
    private final Anim apagadas = new Anim(2.2f);

    /** The last button pressed and when — drawn down a little while. */
    private String apertada = "";
    private long apertadaEm;

    /** When the volume last changed, for the visor readout. */
    private long volumeEm;

    // ------------------------------------------------------------------
    // Volume knob
    // ------------------------------------------------------------------

    /** Whether the current press grabbed the volume knob. */
    private boolean pegouBotao;
    /** Whether this press crossed the dead zone and is a turn, not a tap. */
    private boolean girou;
    /**
     * These hold where the knob was grabbed, the origin of the 2-pixel dead zone.
     */
    private double pegouX, pegouY;

    public AjustesTelao(ScreenBlockEntity be, int permissions, boolean viaRemote,
                        @Nullable Screen parent) {
        // The 540 by 330 here matches the faceplate art, which cena blits at full size.
        super(be, permissions, viaRemote, parent, 540, 330,
                -870325, 80, 27, 380, 212, 94, true);
        this.chave3d = "braberix.mod.telao.s3d";
    }

    @Override
    AjustesProprios outra() {
        // This carries parte over so the rebuilt panel reopens on the same section.
        AjustesTelao copia = new AjustesTelao(be, permissions, viaRemote, parent);
        copia.parte = parte;
        return copia;
    }

    private boolean tocando() {
        MediaProgram prog = rt.program();
        return be.isOn() && prog != null && prog.hasMedia() && prog.clock().playing();
    }

    // ------------------------------------------------------------------
    // Cena
    // ------------------------------------------------------------------

    @Override
    void cena(GuiGraphics g, long agora) {
        g.m_280163_(PeleTelao.FUNDO, 0, 0, 0, 0, 540, 330, 540, 330);

        // The room dims while playing.
        PeleTelao.luzes(g, apagadas.to(tocando() ? 1f : 0f));

        // The picture of the screen, only while it is on.
        if (be.isOn()) {
            // This is a 432 by 243 backing, the same box quadro fills; the right and bottom edges
            // are given as sums.
            g.m_280509_(54, 12, 54 + 432, 12 + 243, -16448250);
            quadro(g, 54.0F, 12.0F, 432.0F, 243.0F);
        }

        PeleTelao.led(g, be.isOn());
    }

    // ------------------------------------------------------------------
    // Controls around the panel
    // ------------------------------------------------------------------

    private boolean afundada(String id) {
        return id.equals(apertada) && System.currentTimeMillis() - apertadaEm < 150;
    }

    private int volume() {
        // The volume is in whole percent, rounded, so a stored 0.5 reads 50.
        return Math.round(draft.volume * 100);
    }

    /** Sets the volume; shared by the knob drag and scrolling. */
    private void porVolume(int v) {
        v = entre(v, 0, 100);
        // This skips repeat drag events that land on the same value, so mudou fires only on a
        // change. While muted the call still goes through, so a drag to the current non-zero value
        // unmutes.
        if (v == volume() && !draft.muted) return;
        draft.volume = v / 100f;
        // Only a non-zero volume clears the mute; dragging to 0 keeps it muted.
        if (v > 0) draft.muted = false;
        mudou();
        // This holds the level on the visor for 1400 ms; see visor.
        volumeEm = System.currentTimeMillis();
    }

    @Override
    void foraDoPainel(GuiGraphics g, Font f, long agora) {
        boolean ligado = be.isOn();

        PeleTelao.energia(m, g, ligado, () -> controle(ControlAction.POWER),
                canControl, afundada("energia"));

        // The visor stays dark while the screen is off.
        if (ligado) visor(g, f, agora);

        // Transport: previous, play/pause, next.
        PeleTelao.tecla(m, g, "prev", 280, 8, Glifo.ANTERIOR,
                () -> controle(ControlAction.PREV), Component.m_237115_("braberix.gui.prev"),
                canControl && ligado, false, afundada("prev"));
        PeleTelao.tocar(m, g, tocando(), () -> controle(ControlAction.TOGGLE),
                canControl && ligado, afundada("toggle"));
        PeleTelao.tecla(m, g, "next", 324, 8, Glifo.PROXIMO,
                () -> controle(ControlAction.NEXT), Component.m_237115_("braberix.gui.next"),
                canControl && ligado, false, afundada("next"));

        // Shortcut keys with no action on this panel, drawn disabled; the
        // gear at the end goes back.
        int x = 346, passo = 17;
        // Keys sit 17 apart from x 346: 346, 363, 380, 397, with the gear at 414.
        PeleTelao.tecla(m, g, "shuffle", x, 7, Glifo.ALEATORIO,
                null, null, false, false, false);
        PeleTelao.tecla(m, g, "repeat", x + passo, 7, Glifo.REPETIR,
                null, null, false, false, false);
        PeleTelao.tecla(m, g, "buscar", x + passo * 2, 7, Glifo.BUSCA,
                null, null, false, false, false);
        PeleTelao.tecla(m, g, "fila", x + passo * 3, 7, Glifo.FILA,
                null, null, false, false, false);
        PeleTelao.tecla(m, g, "ajustes", x + passo * 4, 7, Glifo.ENGRENAGEM,
                this::m_7379_, Component.m_237115_("braberix.mod.voltar"),
                true, true, afundada("ajustes"));

        // The volume knob: a zone for hover and tooltip; dragging is handled
        // in apertou/arrastou.
        float brilho = m.zona("volume", 429, 279, 464, 314,
                () -> {}, Component.m_237115_("braberix.mod.volume_dica"),
                canEdit);
        // The knob is at full brightness while held, even once the pointer leaves its zone. It is
        // drawn muted when muted or at zero volume.
        PeleTelao.botaoDoVolume(g, volume(), draft.muted || draft.volume <= 0,
                ligado, pegouBotao ? 1f : brilho);
    }

    /** The visor: the volume just after it changes, the title otherwise. */
    private void visor(GuiGraphics g, Font f, long agora) {
        // Within 1400 ms of a volume change the visor shows the level, reading 0 while muted.
        if (agora - volumeEm < 1400) {
            PeleTelao.volumeNoVisor(g, f, draft.muted ? 0 : volume());
            return;
        }
        MediaProgram prog = rt.program();
        // Without media, the placeholder title is shown in the dim colour.
        boolean tem = prog != null && prog.hasMedia();
        String nome = tem ? rt.title()
                : Component.m_237115_("braberix.player.empty_title").getString();
        Mesa.texto(g, f, Mesa.cortar(f, nome, 148), VX + 6, VY + 4,
                tem ? VFD : VFD_FRACO);
        Mesa.glifo(g, Glifo.ENGRENAGEM, VX + 6, VY + 17, VFD_FRACO);
        Mesa.texto(g, f, tp("mod.menu_visor"), VX + 19, VY + 18, VFD_FRACO);
    }

    // ------------------------------------------------------------------
    // Knob: dragging turns it, a tap toggles mute
    // ------------------------------------------------------------------

    @Override
    boolean apertou(double mx, double my, int botao) {
        // A grab needs the left button, edit rights and the pointer over the knob. Setting
        // arrastando makes later drags come here.
        if (botao == 0 && canEdit && PeleTelao.noBotao(mx, my)) {
            this.pegouBotao = true;
            this.arrastando = true;
            this.girou = false;
            this.pegouX = mx;
            this.pegouY = my;
            return true;
        }
        return super.apertou(mx, my, botao);
    }

    @Override
    boolean arrastou(double mx, double my) {
        if (!pegouBotao) return super.arrastou(mx, my);
        // Until the pointer moves 2 pixels from the grab point, the press still counts as a tap.
        // Once girou is set it stays set for the whole press, even if the pointer returns.
        if (!girou && Math.hypot(mx - pegouX, my - pegouY) < 2) return true;
        girou = true;
        // The level comes from the pointer's angle, not from how far the pointer moved.
        porVolume(PeleTelao.volumeNoAngulo(mx, my));
        return true;
    }

    @Override
    public boolean m_6348_(double mxTela, double myTela, int botao) {
        // This ends a knob press, and a press that never turned counts as a tap. The sound plays
        // once per grab, whether tap or turn.
        if (pegouBotao) {
            pegouBotao = false;
            if (!girou) {
                // A tap without turning toggles mute.
                draft.muted = !draft.muted;
                mudou();
                volumeEm = System.currentTimeMillis();
            }
            PeleModerna.som();
        }
        return super.m_6348_(mxTela, myTela, botao);
    }

    /** Scrolling over the bottom strip steps the volume by 5%. */
    @Override
    boolean rolou(double mx, double my, double delta) {
        // Only the sign of delta counts: any scroll up adds 5 and any scroll down subtracts 5,
        // clamped in porVolume.
        if (canEdit && dentro(mx, my, 74, 270, 466, 322)) {
            porVolume(volume() + (delta > 0 ? 5 : -5));
            return true;
        }
        return super.rolou(mx, my, delta);
    }

    @Override
    void som(String zona) {
        // This is stamped before super.som so the pressed key is drawn sunk from this moment.
        this.apertada = zona;
        this.apertadaEm = System.currentTimeMillis();
        super.som(zona);
    }
}
