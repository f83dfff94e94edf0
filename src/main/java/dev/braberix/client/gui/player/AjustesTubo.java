/*
 * Builds and draws a tube-television settings screen: a four-part menu inside the tube window,
 * channel and volume knobs in a right column and a VCR strip underneath. Each frame, desenhar
 * draws the tube picture and then calls menu, which rebuilds the row list for the current part
 * through montar, so every row's value and callbacks reflect the latest draft and block entity
 * state. Rows are Linha records whose callbacks either edit the inherited draft and call mudou, or
 * send packets to the server. The mouse, wheel and key handlers act on the list built in the last
 * frame, so item, rolagem and barraPega are indices into that list and are re-clamped before use.
 */
package dev.braberix.client.gui.player;

import dev.braberix.CBSons;
import dev.braberix.BrabeRix;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.channel.Channel;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.render.NoiseTexture;
import dev.braberix.item.TapeItem;
import dev.braberix.net.C2SControl;
import dev.braberix.net.C2STapeOp;
import dev.braberix.net.C2SWallOp;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.AudioMode;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.FitMode;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.RepeatMode;
import dev.braberix.screen.RetroFilter;
import dev.braberix.screen.WallInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Ajustes da TV de tubo: o menu desenhado dentro do tubo (partes à
 * esquerda, linhas à direita), os knobs de canal e volume na coluna
 * direita e o videocassete embaixo.
 */
public final class AjustesTubo extends AjustesRetro {

    /**
     * Background texture, drawn at full size W×H from texture coordinates 0,0 in desenhar.
     */
    private static final ResourceLocation FUNDO =
            BrabeRix.id("textures/gui/retro/tubo_menu.png");
    /**
     * W and H are both the menu size passed to the superclass and the texture size of FUNDO.
     */
    private static final int W = 366;
    private static final int H = 254;

    // a janela do tubo, em coordenadas do menu
    private static final int TX0 = 24, TY0 = 18;
    /**
     * The tube window spans 244×172 (TX1−TX0 by TY1−TY0); tubo fits the picture inside it and the
     * menu text sits over it.
     */
    private static final int TX1 = 268, TY1 = 190;
    /**
     * Centres and radii of the two knobs; the mouse tests in apertou and coluna use a radius of 16
     * (17 for the wheel) around the volume centre, not VOL_R.
     */
    private static final int COL_X = 313, CANAL_Y = 46,
            CANAL_R = 16, VOL_Y = 92, VOL_R = 13;

    // colunas e linhas do menu
    private static final int PARTES_X = 38, ITENS_X = 112,
            BARRA_X = 184, FIM_X = 256, LINHA_Y = 50, PASSO = 14, LINHAS = 8;
    /**
     * Colours in ARGB with full alpha; APAGADO marks rows the player may not change, TRACO the
     * empty bar cells.
     */
    private static final int BRANCO = 0xfff0f0f0, SOMBRA = 0xff000000,
            APAGADO = 0xff8c96c8, TRACO = 0xff143c5a, CORPO_VCR = 0xff1c1c20;

    /** Partes do menu — só as abas com coisas dentro. */
    private static final String[] PARTES = {"mn.imagem", "mn.som", "aj.quem", "aj.canal"};

    /**
     * Index into PARTES; montar maps 0 to image, 1 to sound, 2 to access and anything else to
     * channel, and irParaParte keeps it in 0..3.
     */
    private int parte;
    /**
     * Selected row, an index into linhas; menu clamps it every frame and moves it off TEXTO rows.
     */
    private int item;
    /**
     * First visible row; at most LINHAS rows are drawn from here, and menu adjusts it so item
     * stays in view.
     */
    private int rolagem;

    /**
     * TEXTO rows are never selectable: proximo skips them, menu gives them no click zone and never
     * highlights them.
     */
    private enum Tipo { BARRA, ESCOLHA, ACAO, TEXTO, CAMPO }

    /** Uma linha: label, valor e, na barra, a fração preenchida. */
    private record Linha(String id, String rotulo, Tipo tipo, String valor, float barra,
            boolean pode, @Nullable IntConsumer muda, @Nullable Consumer<Float> poe,
            @Nullable Runnable faz, @Nullable EditBox campo) {}

    /**
     * Rebuilt by menu on every frame; the input handlers index into whatever the last frame left
     * here.
     */
    private List<Linha> linhas = List.of();

    /** Barra sendo arrastada. */
    private int barraPega = -1;
    /** O knob de volume está sendo girado. */
    private boolean girandoVolume;
    /** Posição do mouse no último quadro (detecção de movimento). */
    private int mouseAntesX = -1, mouseAntesY = -1;
    /** Posição animada do knob de CANAL. */
    private float canalPos = -1f;
    /**
     * Zero until the first frame, which makes that frame's dt zero so the channel knob does not
     * jump.
     */
    private long ultimoQuadro;
    /** Botão apertado no VCR (breve afundar). */
    private String apertada = "";
    /**
     * Time of the last press recorded by som; videocassete keeps that key sunk for 160 ms after
     * it.
     */
    private long apertadaEm;

    /**
     * Permissions and the remote flag are passed straight to the superclass together with this
     * menu's fixed size.
     */
    public AjustesTubo(ScreenBlockEntity be, int permissions, boolean viaRemote,
            @Nullable Screen parent) {
        super(be, permissions, viaRemote, parent, W, H);
    }

    /** Nova instância desta tela, mantendo a parte e o item escolhidos. */
    @Override
    AjustesRetro outra() {
        // Copies the chosen part and row but not rolagem, because menu recomputes the scroll from
        // item on the next frame.
        AjustesTubo a = new AjustesTubo(be, permissions, viaRemote, parent);
        a.parte = parte;
        a.item = item;
        return a;
    }

    /** O aviso aparece no rodapé do menu. */
    @Override
    boolean avisoNaTela() { return true; }

    // --- construção da lista --------------------------------------------------

    private static Linha barra(String id, String rotulo, String valor, float parte, boolean pode,
            IntConsumer muda, Consumer<Float> poe) {
        // The fraction is clamped to 0..1, so the ten-cell bar drawn in menu never shows fewer
        // than zero or more than ten cells.
        return new Linha(id, rotulo, Tipo.BARRA, valor, Math.max(0f, Math.min(1f, parte)),
                pode, muda, poe, null, null);
    }

    /**
     * The muda callback receives a direction, −1 or +1, from keys, clicks or the wheel.
     */
    private static Linha escolha(String id, String rotulo, String valor, boolean pode, IntConsumer muda) {
        return new Linha(id, rotulo, Tipo.ESCOLHA, valor, 0f, pode, muda, null, null, null);
    }

    /**
     * Actions carry only faz; mudar runs it only for a forward step, clicou runs it on any click.
     */
    private static Linha acao(String id, String rotulo, String valor, boolean pode, Runnable faz) {
        return new Linha(id, rotulo, Tipo.ACAO, valor, 0f, pode, null, null, faz, null);
    }

    /**
     * Text rows get an empty id and pode true, so they are drawn white and never greyed out.
     */
    private static Linha texto(String rotulo, String valor) {
        return new Linha("", rotulo, Tipo.TEXTO, valor, 0f, true, null, null, null, null);
    }

    /**
     * Field rows carry the EditBox; selecting one forward or clicking it focuses the box.
     */
    private static Linha campo(String id, String rotulo, EditBox campo, boolean pode) {
        return new Linha(id, rotulo, Tipo.CAMPO, "", 0f, pode, null, null, null, campo);
    }

    /**
     * Clamps v into min..max; if min were larger than max the result is min, which is why callers
     * pass Math.max(0, n − 1) as the upper bound.
     */
    private static int entre(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Locale.ROOT keeps upper-casing independent of the player's default locale.
     */
    private static String maiusculas(String s) {
        return s.toUpperCase(Locale.ROOT);
    }

    /**
     * Builds a fresh list each time, so a row's label, value and the values captured by its
     * lambdas are those of the moment of building.
     */
    private List<Linha> montar() {
        List<Linha> l = new ArrayList<>();
        switch (parte) {
            case 0 -> parteImagem(l);
            case 1 -> parteSom(l);
            case 2 -> parteQuemMexe(l);
            default -> parteCanal(l);
        }
        return l;
    }

    private void parteImagem(List<Linha> l) {
        boolean edit = canEdit;
        // Draft values are fractions; the menu shows and steps them as whole percentages.
        int brilho = Math.round(draft.brightness * 100f);
        int opac = Math.round(draft.opacity * 100f);
        // The bar maps 5..100 onto 0..1: brightness 50 gives 45/95 ≈ 0.47. Keys step by 5 clamped
        // to 5..100; dragging snaps to 20 steps, so p = 0.5 gives round(9.5) = 10 and 5 + 50 =
        // 55%.
        l.add(barra("brilho", t("mn.brilho"), String.valueOf(brilho),
                (brilho - 5) / 95f, edit,
                d -> { draft.brightness = entre(brilho + 5 * d, 5, 100) / 100f; mudou(); },
                p -> { draft.brightness = (5 + Math.round(p * 19) * 5) / 100f; mudou(); }));
        // Same 5..100 scale and 5-point steps as brightness, applied to opacity.
        l.add(barra("opacidade", t("mn.opacidade"), String.valueOf(opac),
                (opac - 5) / 95f, edit,
                d -> { draft.opacity = entre(opac + 5 * d, 5, 100) / 100f; mudou(); },
                p -> { draft.opacity = (5 + Math.round(p * 19) * 5) / 100f; mudou(); }));
        // The value is the translated fit name in capitals; floorMod wraps the cycle, so stepping
        // back from the first mode lands on the last.
        l.add(escolha("enquadrar", t("mn.enquadrar"),
                maiusculas(Component.m_237115_("braberix.fit." + draft.fit.name().toLowerCase(Locale.ROOT)).getString()),
                edit, d -> { draft.fit = FitMode.byIndex(Math.floorMod(draft.fit.ordinal() + d, FitMode.values().length)); mudou(); }));
        // Three labels for the filter; any ordinal past the last label is shown with the last one.
        String[] filtros = {t("mn.sem"), "VHS", t("mn.antigo")};
        l.add(escolha("filtro", t("mn.filtro"), filtros[Math.min(draft.retroFilter.ordinal(), filtros.length - 1)],
                edit, d -> { draft.retroFilter = RetroFilter.byIndex(
                        Math.floorMod(draft.retroFilter.ordinal() + d, RetroFilter.values().length)); mudou(); }));
        // Either direction just inverts the smoothing flag.
        l.add(escolha("suavizar", t("mn.suavizar"), t(draft.smooth ? "mn.ligado" : "mn.desligado"), edit,
                d -> { draft.smooth = !draft.smooth; mudou(); }));
        // Packs both flips into two bits: 1 for flipX, 2 for flipY, so 3 means both and indexes
        // the "both" label. Stepping forward from 3 wraps to 0 and clears both flips.
        int esp = (draft.flipX ? 1 : 0) | (draft.flipY ? 2 : 0);
        String[] espelhos = {t("mn.nao"), t("mn.esp_lado"), t("mn.esp_alto"), t("mn.esp_dois")};
        l.add(escolha("espelhar", t("mn.espelhar"), espelhos[esp], edit, d -> {
            int n = Math.floorMod(esp + d, 4);
            draft.flipX = (n & 1) != 0;
            draft.flipY = (n & 2) != 0;
            mudou();
        }));
        // Render distance runs 16..128 in steps of 4, 28 steps in all: keys add ±4, dragging p =
        // 0.25 gives 16 + 7·4 = 44.
        int ve = draft.renderDistance;
        l.add(barra("ve", t("mn.ve"), String.valueOf(ve), (ve - 16) / 112f, edit,
                d -> { draft.renderDistance = entre(ve + 4 * d, 16, 128); mudou(); },
                p -> { draft.renderDistance = 16 + Math.round(p * 28) * 4; mudou(); }));
        // Parede: forma ou desfaz.
        WallInfo wi = be.wall();
        // Label and value depend on whether the block entity has a wall: with one it offers
        // undoing and shows cols×rows, without one it offers forming. The packet's flag is true
        // only when no wall exists.
        l.add(acao("parede", t(wi != null ? "mn.desfazer_parede" : "mn.formar_parede"),
                wi != null ? wi.cols() + "×" + wi.rows() : "", edit,
                () -> CBNetwork.sendToServer(new C2SWallOp(be.m_58899_(), wi == null))));
    }

    private void parteSom(List<Linha> l) {
        boolean edit = canEdit;
        int vol = Math.round(draft.volume * 100f);
        // Volume bar on 0..100 in steps of 5; both the key step and the drag go through volume,
        // which clamps.
        l.add(barra("volume", t("volume"), String.valueOf(vol), vol / 100f, edit,
                d -> volume(vol + 5 * d), p -> volume(Math.round(p * 20) * 5)));
        // Either direction toggles mute; coluna draws a muted knob at its zero position.
        l.add(escolha("mudo", t("aj.mudo"), t(draft.muted ? "mn.sim" : "mn.nao"), edit,
                d -> { draft.muted = !draft.muted; mudou(); }));
        // Com a área desenhada, o alcance em volta não se aplica.
        boolean area = draft.zone.custom;
        // Captured before building so the lambdas below step from the value shown on this frame.
        int alc = draft.audioRange;
        // With a custom zone the range row becomes plain text, which the player cannot select or
        // change.
        if (area) {
            l.add(texto(t("aj.ouve"), t("aj.na_area")));
        } else {
            // Range runs 2..96 in steps of 2, 47 steps: the bar fraction is (alc − 2)/94, and p =
            // 0.5 gives round(23.5) = 24, so 2 + 48 = 50.
            l.add(barra("alcance", t("aj.ouve"), String.valueOf(alc), (alc - 2) / 94f, edit,
                    d -> { draft.audioRange = entre(alc + 2 * d, 2, 96); mudou(); },
                    p -> { draft.audioRange = 2 + Math.round(p * 47) * 2; mudou(); }));
        }
        // Either direction asks areaDesenhada for the opposite of the current custom flag.
        l.add(escolha("onde", t("aj.onde"), t(area ? "aj.numa_area" : "aj.em_volta"), edit,
                d -> areaDesenhada(!draft.zone.custom)));
        // Always enabled, unlike the rows around it, so the zone drawing can be opened without
        // edit rights.
        l.add(acao("desenhar", t("aj.desenhar"), "", true, this::abrirArea));
        // Two-way toggle: any mode other than ESTEREO shows as the s3d label and switches back to
        // ESTEREO.
        l.add(escolha("saida", t("aj.saida"),
                t(draft.audioMode == AudioMode.ESTEREO ? "aj.estereo" : "aj.s3d"), edit,
                d -> { draft.audioMode = draft.audioMode == AudioMode.ESTEREO ? AudioMode.ESPACIAL
                        : AudioMode.ESTEREO; mudou(); }));
    }

    /**
     * Every volume change goes through here, so keys, bar, knob and wheel all end within 0..100
     * before mudou.
     */
    private void volume(int v) {
        draft.volume = entre(v, 0, 100) / 100f;
        mudou();
    }

    private void parteQuemMexe(List<Linha> l) {
        // An empty owner name shows as a dash; the viewer's own ownership adds the translated
        // "you" text after it.
        String dono = be.access().ownerName.isEmpty() ? "—" : be.access().ownerName;
        if (be.access().isOwner(me)) {
            dono += " " + Component.m_237115_("braberix.settings.you").getString();
        }
        l.add(texto(t("aj.dono"), dono));
        String[] modos = {t("aj.todos"), t("aj.so_tocar"), t("aj.so_dono")};
        // The access mode ordinal indexes the three labels; stepping wraps with floorMod over
        // those three.
        int modo = be.access().mode.ordinal();
        l.add(escolha("acesso", t("mn.pode"), modos[modo], canManage,
                d -> modoDeAcesso(Math.floorMod(modo + d, modos.length))));
        // The friend field and the remove rows depend on canManage rather than canEdit.
        l.add(campo("amigo", t("mn.amigo"), campoAmigo, canManage));
        List<Map.Entry<UUID, String>> amigos = new ArrayList<>(be.access().trusted.entrySet());
        // With no trusted players a placeholder text row is added; otherwise each entry gets a
        // remove action.
        if (amigos.isEmpty()) {
            l.add(texto(t("mn.amigos"), t("mn.ninguem")));
        }
        for (int i = 0; i < amigos.size(); i++) {
            // The UUID is captured per row, so a click removes that player even though the row id
            // only carries the index.
            UUID id = amigos.get(i).getKey();
            l.add(acao("tirar_" + i, amigos.get(i).getValue(), t("mn.tirar"), canManage,
                    () -> tirarAmigo(id)));
        }
    }

    /** Canal sintonizado, criação de canal e, para quem manda nele, acesso e apagar. */
    private void parteCanal(List<Linha> l) {
        Channel cur = canal();
        List<Channel> lista = canais();
        boolean sintonizado = !be.channelId().isEmpty();
        // achado is the 1-based position of the tuned channel in the list, 0 when it is absent; if
        // several ids matched, the last wins.
        int achado = 0;
        for (int i = 0; i < lista.size(); i++) {
            if (lista.get(i).id.equals(be.channelId())) {
                achado = i + 1;
            }
        }
        int qual = achado;
        // Without a resolved channel, the name is "?" when an id is still tuned and the "none"
        // label otherwise.
        String nome = cur != null ? cur.name
                : (sintonizado ? "?" : t("mn.nenhum"));
        // Cycles over positions 0..size, where 0 means leaving the channel. With three channels
        // and the second tuned (qual 2), +1 gives 3 and tunes the third; +1 again gives 0 and
        // calls sairDoCanal. Disabled when the list is empty.
        l.add(escolha("canal", t("aj.canal"), nome, canEdit && !lista.isEmpty(),
                d -> {
                    int n = Math.floorMod(qual + d, lista.size() + 1);
                    if (n == 0) {
                        sairDoCanal();
                    } else {
                        sintonizar(lista.get(n - 1).id);
                    }
                }));
        // Shows the current channel's item count through a plural-aware translation; with no
        // channel and no list, a single notice row instead.
        if (cur != null) {
            l.add(texto(t("mn.no_canal"), maiusculas(Component.m_237110_(
                    "braberix.gui.channel.items", cur.program.size()).getString())));
        } else if (lista.isEmpty()) {
            l.add(texto(t("mn.sem_canais"), ""));
        }
        l.add(campo("canal_novo", t("mn.canal_novo"), campoCanal, canEdit));
        // Mode and delete rows appear only when mandaNoCanal accepts cur, and their lambdas use
        // that same cur.
        if (mandaNoCanal(cur)) {
            String[] modos = {t("aj.todos"), t("aj.so_tocar"), t("aj.so_dono")};
            l.add(escolha("canal_modo", t("mn.mexe_nele"), modos[cur.mode.ordinal()], true,
                    d -> modoDoCanal(cur, Math.floorMod(cur.mode.ordinal() + d, modos.length))));
            // While the current time is before apagarArmadoAte the delete row shows the "certeza"
            // confirmation label.
            boolean armado = System.currentTimeMillis() < apagarArmadoAte;
            l.add(acao("apagar", t("mn.apagar"), armado ? t("certeza") : "", true,
                    () -> apagarCanal(cur)));
        }
    }

    // --- desenho ---------------------------------------------------------------

    @Override
    void desenhar(GuiGraphics g) {
        Font f = f_96547_;
        long agora = System.currentTimeMillis();
        // dt in seconds, capped at 0.1 so a long stall moves the channel knob by at most one tenth
        // of a second's easing.
        float dt = ultimoQuadro == 0 ? 0f : Math.min(0.1f, (agora - ultimoQuadro) / 1000f);
        ultimoQuadro = agora;

        g.m_280163_(FUNDO, 0, 0, 0f, 0f, W, H, W, H);

        // Read once per frame and passed to tubo, coluna and videocassete so all three agree.
        boolean ligado = be.isOn();
        MediaProgram prog = rt.program();
        // Both edit boxes get width 0 here; campoNaTela sets the real width again only for a field
        // whose row is drawn this frame.
        campoAmigo.m_93674_(0);
        campoCanal.m_93674_(0);

        // Drawing order matters: the tube picture and glass first, then the menu over it, then the
        // knobs and the VCR strip.
        tubo(g, ligado);
        menu(g, f, prog, agora);
        coluna(g, f, prog, ligado, dt);
        videocassete(g, f, ligado, agora);
        // Stored after menu has compared the mouse with the previous frame, so mexeu reflects
        // movement between frames.
        mouseAntesX = mouseX;
        mouseAntesY = mouseY;
    }

    /** A cena na janela do tubo; estática quando ligado sem imagem,
     *  fundo escuro quando desligado. */
    private void tubo(GuiGraphics g, boolean ligado) {
        // Content is fetched only when the set is on, so a powered-off set always falls through to
        // the dark fill.
        int w = TX1 - TX0, h = TY1 - TY0;
        ScreenRuntime.Content content = ligado ? rt.content() : null;
        if (content != null) {
            // Fits the picture inside the window keeping its aspect: 1920×1080 gives ta ≈ 1.78, bw
            // 244, bh ≈ 137, under 172, so it is centred with about 17.5 px above and below.
            // Math.max(1, …) avoids dividing by a zero height.
            float ta = (float) content.width() / Math.max(1, content.height());
            float bw = w, bh = bw / ta;
            if (bh > h) {
                bh = h;
                bw = bh * ta;
            }
            // Brightness becomes a grey tint from 13 (0.05·255 rounded) to 255, applied equally to
            // red, green and blue.
            int b = Math.round(255 * Math.max(0.05f, Math.min(1f, draft.brightness)));
            // Each flip swaps the start and end texture coordinate on its axis, mirroring the
            // image without moving it.
            Draw.texRound(g, content.texture(),
                    TX0 + (w - bw) / 2f, TY0 + (h - bh) / 2f, bw, bh, 0f,
                    draft.flipX ? 1f : 0f, draft.flipY ? 1f : 0f,
                    draft.flipX ? 0f : 1f, draft.flipY ? 0f : 1f,
                    0xff000000 | (b << 16) | (b << 8) | b);
        } else if (ligado) {
            // Powered on with no content shows the noise texture, tinted grey, over the whole
            // window.
            Draw.texRound(g, NoiseTexture.get(), TX0, TY0, w, h, 0f, 0f, 0f, 1f, 1f, 0xff5a5a5a);
        } else {
            g.m_280509_(TX0, TY0, TX1, TY1, 0xff0a0c0e);
        }
        // véu azul sob o menu e o vidro por cima
        g.m_280509_(TX0 + 4, TY0 + 4, TX1 - 4, TY1 - 4,
                Draw.alpha(0xff122296, ligado ? 0.62f : 0.9f));
        // The glass is drawn last so it lies over the picture and the blue veil.
        PeleTubo.vidro(g, TX0, TY0, TX1, TY1, true);
    }

    /** Menu dentro do tubo: título, partes, linhas e o rodapé. */
    private void menu(GuiGraphics g, Font f, @Nullable MediaProgram prog, long agora) {
        // Título em negrito falso, com sombra.
        String titulo = t("mn.menu");
        // The title is drawn three times: a black shadow one pixel down-right, then yellow twice
        // one pixel apart for a bolder stroke.
        g.m_280056_(f, titulo, PARTES_X - 1, LINHA_Y - 21, SOMBRA, false);
        g.m_280056_(f, titulo, PARTES_X - 2, LINHA_Y - 22, 0xffffe85a, false);
        g.m_280056_(f, titulo, PARTES_X - 1, LINHA_Y - 22, 0xffffe85a, false);
        // O item atual do programa, alinhado à direita.
        String ch = "CH " + (prog != null && prog.size() != 0
                ? String.format(Locale.ROOT, "%02d", prog.index() + 1) : "--");
        // Right-aligned at FIM_X; shows the program index as two 1-based digits, or "--" when
        // there is no program or it is empty.
        Retro.osd(g, f, ch, FIM_X - f.m_92895_(ch), LINHA_Y - 22);

        // Traços acima e abaixo da lista.
        g.m_280509_(PARTES_X - 2, LINHA_Y - 10, FIM_X, LINHA_Y - 9, BRANCO);
        // The lower rule sits just below the last of the LINHAS rows.
        g.m_280509_(PARTES_X - 2, LINHA_Y + LINHAS * PASSO,
                FIM_X, LINHA_Y + LINHAS * PASSO + 1, BRANCO);

        // Partes: a escolhida em destaque.
        for (int i = 0; i < PARTES.length; i++) {
            // Parts share the row grid, one PASSO per part starting at LINHA_Y.
            int y = LINHA_Y + i * PASSO;
            int qual = i;                  // lambdas capturam cópia
            String nome = t(PARTES[i]);
            // zona returns a float that is used here as the hover amount, blending the part's text
            // colour towards cyan.
            float a = zona("parte_" + i, PARTES_X - 4, y - 2, 100, y + 10,
                    () -> irParaParte(qual), null, true);
            // The chosen part is drawn as blue text on a white block instead of the blended
            // outline text.
            if (i == parte) {
                g.m_280509_(PARTES_X - 4, y - 2, 100, y + 10, BRANCO);
                g.m_280056_(f, nome, PARTES_X, y, 0xff122296, false);
            } else {
                Retro.osd(g, f, nome, PARTES_X, y,
                        Draw.mix(BRANCO, 0xff6ef0ff, a), SOMBRA);
            }
        }

        // Monta as linhas da parte e mantém o item escolhido visível.
        linhas = montar();
        // The list can shrink between frames (a friend removed, a channel gone), so item is
        // clamped to the new size; an empty list leaves it at 0.
        int n = linhas.size();
        item = entre(item, 0, Math.max(0, n - 1));
        // If the clamped row is text, it moves to the next selectable one; proximo returns the
        // same index when every row is text.
        if (n > 0 && linhas.get(item).tipo() == Tipo.TEXTO) {
            item = proximo(item, 1);
        }
        // Scrolls just enough to show item: with 8 rows, item 10 and rolagem 0, rolagem becomes 10
        // − 8 + 1 = 3; the clamp below keeps it within 0..n − 8.
        if (item < rolagem) {
            rolagem = item;
        }
        if (item >= rolagem + LINHAS) {
            rolagem = item - LINHAS + 1;
        }
        rolagem = entre(rolagem, 0, Math.max(0, n - LINHAS));

        // O mouse comanda a seleção — mas só se andou desde o último
        // quadro, senão as setas e o giro do volume desfazem.
        boolean mexeu = mouseX != mouseAntesX || mouseY != mouseAntesY;
        // Com um campo focado, o mouse não troca o item.
        EditBox focado = campoFocado();

        // Draws only the visible window, at most LINHAS rows starting at rolagem.
        for (int v = 0; v < LINHAS && v + rolagem < n; v++) {
            int i = v + rolagem;
            Linha l = linhas.get(i);
            int y = LINHA_Y + v * PASSO;
            // The hover rectangle covers the label and value columns of this row.
            boolean em = dentro(mouseX, mouseY, ITENS_X - 9, y - 2, FIM_X + 4, y + PASSO - 2);
            // Movimento do mouse sobre a linha a seleciona.
            if (em && mexeu && l.tipo() != Tipo.TEXTO && barraPega < 0 && focado == null) {
                // Only real mouse movement selects, with no bar being dragged and no field
                // focused, so keyboard and knob changes are not undone by a still cursor.
                item = i;
            }
            boolean escolhida = (i == item) && l.tipo() != Tipo.TEXTO;
            // Text rows stay white, rows that cannot change are greyed, and the selected row is
            // yellow.
            int cor = l.tipo() == Tipo.TEXTO ? BRANCO
                    : !l.pode() ? APAGADO
                    : escolhida ? 0xffffe85a : BRANCO;
            if (escolhida) {
                seta(g, ITENS_X - 7, y, true, 0xff6ef0ff);        // ▶ à esquerda do label
            }
            // Ações e textos sem valor usam quase a largura toda.
            boolean largo = l.tipo() == Tipo.ACAO
                    || (l.tipo() == Tipo.TEXTO && l.valor().isEmpty());
            // Labels get 69 px; wide rows get 144 px minus the value's width and a 6 px gap.
            String rotulo = Retro.cortar(f, l.rotulo(), largo ? 144 - f.m_92895_(l.valor()) - 6 : 69);
            Retro.osd(g, f, rotulo, ITENS_X, y, cor, SOMBRA);

            switch (l.tipo()) {
                case BARRA -> {
                    // Filled cells are the fraction times ten, rounded: 0.47 fills 5. Cells are 4
                    // px wide every 5 px, about 50 px from BARRA_X, which matches the /49 mapping
                    // used when dragging.
                    int cheios = Math.round(l.barra() * 10);
                    for (int k = 0; k < 10; k++) {
                        g.m_280509_(BARRA_X + k * 5, y + 1, BARRA_X + k * 5 + 4, y + 8,
                                k < cheios ? 0xff7cff8a : TRACO);
                    }
                    Retro.osd(g, f, l.valor(), FIM_X - f.m_92895_(l.valor()), y, cor, SOMBRA);
                }
                case ESCOLHA -> {
                    // ◀ valor ▶, só quando pode mudar.
                    String valor = Retro.cortar(f, l.valor(), 56);
                    // Arrows are drawn only for changeable rows; the right one follows the value
                    // text, which is cut to 56 px.
                    if (l.pode()) {
                        seta(g, BARRA_X, y, false, 0xff6ef0ff);
                        seta(g, BARRA_X + 12 + f.m_92895_(valor), y, true, 0xff6ef0ff);
                    }
                    Retro.osd(g, f, valor, BARRA_X + 8, y, cor, SOMBRA);
                }
                case ACAO -> Retro.osd(g, f, l.valor(),
                        FIM_X - f.m_92895_(l.valor()), y,
                        l.pode() ? 0xff6ef0ff : APAGADO, SOMBRA);
                case TEXTO -> Retro.osd(g, f, Retro.cortar(f, l.valor(), 72),
                        BARRA_X, y, 0xff6ef0ff, SOMBRA);
                // Fields draw themselves at the value column with a 72 px width.
                case CAMPO -> campoNaTela(g, f, l.campo(), BARRA_X, y, 72, l.pode(), agora);
            }
            // Every non-text visible row gets a click zone named "it_" plus its index, which
            // routes to clicou.
            if (l.tipo() != Tipo.TEXTO) {
                zone("it_" + i, ITENS_X - 9f, y - 2f, 157f, PASSO,
                        () -> clicou(i), null, l.pode());
            }
        }

        // Setinhas de rolagem.
        for (int k = 0; k < 3; k++) {
            // Three stacked lines form a small arrow above the list when rows are hidden above,
            // and below it when rows remain past the window.
            if (rolagem > 0) {
                g.m_280509_(FIM_X - 6 + k, LINHA_Y - 5 - k, FIM_X - 1 - k, LINHA_Y - 4 - k, BRANCO);
            }
            if (rolagem + LINHAS < n) {
                g.m_280509_(FIM_X - 6 + k, LINHA_Y + LINHAS * PASSO - 3 + k,
                        FIM_X - 1 - k, LINHA_Y + LINHAS * PASSO - 2 + k, BRANCO);
            }
        }

        // Rodapé: o aviso, se houver; senão a ajuda e o "sair".
        int ay = LINHA_Y + LINHAS * PASSO + 6;
        // While a notice is present, the footer shows only the notice.
        if (aviso != null) {
            // Aviso comprido demais rola de ponta a ponta.
            String texto = maiusculas(aviso.getString());
            // Available width is 218 px; a longer notice scrolls instead of being cut.
            int cabe = FIM_X - PARTES_X;
            int tw = f.m_92895_(texto);
            int cor = avisoOk ? 0xffffe85a : 0xffff8a7a;
            if (tw <= cabe) {
                Retro.osd(g, f, texto, PARTES_X, ay, cor, SOMBRA);
            } else {
                // Scroll progress waits 700 ms after avisoEm, slides over 1700 ms and then rests
                // at the end, moving the text left by up to the overflow plus 2 px.
                float p = Math.max(0f, Math.min(1f, (agora - avisoEm - 700) / 1700f));
                // The scrolled text is clipped to the footer band; the following call after
                // drawing closes that clipping.
                escala.recortar(g, PARTES_X, ay - 1, FIM_X, ay + 10);
                Retro.osd(g, f, texto,
                        PARTES_X - Math.round(p * (tw - cabe + 2)), ay, cor, SOMBRA);
                g.m_280618_();
            }
            // Returning here hides the help text and the exit link while a notice is shown.
            return;
        }
        String sai = t("mn.sai");
        int sx = FIM_X - f.m_92895_(sai);
        // The exit link calls m_7379_, the same call the M key makes.
        float as = zona("sair_texto", sx - 2, ay - 2, FIM_X + 2, ay + 10, this::m_7379_, null, true);
        Retro.osd(g, f, sai, sx, ay, Draw.mix(0xff6ef0ff, BRANCO, as), SOMBRA);
        // Help text switches to the field variant while a field is focused and is cut to end 6 px
        // before the exit link.
        Retro.osd(g, f, Retro.cortar(f, t(focado != null ? "mn.ajuda_campo" : "mn.ajuda"), sx - PARTES_X - 6),
                PARTES_X, ay, 0xff6ef0ff, SOMBRA);
    }

    /** ◀/▶ pixeladas. */
    private static void seta(GuiGraphics g, int x, int y, boolean direita, int cor) {
        // Four columns of heights 7, 5, 3 and 1 form a triangle whose tall side faces left for a
        // right arrow; each column has a black copy offset by one pixel as shadow.
        for (int k = 0; k < 4; k++) {
            int xx = direita ? x + k : x + 3 - k;
            g.m_280509_(xx + 1, y + 1 + k, xx + 2, y + 8 - k, 0xff000000);  // sombra
            g.m_280509_(xx, y + k, xx + 1, y + 7 - k, cor);
        }
    }

    /** Campo de texto desenhado no estilo do menu. */
    private void campoNaTela(GuiGraphics g, Font f, EditBox campo, int x, int y, int w,
            boolean pode, long agora) {
        // The box is moved to its row every frame, so it follows scrolling.
        campo.m_252865_(x);
        campo.m_253211_(y);
        campo.m_93674_(w);
        String v = campo.m_94155_();
        // Empty and unfocused shows dashes every 6 px: 72 px gives 12 dashes.
        if (!campo.m_93696_() && v.isEmpty()) {
            // Vazio e sem foco: só tracinhos.
            for (int k = 0; k < w / 6; k++) {
                g.m_280509_(x + k * 6, y + 7, x + k * 6 + 4, y + 8, pode ? BRANCO : APAGADO);
            }
            return;
        }
        // The cursor position is clamped to the text length before being used for substrings.
        int cur = entre(campo.m_94207_(), 0, v.length());
        int ini = 0;
        // Drops leading characters until the text before the cursor fits within w − 6, so the
        // cursor stays visible at the right edge.
        while (ini < cur && f.m_92895_(v.substring(ini, cur)) > w - 6) {
            ini++;                   // scroll pra o cursor caber
        }
        // The visible text is then trimmed to w − 4 px from that start.
        String vis = f.m_92834_(v.substring(ini), w - 4);
        Retro.osd(g, f, vis, x, y, BRANCO, SOMBRA);
        // The cursor blinks with a 600 ms period: visible for 300 ms, hidden for 300 ms.
        if (campo.m_93696_() && (agora / 300) % 2 == 0) {
            // The cursor's x is the width of the visible text up to the cursor, bounded so the
            // substring never starts past its end.
            int cx = x + f.m_92895_(v.substring(ini, Math.max(ini,
                    Math.min(cur, ini + vis.length()))));
            g.m_280509_(cx, y + 7, cx + 5, y + 8, 0xffffe85a);   // cursor sublinhado, piscando
        }
    }

    /** Coluna direita: knob de canal, knob de volume e o botão de power. */
    private void coluna(GuiGraphics g, Font f, @Nullable MediaProgram prog, boolean ligado, float dt) {
        Retro.centro(g, f, t("tv.canal"), COL_X, CANAL_Y - CANAL_R - 10, 0xff342212);
        // The target is the middle of the current item's slice: with 4 items and index 1, (1 +
        // 0.5)/4 = 0.375. Without items it rests at 0.5.
        float alvo = prog != null && prog.size() > 0
                ? (prog.index() + 0.5f) / prog.size() : 0.5f;
        // O knob do canal segue o item atual com easing exponencial.
        if (canalPos < 0f) {
            // The first frame snaps to the target instead of sweeping from the −1 marker.
            canalPos = alvo;
        } else {
            // Frame-rate independent easing: at 60 fps dt ≈ 0.0167 and each frame covers 1 −
            // e^−0.15 ≈ 14% of the remaining distance.
            canalPos += (alvo - canalPos) * (1f - (float) Math.exp(-dt * 9.0));
        }
        // Position 0..1 maps to −135..135 degrees of knob rotation.
        Retro.botao(g, COL_X, CANAL_Y, CANAL_R, -135f + 270f * canalPos, 0f);

        // Volume rotativo, acendendo com o mouse perto ou girando.
        Retro.centro(g, f, t("volume"), COL_X, VOL_Y - VOL_R - 10, 0xff342212);
        // Same 16 px radius as apertou, so the knob lights exactly where a press would grab it.
        boolean perto = canEdit && Math.hypot(mouseX - COL_X, mouseY - VOL_Y) <= 16;
        // A muted set shows the knob at its zero position whatever the stored volume.
        Retro.botao(g, COL_X, VOL_Y, VOL_R,
                -135f + 270f * (draft.muted ? 0f : draft.volume),
                hover("b_vol").to(!perto && !girandoVolume ? 0f : 1f));

        // Power: face clara quando ligado, clareia no hover; LED ao lado.
        if (ligado) {
            // The light face is drawn only when the set is on.
            Retro.caixa(g, COL_X - 21, 148, COL_X + 9, 160,
                    Draw.mix(0xffe2dac4, 0xff928c7c, 0.35f), 0xff928c7c, 0xfff6f1e5);
        }
        // The tooltip offers the opposite of the current state; the zone is enabled by canControl.
        float al = zona("power", COL_X - 23, 146, COL_X + 21, 162,
                () -> controle(ControlAction.POWER),
                Component.m_237115_(ligado
                        ? "braberix.player.power_off" : "braberix.player.power_on"), canControl);
        // Hover brightening is skipped below 0.01 so an idle zone draws nothing.
        if (al > 0.01f) {
            g.m_280509_(COL_X - 20, 149, COL_X + 8, 159, Draw.alpha(0xffffffff, 0.25f * al));
        }
        // The label sits one pixel lower when the set is on.
        Retro.centro(g, f, t("liga"), COL_X - 6, ligado ? 151 : 150, 0xff342212);
        Retro.peca(g, COL_X + 11, 151, ligado
                ? Retro.LUZ_VERDE : Retro.LUZ_VERMELHA);         // aceso verde / apagado vermelho
    }

    /**
     * Sends the control action for this block's position; this screen always sends 0 as the third
     * value.
     */
    private void controle(ControlAction a) {
        CBNetwork.sendToServer(new C2SControl(be.m_58899_(), a, 0L));
    }

    /** Videocassete embaixo: etiqueta da fita, relógio, teclas de transporte,
     *  "sair do menu" e as luzes de SHUFFLE e REPEAT. */
    private void videocassete(GuiGraphics g, Font f, boolean ligado, long agora) {
        MediaProgram prog = rt.program();
        boolean tem = prog != null && prog.hasMedia();
        // Playing counts only with media present, the clock running and the set switched on.
        boolean tocando = tem && prog.clock().playing() && ligado;

        // Etiqueta da fita com o título.
        if (tem) {
            g.m_280509_(13, 220, 115, 232, 0xff1e1e22);   // borda da etiqueta
            g.m_280509_(18, 221, 110, 231, 0xfffaf8f0);   // miolo claro
            g.m_280509_(18, 221, 22, 231, 0xffd6463c);    // faixa colorida à esquerda
            String nome = rt.title();
            // When the title contains " — " after its first character, only the part before it
            // goes on the label, cut to 83 px.
            int corte = nome.indexOf(" — ");
            Retro.texto(g, f,
                    Retro.cortar(f, corte > 0 ? nome.substring(0, corte) : nome, 83), 25, 222, 0xff28366f);
        }
        // Rótulo MENU no visor, apagado com a TV desligada.
        Retro.texto(g, f, t("mn.menu"), 128, 219, ligado ? 0xff78ffa0 : Draw.mix(0xff78ffa0, 0xff0a1610, 0.6f));
        // Hora do mundo no visor; o ":" pisca a cada 500ms.
        ClientLevel mundo = Minecraft.m_91087_().f_91073_;
        // Without a loaded world the clock is not drawn.
        if (mundo != null) {
            // Ticks within the day, 0..23999; 1000 ticks are one hour and tick 0 is shown as
            // 06:00.
            long dia = mundo.m_46468_() % 24000L;
            int ambar = ligado ? 0xffffb040 : Draw.mix(0xffffb040, 0xff0a1610, 0.55f);
            // O tick 0 é seis da manhã.
            String hh = String.format(Locale.ROOT, "%02d", (dia / 1000 + 6) % 24);
            // Tick 13500 gives hh = (13 + 6) % 24 = 19 and mm = 500·60/1000 = 30, shown as 19:30.
            String mm = String.format(Locale.ROOT, "%02d", dia % 1000 * 60 / 1000);
            Retro.texto(g, f, hh, 128, 227, ambar);
            // The colon shows for 500 ms and hides for 500 ms.
            if ((agora / 500) % 2 == 0) {
                Retro.texto(g, f, ":", 128 + f.m_92895_(hh) + 1, 227, ambar);
            }
            Retro.texto(g, f, mm, 128 + f.m_92895_(hh) + 4, 227, ambar);
        }

        // Eject needs the source to be a tape and the held stack to be a TapeItem, plus canEdit.
        boolean fita = be.source() == ScreenBlockEntity.Source.TAPE
                && be.tape().m_41720_() instanceof TapeItem;

        // Teclas: ejetar, anterior, tocar/pausar, próximo, parar.
        String[] ids = {"eject", "prev", "toggle", "next", "stop"};
        // ids, acoes, dicas and podem are parallel arrays over the same five keys and must stay in
        // the same order.
        Runnable[] acoes = {
                () -> CBNetwork.sendToServer(new C2STapeOp(be.m_58899_())),
                () -> controle(ControlAction.PREV),
                () -> controle(ControlAction.TOGGLE),
                () -> controle(ControlAction.NEXT),
                () -> controle(ControlAction.STOP)};
        String[] dicas = {"braberix.gui.eject", "braberix.gui.prev",
                tocando ? "braberix.player.pause" : "braberix.player.play",
                "braberix.gui.next", "braberix.retro.parar"};
        // Only eject depends on the tape and edit rights; the other four keys depend on
        // canControl.
        boolean[] podem = {fita && canEdit, canControl, canControl, canControl, canControl};
        // Keys sit 15 px apart starting at x = 194.
        for (int i = 0; i < 5; i++) {
            int x = 194 + i * 15;
            // && binds tighter than ||: a key is sunk when it is play while playing, or when it is
            // the key recorded by som less than 160 ms ago.
            boolean baixa = (i == 2 && tocando) || ids[i].equals(apertada)
                    && agora - apertadaEm < 160;
            // Tecla afundada enquanto toca (play vira pause) ou logo após
            // o clique; escurecida quando não pode.
            if (baixa) {
                // Play while playing uses face 5 instead of its own, so it reads as pause.
                g.m_280509_(x, 218, x + 14, 234, CORPO_VCR);
                Retro.teclaVcr(g, x, 218, i == 2 && tocando ? 5 : i);
            } else if (!podem[i]) {
                // Keys the player may not use get a translucent dark cover.
                g.m_280509_(x, 218, x + 14, 232, 0x70202024);
            }
            float a = zona(ids[i], x, 218, x + 14, 234, acoes[i],
                    Component.m_237115_(dicas[i]), podem[i]);
            // Hover brightening is skipped for sunk keys.
            if (a > 0.01f && !baixa) {
                g.m_280509_(x + 1, 219, x + 13, 231, Draw.alpha(0xffffffff, 0.3f * a));
            }
        }
        // Botão que fecha o menu.
        float am = zona("sair", 10, 239, 92, 250, this::m_7379_, null, true);
        // The exit button gets the same faint hover highlight as the other VCR controls.
        if (am > 0.01f) {
            g.m_280509_(11, 240, 91, 249, Draw.alpha(0xffffffff, 0.25f * am));
        }
        // The exit label is cut to 76 px and centred on the button.
        Retro.centro(g, f, Retro.cortar(f, t("mn.sair_do_menu"), 76),
                51, 241, 0xff342212);

        // Luzes de SHUFFLE e REPEAT: rótulo + luz; o REPEAT mostra o modo.
        {
            boolean mistura = prog != null && prog.shuffle();
            RepeatMode rep = prog != null
                    ? prog.repeat() : RepeatMode.TODOS;
            // Shuffle and repeat can be changed only when the screen plays its own program and the
            // player can edit.
            boolean propria = be.source() == ScreenBlockEntity.Source.SELF
                    && canEdit;
            boolean varias = prog != null && prog.size() > 1;
            // Shuffle só se mexe com mais de um item.
            int x = 102;
            String m = t("mistura");
            Retro.texto(g, f, m, x, 241, 0xffcec2a8);
            int lx = x + f.m_92895_(m) + 3;
            Retro.peca(g, lx, 241, mistura ? Retro.LUZ_VERDE : Retro.LUZ_APAGADA);
            // Shuffle is also disabled with one item or fewer; the zone covers the label and its
            // light.
            zona("shuffle", x - 2, 238, lx + 9, 251,
                    () -> controle(ControlAction.SHUFFLE),
                    Component.m_237115_(mistura
                            ? "braberix.player.shuffle_on" : "braberix.player.shuffle_off"),
                    propria && varias);
            // Repeat's label starts 16 px after the shuffle light.
            x = lx + 16;              // um respiro além da luz
            String r = t("repete");
            Retro.texto(g, f, r, x, 241, 0xffcec2a8);
            lx = x + f.m_92895_(r) + 3;
            // Verde com repetição ligada, apagada sem repetição.
            Retro.peca(g, lx, 241,
                    rep != RepeatMode.NENHUM
                            ? Retro.LUZ_VERDE : Retro.LUZ_APAGADA);
            // The mode label and the tooltip key are both built from the enum name in lower case.
            String modo = t("rep." + rep.name().toLowerCase(Locale.ROOT));
            Retro.texto(g, f, modo, lx + 10, 241, 0xff96969c);
            // The repeat zone stretches over the label, the light and the mode text.
            zona("repeat", x - 2, 238, lx + 12 + f.m_92895_(modo), 251,
                    () -> controle(ControlAction.REPEAT),
                    Component.m_237115_("braberix.player.repeat_"
                            + rep.name().toLowerCase(Locale.ROOT)), propria);
        }
    }

    // --- entrada -----------------------------------------------------------------

    private void irParaParte(int qual) {
        // floorMod makes TAB wrap: Shift+TAB from part 0 goes to part 3, TAB from 3 goes to 0. Row
        // and scroll restart at the top.
        parte = Math.floorMod(qual, PARTES.length);
        item = 0;
        rolagem = 0;
        // Clears field focus so a field of the previous part does not keep taking keys.
        focar(null);   // o campo da parte anterior não rouba as teclas
    }

    /** Próximo item selecionável (pula textos, anda com lista circular). */
    private int proximo(int de, int passo) {
        // Walks at most n steps in the given direction, wrapping around; from the last row, +1
        // reaches the first selectable row.
        int n = linhas.size();
        for (int k = 1; k <= n; k++) {
            int i = Math.floorMod(de + passo * k, n);
            if (linhas.get(i).tipo() != Tipo.TEXTO) {
                return i;
            }
        }
        // Reached when every row is text or the list is empty (the loop never runs for n = 0, so
        // floorMod by zero is never evaluated).
        return de;
    }

    @Nullable
    private Linha escolhida() {
        // Null when item is outside the list built on the last frame.
        return item >= 0 && item < linhas.size() ? linhas.get(item) : null;
    }

    /** Muda a linha pelo teclado: escolhas e barras nos dois sentidos;
     *  ações e campos só para a frente. */
    private void mudar(Linha l, int d) {
        // Rows that cannot change make no sound and do nothing.
        if (!l.pode()) {
            return;
        }
        // muda takes precedence, then faz, then the field; actions and fields respond only to
        // forward steps.
        if (l.muda() != null) {
            l.muda().accept(d);
        } else if (l.faz() != null && d > 0) {
            l.faz().run();
        } else if (l.campo() != null && d > 0) {
            focar(l.campo());
        } else {
            // Nothing happened, so the key click sound is skipped.
            return;
        }
        Retro.som(CBSons.VCR_TECLA.get(), 0.35f);
    }

    private void clicou(int i) {
        // Zones are from the last drawn frame, so the index is checked against the current list.
        if (i >= linhas.size()) {
            return;
        }
        item = i;
        Linha l = linhas.get(i);
        // The row becomes selected, but bars respond only to dragging through apertou.
        if (l.tipo() == Tipo.BARRA) {
            return;           // barra se arrasta, não dá clique pra ela
        }
        // Na escolha, o ◀ à esquerda volta; o resto avança.
        boolean volta = l.tipo() == Tipo.ESCOLHA && mouseX >= BARRA_X - 3 && mouseX < BARRA_X + 7;
        // Clicking the left arrow area, BARRA_X − 3 to BARRA_X + 7, steps back; any other click on
        // the row steps forward.
        if (l.muda() != null) {
            l.muda().accept(volta ? -1 : 1);
        } else if (l.faz() != null) {
            l.faz().run();
        } else if (l.campo() != null) {
            focar(l.campo());
        }
    }

    @Override
    boolean apertou(double mx, double my, int botao) {
        // A press within 16 px of the volume knob centre starts rotating it, and only with edit
        // rights; the volume is set from the press position at once.
        if (canEdit && Math.hypot(mx - COL_X, my - VOL_Y) <= 16) {
            girandoVolume = true;
            arrastando = true;
            girar(mx, my);
            Retro.som(CBSons.TV_VOLUME.get(), 0.4f);
            return true;
        }
        // Looks for a visible changeable bar under the pointer, using the same row geometry as
        // menu.
        for (int v = 0; v < LINHAS && v + rolagem < linhas.size(); v++) {
            Linha l = linhas.get(v + rolagem);
            int y = LINHA_Y + v * PASSO;
            // The grab area runs from 3 px before the bar to 53 px past BARRA_X, slightly wider
            // than the drawn cells.
            if (l.tipo() == Tipo.BARRA && l.pode()
                    && dentro(mx, my, BARRA_X - 3, y - 2, BARRA_X + 53, y + PASSO - 2)) {
                item = v + rolagem;
                barraPega = item;
                arrastando = true;
                // The fraction is the offset from BARRA_X over 49 px, clamped: BARRA_X + 24.5
                // gives 0.5. poe is set for every BARRA row built by barra.
                l.poe().accept((float) Math.max(0, Math.min(1, (mx - BARRA_X) / 49)));
                Retro.som(CBSons.VCR_TECLA.get(), 0.3f);
                return true;
            }
        }
        return false;
    }

    @Override
    boolean arrastou(double mx, double my) {
        // Knob rotation takes priority over bar dragging.
        if (girandoVolume) {
            girar(mx, my);
            return true;
        }
        // The list may have changed since the press, so the grabbed index and its setter are
        // checked again.
        if (barraPega >= 0 && barraPega < linhas.size() && linhas.get(barraPega).poe() != null) {
            linhas.get(barraPega).poe().accept(
                    (float) Math.max(0, Math.min(1, (mx - BARRA_X) / 49)));
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mx, double my, int botao) {
        // Both drag states end on release before the superclass handles the event.
        girandoVolume = false;
        barraPega = -1;
        return super.m_6348_(mx, my, botao);
    }

    /** Girar o volume: o ângulo a partir do topo do knob. */
    private void girar(double mx, double my) {
        // Within 4 px of the centre the angle is unstable, so such positions are ignored.
        if (Math.hypot(mx - COL_X, my - VOL_Y) < 4) {
            return;
        }
        // atan2(dx, −dy) gives 0° straight up and grows clockwise, since screen y grows downwards.
        double graus = Math.toDegrees(Math.atan2(mx - COL_X, -(my - VOL_Y)));
        // −135..135° maps to 0..100: pointing right (90°) gives 225/270 ≈ 0.83, so volume 83;
        // angles beyond the stops clamp to 0 or 100.
        volume((int) Math.round(Math.max(0, Math.min(1, (graus + 135) / 270)) * 100));
    }

    @Override
    boolean rolou(double mx, double my, double delta) {
        // Roda sobre o volume = volume. Sobre a lista = mudar o valor da
        // linha sob o mouse, ou rolar a lista.
        if (Math.hypot(mx - COL_X, my - VOL_Y) <= 17) {
            // Over the knob (17 px) the wheel steps volume by 5 and the event is consumed even
            // without edit rights.
            if (canEdit) {
                volume(Math.round(draft.volume * 100) + (delta > 0 ? 5 : -5));
            }
            return true;
        }
        if (dentro(mx, my, ITENS_X - 9, LINHA_Y - 2, FIM_X + 4,
                LINHA_Y + LINHAS * PASSO)) {
            // Row under the pointer, counting PASSO-high rows from LINHA_Y − 2: 30 px down gives
            // row 2 plus rolagem.
            int v = (int) ((my - (LINHA_Y - 2)) / PASSO) + rolagem;
            if (v >= 0 && v < linhas.size() && linhas.get(v).muda() != null && linhas.get(v).pode()) {
                // A changeable row under the pointer takes the wheel: up steps forward, down steps
                // back.
                item = v;
                linhas.get(v).muda().accept(delta > 0 ? 1 : -1);
            } else if (linhas.size() > LINHAS) {
                // Otherwise a long list scrolls by moving the selection, up for wheel up; menu
                // then adjusts rolagem to keep it in view.
                item = entre(item + (delta > 0 ? -1 : 1), 0, linhas.size() - 1);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int tecla, int scan, int mods) {
        // While a field has focus every key goes to the superclass, so arrows and M type into the
        // field.
        if (campoFocado() != null) {
            return super.m_7933_(tecla, scan, mods);    // digitando, tudo é do campo
        }
        // Taken before the switch, so left and right act on the row selected before this key.
        Linha l = escolhida();
        switch (tecla) {
            // Up and down skip text rows and wrap around the list.
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> item = proximo(item, -1);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> item = proximo(item, 1);
            // Shift+TAB volta a parte, TAB avança.
            case org.lwjgl.glfw.GLFW.GLFW_KEY_TAB ->
                irParaParte(parte + ((mods & org.lwjgl.glfw.GLFW.GLFW_MOD_SHIFT) != 0 ? -1 : 1));
            // Left steps back; the key is consumed even with no selected row.
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> {
                if (l != null) {
                    mudar(l, -1);
                }
                return true;
            }
            // Right and both Enter keys step forward, running actions and focusing fields.
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT, org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER,
                    org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER -> {
                if (l != null) {
                    mudar(l, 1);
                }
                return true;
            }
            // Space toggles play and also marks the toggle key as pressed, so the VCR shows it
            // sinking.
            case org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE -> {
                if (canControl) { controle(ControlAction.TOGGLE); som("toggle");
                }
                return true;
            }
            // M closes through the same call as the exit link and the exit button.
            case org.lwjgl.glfw.GLFW.GLFW_KEY_M -> {
                m_7379_();
                return true;
            }
            // Other keys go to the superclass without the click sound.
            default -> {
                return super.m_7933_(tecla, scan, mods);
            }
        }
        // Only up, down and TAB reach here, each followed by a soft click.
        Retro.som(CBSons.VCR_TECLA.get(), 0.25f);
        return true;
    }

    @Override
    void som(String zona) {
        // Records the zone id as the pressed key for the 160 ms sink in videocassete; menu rows
        // ("it_") and part tabs ("parte_") click more quietly than the VCR keys.
        apertada = zona;
        apertadaEm = System.currentTimeMillis();
        Retro.som(CBSons.VCR_TECLA.get(),
                zona.startsWith("it_") || zona.startsWith("parte_") ? 0.35f : 0.5f);
    }
}
