/*
 * Abstract base for the retro skins, drawing the shared pieces on top of the player screen `s`:
 * the tape-deck key sound on any click, the action icons of a list row, the import card, the
 * passing toast and the hover tooltip. Each draw method reads the screen's current state (mouse
 * position, field text, card, error, toast) every frame and registers clickable zones through
 * `s.zone`. The toast method also clears `s.toast` once it expires, and the tooltip keeps its own
 * timer in this instance.
 */
package dev.braberix.client.gui.player;

import dev.braberix.CBSons;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.media.imports.ImportResult;
import dev.braberix.client.media.imports.MusicSource;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Base das peles retrô: som de tecla do gravador, ações das linhas, cartão de importação, aviso e dica. */
abstract class PeleRetro extends Pele {
    /**
     * Id of the zone under the mouse on the previous frame, or the empty string when there was
     * none, so a change of zone can restart the tooltip timer.
     */
    private String dicaDe = "";
    private long dicaDesde;

    PeleRetro(PlayerScreen s, int w, int h) { super(s, w, h); }

    @Override void clique(@Nullable String zona) { Retro.som(CBSons.VCR_TECLA.get(), 0.45f); }

    int acoesDaLinha(GuiGraphics gui, List<PlayerList.Acao> acoes, int direita, int y,
            int corNormal, int corMouse) {
        // Icons are laid out from the right edge leftwards, 11 px each. With direita=200 and two
        // actions they sit at 189 and 178, and 178 is returned so the caller can end its text
        // there. An empty list returns direita unchanged.
        int x = direita;
        for (PlayerList.Acao a : acoes) {
            x -= 11;
            boolean em = dentro(s.mouseX, s.mouseY, x, y, x + 11, y + 11);
            char simb = switch (a.tipo()) {
                case GUARDAR -> '+';
                case REMOVER, ESQUECER -> 'x';
                case FAVORITO -> 'c';
            };
            // An active favourite is always red, even when not allowed. Otherwise a disallowed
            // action is drawn at 40% alpha, and only an allowed one reacts to hover.
            int cor = a.tipo() == PlayerList.Acao.Tipo.FAVORITO && a.ligada() ? 0xFFD6463C
                    : !a.pode() ? Draw.alpha(corNormal, 0.4f) : em ? corMouse : corNormal;
            Retro.simbolo(gui, simb, x + 2, y + 2, cor);
            s.zone(a.id(), x, y, 11, 11, a.acao(), a.dica(), a.pode());
        }
        return x;
    }

    void cartao(GuiGraphics gui, Font font, int x0, int y0, int x1, int y1) {
        boolean lendo = s.importBusy();
        ImportResult carta = s.card;
        String erro = s.cardError;
        // The card shows while an import is running, or when there is a card or error and the
        // field is not blank. Clearing the field therefore hides a finished card or error.
        boolean mostra = (lendo || carta != null || erro != null)
                && (!s.field.m_94155_().isBlank() || lendo);
        // The list is told the card area on every frame, including frames where the card is
        // hidden.
        s.list.areaDoCartao(mostra, x0, y0, x1 - x0, y1 - y0);
        if (!mostra) return;
        int cabe = x1 - x0 - 10;
        // This no-op zone spans the whole card and is registered before the close and button
        // zones.
        s.zone("card_bg", x0, y0, x1 - x0, y1 - y0, () -> {}, null, true);
        gui.m_280509_(x0 + 2, y0 + 2, x1 + 2, y1 + 2, 0x60000000);
        // o cartão: caixa clara com pautas
        Retro.caixa(gui, x0, y0, x1, y1, 0xFFF0E8D0, 0xFFFFFAE8, 0xFFC6BA9C);
        // Ruled lines every 10 px, stopping 14 px above the bottom so the button row stays clear.
        for (int ly = y0 + 13; ly < y1 - 14; ly += 10) {
            gui.m_280509_(x0 + 4, ly, x1 - 4, ly + 1, 0xFFB0BED0);
        }
        if (lendo) {
            // The dot count cycles 0 to 3, moving one step every 350 ms.
            int n = (int) (System.currentTimeMillis() / 350L % 4);
            Retro.texto(gui, font, Retro.cortar(font, Component.m_237110_(
                    "braberix.player.reading", MusicSource.detect(s.cardUrlPending()).label).getString() + ".".repeat(n), cabe),
                    x0 + 5, y0 + 4, 0xFF28366F);
            return;
        }
        if (erro != null) {
            int ly = y0 + 4;
            for (FormattedCharSequence l2 : font.m_92923_(Component.m_237110_(
                    "braberix.player.import_failed", erro), cabe - 12)) {
                // The error wraps 12 px narrower to leave room for the close mark, and stops once
                // a line would start below y1-10.
                if (ly > y1 - 10) break;
                gui.m_280649_(font, l2, x0 + 5, ly, 0xFF961E1A, false);
                ly += 10;
            }
            Retro.simbolo(gui, 'x', x1 - 11, y0 + 3, 0xFF6E685C);
            // Closing empties the field, so the rule above hides the card on the next frame.
            s.zone("card_close", x1 - 13, y0 + 1, 11, 11, () -> s.field.m_94144_(""), null, true);
            return;
        }
        // Reaching here means no import is running, there is no error and mostra is true, so carta
        // is non-null.
        Retro.texto(gui, font, Retro.cortar(font, carta.title(), cabe), x0 + 5, y0 + 4, 0xFF28366F);
        String sub = carta.subtitle();
        if (carta.collection()) {
            // For example, total 0 with 12 items shows 12.
            String faixas = Component.m_237110_("braberix.player.tracks", Math.max(carta.total(),
                    carta.items().size())).getString();
            sub = sub.isEmpty() ? faixas : sub + " · " + faixas;
        } else if (!carta.items().isEmpty() && carta.items().get(0).hintMs() > 0) {
            String dur = PlayerScreen.fmt(carta.items().get(0).hintMs());
            sub = sub.isEmpty() ? dur : sub + " · " + dur;
        }
        Retro.texto(gui, font, Retro.cortar(font, sub, cabe), x0 + 5, y0 + 14, 0xFF6E685C);
        // dois botões lado a lado: tocar agora e guardar na fila
        boolean edit = s.canEditQueue();
        String tocar = Component.m_237115_("braberix.retro.tocar").getString();
        String guardar = Component.m_237115_("braberix.retro.guardar").getString();
        int bw = font.m_92895_(tocar) + 8;
        int bx = x0 + 5;
        // Hover highlighting and both zones depend on queue-edit permission.
        boolean emTocar = edit && dentro(s.mouseX, s.mouseY, bx, y1 - 14, bx + bw, y1 - 3);
        Retro.etiqueta(gui, font, bx, y1 - 14, tocar, emTocar ? 0xFFC83228 : 0xFFAA2822, bw);
        s.zone("card_play", bx, y1 - 14, bw, 11, () -> s.submitCard(1), null, edit);
        int gx = bx + bw + 3;
        int gw = font.m_92895_(guardar) + 8;
        boolean emGuardar = edit && dentro(s.mouseX, s.mouseY, gx, y1 - 14, gx + gw, y1 - 3);
        Retro.etiqueta(gui, font, gx, y1 - 14, guardar, emGuardar ? 0xFF3A3A40 : 0xFF141416, gw);
        s.zone("card_queue", gx, y1 - 14, gw, 11, () -> s.submitCard(2), null, edit);
    }

    /** Aviso passageiro: desce ao aparecer e some depois de 3,2 s. */
    void aviso(GuiGraphics gui, Font font, int y0) {
        if (s.toast == null) return;
        long desde = System.currentTimeMillis() - s.toastAt;
        // The toast is cleared here once it is older than 3.2 s.
        if (desde > 3200) { s.toast = null; return; }
        String texto = Retro.cortar(font, s.toast.getString(), 250);
        int tw = font.m_92895_(texto) + 10;
        int x = (W - tw) / 2;
        // The toast slides down into place over 160 ms. At 80 ms it is drawn 8×0.5 = 4 px above
        // y0.
        int y = y0 - Math.round(8f * (1f - Math.min(1f, desde / 160f)));
        gui.m_280509_(x + 1, y + 2, x + tw + 1, y + 13, 0x60000000);
        Retro.etiqueta(gui, font, x, y, texto, s.toastOk ? 0xFF141416 : 0xFFAA2822, tw);
    }

    /** Dica da zona sob o mouse, depois de 450 ms sobre ela. */
    void dica(GuiGraphics gui, Font font) {
        CbScreen.Zone zona = s.zoneAt(s.mouseX, s.mouseY);
        String id = zona == null ? "" : zona.id();
        // Any change of zone, including moving onto empty space, restarts the 450 ms wait.
        if (!id.equals(dicaDe)) { dicaDe = id; dicaDesde = System.currentTimeMillis(); }
        if (zona == null || zona.tip() == null || System.currentTimeMillis() - dicaDesde < 450) return;
        Component texto = zona.enabled() ? zona.tip() : Component.m_237115_(s.denyKey(zona.id()));
        int tw = font.m_92895_(texto.getString()) + 8;
        // The tooltip is centred on the cursor but clamped to 2 px from each side. With W=540 and
        // tw=60 it stays between 2 and 478.
        int tx = Math.max(2, Math.min(W - tw - 2, s.mouseX - tw / 2));
        // Near the bottom edge, the tooltip flips above the cursor.
        int ty = s.mouseY + 14 > H - 14 ? s.mouseY - 15 : s.mouseY + 12;
        gui.m_280168_().m_85836_();
        // The pose is pushed and moved to z 400 so the tooltip draws over everything else, then
        // popped at the end.
        gui.m_280168_().m_252880_(0, 0, 400);
        gui.m_280509_(tx + 1, ty + 1, tx + tw + 1, ty + 13, 0x60000000);
        Retro.caixa(gui, tx, ty, tx + tw, ty + 12, 0xFFF0E8D0, 0xFFFFFAE8, 0xFFC6BA9C);
        Retro.texto(gui, font, texto.getString(), tx + 4, ty + 2, 0xFF342212);
        gui.m_280168_().m_85849_();
    }
}
