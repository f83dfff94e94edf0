package dev.braberix.client.gui.player;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.gui.Anim;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.net.C2SWallOp;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.WallInfo;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Configurações do quadro: a cena com a arte no formato real, a moldura, os dois
 * lados e a junção em parede ({@link C2SWallOp}).
 */
public final class AjustesQuadro extends AjustesNoPainel {

    /** Área da arte na cena. */
    private static final int QX = 12, QY = 30, QW = 144, QH = 160;
    /** Brilho atrás do quadro enquanto ligado. */
    private final Anim luz = new Anim(4f);

    /**
     * @param parent a tela para onde voltar ao fechar, ou {@code null}.
     */
    public AjustesQuadro(ScreenBlockEntity be, int permissions, boolean viaRemote,
                         @Nullable Screen parent) {
        super(be, permissions, viaRemote, parent, 540, 330, 0xFFFF8A65,
                170, 20, 360, 222, 86, true, "mod.quadro.parte", Glifo.FOTO);
        this.comPrevia = false;
        this.linhaDaParede = false;
        this.chave3d = "braberix.mod.quadro.s3d";
    }

    @Override
    AjustesProprios outra() {
        AjustesQuadro novo = new AjustesQuadro(be, permissions, viaRemote, parent);
        // Keeps the open section, so returning from the area editor lands on the same part.
        novo.parte = parte;   // mantém a parte aberta
        return novo;
    }

    // ==================== A CENA ====================

    @Override
    void cena(GuiGraphics g, long agora) {
        g.m_280163_(PeleQuadro.FUNDO, 0, 0, 0, 0, 540, 330, 540, 330);

        // ===== O QUADRO: A ARTE NO FORMATO REAL =====
        boolean ligado = be.isOn();
        WallInfo parede = be.wall();
        int cx = QX + QW / 2;
        int[] dim = PeleQuadro.tamanho(
                PeleQuadro.formato(parede, draft), QW, QH);
        int fw = dim[0], fh = dim[1];
        int fx = cx - fw / 2;
        int fy = QY + (QH - fh) / 2;

        // Brilho atrás do quadro enquanto ligado.
        float claro = luz.to(ligado ? 1f : 0f);
        // Below 0.02 the glow would be invisible, so drawing it is skipped.
        if (claro > 0.02f) {
            g.m_280168_().m_85836_();
            // The glow centre sits at QY + 80, the vertical middle of the art box. It is stretched
            // taller than wide.
            g.m_280168_().m_252880_(cx, QY + 80, 0);
            g.m_280168_().m_85841_(1.15f, 1.3f, 1f);
            Draw.glow(g, 0, 0, 92, Draw.alpha(0xFFFFE9C4, 0.34f * claro));
            g.m_280168_().m_85849_();
        }

        PeleQuadro.moldura(g, fx, fy, fw, fh, draft.showFrame);
        // Fundo escuro e o conteúdo do quadro, ou um ícone quando não há conteúdo.
        g.m_280509_(fx, fy, fx + fw, fy + fh, 0xFF050506);
        // When nothing was drawn, a small icon marks the empty frame instead.
        if (!quadro(g, fx, fy, fw, fh)) {
            Mesa.pera(g, cx - 3, fy + fh / 2 - 4, 0xFF2A2B33);
        }

        // Etiqueta com o tamanho: painéis da parede, senão as medidas.
        String tamanho = parede != null
                ? tp("mod.quadro.tamanho", parede.cols(), parede.rows())
                : tp("mod.quadro.tamanho",
                        PeleProjetor.num(draft.width, 2), PeleProjetor.num(draft.height, 2));
        // 18 px of padding around the text, 9 on each side. The loop below lays two shadow strips
        // offset by 1 and 2 px.
        int pw = f_96547_.m_92895_(tamanho) + 18;
        int px = cx - pw / 2, py = 206;
        for (int i = 1; i <= 2; i++) g.m_280509_(px + i, py + i + 1, px + pw + i, py + 15 + i, 0x1C000000);
        Mesa.redondo(g, px, py, pw, 15, 2, 0xFFC7BCA4);
        // The lighter 14 px face over the darker 15 px one leaves a 1 px bottom edge.
        Mesa.redondo(g, px, py, pw, 14, 2, 0xFFF1EADB);
        Mesa.centro(g, f_96547_, tamanho, cx, py + 3, 0xFF2A2622);
    }

    // ==================== O TOPO (ESPECÍFICO DO QUADRO) ====================

    @Override
    void partePropria(GuiGraphics g, Font f) {
        boolean edit = canEdit;
        boolean juntavel = be.type().wallable();
        int y = TOPO;
        // The third row exists only for types that can form a wall. Rows are 16 px apart.
        grupo(g, y, juntavel ? 3 : 2);

        interruptorDaLinha(g, f, "moldura", tp("mod.quadro.moldura"),
                y + 1, draft.showFrame, () -> {
                    draft.showFrame = !draft.showFrame;
                    mudou();
                }, edit);
        interruptorDaLinha(g, f, "dois_lados", tp("mod.quadro.dois_lados"),
                y + 1 + 16, draft.bothSides, () -> {
                    draft.bothSides = !draft.bothSides;
                    mudou();
                }, edit);

        if (!juntavel) return;   // só tipos que formam parede
        // ===== PAREDE =====
        WallInfo parede = be.wall();
        rotulo(g, f, parede != null
                ? tp("mod.quadro.paineis_de", parede.cols(), parede.rows())
                : tp("mod.quadro.paineis"), y + 1 + 32, true);
        String nome = tp(parede != null ? "mod.quadro.separar" : "mod.quadro.juntar");
        int bw = f.m_92895_(nome) + 14;
        // Right-aligned in the group. The packet flag is true to join when there is no wall and
        // false to separate. The hint shows only for joining.
        m.botao(g, f, "parede", GX + GW - 8 - bw, y + 3 + 32, bw, nome, 0,
                () -> CBNetwork.sendToServer(new C2SWallOp(be.m_58899_(), parede == null)),
                parede == null ? Component.m_237115_("braberix.gui.wall.join_hint") : null, edit);
    }

    @Override
    List<AjustesNoPainel.Extra> extras() {
        // Redimensionar abre a tela de ajustes só no modo de tamanho; fora de parede.
        return List.of(new AjustesNoPainel.Extra(
                "tamanho", Glifo.TELA_CHEIA, tp("mod.tamanho"), this::tamanho,
                Component.m_237115_("braberix.player.resize_tip"),
                canEdit && !be.inWall()));
    }

    private void tamanho() {
        // The settings screen opens in resize-only mode with the same parent, so closing it
        // returns where this page would.
        SettingsScreen s = new SettingsScreen(be, permissions, viaRemote, parent);
        s.resizeOnly();
        Minecraft.m_91087_().m_91152_(s);
    }
}
