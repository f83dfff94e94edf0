/*
 * Draws the settings pages for screen, sound, access and channels as boxed groups of rows, each
 * with a label on the left and a control on the right, laid out from GX/GW and starting at TOPO.
 * Edits to screen and sound values go into draft followed by mudou(), while wall, access, friend
 * and channel actions go through helper methods or server packets. Each slider adds a Barra to
 * barras as it is drawn, and the mouse handlers (pegarBarra, arrastou, rolouNosGrupos) hit-test
 * against those records. The list is only emptied by comecar(), so calling it before a redraw
 * keeps the list to that frame's sliders. barraPega holds the id of the slider being dragged until
 * the mouse button is released.
 */
package dev.braberix.client.gui.player;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.channel.Channel;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.net.C2SControl;
import dev.braberix.net.C2SWallOp;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.AudioMode;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.FitMode;
import dev.braberix.screen.RetroFilter;
import dev.braberix.screen.WallInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Base das telas de ajustes desenhadas em grupos: paginas de tela, som, acesso e canais,
 * com barras arrastaveis e listas rolaveis.
 */
abstract class AjustesEmGrupos extends AjustesProprios {

    /**
     * Height of one row in pixels; a group of n rows is n * 16 + 2 tall.
     */
    static final int LINHA = 16;
    /**
     * Both names refer to the single Mesa built in the constructor.
     */
    final Mesa mesa, m;
    /**
     * Horizontal extent shared by every group; controls are right-aligned against GX + GW - 8.
     */
    final int GX, GW;
    /**
     * TOPO is where every page starts drawing; FIM is the lower edge of the wheel-scroll hit areas
     * for the friend and channel lists.
     */
    final int TOPO, FIM;
    /** Chave da explicacao mostrada no modo de som espacial. */
    String chave3d = "braberix.pc.aj.s3d_desc";
    /** Se a pagina TELA ganha a linha da parede modular. */
    boolean linhaDaParede = true;

    /**
     * Where a slider was drawn and what it does: poe takes a 0..1 fraction from the pointer x, and
     * passo takes +1 or -1 from the wheel. Disabled sliders are still recorded, with pode false.
     */
    record Barra(String id, int x, int y, int w, boolean pode, Consumer<Float> poe, IntConsumer passo) {}
    /**
     * Records are added in drawing order, so where hit areas overlap, barraEm returns the earliest
     * one.
     */
    final List<Barra> barras = new ArrayList<>();
    /** Rolagem das listas de amigos e de canais. */
    int rolaAmigos, rolaCanais;
    /** Id da barra que o mouse esta puxando. */
    @Nullable String barraPega;

    /**
     * escuro and realce go to the Mesa, which supplies the dark or light palette and the accent
     * colour used throughout.
     */
    AjustesEmGrupos(ScreenBlockEntity be, int permissions, boolean viaRemote,
                    @Nullable Screen parent,
                    int w, int h, boolean escuro, int realce, int gx, int gw, int topo, int fim) {
        super(be, permissions, viaRemote, parent, w, h);
        this.m = this.mesa = new Mesa(this, escuro, realce);
        this.GX = gx;
        this.GW = gw;
        this.TOPO = topo;
        this.FIM = fim;
    }

    /**
     * Prefixes the key with "braberix.pc." and formats it with args, so t("aj.blocos", 32)
     * resolves the key braberix.pc.aj.blocos with 32 as its argument.
     */
    static String t(String chave, Object... args) {
        return Component.m_237110_("braberix.pc." + chave, args).getString();
    }

    /**
     * Clamps v to min..max, so entre(105, 5, 100) gives 100 and entre(0, 5, 100) gives 5.
     */
    static int entre(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    // ---------------- inicio ----------------

    /** Manda uma acao de controle ao servidor. */
    void controle(ControlAction acao) {
        // The packet carries the block position of this screen, and its third argument is always
        // 0L here.
        CBNetwork.sendToServer(new C2SControl(be.m_58899_(), acao, 0L));
    }

    /**
     * Empties the slider list and calls m_93674_(0) on both text fields.
     */
    void comecar() {
        barras.clear();
        campoAmigo.m_93674_(0);
        campoCanal.m_93674_(0);
    }

    // ---------------- as linhas de um grupo rolavel ----------------

    /** Um grupo encaixotado; devolve o y logo abaixo dele. */
    int grupo(GuiGraphics g, int y, int linhas) {
        // For example, 2 rows at y = 40 give a 34 px box with one separator at y = 56, and the
        // method returns 80, leaving a 6 px gap before the next group.
        Mesa.caixa(g, GX, y, GW, linhas * LINHA + 2, 4, mesa.grupo, mesa.fio);
        for (int i = 1; i < linhas; i++) g.m_280509_(GX + 8, y + i * LINHA, GX + GW - 8, y + i * LINHA + 1, mesa.fio);
        return y + linhas * LINHA + 8;
    }

    /**
     * The label sits 5 px below the row top and uses the dimmed colour when the control cannot be
     * changed.
     */
    void rotulo(GuiGraphics g, Font f, String nome, int y, boolean pode) {
        Mesa.texto(g, f, nome, GX + 8, y + 5, pode ? mesa.texto : mesa.apagado);
    }

    /** Uma linha deslizante de valor — guarda a sua posicao para a escuta de arraste achar. */
    void barra(GuiGraphics g, Font f, String id, String nome, int y, float parteCheia, String valor,
               boolean pode, Consumer<Float> poe, IntConsumer passo) {
        rotulo(g, f, nome, y, pode);
        // The track is 100 px wide and ends 56 px short of the right margin, which leaves room for
        // the value text; by is the vertical middle of the row.
        int x = GX + GW - 8 - 56 - 100, by = y + 8;
        // Stays highlighted while this slider is held, even with the pointer outside it, or while
        // the pointer is over a padded area around the track.
        boolean viva = pode && (id.equals(barraPega) || dentro(mouseX, mouseY, x - 4, by - 6, x + 104, by + 7));
        mesa.barrinha(g, x, by, 100, parteCheia, pode, viva);
        Mesa.direita(g, f, valor, GX + GW - 8, y + 5, pode ? mesa.fraco : mesa.apagado);
        // The record is added after drawing so that the mouse handlers can find this slider on
        // later events.
        barras.add(new Barra(id, x, by, 100, pode, poe, passo));
    }

    void abasDaLinha(GuiGraphics g, Font f, String id, String nome, int y, int largura, String[] nomes,
                     int escolhida, IntConsumer escolher, boolean pode) {
        rotulo(g, f, nome, y, pode);
        // The tab strip is right-aligned, so its left edge is GX + GW - 8 - largura.
        mesa.abas(g, f, id, GX + GW - 8 - largura, y + 2, largura, nomes, escolhida, escolher, pode, null);
    }

    void interruptorDaLinha(GuiGraphics g, Font f, String id, String nome, int y, boolean ligado, Runnable acao, boolean pode) {
        rotulo(g, f, nome, y, pode);
        // The 16 px toggle is right-aligned to the same margin as the other controls.
        mesa.interruptor(g, id, GX + GW - 8 - 16, y + 4, ligado, acao, pode);
    }

    // ---------------- Tela ----------------

    void parteTela(GuiGraphics g, Font f) {
        boolean edit = canEdit;
        int y = TOPO;
        // Brightness and opacity are stored as fractions and shown as whole percentages.
        int brilho = Math.round(draft.brightness * 100), opac = Math.round(draft.opacity * 100);
        int ve = draft.renderDistance;

        int y2 = grupo(g, y, 2);
        // The track fraction (brilho - 5) / 95 maps 5..100% onto 0..1. Dragging snaps to 20 steps
        // of 5%: p = 0.5 gives round(9.5) = 10, so 55%. The wheel moves 5% at a time, clamped to
        // 5..100.
        barra(g, f, "brilho", t("aj.brilho"), y + 1, (brilho - 5) / 95f, brilho + "%", edit,
            p -> { draft.brightness = (5 + Math.round(p * 19) * 5) / 100f; mudou(); },
            d -> { draft.brightness = entre(brilho + d * 5, 5, 100) / 100f; mudou(); });
        // Same mapping as brightness: 5..100% in steps of 5.
        barra(g, f, "opacidade", t("aj.opacidade"), y + 1 + LINHA, (opac - 5) / 95f, opac + "%", edit,
            p -> { draft.opacity = (5 + Math.round(p * 19) * 5) / 100f; mudou(); },
            d -> { draft.opacity = entre(opac + d * 5, 5, 100) / 100f; mudou(); });
        y = y2;

        y2 = grupo(g, y, 5);
        // The order of the names matches the FitMode indexes used by ordinal() and byIndex().
        String[] encaixes = {Component.m_237115_("braberix.fit.ajustar").getString(),
            Component.m_237115_("braberix.fit.preencher").getString(),
            Component.m_237115_("braberix.fit.esticar").getString()};
        abasDaLinha(g, f, "fit", t("aj.enquadrar"), y + 1, 180, encaixes, draft.fit.ordinal(),
            i -> { draft.fit = FitMode.byIndex(i); mudou(); }, edit);
        String[] filtros = {t("aj.filtro_nenhum"), "VHS", t("aj.filtro_antigo")};
        // Math.min caps the highlighted tab at the third one, so any filter ordinal above 2 shows
        // as the third tab.
        abasDaLinha(g, f, "filtro", t("aj.filtro"), y + 1 + LINHA, 180, filtros,
            Math.min(draft.retroFilter.ordinal(), 2),
            i -> { draft.retroFilter = RetroFilter.byIndex(i); mudou(); }, edit);
        interruptorDaLinha(g, f, "suave", Component.m_237115_("braberix.gui.smooth").getString(), y + 1 + LINHA * 2,
            draft.smooth, () -> { draft.smooth = !draft.smooth; mudou(); }, edit);
        interruptorDaLinha(g, f, "espelho_x", t("aj.espelhar_x"), y + 1 + LINHA * 3,
            draft.flipX, () -> { draft.flipX = !draft.flipX; mudou(); }, edit);
        interruptorDaLinha(g, f, "espelho_y", t("aj.espelhar_y"), y + 1 + LINHA * 4,
            draft.flipY, () -> { draft.flipY = !draft.flipY; mudou(); }, edit);
        y = y2;

        // The wall row appears only when the subclass allows it and the block type reports that it
        // can be part of a wall.
        boolean parede = linhaDaParede && be.type().wallable();
        // This is the last group on the page, so the y that grupo returns is not needed.
        grupo(g, y, parede ? 2 : 1);
        // Render distance runs from 16 to 128 blocks in steps of 4, with the fraction (ve - 16) /
        // 112. p = 1 gives 16 + 28 * 4 = 128, and the wheel changes it by 4 within the same range.
        barra(g, f, "ve", t("aj.ve"), y + 1, (ve - 16) / 112f, t("aj.blocos", ve), edit,
            p -> { draft.renderDistance = 16 + Math.round(p * 28) * 4; mudou(); },
            d -> { draft.renderDistance = entre(ve + d * 4, 16, 128); mudou(); });
        if (!parede) return;

        // ---- A parede modular ----
        WallInfo wi = be.wall();
        // When a wall exists, the label includes its column and row counts.
        rotulo(g, f, wi != null ? t("aj.parede_de", wi.cols(), wi.rows()) : t("aj.parede"), y + 1 + LINHA, true);
        String nome = t(wi != null ? "aj.parede_desfazer" : "aj.parede_formar");
        // The button is as wide as its text plus 14 px of padding, and it is right-aligned.
        int bw = f.m_92895_(nome) + 14;
        // Sem parede, pede para formar uma; com parede, pede para desfazer.
        mesa.botao(g, f, "parede", GX + GW - 8 - bw, y + 3 + LINHA, bw, nome, 0,
            () -> CBNetwork.sendToServer(new C2SWallOp(be.m_58899_(), wi == null)),
            wi == null ? Component.m_237115_("braberix.gui.wall.hint") : null, edit);
    }

    // ---------------- Som ----------------

    void parteSom(GuiGraphics g, Font f) {
        boolean edit = canEdit;
        int y = TOPO;
        // Volume is shown as 0..100%, and audioRange is measured in blocks.
        int vol = Math.round(draft.volume * 100), alc = draft.audioRange;
        int y2 = grupo(g, y, 2);
        // Volume snaps to 20 steps of 5% from 0: p = 0.33 gives round(6.6) = 7, so 35%. The wheel
        // moves 5% at a time, clamped to 0..100.
        barra(g, f, "volume", Component.m_237115_("braberix.gui.volume").getString(), y + 1, vol / 100f, vol + "%", edit,
            p -> { draft.volume = Math.round(p * 20) * 5 / 100f; mudou(); },
            d -> { draft.volume = entre(vol + d * 5, 0, 100) / 100f; mudou(); });
        interruptorDaLinha(g, f, "mudo", Component.m_237115_("braberix.gui.mute").getString(), y + 1 + LINHA,
            draft.muted, () -> { draft.muted = !draft.muted; mudou(); }, edit);
        y = y2;

        y2 = grupo(g, y, 3);
        boolean area = draft.zone.custom;
        // Choosing a tab calls areaDesenhada with true for the area tab, instead of writing to
        // draft here.
        abasDaLinha(g, f, "onde", t("aj.onde"), y + 1, 150, new String[]{t("aj.em_volta"), t("aj.numa_area")}, area ? 1 : 0,
            i -> areaDesenhada(i == 1), edit);
        // With a custom zone, the range row is only a dimmed label and a note, so no alcance Barra
        // is registered and neither dragging nor the wheel can reach it.
        if (area) {
            rotulo(g, f, t("aj.alcance"), y + 1 + LINHA, false);
            Mesa.direita(g, f, t("aj.pela_area"), GX + GW - 8, y + 6 + LINHA, mesa.fraco);
        } else {
            // Range runs from 2 to 96 blocks in steps of 2: p = 1 gives 2 + 47 * 2 = 96. The
            // fraction is (alc - 2) / 94, and the wheel changes it by 2.
            barra(g, f, "alcance", t("aj.alcance"), y + 1 + LINHA, (alc - 2) / 94f, t("aj.blocos", alc), edit,
                p -> { draft.audioRange = 2 + Math.round(p * 47) * 2; mudou(); },
                d -> { draft.audioRange = entre(alc + d * 2, 2, 96); mudou(); });
        }
        rotulo(g, f, Component.m_237115_("braberix.zone.title").getString(), y + 1 + LINHA * 2, true);
        String desenhar = t("aj.desenhar");
        int bw = f.m_92895_(desenhar) + 14;
        // The last argument is true here, so this button does not depend on canEdit.
        mesa.botao(g, f, "desenhar", GX + GW - 8 - bw, y + 3 + LINHA * 2, bw, desenhar, 0, this::abrirArea,
            Component.m_237115_("braberix.settings.zone_edit_tip"), true);
        y = y2;

        // ---- Saida ----
        boolean estereo = draft.audioMode == AudioMode.ESTEREO;
        // The output box is drawn with a fixed 42 px height instead of through grupo, because its
        // second part holds wrapped text, not a row.
        Mesa.caixa(g, GX, y, GW, 42, 4, mesa.grupo, mesa.fio);
        abasDaLinha(g, f, "saida", t("aj.saida"), y + 1, 150,
            new String[]{Component.m_237115_("braberix.audio.espacial").getString(),
                Component.m_237115_("braberix.audio.estereo").getString()}, estereo ? 1 : 0,
            i -> { draft.audioMode = AudioMode.byIndex(i); mudou(); }, edit);
        // The first description line is drawn at y + 19 and the second at y + 29; a third would
        // start at y + 39, which is past the y + 30 limit.
        int ly = y + LINHA + 3;
        // Mostra no maximo duas linhas da explicacao.
        for (FormattedCharSequence linha : f.m_92923_(
                Component.m_237115_(estereo ? "braberix.settings.stereo_desc" : chave3d), GW - 16)) {
            if (ly > y + LINHA + 14) break;
            g.m_280649_(f, linha, GX + 8, ly, mesa.fraco, false);
            ly += 10;
        }
    }

    // ---------------- Quem mexe ----------------

    void parteQuemMexe(GuiGraphics g, Font f) {
        int y = TOPO;
        // An empty owner name is shown as a dash.
        String dono = be.access().ownerName.isEmpty() ? "—" : be.access().ownerName;
        if (be.access().isOwner(me)) dono += " " + Component.m_237115_("braberix.settings.you").getString();
        // This ordinal selects both the highlighted tab and an entry of the three-element hint
        // array, so it has to be within 0..2.
        int modo = be.access().mode.ordinal();

        // ---- O dono e o modo de acesso ----
        Mesa.caixa(g, GX, y, GW, LINHA * 3, 4, mesa.grupo, mesa.fio);
        // Only the first row gets a separator; the access tabs and their hint line share the space
        // below it.
        g.m_280509_(GX + 8, y + LINHA, GX + GW - 8, y + LINHA + 1, mesa.fio);
        rotulo(g, f, t("aj.dono"), y + 1, true);
        Mesa.direita(g, f, Mesa.cortar(f, dono, 150), GX + GW - 8, y + 6, mesa.fraco);
        // The access tabs respond only when canManage is true.
        abasDaLinha(g, f, "acesso", t("aj.acesso"), y + 1 + LINHA, 186,
            new String[]{t("aj.todos"), t("aj.so_tocar"), t("aj.so_dono")}, modo, this::modoDeAcesso, canManage);
        Mesa.texto(g, f, Mesa.cortar(f, t(new String[]{"aj.todos_dica", "aj.so_tocar_dica", "aj.so_dono_dica"}[modo]), GW - 16),
            GX + 8, y + LINHA * 2 + 4, mesa.fraco);
        // Skips the three rows of the box plus an 8 px gap.
        y += LINHA * 3 + 8;

        // ---- Amigos, rolaveis como a lista de canais ----
        Mesa.texto(g, f, t("aj.amigos"), GX + 2, y, mesa.fraco);
        y += 11;
        // The entries are copied into a list so that rows can be taken by index; their order is
        // the map's iteration order.
        List<Map.Entry<UUID, String>> amigos = new ArrayList<>(be.access().trusted.entrySet());
        int vis = 4;
        // Keeps the scroll offset inside the list so that the last page is full: 6 friends with 4
        // visible allow offsets 0..2.
        rolaAmigos = entre(rolaAmigos, 0, Math.max(0, amigos.size() - vis));
        // Always at least one row, so an empty list still has a row for the "nobody" text.
        int linhas = Math.max(1, Math.min(vis, amigos.size()));
        // One extra row is added below the entries for the add field and button.
        Mesa.caixa(g, GX, y, GW, (linhas + 1) * LINHA + 2, 4, mesa.grupo, mesa.fio);
        // Runs up to linhas inclusive, so one separator also sits above the input row.
        for (int i = 1; i <= linhas; i++) g.m_280509_(GX + 8, y + i * LINHA, GX + GW - 8, y + i * LINHA + 1, mesa.fio);
        if (amigos.isEmpty()) Mesa.texto(g, f, t("aj.ninguem"), GX + 8, y + 5, mesa.apagado);
        for (int i = 0; i < linhas && i + rolaAmigos < amigos.size(); i++) {
            Map.Entry<UUID, String> e = amigos.get(i + rolaAmigos);
            int ly = y + 1 + i * LINHA;
            Mesa.glifo(g, Glifo.PESSOA, GX + 8, ly + 3, mesa.fraco);
            Mesa.texto(g, f, Mesa.cortar(f, e.getValue(), GW - 50), GX + 22, ly + 5, mesa.texto);
            // The UUID is captured for the remove action, while the button id uses only the
            // visible row index.
            UUID id = e.getKey();
            mesa.botaoGlifo(g, "tirar_" + i, Glifo.FECHAR, GX + GW - 19, ly + 3,
                    () -> tirarAmigo(id), Component.m_237115_("braberix.gui.remove"), canManage, false, mesa.fraco);
        }
        // The counter sits above the box; at offset 2 with 6 friends it reads "3–6 / 6".
        if (amigos.size() > vis) Mesa.direita(g, f,
                (rolaAmigos + 1) + "–" + (rolaAmigos + linhas) + " / " + amigos.size(), GX + GW - 2, y - 11, mesa.apagado);
        int ly = y + 1 + linhas * LINHA;
        String por = Component.m_237115_("braberix.gui.add").getString();
        int bw = f.m_92895_(por) + 14;
        // The field leaves room for the button plus a 4 px gap, and it is drawn focused when
        // campoAmigo reports focus.
        mesa.campo(g, GX + 6, ly + 1, GW - 12 - bw - 4, 13, campoAmigo.m_93696_());
        campoDeTexto(g, campoAmigo, GX + 11, ly + 4, GW - 12 - bw - 14, t("aj.amigo_dica"),
            canManage ? mesa.texto : mesa.apagado, mesa.apagado);
        // Adding is enabled only with manage permission and non-blank text.
        mesa.botao(g, f, "por_amigo", GX + GW - 6 - bw, ly + 2, bw, por, 1, this::porAmigo, null,
            canManage && !campoAmigo.m_94155_().isBlank());
    }

    // ---------------- Canais ----------------

    void parteCanais(GuiGraphics g, Font f) {
        Channel cur = canal();
        List<Channel> lista = canais();
        boolean sintonizado = !be.channelId().isEmpty();
        // Switching to the previous or next channel needs control permission while tuned to a
        // channel, and edit permission otherwise.
        boolean zapOk = sintonizado ? canControl : canEdit;

        // ---- Em que canal esta ----
        int y = TOPO;
        Mesa.caixa(g, GX, y, GW, LINHA + 2, 4, mesa.grupo, mesa.fio);
        Mesa.glifo(g, Glifo.TRANSMITIR, GX + 8, y + 4, sintonizado ? mesa.realce : mesa.apagado);
        // Shows the channel name, a missing-channel text when the stored id matches no known
        // channel, or the off-channel text.
        String onde = cur != null ? cur.name
                : sintonizado ? Component.m_237115_("braberix.gui.source.channel_missing").getString()
                : t("aj.fora_de_canal");
        // Os botoes ficam a direita; so o nome e cortado para caber no que sobra.
        String sair = t("aj.sair");
        int sw = f.m_92895_(sair) + 14;
        int rx = GX + GW - 8;
        // The leave button exists only while tuned, and it pushes the zap arrows 6 px further left
        // of its width.
        if (sintonizado) {
            mesa.botao(g, f, "sair", rx - sw, y + 3, sw, sair, 0, this::sairDoCanal, null, canEdit);
            rx -= sw + 6;
        }
        // Next sits 9 px and previous 23 px left of rx; both are disabled when there are no
        // channels.
        mesa.botaoGlifo(g, "zap_next", Glifo.SEGUIR, rx - 9, y + 5,
            () -> zap(1), Component.m_237115_("braberix.gui.zap_next"), zapOk && !lista.isEmpty(), false, mesa.texto);
        mesa.botaoGlifo(g, "zap_prev", Glifo.VOLTAR, rx - 23, y + 5,
            () -> zap(-1), Component.m_237115_("braberix.gui.zap_prev"), zapOk && !lista.isEmpty(), false, mesa.texto);
        // The name is clipped to the space between its start at GX + 22 and 30 px before rx.
        Mesa.negrito(g, f, Mesa.cortarNegrito(f, onde, rx - 30 - (GX + 22)), GX + 22, y + 6,
            sintonizado ? mesa.texto : mesa.fraco);
        // Skips the 18 px header box plus a gap.
        y += LINHA + 10;

        // ---- A lista de canais ----
        Mesa.texto(g, f, t("aj.todos_os_canais"), GX + 2, y, mesa.fraco);
        y += 11;
        int vis = 4;
        // Same scroll clamp as the friend list, but this box has no extra input row.
        rolaCanais = entre(rolaCanais, 0, Math.max(0, lista.size() - vis));
        int linhas = Math.max(1, Math.min(vis, lista.size()));
        Mesa.caixa(g, GX, y, GW, linhas * LINHA + 2, 4, mesa.grupo, mesa.fio);
        if (lista.isEmpty()) Mesa.texto(g, f, Mesa.cortar(f, t("aj.sem_canais"), GW - 16), GX + 8, y + 5, mesa.apagado);
        for (int i = 0; i < linhas && i + rolaCanais < lista.size(); i++) {
            Channel c = lista.get(i + rolaCanais);
            // The channel this screen is tuned to gets the accent background and a check mark.
            boolean este = c.id.equals(be.channelId());
            int ly = y + 1 + i * LINHA;
            String id = c.id;
            // A linha inteira e clicavel e sintoniza o canal.
            float alfa = mesa.zona("canal_" + i, GX + 1, ly, GX + GW - 1, ly + LINHA,
                    () -> { if (!este) sintonizar(id); }, null, canEdit);
            // The current channel is tinted with the accent at 0.30 alpha on dark or 0.16 on
            // light; other rows get a faint hover tint scaled by alfa, skipped below 0.01.
            if (este) Mesa.redondo(g, GX + 2, ly + 1, GW - 4, LINHA - 2, 3,
                    Draw.alpha(mesa.realce, mesa.escuro ? 0.30f : 0.16f));
            else if (alfa > 0.01f) Mesa.redondo(g, GX + 2, ly + 1, GW - 4, LINHA - 2, 3,
                    Draw.alpha(mesa.escuro ? 0xFFFFFFFF : 0xFF000000, 0.06f * alfa));
            // Draws a separator above every row but the first.
            if (i > 0) g.m_280509_(GX + 8, ly, GX + GW - 8, ly + 1, mesa.fio);
            if (este) Mesa.glifo(g, Glifo.CHECK, GX + 8, ly + 3, mesa.realce);
            String itens = Component.m_237110_("braberix.gui.channel.items", c.program.size()).getString();
            // The name is cut to what is left after the item-count text and 40 px of icons and
            // margins.
            Mesa.texto(g, f, Mesa.cortar(f, c.name, GW - 40 - f.m_92895_(itens)), GX + 22, ly + 5,
                canEdit ? mesa.texto : mesa.apagado);
            Mesa.direita(g, f, itens, GX + GW - 8, ly + 5, mesa.fraco);
        }
        if (lista.size() > vis) Mesa.direita(g, f,
                (rolaCanais + 1) + "–" + (rolaCanais + linhas) + " / " + lista.size(), GX + GW - 2, y - 11, mesa.apagado);
        y += linhas * LINHA + 10;

        // ---- Criar, e ferragens do canal em foco ----
        boolean manda = mandaNoCanal(cur);
        // The box has 1 row for creating a channel, plus 2 when the user controls the focused
        // channel. The branch below uses cur, so mandaNoCanal must be false when cur is null.
        int blocos = 1 + (manda ? 2 : 0);
        Mesa.caixa(g, GX, y, GW, blocos * LINHA + 2, 4, mesa.grupo, mesa.fio);
        String criar = t("aj.criar");
        int bw = f.m_92895_(criar) + 14;
        mesa.campo(g, GX + 6, y + 2, GW - 12 - bw - 4, 13, campoCanal.m_93696_());
        campoDeTexto(g, campoCanal, GX + 11, y + 5, GW - 12 - bw - 14, t("aj.canal_dica"),
            canEdit ? mesa.texto : mesa.apagado, mesa.apagado);
        mesa.botao(g, f, "criar", GX + GW - 6 - bw, y + 3, bw, criar, 1, this::criarCanal, null,
            canEdit && !campoCanal.m_94155_().isBlank());
        if (manda) {
            g.m_280509_(GX + 8, y + LINHA, GX + GW - 8, y + LINHA + 1, mesa.fio);
            g.m_280509_(GX + 8, y + LINHA * 2, GX + GW - 8, y + LINHA * 2 + 1, mesa.fio);
            abasDaLinha(g, f, "canal_modo", t("aj.acesso"), y + 1 + LINHA, 186,
                new String[]{t("aj.todos"), t("aj.so_tocar"), t("aj.so_dono")}, cur.mode.ordinal(),
                i -> modoDoCanal(cur, i), true);
            rotulo(g, f, t("aj.seu_canal"), y + 1 + LINHA * 2, true);
            // Enquanto armado, o botao pede confirmacao antes de apagar.
            boolean armado = System.currentTimeMillis() < apagarArmadoAte;
            String apagar = t(armado ? "certeza" : "aj.apagar");
            int aw = f.m_92895_(apagar) + 14;
            mesa.botao(g, f, "apagar", GX + GW - 8 - aw, y + 3 + LINHA * 2, aw, apagar, 2,
                () -> apagarCanal(cur), null, true);
        }
    }

    // ---------------- A escuta de arraste das paginas ----------------

    @Nullable
    Barra barraEm(double mx, double my) {
        // The hit area reaches 5 px beyond each end of the track and from 7 px above to 8 px below
        // its middle, and disabled sliders are skipped.
        for (Barra b : barras) {
            if (b.pode() && dentro(mx, my, b.x() - 5, b.y() - 7, b.x() + b.w() + 5, b.y() + 8)) return b;
        }
        return null;
    }

    /** Pega a barra sob o clique e ja reposiciona pelo lugar do clique. */
    boolean pegarBarra(double mx, double my) {
        // A click with no drag still sets the value, because poe is called at once with the click
        // position.
        Barra b = barraEm(mx, my);
        if (b == null) return false;
        barraPega = b.id();
        arrastando = true;
        b.poe().accept(Mesa.parteNaBarrinha(mx, b.x(), b.w()));
        som("barra");
        return true;
    }

    /** Move a barra pega conforme o arraste. */
    @Override
    boolean arrastou(double mx, double my) {
        // Returns false when no slider is held, so the drag is not claimed.
        if (barraPega == null) return false;
        // Matches by id, because the Barra records are rebuilt on each draw while barraPega keeps
        // only the id.
        for (Barra b : barras) {
            if (b.id().equals(barraPega)) b.poe().accept(Mesa.parteNaBarrinha(mx, b.x(), b.w()));
        }
        return true;
    }

    /**
     * Runs on mouse release and clears the held slider before the inherited handling.
     */
    @Override
    public boolean m_6348_(double mx, double my, int botao) {
        // Soltar o rato larga a barra — para o proximo clique nao herdar um arraste fantasma.
        barraPega = null;
        return super.m_6348_(mx, my, botao);
    }

    /** A roda do mouse: barras ganham um passo, e as listas rolam. */
    boolean rolouNosGrupos(double mx, double my, double delta, boolean amigos, boolean canais) {
        // A slider under the pointer takes priority over list scrolling; a positive delta steps it
        // up by one.
        Barra b = barraEm(mx, my);
        if (b != null) { b.passo().accept(delta > 0 ? 1 : -1); return true; }
        // The friend-list area starts 48 px below TOPO, past the owner and access box, and ends at
        // FIM. A positive delta lowers the offset, and the next draw clamps it.
        if (amigos && dentro(mx, my, GX, TOPO + LINHA * 3, GX + GW, FIM)) {
            rolaAmigos -= (int) Math.signum(delta); return true;
        }
        // The channel-list area starts 28 px below TOPO, past the current-channel header box and
        // its gap.
        if (canais && dentro(mx, my, GX, TOPO + 28, GX + GW, FIM)) {
            rolaCanais -= (int) Math.signum(delta); return true;
        }
        return false;
    }
}
