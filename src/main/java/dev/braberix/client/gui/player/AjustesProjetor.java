/*
 * Draws the projector's settings window on every frame. The room backdrop comes first, with the
 * live picture cast on the wall while the device is on. Over it go a sidebar that picks one of
 * five sections, the body of the chosen section, and two bottom cards, one for going back and one
 * for device controls. Controls in each section edit the inherited draft and call mudou(). The
 * placement tabs and the playback and power buttons send controls to the server instead. The list
 * of step controls is rebuilt on each draw, so scroll handling uses the controls drawn in the last
 * frame.
 */
package dev.braberix.client.gui.player;

import com.mojang.math.Axis;

import dev.braberix.block.ScreenBlock;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.gui.Anim;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.net.C2SControl;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaProgram;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * Painel de AJUSTES do projetor de vídeo, em cinco partes: instalação,
 * imagem, som, quem mexe e canais. Ao fundo, a sala mostra a imagem
 * projetada na parede enquanto o aparelho está ligado.
 */
public final class AjustesProjetor extends AjustesEmGrupos {

    /** O retângulo da imagem projetada na sala. */
    private static final int IX = 62, IY = 10, IW = 416, IH = 234;
    /**
     * Right and bottom edges of the image rectangle (478 and 244), because the fill calls take two
     * corners instead of a size.
     */
    private static final int IX1 = IX + IW, IY1 = IY + IH;

    /**
     * The settings panel sits 6 px inside the image rectangle on each side, and its left 104 px
     * form the section sidebar.
     */
    private static final int PX = 68, PY = 16, PW = 404, PH = 222, LATERAL = 104;
    /**
     * Two bottom cards, each 192×58 at y 262: the back card at x 12 and the device card at x 336,
     * which ends at 528 inside the 540-wide window.
     */
    private static final int C1X = 12, C2X = 336, CY = 262, CW = 192, CH = 58;

    /**
     * Translation keys of the sections, indexed by parte; the order must match the switch in
     * desenhar and the GLIFOS array.
     */
    private static final String[] PARTES =
            {"proj.aj.instalacao", "proj.aj.imagem", "pc.aj.som", "pc.aj.quem", "pc.aj.canais"};
    /**
     * One glyph per section, at the same index as PARTES.
     */
    private static final Glifo[] GLIFOS = {Glifo.PROJETOR, Glifo.SOL, Glifo.VOLUME,
            Glifo.PESSOA, Glifo.TRANSMITIR};

    /** As proporções do botão da INSTALAÇÃO, na ordem da linha. */
    private static final float[] PROPORCOES = {16f / 9f, 4f / 3f, 1f, 21f / 9f};

    /**
     * Fully opaque ARGB colours for titles, normal text and faded text.
     */
    private static final int BRANCO = 0xFFFFFFFF;
    private static final int CLARO = 0xFFD8DAE4;
    private static final int FRACO = 0xFF9A9CA8;

    /** Uma manivela desenhada nesta passada; o roldão sobre ela anda um passo. */
    private record Passo(int x, int y, int w, boolean pode, IntConsumer passo) {}

    /**
     * Eased light level: desenhar moves it toward 1 while the device is on and toward 0 while it
     * is off, and the value dims the room light and the projected picture.
     */
    private final Anim luz = new Anim(4f);
    /**
     * Step controls drawn in the current frame; cleared at the top of desenhar and read by rolou
     * to find the control under the mouse.
     */
    private final List<Passo> passos = new ArrayList<>();
    /**
     * Selected section, 0 to 4; any value above 3 draws the channels section.
     */
    private int parte;
    /**
     * Aspect-ratio lock; while true, changing width or height moves the other one to keep
     * proporcao.
     */
    private boolean presas = true;
    /**
     * Width divided by height kept by the lock, e.g. 4 × 2.25 gives about 1.778.
     */
    private float proporcao;

    public AjustesProjetor(ScreenBlockEntity be, int permissions,
                           boolean viaRemote, @Nullable Screen parent) {
        super(be, permissions, viaRemote, parent, 540, 330,
                true, 0xFF8C9BFF,
                182, 282,
                38, 232);
        this.chave3d = "braberix.proj.aj.s3d_desc";
        // Proporção usada pelo cadeado do tamanho.
        this.proporcao = draft.width / Math.max(0.01f, draft.height);
    }

    /**
     * Builds a fresh copy of this screen that opens on the same section; the lock starts on again
     * and the ratio is recomputed by the constructor.
     */
    @Override
    AjustesProprios outra() {
        AjustesProjetor n = new AjustesProjetor(be, permissions, viaRemote, parent);
        n.parte = parte;
        return n;
    }

    /**
     * Prefixes the key with "braberix." and returns the translated text with args filled in, e.g.
     * "proj.aj.imagem" looks up "braberix.proj.aj.imagem".
     */
    private static String tp(String chave, Object... args) {
        return Component.m_237110_("braberix." + chave, args).getString();
    }

    // --- a janela ----------------------------------------------------------------

    @Override
    void desenhar(GuiGraphics gfx) {
        Font fonte = f_96547_;
        long agora = System.currentTimeMillis();
        comecar();
        // Emptied before any section draws, so controls from a section no longer shown cannot take
        // scroll steps.
        passos.clear();
        boolean ligado = be.isOn();
        // forca goes from 0 to 1 as the light comes up and scales the room light and the picture
        // brightness.
        float forca = luz.to(ligado ? 1f : 0f);

        // --- a SALA: com o projetor ligado, a imagem aparece na parede.
        Sala.fundo(gfx);
        Sala.luz(gfx, forca, agora);
        if (ligado) {
            // The black fill first makes the bars left beside or above a letterboxed picture dark.
            gfx.m_280509_(IX, IY, IX1, IY1, 0xFF050506); // o cinema apagado
            ScreenRuntime.Content content = rt.content();
            if (content != null) quadro(gfx, content, IX, IY, IW, IH, forca);
        }
        // O aparelho, com a cor do pendrive.
        Sala.aparelho(gfx, ligado, PeleProjetor.corDoPendrive(be), false, agora);

        Sala.painel(gfx, PX, PY, PW, PH, 0.9f);
        lateral(gfx, fonte);

        // Section title, taken from the same key that labels the sidebar row.
        Mesa.negrito(gfx, fonte, tp(PARTES[parte]), GX, IY + 15, BRANCO);
        switch (parte) {
            case 0 -> parteInstalacao(gfx, fonte);
            case 1 -> parteTela(gfx, fonte);
            case 2 -> parteSom(gfx, fonte);
            case 3 -> parteQuemMexe(gfx, fonte);
            default -> parteCanais(gfx, fonte);
        }

        // The cards are drawn last so they sit above the panel and the room.
        cartaoDeVoltar(gfx, fonte);
        cartaoDoAparelho(gfx, fonte, ligado);
    }

    /** Desenha o conteúdo encaixado no retângulo, com o espelhamento e o
     *  brilho do rascunho; `forca` escurece a imagem. */
    private void quadro(GuiGraphics gfx, ScreenRuntime.Content content,
                        float x, float y, float w, float h, float forca) {
        // Fits the content inside the box while keeping its aspect. A 1920×1080 picture in 416×234
        // gives ta 1.778 and bh 234, which fits. A 1440×1080 picture gives ta 1.333 and bh 312,
        // which is too tall, so bh becomes 234 and bw 312, centred with 52 px on each side. The
        // max(1) avoids dividing by a zero height.
        float ta = (float) content.width() / Math.max(1, content.height());
        float bw = w, bh = w / ta;
        if (bh > h) {
            bh = h;
            bw = h * ta;
        }
        // Brightness is clamped to 0.05..1 and scaled by forca into a grey tint. Brightness 0.8 at
        // full light gives 204, packed as 0xFFCCCCCC.
        int b = Math.round(255f * Math.max(0.05f, Math.min(1f, draft.brightness)) * forca);
        // Flipping swaps the start and end texture coordinates on that axis, so the picture is
        // mirrored without moving the rectangle.
        Draw.texRound(gfx, content.texture(), x + (w - bw) / 2f, y + (h - bh) / 2f,
                bw, bh, 0f, draft.flipX ? 1f : 0f, draft.flipY ? 1f : 0f,
                draft.flipX ? 0f : 1f, draft.flipY ? 0f : 1f,
                0xFF000000 | b << 16 | b << 8 | b);
    }

    // --- a lateral ---------------------------------------------------------------

    private void lateral(GuiGraphics gfx, Font fonte) {
        int x = PX, y = PY;
        // Rounded sidebar background. The next fill squares off its right edge where it meets the
        // body, and the 1 px translucent line after it separates the two.
        Mesa.redondo(gfx, x + 1, y + 1, LATERAL, PH - 2, 4, 0xFF15161D);
        gfx.m_280509_(x + LATERAL - 3, y + 1, x + LATERAL + 1, y + PH - 1, 0xFF15161D);
        gfx.m_280509_(x + LATERAL + 1, y + 1, x + LATERAL + 2, y + PH - 1, 0x26FFFFFF);

        Mesa.pera(gfx, x + 9, y + 8, 0xFF8C9BFF);
        Mesa.negrito(gfx, fonte, Mesa.cortarNegrito(fonte,
                be.displayName().getString(), LATERAL - 28), x + 20, y + 9, BRANCO);
        // A dash stands in when the block has no owner name.
        String dono = be.access().ownerName.isEmpty() ? "—" : be.access().ownerName;
        Mesa.glifo(gfx, Glifo.PESSOA, x + 8, y + 20, FRACO);
        Mesa.texto(gfx, fonte, Mesa.cortar(fonte, dono, LATERAL - 30), x + 21, y + 21, FRACO);
        gfx.m_280509_(x + 8, y + 34, x + LATERAL - 6, y + 35, 0x26FFFFFF);

        for (int i = 0; i < PARTES.length; i++) {
            // Rows are 18 px apart starting 40 px below the panel top, so row 2 sits at PY + 76.
            int ly = y + 40 + i * 18;
            // qual copies the loop index so the lambda captures a fixed value.
            int qual = i;
            float realce = m.zona("parte_" + i, x + 4, ly, x + LATERAL - 2, ly + 17,
                    () -> irPara(qual), null, true);
            // The selected row gets the accent fill. Other rows get a faint white wash scaled by
            // the hover value returned from m.zona.
            if (i == parte) Mesa.redondo(gfx, x + 4, ly, LATERAL - 6, 17, 5, 0xFF8C9BFF);
            else if (realce > 0.01f)
                Mesa.redondo(gfx, x + 4, ly, LATERAL - 6, 17, 5,
                        Draw.alpha(BRANCO, 0.09f * realce));
            int cor = i == parte ? 0xFF10111A : CLARO;
            Mesa.glifo(gfx, GLIFOS[i], x + 10, ly + 4, cor);
            Mesa.texto(gfx, fonte, tp(PARTES[i]), x + 24, ly + 5, cor);
        }

        // O "NA PAREDE" no pé da lateral: redimensionar a tela.
        Sala.tecla(m, gfx, fonte, "resize", x + 6, y + PH - 22, LATERAL - 10,
                Glifo.TELA_CHEIA, tp("proj.aj.na_parede"), this::ajustarNaParede,
                Component.m_237115_("braberix.proj.ajustar_dica"),
                canEdit && be.type().resizable(), false);
    }

    private void irPara(int qual) {
        // Shared by the sidebar rows and Tab; focar(null) is called on every section change.
        parte = qual;
        focar(null);
    }

    /** O "na parede" do projetor: abre a SettingsScreen só para redimensionar. */
    private void ajustarNaParede() {
        // Opens the general settings screen for the same block, permissions and parent in
        // resize-only mode, replacing this screen.
        SettingsScreen s = new SettingsScreen(be, permissions, viaRemote, parent);
        s.resizeOnly();
        Minecraft.m_91087_().m_91152_(s);
    }

    // --- ações sobre o rascunho --------------------------------------------------

    /** Arredonda para a grade de 1/16. */
    private static float de16(float v) {
        // Snaps to the nearest 1/16: 1.3 becomes 20.8, rounds to 21, giving 1.3125.
        return Math.round(v * 16f) / 16f;
    }

    private static float entre(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    /** Dimensiona a tela (em blocos), dentro dos limites e na grade de 1/16. */
    private void tamanho(float w, float h) {
        // Clamps first and then snaps. Both limits lie on the 1/16 grid, so the result stays
        // within 0.25..32 blocks.
        draft.width = de16(entre(w, 0.25f, 32f));
        draft.height = de16(entre(h, 0.25f, 32f));
        mudou();
    }

    /** Manivelas do painel: ±0,25 no tamanho e nos deslocamentos, ±0,5 na
     *  distância e 5° no giro; com ⇧ o passo fica fino.
     *  Mexer na distância desliga o auto-foco. */
    private void mexer(char qual, int dir) {
        // fino chooses the 1/16 step over the 1/4 step for sizes and offsets.
        boolean fino = m_96638_();
        float passo = fino ? 1f / 16f : 1f / 4f;
        switch (qual) {
            case 'w' -> {
                float w = draft.width + dir * passo;
                // With the lock on, the height follows the ratio. At proporcao 16/9, width 4.25
                // gives 2.3906, which snaps to 2.375.
                tamanho(w, presas ? w / proporcao : draft.height);
            }
            case 'h' -> {
                float h = draft.height + dir * passo;
                // With the lock on, the width follows: new height × proporcao.
                tamanho(presas ? h * proporcao : draft.width, h);
            }
            // Offsets move by the same step, clamped to ±32 blocks and snapped to 1/16.
            case 'x' -> draft.offsetX = de16(entre(draft.offsetX + dir * passo,
                    -32f, 32f));
            case 'y' -> draft.offsetY = de16(entre(draft.offsetY + dir * passo,
                    -32f, 32f));
            // Rotation moves by 5° per step, or 1° in fine mode.
            case 'r' -> draft.rotation = Mth.m_14177_(
                    draft.rotation + dir * (fino ? 1 : 5));
            // Covers 'd' and any other character: distance moves by 0.5, or 0.1 in fine mode,
            // clamped to 0.1..32 and not snapped.
            default -> {
                draft.projectionDistance = entre(
                        draft.projectionDistance + dir * (fino ? 0.1f : 0.5f),
                        0.1f, 32f);
                draft.autoFoco = false; // um aperto na mão vence o auto-foco
            }
        }
        // Reached by every branch; the width and height branches also call mudou inside tamanho.
        mudou();
    }

    // --- peças dos ajustes -------------------------------------------------------

    /**
     * Uma manivela ◀ valor ▶: os dois botões andam um passo e o roldão
     * sobre o corpo também.
     */
    private void passo(GuiGraphics gfx, Font fonte, String id, int x, int y, int w,
                       String valor, char qual, boolean pode) {
        // A 12 px tall box with a minus button on the left, a plus button on the right and the
        // value centred between them, greyed when pode is false.
        Mesa.caixa(gfx, x, y, w, 12, 3, m.campo, m.campoBorda);
        m.botaoGlifo(gfx, id + "_menos", Glifo.VOLTAR, x + 2, y + 2,
                () -> mexer(qual, -1), null, pode, false, m.texto);
        m.botaoGlifo(gfx, id + "_mais", Glifo.SEGUIR, x + w - 11, y + 2,
                () -> mexer(qual, 1), null, pode, false, m.texto);
        Mesa.centro(gfx, fonte, valor, x + w / 2, y + 2, pode ? m.texto : m.apagado);
        // Registers the control so rolou can step it when the wheel turns over its area, from 2 px
        // above to 14 px below its top.
        passos.add(new Passo(x, y, w, pode, dir -> mexer(qual, dir)));
    }

    // --- INSTALAÇÃO: o diagrama + o tamanho + a posição + a projeção ------------

    private void parteInstalacao(GuiGraphics gfx, Font fonte) {
        boolean edit = canEdit;
        int y = TOPO;
        int fim = GX + GW - 8;
        // Read from the block state, so it shows the placement the server has applied, in the
        // order of the placement tabs: front, ceiling, floor.
        int posicao = ScreenBlock.Projetor.posicaoDe(be.m_58900_());

        desenho(gfx, fonte, y, posicao);
        // The diagram is 58 px tall; 64 leaves a 6 px gap before the size group.
        y += 64;

        // --- o TAMANHO: a altura, o cadeado da proporção, a largura e as
        //     abas de proporção.
        int y2 = grupo(gfx, y, 2);
        rotulo(gfx, fonte, tp("proj.aj.tamanho"), y + 1, edit);
        passo(gfx, fonte, "alt", fim - 58, y + 3, 58,
                PeleProjetor.num(draft.height, 2), 'h', edit);
        // Each toggle recomputes proporcao from the current draft, so locking keeps the shape the
        // screen has at that moment.
        float ap = m.zona("prender", fim - 74, y + 2, fim - 60, y + 15,
                () -> {
                    presas = !presas;
                    proporcao = draft.width / Math.max(0.01f, draft.height);
                }, Component.m_237115_(presas
                        ? "braberix.settings.lock_ratio_on" : "braberix.settings.lock_ratio_off"), edit);
        // Locked draws a closed bracket in the accent colour; unlocked draws two separate stubs
        // that brighten with hover.
        if (presas) {
            gfx.m_280509_(fim - 72, y + 8, fim - 62, y + 9, edit ? 0xFF8C9BFF : m.apagado);
            gfx.m_280509_(fim - 72, y + 6, fim - 71, y + 11, edit ? 0xFF8C9BFF : m.apagado);
            gfx.m_280509_(fim - 63, y + 6, fim - 62, y + 11, edit ? 0xFF8C9BFF : m.apagado);
        } else {
            gfx.m_280509_(fim - 72, y + 8, fim - 69, y + 9, Draw.mix(m.apagado, m.texto, ap));
            gfx.m_280509_(fim - 65, y + 8, fim - 62, y + 9, Draw.mix(m.apagado, m.texto, ap));
        }
        passo(gfx, fonte, "larg", fim - 134, y + 3, 58,
                PeleProjetor.num(draft.width, 2), 'w', edit);

        ScreenRuntime.Content conteudo = rt.content();
        // Ratio of the playing media, or 0 when nothing is loaded or a dimension is zero.
        float midia = conteudo != null && conteudo.width() > 0 && conteudo.height() > 0
                ? (float) conteudo.width() / conteudo.height() : 0f;
        float atual = draft.width / Math.max(0.01f, draft.height);
        // Highlights the first preset within 0.02 of the current ratio, e.g. 1.78 matches 16:9.
        // Failing that, it highlights the media tab (index 4) if the ratio matches the media.
        // Otherwise it stays -1 and no tab is lit.
        int qual = -1;
        for (int i = 0; i < PROPORCOES.length; i++)
            if (qual < 0 && Math.abs(atual - PROPORCOES[i]) < 0.02f) qual = i;
        if (qual < 0 && midia > 0f && Math.abs(atual - midia) < 0.02f) qual = PROPORCOES.length;
        abasDaLinha(gfx, fonte, "prop", tp("proj.aj.proporcao"),
                y + 1 + 16, 190, new String[]{"16:9", "4:3", "1:1", "21:9", tp("proj.aj.midia")},
                qual, indice -> {
                    // The media tab gives p = 0 when nothing is loaded, and the click is then
                    // ignored.
                    float p = indice < PROPORCOES.length ? PROPORCOES[indice] : midia;
                    if (p <= 0f) return;
                    proporcao = p;
                    // Choosing 4:3 at width 4 sets the height to 3 and makes 4:3 the locked ratio.
                    tamanho(draft.width, draft.width / p);     // a largura fica, a altura segue
                }, edit);

        // --- a POSIÇÃO: deslocamento X/Y em blocos e o GIRO.
        y = y2;
        y2 = grupo(gfx, y, 1);
        rotulo(gfx, fonte, tp("proj.aj.posicao"), y + 1, edit);
        passo(gfx, fonte, "giro", fim - 50, y + 3, 50,
                Math.round(draft.rotation) + "°", 'r', edit);
        Mesa.glifo(gfx, Glifo.VIRAR, fim - 62, y + 4, m.fraco);
        passo(gfx, fonte, "py", fim - 122, y + 3, 54,
                PeleProjetor.num(draft.offsetY, 2), 'y', edit);
        Mesa.direita(gfx, fonte, "Y", fim - 125, y + 5, m.fraco);
        passo(gfx, fonte, "px", fim - 190, y + 3, 54,
                PeleProjetor.num(draft.offsetX, 2), 'x', edit);
        Mesa.direita(gfx, fonte, "X", fim - 193, y + 5, m.fraco);

        // --- a PROJEÇÃO: distância (grade de 1/2) + auto-foco + ONDE a
        //     imagem encosta (frente/teto/chão).
        y = y2;
        grupo(gfx, y, 3);
        float distancia = draft.projectionDistance;
        // The bar shows distance over 32 blocks. On drag, p × 64 is rounded and halved onto a
        // half-block grid, e.g. 0.3 gives 19.2, then 19, then 9.5 blocks. The 0.1 floor keeps the
        // far left end from setting zero.
        barra(gfx, fonte, "dist", tp("proj.aj.distancia"), y + 1, distancia / 32f,
                tp("pc.aj.blocos", PeleProjetor.num(distancia, 1)), edit, p -> {
                    draft.projectionDistance = Math.max(0.1f,
                            Math.round(p.floatValue() * 64f) / 2f);
                    draft.autoFoco = false;
                    mudou();
                }, dir -> mexer('d', dir));
        // The auto-focus toggle flips the draft flag directly; a manual distance change clears it
        // elsewhere.
        interruptorDaLinha(gfx, fonte, "foco",
                Component.m_237115_("braberix.settings.auto_foco").getString(),
                y + 1 + 16, draft.autoFoco, () -> {
                    draft.autoFoco = !draft.autoFoco;
                    mudou();
                }, edit);
        // The placement tab does not touch the draft. It sends a control to the server, and `posicao`
        // is read from the block entity, so the selected tab only moves once that change comes
        // back.
        abasDaLinha(gfx, fonte, "projetar", tp("proj.aj.projetar"), y + 1 + 32, 216,
                new String[]{tp("settings.projetar_frente"), tp("settings.projetar_teto"),
                        tp("settings.projetar_chao")}, posicao,
                indice -> CBNetwork.sendToServer(new C2SControl(
                        be.m_58899_(), ControlAction.POSICAO, indice)), edit);
    }

    /** O diagrama da instalação: à esquerda, o aparelho e o raio até a
     *  parede, o teto ou o chão; à direita, a tela em escala ao lado de
     *  uma pessoa. */
    private void desenho(GuiGraphics gfx, Font fonte, int y, int posicao) {
        Mesa.caixa(gfx, GX, y, GW, 58, 4, 0xFF15161D, m.fio);
        int meio = GX + 146;
        gfx.m_280509_(meio, y + 6, meio + 1, y + 52, m.fio);

        // --- o CORTE: o aparelho, o raio e a superfície onde a imagem cai.
        int ax = GX + 8, ay = y + 6, aw = 130, ah = 34;
        // Beam length grows with distance up to 16 blocks and stays the same beyond that, e.g. 8
        // blocks gives 26 + 0.5 × 96 = 74 px.
        float longe = 26f + Math.min(1f, draft.projectionDistance / 16f) * (aw - 34);
        // Half the drawn image height is 2.4 px per block, kept between 4 px and just under half
        // the view height.
        float meiaAltura = entre(draft.height * 2.4f, 4f, ah / 2f - 1f);
        // The beam is drawn brighter while the device is on.
        int luzCor = Draw.alpha(0xFFC8D2FF, be.isOn() ? 0.34f : 0.12f);
        int fio = 0xFF8A8C98;
        // Front placement draws a horizontal beam to a wall. Ceiling and floor draw a vertical
        // beam from a device in the middle.
        if (posicao == 0) {
            int py = ay + ah / 2;
            aparelhinho(gfx, ax, py - 4);
            float wx = ax + longe;
            Draw.convex(gfx, new float[]{ax + 17, py, wx, py - meiaAltura, wx, py + meiaAltura}, luzCor);
            gfx.m_280509_(Math.round(wx), ay, Math.round(wx) + 2, ay + ah, fio);
            gfx.m_280509_(Math.round(wx) - 1, Math.round(py - meiaAltura),
                    Math.round(wx), Math.round(py + meiaAltura), 0xFF8C9BFF);
        } else {
            int px = ax + aw / 2 - 8; // o aparelho no meio
            boolean teto = posicao == 1;
            int py = teto ? ay + ah - 9 : ay;
            aparelhinho(gfx, px, py);
            float alcance = 8f + Math.min(1f, draft.projectionDistance / 16f) * (ah - 20);
            // The beam ends above the device for the ceiling and below its 9 px body for the
            // floor.
            float wy = teto ? py - alcance + 2f : py + 9 + alcance - 2f;
            float meiaLargura = entre(draft.width * 2.4f, 5f, aw / 2f - 2f);
            float lx = px + 8, ly = teto ? py : py + 9;
            // The triangle starts at the lens, and the two far corners are listed in opposite
            // order for ceiling and floor.
            Draw.convex(gfx, teto ? new float[]{lx, ly, lx + meiaLargura, wy, lx - meiaLargura, wy}
                    : new float[]{lx, ly, lx - meiaLargura, wy, lx + meiaLargura, wy}, luzCor);
            int iy = Math.round(wy) - (teto ? 2 : 0);
            gfx.m_280509_(ax, iy, ax + aw, iy + 2, fio);
            gfx.m_280509_(Math.round(lx - meiaLargura), iy + (teto ? 2 : -1),
                    Math.round(lx + meiaLargura), iy + (teto ? 3 : 0), 0xFF8C9BFF);
        }
        // Caption with the distance, worded for wall, ceiling or floor.
        String ate = tp(posicao == 1 ? "proj.aj.ate_teto"
                : posicao == 2 ? "proj.aj.ate_chao" : "proj.aj.ate_parede",
                PeleProjetor.num(draft.projectionDistance, 1));
        Mesa.texto(gfx, fonte, Mesa.cortar(fonte, ate, 134), ax, y + 44, CLARO);

        // --- a ESCALA: o chão, uma pessoa para comparar e a tela pedida
        //     (largura × altura), com deslocamento e giro.
        int bx = meio + 8, by = y + 6;
        int bw = GX + GW - 8 - bx, bh = 36;
        // k is pixels per block. Sizing for at least 6 × 3.4 blocks keeps small screens from
        // filling the box and keeps the person figure readable.
        float k = Math.min((bw - 22) / Math.max(draft.width, 6f),
                (bh - 2) / Math.max(draft.height, 3.4f));
        int chao = by + bh;
        gfx.m_280509_(bx, chao, bx + bw, chao + 1, fio);
        // The person figure is 2 blocks tall at the same scale, at least 4 px: head, body and two
        // legs.
        int alto = Math.max(4, Math.round(2f * k));
        int hx = bx + 4;
        gfx.m_280509_(hx + 1, chao - alto, hx + 4, chao - alto + Math.max(2, alto / 4), 0xFFB9BBC6);
        gfx.m_280509_(hx, chao - alto + Math.max(2, alto / 4), hx + 5, chao - alto / 3, 0xFF8A8C98);
        gfx.m_280509_(hx + 1, chao - alto / 3, hx + 2, chao, 0xFF8A8C98);
        gfx.m_280509_(hx + 3, chao - alto / 3, hx + 4, chao, 0xFF8A8C98);

        float iw = draft.width * k, ih = draft.height * k;
        // Offsets move the rectangle at most a third of the box each way. Y is subtracted because
        // screen y grows downward.
        float cx = bx + 14 + (bw - 14) / 2f
                + entre(draft.offsetX * k, -bw / 3f, bw / 3f);
        float cy = by + bh / 2f - entre(draft.offsetY * k, -bh / 3f, bh / 3f);

        // Clips the rectangle to the scale box. The drawing is then moved to (cx, cy) and turned
        // by draft.rotation, so the frame and picture are drawn centred on the origin, and the
        // pose and clipping are restored afterwards.
        escala.recortar(gfx, bx, by - 2, bx + bw, chao);
        var ps = gfx.m_280168_();
        ps.m_85836_();
        ps.m_252880_(cx, cy, 0f);
        ps.m_252781_(Axis.f_252403_.m_252977_(draft.rotation));
        float x0 = -iw / 2f, y0 = -ih / 2f;
        Draw.round(gfx, x0 - 1f, y0 - 1f, iw + 2f, ih + 2f, 0f, 0xFF8C9BFF);
        Draw.round(gfx, x0, y0, iw, ih, 0f, 0xFF050506);
        // The preview shows content only while the device is on, and at full brightness instead of
        // the eased light.
        ScreenRuntime.Content content = be.isOn() ? rt.content() : null;
        if (content != null) quadro(gfx, content, x0, y0, iw, ih, 1f);
        ps.m_85849_();
        gfx.m_280618_();

        Mesa.direita(gfx, fonte,
                PeleProjetor.num(draft.width, 2) + " × " + PeleProjetor.num(draft.height, 2),
                GX + GW - 8, y + 44, CLARO);
    }

    /** O aparelho em miniatura: corpo, tampo, lente e pés. */
    private static void aparelhinho(GuiGraphics gfx, int x, int y) {
        // A 17×9 px device: body, light top edge, dark lens on the right and two feet.
        gfx.m_280509_(x, y, x + 15, y + 8, 0xFFC9CCD4);
        gfx.m_280509_(x, y, x + 15, y + 1, 0xFFF2F3F6);
        gfx.m_280509_(x + 15, y + 2, x + 17, y + 6, 0xFF2A2C38);
        gfx.m_280509_(x + 1, y + 8, x + 3, y + 9, 0xFF101114);
        gfx.m_280509_(x + 12, y + 8, x + 14, y + 9, 0xFF101114);
    }

    // --- volta -------------------------------------------------------------------

    private void cartaoDeVoltar(GuiGraphics gfx, Font fonte) {
        Sala.painel(gfx, C1X, CY, CW, CH, 0.78f);
        Mesa.glifo(gfx, Glifo.ENGRENAGEM, C1X + 8, CY + 7, 0xFF8C9BFF);
        Mesa.negrito(gfx, fonte, tp("proj.aj.menu"), C1X + 21, CY + 8, BRANCO);
        // The wrapped help text starts at CY + 20; the check lets at most two lines through (282
        // and 292) before the third would overlap the button.
        int ly = CY + 20;
        for (FormattedCharSequence linha : fonte.m_92923_(
                Component.m_237115_("braberix.proj.aj.salva"), CW - 16)) {
            if (ly > CY + 30) break;
            gfx.m_280649_(fonte, linha, C1X + 8, ly, FRACO, false);
            ly += 10;
        }
        String voltar = tp("proj.aj.voltar");
        // The button is as wide as its label plus 23 px for the glyph and padding.
        Sala.tecla(m, gfx, fonte, "voltar", C1X + 8, CY + 39,
                fonte.m_92895_(voltar) + 23, Glifo.VOLTAR, voltar, this::m_7379_, null, true, true);
    }

    // --- o cartão do aparelho: controles, título, área e energia ---------------

    private void cartaoDoAparelho(GuiGraphics gfx, Font fonte, boolean ligado) {
        Sala.painel(gfx, C2X, CY, CW, CH, 0.78f);
        int x = C2X + 8, fim = C2X + CW - 8;
        MediaProgram prog = rt.program();
        boolean tem = prog != null && prog.hasMedia();
        // Shows pause only when media is loaded, its clock is running and the device is on.
        boolean tocando = tem && prog.clock().playing() && ligado;

        // Next, play/pause and previous sit right to left, 14 px apart, and need control
        // permission.
        m.botaoGlifo(gfx, "next", Glifo.PROXIMO, fim - 9, CY + 7,
                () -> controle(ControlAction.NEXT),
                Component.m_237115_("braberix.gui.next"), canControl, false, BRANCO);
        m.botaoGlifo(gfx, "toggle", tocando ? Glifo.PAUSA : Glifo.PLAY, fim - 23, CY + 7,
                () -> controle(ControlAction.TOGGLE),
                Component.m_237115_(tocando ? "braberix.player.pause" : "braberix.player.play"),
                canControl, false, BRANCO);
        m.botaoGlifo(gfx, "prev", Glifo.ANTERIOR, fim - 37, CY + 7,
                () -> controle(ControlAction.PREV),
                Component.m_237115_("braberix.gui.prev"), canControl, false, BRANCO);

        String nome = tem ? rt.title() : Component.m_237115_(
                ligado ? "braberix.player.empty_title" : "braberix.proj.desligado").getString();
        // Only the part before " — " is shown; a separator at index 0 leaves the whole name.
        int corte = nome.indexOf(" — ");
        Mesa.negrito(gfx, fonte,
                Mesa.cortarNegrito(fonte, corte > 0 ? nome.substring(0, corte) : nome,
                        fim - 44 - x), x, CY + 8, BRANCO);

        // Two keys side by side: (192 − 16 − 4) / 2 = 86 px each, with a 4 px gap.
        int ty = CY + 23, meio = (CW - 16 - 4) / 2;
        // The area key is always enabled, while power needs control permission.
        Sala.tecla(m, gfx, fonte, "area", x, ty, meio, Glifo.CAIXA, tp("proj.area"),
                this::abrirArea, Component.m_237115_("braberix.settings.zone_edit_tip"), true, false);
        Sala.tecla(m, gfx, fonte, "energia", x + meio + 4, ty, meio, Glifo.LIGAR,
                tp(ligado ? "proj.desligar" : "proj.ligar"),
                () -> controle(ControlAction.POWER), null, canControl, !ligado);
    }

    // --- o governo do aparelho ---------------------------------------------------

    @Override
    void desenharAviso(GuiGraphics gfx, Component aviso, boolean ok, long desde) {
        // Notices are drawn 8 px below the top of the bottom cards.
        Sala.aviso(gfx, f_96547_, aviso, ok, desde, CY + 8);
    }

    @Override
    void desenharDica(GuiGraphics gfx, String texto) {
        // Tooltips may use the whole 540×330 window.
        m.dica(gfx, f_96547_, texto, 0, 0, 540, 330);
    }

    @Override
    boolean apertou(double mx, double my, int botao) {
        // The only press handled here is grabbing a bar.
        return pegarBarra(mx, my);
    }

    @Override
    boolean rolou(double mx, double my, double delta) {
        // Only the installation section has step controls. The first enabled one under the mouse
        // takes one step, up for a positive delta.
        if (parte == 0) {
            for (Passo p : passos)
                if (p.pode() && dentro(mx, my, p.x(), p.y() - 2, p.x() + p.w(), p.y() + 14)) {
                    p.passo().accept(delta > 0 ? 1 : -1);
                    return true;
                }
        }
        // Any other scroll goes to the shared group handling, with flags for the people section
        // (3) and the channels section (4).
        return rolouNosGrupos(mx, my, delta, parte == 3, parte == 4);
    }

    @Override
    public boolean m_7933_(int tecla, int scan, int mods) {
        EditBox campo = campoFocado();
        // Shortcuts apply only when no text field is focused, so typing is left alone.
        if (campo == null) {
            if (tecla == GLFW.GLFW_KEY_TAB) {
                // floorMod wraps both ways: Shift+Tab from section 0 gives -1, which becomes 4.
                irPara(Math.floorMod(parte + ((mods & GLFW.GLFW_MOD_SHIFT) != 0 ? -1 : 1),
                        PARTES.length));
                Sala.som();
                return true;
            }
            if (tecla == GLFW.GLFW_KEY_SPACE && canControl) {
                controle(ControlAction.TOGGLE);
                return true;
            }
        }
        // Every other key, and every key while a field is focused, goes to the superclass.
        return super.m_7933_(tecla, scan, mods);
    }

    @Override
    void som(String zona) {
        // Every zone plays the same room sound; the zone name is not used.
        Sala.som();
    }
}
