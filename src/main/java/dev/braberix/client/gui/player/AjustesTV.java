package dev.braberix.client.gui.player;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaProgram;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Video panel for the TV: a remote control beside a picture of the screen.
 *
 * <p>The picture is drawn only while the set is on. The set's size lives in
 * {@link TvTamanhoScreen}, opened from a pill on the frame.
 */
public final class AjustesTV extends AjustesNoPainel {

    private static final int CX = 480;

    private static final int ANEL_Y = 98;

    private static final int COL_E = CX - 22;
    private static final int COL_D = CX + 22;
    /** First row of the shortcut keys; each further row is {@code PASSO} lower. */
    private static final int FILEIRA_Y = ANEL_Y + 54;
    /**
     * Key rows fall at y 152, 180 and 208, in columns at x 458 and 502.
     */
    private static final int PASSO = 28;

    /** The last button pressed and when — drawn down a little while. */
    private String apertada = "";
    private long apertadaEm;

    public AjustesTV(ScreenBlockEntity be, int permissions, boolean viaRemote,
                     @Nullable Screen parent) {
        // The 540 by 330 here matches the faceplate art, which cena blits at full size.
        super(be, permissions, viaRemote, parent, 540, 330,
                -12723264, 24, 22, 376, 208, 88, true);
        this.chave3d = "braberix.mod.tv.s3d";
    }

    @Override
    AjustesProprios outra() {
        // The size screen comes back to this fresh copy through the supplier passed in tamanho.
        // Carrying parte over keeps the same section open on return.
        AjustesTV copia = new AjustesTV(be, permissions, viaRemote, parent);
        copia.parte = parte;
        return copia;
    }

    private boolean tocando() {
        MediaProgram prog = rt.program();
        // This is false when the set is off, when there is no program, or when the program holds
        // no media. The clock is asked only after those checks pass.
        return be.isOn() && prog != null && prog.hasMedia() && prog.clock().playing();
    }

    @Override
    void cena(GuiGraphics g, long agora) {
        g.m_280163_(PeleTV.FUNDO, 0, 0, 0, 0, 540, 330, 540, 330);

        // The picture of the screen, only while the set is on.
        if (be.isOn()) {
            // This is a 384 by 216 backing (404 − 20, 234 − 18), the same box quadro draws into.
            g.m_280509_(20, 18, 404, 234, -16448250);
            quadro(g, 20.0F, 18.0F, 384.0F, 216.0F);
        }

        PeleTV.luzes(g, be.isOn(), tocando());
    }

    /** The size pill; disabled for sets built into a wall. */
    @Override
    List<Extra> extras() {
        return List.of(new Extra("tamanho", Glifo.TELA_CHEIA,
                tp("mod.tamanho"), this::tamanho,
                Component.m_237115_("braberix.tv.tam.pill_tip"),
                canEdit && !be.inWall()));
    }

    /** Opens the size screen, which comes back to a fresh copy of this panel. */
    private void tamanho() {
        Minecraft.m_91087_().m_91152_(new TvTamanhoScreen(be, permissions, viaRemote, this::outra));
    }

    private boolean afundada(String id) {
        // Only the latest press is tracked, so a second press moves the sunk look to the new key.
        // The look lasts 150 ms from som.
        return id.equals(apertada) && System.currentTimeMillis() - apertadaEm < 150;
    }

    private void volume(int passo) {
        // This works in whole percent and clamps the result, so 98% plus 5 gives 100, not 103.
        int v = entre(Math.round(draft.volume * 100) + passo, 0, 100);
        draft.volume = v / 100f;
        // Only raising the volume unmutes; lowering it leaves the mute as it was.
        if (passo > 0) draft.muted = false;
        mudou();
        showFeedback(true, Component.m_237115_("braberix.gui.volume")
                .m_130946_(" " + v + "%"));
    }

    @Override
    void foraDoPainel(GuiGraphics g, Font f, long agora) {
        boolean ligada = be.isOn();

        // Power needs control rights only, not edit rights, and is not gated on the set being on.
        PeleTV.energia(m, g, ligada, () -> controle(ControlAction.POWER),
                canControl, afundada("energia"));

        // The back gear is always enabled and always lit, whatever the permissions.
        PeleTV.tecla(m, g, "ajustes", COL_D, ANEL_Y - 60, Glifo.ENGRENAGEM,
                this::m_7379_, Component.m_237115_("braberix.mod.voltar"),
                true, true, afundada("ajustes"));

        // Volume: rockers above and below the ring, 5% a press.
        PeleTV.direcao(m, g, "vol_mais", CX, ANEL_Y - 24, () -> volume(5),
                "braberix.mod.vol_mais", canEdit, Glifo.MAIS, afundada("vol_mais"));
        PeleTV.direcao(m, g, "vol_menos", CX, ANEL_Y + 24, () -> volume(-5),
                "braberix.mod.vol_menos", canEdit, null, afundada("vol_menos"));

        // Transport: previous and next either side, play/pause in the middle.
        PeleTV.direcao(m, g, "prev", CX - 24, ANEL_Y,
                () -> controle(ControlAction.PREV), "braberix.gui.prev",
                canControl && ligada, Glifo.ANTERIOR, afundada("prev"));
        // Previous and next, like play/pause, are disabled while the set is off.
        PeleTV.direcao(m, g, "next", CX + 24, ANEL_Y,
                () -> controle(ControlAction.NEXT), "braberix.gui.next",
                canControl && ligada, Glifo.PROXIMO, afundada("next"));
        PeleTV.meio(m, g, tocando(), () -> controle(ControlAction.TOGGLE),
                canControl && ligada, afundada("toggle"));

        // Shortcut keys with no action on this panel, drawn disabled.
        PeleTV.tecla(m, g, "buscar", COL_E, FILEIRA_Y, Glifo.BUSCA,
                null, null, false, false, false);
        PeleTV.tecla(m, g, "fila", COL_D, FILEIRA_Y, Glifo.FILA,
                null, null, false, false, false);
        PeleTV.tecla(m, g, "shuffle", COL_E, FILEIRA_Y + PASSO, Glifo.ALEATORIO,
                null, null, false, false, false);
        PeleTV.tecla(m, g, "repeat", COL_D, FILEIRA_Y + PASSO, Glifo.REPETIR,
                null, null, false, false, false);

        // Mute, lit while muted or at zero volume.
        boolean mudo = draft.muted || draft.volume <= 0;
        // The key only flips the mute flag. At zero volume it stays lit after unmuting, because
        // mudo also checks the volume.
        PeleTV.tecla(m, g, "mute", COL_E, FILEIRA_Y + 2 * PASSO,
                mudo ? Glifo.MUDO : Glifo.VOLUME,
                () -> { draft.muted = !draft.muted; mudou(); },
                Component.m_237115_("braberix.gui.mute"),
                canEdit, mudo, afundada("mute"));

        // Opens the zone settings.
        PeleTV.tecla(m, g, "area", COL_D, FILEIRA_Y + 2 * PASSO, Glifo.CAIXA,
                this::abrirArea, Component.m_237115_("braberix.zone.title"),
                true, false, afundada("area"));

        Mesa.pera(g, CX - 3, FILEIRA_Y + 3 * PASSO + 2, -6644312);
    }

    @Override
    void som(String zona) {
        // This is stamped before super.som so the key is drawn sunk from the press onward.
        this.apertada = zona;
        this.apertadaEm = System.currentTimeMillis();
        super.som(zona);
    }
}
