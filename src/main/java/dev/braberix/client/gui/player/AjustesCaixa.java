/*
 * Speaker-box settings screen on top of the shared side panel. cena paints the speaker's artwork
 * and a volume ring that fades in while the box is on; partePropria draws three clickable cards,
 * one per box position. Clicking a card sends a POSICAO control packet carrying that card's index
 * to the server. The highlighted card follows the block state, so it changes only after the server
 * updates the block.
 */
package dev.braberix.client.gui.player;

import dev.braberix.block.ScreenBlock;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.gui.Anim;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.net.C2SControl;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.ControlAction;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Ajustes próprios da Caixa de Som: a cena mostra um anel com o volume atual e
 * o painel deixa escolher uma das três posições da caixa (em pé, deitada, de
 * costas).
 */
public final class AjustesCaixa extends AjustesNoPainel {

    private static final int WX = 106, WY = 160;
    private static final String[] POSICOES = {"mod.caixa.em_pe", "mod.caixa.deitada", "mod.caixa.costas"};
    private static final String[] DICAS = {"settings.posicao_em_pe_tip", "settings.posicao_deitada_tip", "settings.posicao_costas_tip"};

    /**
     * Fade value for the powered-on state: its value is used as the alpha for the ring and the
     * accent mark.
     */
    private final Anim luz = new Anim(5f);

    public AjustesCaixa(ScreenBlockEntity be, int permissions, boolean viaRemote,
            @Nullable Screen parent) {
        super(be, permissions, viaRemote, parent, 540, 330, 0xFF9CC3E6, 180, 14, 352, 268, 88,
                false, "mod.caixa.parte", Glifo.CAIXA);
        chave3d = "braberix.mod.caixa.s3d";
    }

    @Override
    AjustesProprios outra() {
        // Builds a fresh screen with the same block and permissions, and keeps the section
        // currently selected.
        var a = new AjustesCaixa(be, permissions, viaRemote, parent);
        a.parte = parte;
        return a;
    }

    @Override
    void cena(GuiGraphics g, long agora) {
        // The background image is 540×330, the same panel size this class passes to its parent.
        g.m_280163_(PeleCaixa.FUNDO, 0, 0, 0f, 0f, 540, 330, 540, 330);
        boolean ligada = be.isOn();
        // Below 0.02 the ring and mark are skipped entirely, so a box that is off shows no faint
        // leftover ring.
        float acesa = luz.to(ligada ? 1 : 0);
        PeleCaixa.cone(g, WX, WY, 45, 0f);
        if (acesa > 0.02f) {
            // The arc starts at 3π/4 and spans 3π/2 (270°). At volume 0.5 the filled part ends at
            // 3π/2, which is the top of the ring.
            float a0 = 3 * (float) Math.PI / 4;
            float giro = 3 * (float) Math.PI / 2;
            // Muting empties the filled arc but keeps the track, so a muted box still shows the
            // gray ring.
            float parte = draft.muted ? 0f : draft.volume;
            Draw.ring(g, WX, WY, 53, 58, a0, a0 + giro, Draw.alpha(0xFF3A4654, acesa));
            if (parte > 0f) {
                Draw.ring(g, WX, WY, 53, 58, a0, a0 + giro * parte, Draw.alpha(0xFF9CC3E6, acesa));
            }
            Mesa.pera(g, WX - 3, WY - 122, Draw.alpha(0xFFF4F5F8, acesa));
        }
        // The status dot is red when off and green when on; it is drawn outside the fade, so it is
        // always visible.
        g.m_280509_(WX + 40, WY - 118, WX + 44, WY - 117, ligada ? 0xFF5CE08C : 0xFFC0463C);
    }

    @Override
    void partePropria(GuiGraphics g, Font f) {
        boolean edit = canEdit;
        int y = TOPO;
        // The position is read from the block state, not from the draft. A negative value means
        // the box is on the ceiling: then no card is highlighted and a note is shown below the
        // cards.
        int posicao = ScreenBlock.Caixa.posicaoDe(be.m_58900_());
        Mesa.texto(g, f, tp("mod.caixa.posicao"), GX + 2, y, m.fraco);
        y += 12;

        // Três cartões, um por posição; o da posição atual ganha contorno duplo em destaque.
        int vao = 6, cw = (GW - vao * 2) / 3, ch = 74;
        // The card width is (GW − 12) / 3, so the two 6-pixel gaps plus three cards fill GW.
        for (int i = 0; i < 3; i++) {
            int x = GX + i * (cw + vao);
            // A copy of i is needed because the loop variable can't be captured by the lambda.
            int qual = i;
            boolean esta = i == posicao;
            // The hover amount this returns tints the card fill, and the click callback and
            // tooltip only apply when edit is true.
            float a = m.zona("posicao_" + i, x, y, x + cw, y + ch,
                    () -> CBNetwork.sendToServer(new C2SControl(be.m_58899_(), ControlAction.POSICAO, qual)),
                    Component.m_237115_("braberix." + DICAS[i]), edit);
            Mesa.caixa(g, x, y, cw, ch, 4, Draw.mix(m.grupo, 0xFF3C3E48, a), esta ? realce : m.fio);
            if (esta) {
                Mesa.caixa(g, x + 1, y + 1, cw - 2, ch - 2, 3, Draw.mix(m.grupo, 0xFF3C3E48, a), realce);
            }
            desenho(g, i, x + cw / 2, y + 46, esta, edit);
            // Label text is cut to fit the card. Its color is dim when editing is off, white on
            // the selected card, and light gray on the others.
            Mesa.centro(g, f, Mesa.cortar(f, tp(POSICOES[i]), cw - 6), x + cw / 2,
                    y + ch - 14, !edit ? m.apagado : esta ? 0xFFFFFFFF : 0xFFD8DAE4);
        }
        if (posicao < 0) {
            int ly = y + ch + 8;
            for (FormattedCharSequence linha : f.m_92923_(Component.m_237115_("braberix.mod.caixa.no_teto"), GW - 4)) {
                g.m_280649_(f, linha, GX + 2, ly, m.fraco, false);
                ly += 10;
            }
        }
    }

    /** Miniatura da caixa na posição dada. */
    private void desenho(GuiGraphics g, int qual, int cx, int base, boolean esta, boolean pode) {
        int alu = pode ? 0xFFC9CCD4 : 0xFF6A6C76;
        int frente = 0xFF121316;
        int aro = pode ? 0xFF9DA0AA : 0xFF55575F;
        // Only the selected card's miniature uses the highlight color for its woofer ring or sound
        // strokes.
        int luz = esta ? realce : aro;
        g.m_280509_(cx - 26, base, cx + 26, base + 1, 0xFF5A5C66);
        switch (qual) {
            case 0 -> { // em pé
                g.m_280509_(cx - 10, base - 31, cx + 10, base, alu);
                g.m_280509_(cx - 9, base - 30, cx + 9, base - 1, frente);
                Mesa.disco(g, cx, base - 23, 3, aro);
                Mesa.disco(g, cx, base - 23, 2, frente);
                Mesa.disco(g, cx, base - 10, 7, luz);
                Mesa.disco(g, cx, base - 10, 6, frente);
                Mesa.disco(g, cx, base - 10, 2, aro);
            }
            case 1 -> { // deitada
                g.m_280509_(cx - 16, base - 20, cx + 15, base, alu);
                g.m_280509_(cx - 15, base - 19, cx + 14, base - 1, frente);
                Mesa.disco(g, cx + 8, base - 10, 3, aro);
                Mesa.disco(g, cx + 8, base - 10, 2, frente);
                Mesa.disco(g, cx - 5, base - 10, 7, luz);
                Mesa.disco(g, cx - 5, base - 10, 6, frente);
                Mesa.disco(g, cx - 5, base - 10, 2, aro);
            }
            default -> { // de costas: três traços acima indicam o som saindo para cima
                g.m_280509_(cx - 16, base - 10, cx + 15, base, alu);
                g.m_280509_(cx - 16, base - 11, cx + 15, base - 10, frente);
                for (int k = 0; k < 3; k++) {
                    // The three strokes get wider and higher as k grows, and fade from 0.9 to 0.65
                    // to 0.4 alpha.
                    int w = 6 + k * 5, yy = base - 16 - k * 5;
                    g.m_280509_(cx - w, yy, cx + w, yy + 1, Draw.alpha(luz, 0.9f - k * 0.25f));
                }
            }
        }
    }
}
