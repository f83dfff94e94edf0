package dev.braberix.client.gui.player;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.channel.Channel;
import dev.braberix.client.ClientChannels;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.media.MediaManager;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.net.C2SAccessEdit;
import dev.braberix.net.C2SChannelOp;
import dev.braberix.net.C2SEditScreen;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.AccessMode;
import dev.braberix.screen.ScreenSettings;
import dev.braberix.screen.SoundZone;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Base das telas de configurações de uma peça: canais, acesso, área de som,
 * os campos de texto, o aviso que cai do topo e a dica que espera o cursor.
 */
public abstract class AjustesProprios extends CbScreen {

    final ScreenBlockEntity be;
    /** Runtime de mídia da peça; recebe o rascunho como prévia. */
    final ScreenRuntime rt;
    @Nullable final Screen parent;

    final int permissions;
    final boolean viaRemote;
    final boolean canControl;
    /** Pode editar as configurações da tela. */
    final boolean canEdit;
    /** Pode gerir o acesso à tela. */
    final boolean canManage;
    final boolean admin;
    final UUID me;
    /** Converte entre coordenadas da janela e da folha de desenho. */
    final Escala escala;

    /** Cópia editável das configurações, usada também como prévia. */
    ScreenSettings draft;
    private ScreenSettings lastSeen;
    /** Momento em que o rascunho deve ser salvo; 0 quando não há nada pendente. */
    private long saveAt;
    /** Um drag de controle deslizante está em curso - não substitui o rascunho por uma foto do servidor. */
    boolean arrastando;

    /** Campo do nome do canal a criar e campo do nome do jogador a liberar. */
    EditBox campoCanal;
    EditBox campoAmigo;
    /** Até quando um segundo clique em apagar confirma a exclusão do canal. */
    long apagarArmadoAte;

    /** O aviso que cai do topo pedindo atenção do jogador. */
    @Nullable Component aviso;
    boolean avisoOk;
    long avisoEm;
    private String dicaDe = "";
    private long dicaDesde;

    AjustesProprios(ScreenBlockEntity be, int permissions, boolean viaRemote,
                    @Nullable Screen parent, int w, int h) {
        super(Component.m_237115_("braberix.settings.title"));
        this.be = be;
        this.rt = MediaManager.runtime(be);
        this.parent = parent;
        this.permissions = permissions;
        this.viaRemote = viaRemote;
        // Permission bits as read here: 1 control, 2 edit settings, 4 manage access, 0x10 staff.
        // For example, 0x13 gives control, edit and staff but not manage.
        this.canControl = (permissions & 1) != 0;
        this.canEdit = (permissions & 2) != 0;
        this.canManage = (permissions & 4) != 0;
        this.admin = (permissions & 0x10) != 0;
        Minecraft mc = Minecraft.m_91087_();
        // Without a local player the id falls back to a fixed value, so `me` is never null.
        this.me = mc.f_91074_ != null ? mc.f_91074_.m_20148_() : new UUID(0, 0);
        this.escala = new Escala(w, h);
        this.draft = be.settings().copy();
        this.lastSeen = be.settings();
        // The preview holds the draft object itself, so every edit shows at once, before anything
        // is sent.
        rt.preview = draft;   // a prévia mostra o rascunho
    }

    // Não pausa o jogo.
    @Override public boolean m_7043_() { return false; }

    // ================================ EDIÇÃO ========================================

    /** Marca o rascunho para salvar depois de um pequeno respiro. */
    void mudou() { saveAt = System.currentTimeMillis() + 450L; }

    private boolean diferente() {
        // Compares the serialized forms, so two distinct objects with equal fields count as equal.
        return !draft.save(new CompoundTag()).equals(be.settings().save(new CompoundTag()));
    }

    private void salvar() {
        // Cleared even when nothing is sent (no edit permission or no difference), so a pending
        // save never sticks.
        saveAt = 0;
        if (canEdit && diferente()) {
            // Sends a copy, so later edits to the draft cannot alter the packet.
            CBNetwork.sendToServer(new C2SEditScreen(be.m_58899_(), draft.copy()));
        }
    }

    /** Adota as configurações dadas como rascunho. */
    AjustesProprios com(ScreenSettings latest) {
        this.draft = latest.copy();
        rt.preview = draft;
        return this;
    }

    /** A mesma página, nova instância. */
    abstract AjustesProprios outra();

    /**
     * Abre o editor de área com uma cópia do rascunho. Ao voltar, reabre esta página
     * com as configurações do editor se o bloco editado for o mesmo, senão com as do bloco.
     */
    void abrirArea() {
        Minecraft mc = Minecraft.m_91087_();
        if (saveAt != 0) salvar();   // salva o pendente antes de sair
        mc.m_91152_(new ZoneEditorScreen(be, draft.copy(), canEdit, (bloco, latest) -> {
            // The editor reports the block it edited, which may be this block's controller.
            // Compare against the controller's position when there is one.
            boolean mesmo = bloco.m_58899_().equals(
                    be.controller() != null ? be.controller().m_58899_() : be.m_58899_());
            mc.m_91152_(outra().com(mesmo ? latest : be.settings()));
        }));
    }

    /**
     * Liga ou desliga a área desenhada. Ao ligar uma área que ainda não foi ajustada,
     * ela começa como uma caixa padrão.
     */
    void areaDesenhada(boolean ligada) {
        SoundZone z = draft.zone;
        SoundZone limpa = new SoundZone();
        limpa.custom = z.custom;
        // `limpa` is a default zone with the same custom flag, so this only holds when no other
        // field was ever adjusted. Turning the area off keeps its values.
        if (ligada && limpa.sameAs(z)) {
            z.shape = SoundZone.Shape.CAIXA;
            z.sx = 12f; z.sy = 6f; z.sz = 12f;
            z.cx = 0f; z.cy = 2.5f; z.cz = 0f;
            z.hardness = 0.75f;
        }
        z.custom = ligada;
        mudou();
    }

    // ================================ PARTE CANAL ===================================

    /** O canal a que esta tela está ligada, se houver. */
    @Nullable Channel canal() {
        // An empty channel id means the screen is not tuned to any channel.
        return be.channelId().isEmpty() ? null : ClientChannels.get(be.channelId());
    }

    /** Põe a mão no canal: o dono dele, e o staff por tudo. */
    boolean mandaNoCanal(@Nullable Channel c) {
        // A channel with no owner can only be controlled by staff.
        return c != null && (admin || (c.owner != null && c.owner.equals(me)));
    }

    /** Os canais conhecidos pelo cliente. */
    List<Channel> canais() {
        // Returns a fresh list, so callers may sort or trim it.
        return new ArrayList<>(ClientChannels.all());
    }

    // ================================ EXECUTANDO AS AÇÕES ========================

    void modoDeAcesso(int i) {
        CBNetwork.sendToServer(C2SAccessEdit.setMode(be.m_58899_(), AccessMode.byIndex(i)));
    }

    void porAmigo() {
        String nome = campoAmigo.m_94155_().strip();
        // Blank names send nothing. The field is cleared only after a request goes out.
        if (nome.isEmpty()) return;
        CBNetwork.sendToServer(C2SAccessEdit.add(be.m_58899_(), nome));
        campoAmigo.m_94144_("");
    }

    void tirarAmigo(UUID id) {
        CBNetwork.sendToServer(C2SAccessEdit.remove(be.m_58899_(), id));
    }

    void criarCanal() {
        String nome = campoCanal.m_94155_().strip();
        if (nome.isEmpty()) return;
        CBNetwork.sendToServer(C2SChannelOp.create(be.m_58899_(), nome));
        campoCanal.m_94144_("");
    }

    void sintonizar(String id) {
        CBNetwork.sendToServer(C2SChannelOp.tune(be.m_58899_(), id));
    }

    void zap(int dir) {
        CBNetwork.sendToServer(C2SChannelOp.zap(be.m_58899_(), dir));
    }

    void sairDoCanal() {
        CBNetwork.sendToServer(C2SChannelOp.untune(be.m_58899_()));
    }

    void modoDoCanal(Channel c, int i) {
        CBNetwork.sendToServer(C2SChannelOp.setMode(be.m_58899_(), c.id, AccessMode.byIndex(i)));
    }

    void apagarCanal(Channel c) {
        // Two-click delete: the first click arms it for 3000 ms and shows a warning. A second
        // click inside that window sends the delete and disarms.
        if (System.currentTimeMillis() < apagarArmadoAte) {
            apagarArmadoAte = 0;
            CBNetwork.sendToServer(C2SChannelOp.delete(be.m_58899_(), c.id));
        } else {
            apagarArmadoAte = System.currentTimeMillis() + 3000L;
            showFeedback(false, Component.m_237115_("braberix.settings.delete_confirm"));
        }
    }

    /** Mostra um aviso por alguns segundos. */
    public void showFeedback(boolean ok, Component msg) {
        // A new notice replaces the current one and restarts its 3 s clock.
        this.aviso = msg;
        this.avisoOk = ok;
        this.avisoEm = System.currentTimeMillis();
    }

    // ================================ CICLO ==========================================

    @Override
    protected void m_7856_() {
        // This runs again on every resize. The typed text is read from the old fields before they
        // are recreated, so it survives.
        escala.medir(f_96543_, f_96544_);
        rt.preview = draft;
        String canal = campoCanal != null ? campoCanal.m_94155_() : "";
        String amigo = campoAmigo != null ? campoAmigo.m_94155_() : "";
        // Channel names allow up to 32 characters, player names up to 16.
        campoCanal = campo(32, canal);
        campoAmigo = campo(16, amigo);
    }

    private EditBox campo(int max, String valor) {
        EditBox f = new EditBox(f_96547_, 0, 0, 80, 10, Component.m_237119_());
        f.m_94199_(max);
        // No border: the field is drawn by hand in campoDeTexto.
        f.m_94182_(false);
        f.m_94144_(valor);
        f.m_94151_(v -> digitou());
        m_7787_(f);
        return f;
    }

    /** Chamado quando o texto de um campo muda. */
    void digitou() {}

    @Override
    public void m_86600_() {
        // The block was removed, so the page closes.
        if (be.m_58901_()) {
            m_7379_();
            return;
        }
        rt.focus();
        campoCanal.m_94120_();
        campoAmigo.m_94120_();
        long agora = System.currentTimeMillis();
        // The button state is polled directly because a release outside the window may never reach
        // mouseReleased.
        boolean apertado = GLFW.glfwGetMouseButton(
                Minecraft.m_91087_().m_91268_().m_85439_(), 0) == 1;
        if (!apertado) arrastando = false;   // o botão pode ter sido solto fora da janela
        // No save during a drag; it waits until the button is up.
        long pendente = saveAt;
        if (saveAt != 0 && agora >= saveAt && !arrastando) salvar();
        // Configurações novas chegaram do servidor: adota-as se não há rascunho
        // pendente (nem um enviado neste tick) nem arrasto em curso.
        if (be.settings() != lastSeen) {
            // Compared by identity, so only a new settings object counts as an update. `lastSeen`
            // advances even when the update is skipped, so a skipped update is not adopted later.
            lastSeen = be.settings();
            if (pendente == 0 && !arrastando) {
                draft = be.settings().copy();
                rt.preview = draft;
            }
        }
    }

    @Override
    public void m_7861_() {
        // Leaving the screen flushes any pending or unsent change. It then detaches the preview so
        // the runtime stops showing the draft.
        if (saveAt != 0 || diferente()) salvar();
        rt.preview = null;
        super.m_7861_();
    }

    @Override
    public void m_7379_() {
        if (saveAt != 0) salvar();   // salva o pendente antes de fechar
        // When opened from another screen, closing returns there instead of leaving the GUI.
        if (parent != null && this.f_96541_ != null) this.f_96541_.m_91152_(parent);
        else super.m_7379_();
    }

    // ================================ DESENHO ========================================

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Mouse position is converted to sheet coordinates and floored before zones are tested.
        beginFrame((int) Math.floor(escala.x(mx)), (int) Math.floor(escala.y(my)));
        // The background is drawn before the pose push, so it covers the whole window.
        m_280273_(g);   // fundo na escala da janela
        g.m_280168_().m_85836_();
        escala.aplicar(g);   // o resto é desenhado na escala da folha
        desenhar(g);
        porCima(g);
        g.m_280168_().m_85849_();
    }

    /** Desenha o painel específico da página. */
    abstract void desenhar(GuiGraphics g);

    /** Aviso e dica: moram aqui para subir por cima de qualquer painel. */
    private void porCima(GuiGraphics g) {
        long agora = System.currentTimeMillis();
        // Notices expire after 3000 ms. The painter receives the elapsed milliseconds to animate
        // the drop.
        if (aviso != null && agora - avisoEm > 3000L) aviso = null;
        if (aviso != null) desenharAviso(g, aviso, avisoOk, agora - avisoEm);

        // A dica só aparece depois de o cursor ficar um tempo na mesma zona.
        Zone z = zoneAt(mouseX, mouseY);
        String id = z == null ? "" : z.id();
        // The wait restarts whenever the hovered zone changes. An empty id stands for no zone.
        if (!id.equals(dicaDe)) { dicaDe = id; dicaDesde = agora; }
        if (z != null && z.tip() != null && agora - dicaDesde >= 450L) {
            // A disabled zone shows the reason from motivo instead of its own tip.
            desenharDica(g, (z.enabled() ? z.tip() : motivo(z.id())).getString());
        }
    }

    /** Texto da dica de uma zona desativada. */
    Component motivo(String zona) {
        return Component.m_237115_("braberix.gui.no_edit");
    }

    /** Desenha o aviso que cai do topo. */
    abstract void desenharAviso(GuiGraphics g, Component msg, boolean ok, long tempo);

    /** Desenha a dica com o texto dado. */
    abstract void desenharDica(GuiGraphics g, String texto);

    // ================================ ZONAS ==========================================

    /** Se o ponto está dentro do retângulo (bordas finais exclusivas). */
    boolean dentro(double mx, double my, int x0, int y0, int x1, int y1) {
        // With exclusive ends, a zone from 0 to 10 covers pixels 0 through 9.
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }

    /**
     * Registra uma zona clicável e devolve o brilho do hover.
     *
     * @param id     nome da zona.
     * @param action o clique.
     * @param tip    dica opcional.
     * @param pode   se a zona está ativa.
     */
    float zona(String id, int x0, int y0, int x1, int y1,
               Runnable action, @Nullable Component tip, boolean pode) {
        // Disabled zones never light up on hover, but they are still registered so they can show a
        // tip.
        boolean em = pode && dentro(mouseX, mouseY, x0, y0, x1, y1);
        float a = hover(id).to(em ? 1f : 0f);
        zone(id, x0, y0, x1 - x0, y1 - y0, action, tip, pode);
        return a;
    }

    /**
     * Desenha um {@link EditBox} à mão: a dica quando vazio, o texto deslocado para
     * manter o cursor visível, e o cursor piscando.
     */
    void campoDeTexto(GuiGraphics g, EditBox f, int x, int y, int w,
                             String dica, int cor, int corDica) {
        f.m_252865_(x);
        f.m_253211_(y);
        f.m_93674_(w);
        Font fonte = f_96547_;
        String v = f.m_94155_();
        if (v.isEmpty() && !f.m_93696_()) {
            g.m_280056_(fonte, Draw.ellipsize(fonte, dica, Math.max(4, w)), x, y, corDica, false);
            return;
        }
        // Clamps the cursor into the text, in case it lies past the end.
        int cur = Math.max(0, Math.min(f.m_94207_(), v.length()));
        // Primeiro caractere visível: o trecho até o cursor deve caber na caixa.
        int ini = 0;
        while (ini < cur && fonte.m_92895_(v.substring(ini, cur)) > w - 2) ini++;
        // O que couber a partir dele.
        String vis = fonte.m_92834_(v.substring(ini), w);
        g.m_280056_(fonte, vis, x, y, cor, false);
        // Blinks 300 ms on, 300 ms off.
        if (f.m_93696_() && System.currentTimeMillis() / 300L % 2L == 0L) {
            // The cursor is clamped to the visible slice, so it never draws past the cut text.
            int cx = x + fonte.m_92895_(v.substring(ini, Math.max(ini, Math.min(cur, ini + vis.length()))));
            g.m_280509_(cx, y - 1, cx + 1, y + 9, cor);
        }
    }

    /** Toca o som do clique na zona dada. */
    abstract void som(String id);

    // ================================ INPUT (em coordenadas da folha) =================

    /** Clique antes das zonas; {@code true} = tratado. */
    boolean apertou(double mx, double my, int botao) { return false; }

    /** Arrasto; {@code true} = tratado. */
    boolean arrastou(double mx, double my) { return false; }

    /** Roda do mouse; {@code true} = tratado. */
    boolean rolou(double mx, double my, double delta) { return false; }

    /** Enter no campo focado: cria o canal ou adiciona o amigo. */
    void enter(EditBox campo) {
        if (campo == campoCanal) criarCanal();
        else if (campo == campoAmigo) porAmigo();
    }

    void focar(@Nullable EditBox qual) {
        // Only the given field keeps focus; null unfocuses both.
        for (EditBox f : new EditBox[]{campoCanal, campoAmigo}) f.m_93692_(f == qual);
        m_7522_(qual);
    }

    @Nullable
    EditBox campoFocado() {
        return campoCanal.m_93696_() ? campoCanal
                : campoAmigo.m_93696_() ? campoAmigo : null;
    }

    /** O campo leva permissão para escrever (canal: editar; acesso: gerir). */
    boolean podeEscrever(EditBox campo) {
        // Any field other than the channel one needs manage permission.
        return campo == campoCanal ? canEdit : canManage;
    }

    @Override
    public boolean m_6375_(double mxTela, double myTela, int botao) {
        double mx = escala.x(mxTela), my = escala.y(myTela);
        // A click outside the sheet closes the page.
        if (mx < 0 || mx >= escala.W || my < 0 || my >= escala.H) {
            m_7379_();
            return true;
        }
        // Clique num campo de texto permitido: foca e repassa o clique a ele.
        for (EditBox f : new EditBox[]{campoCanal, campoAmigo}) {
            // Fields with no width, or that the player may not write in, are skipped.
            if (f.m_5711_() <= 0 || !podeEscrever(f)) continue;
            // The hit box extends 12 px left, 2 px right, 3 px above and down to y + 11, larger
            // than the drawn text.
            if (!dentro(mx, my, f.m_252754_() - 12, f.m_252907_() - 3,
                    f.m_252754_() + f.m_5711_() + 2, f.m_252907_() + 11)) continue;
            focar(f);
            // The x is clamped to the field's left edge, so a click in the left margin puts the
            // cursor at the start.
            f.m_6375_(Math.max(mx, f.m_252754_()), f.m_252907_() + 2, botao);
            return true;
        }
        focar(null);
        // Non-left clicks are consumed without triggering anything.
        if (botao != 0) return true;   // só o botão esquerdo aciona as zonas
        if (apertou(mx, my, botao)) return true;
        Zone z = zoneAt(mx, my);
        if (z != null) {
            if (!z.enabled()) return true;   // zona desativada engole o clique
            som(z.id());
            z.action().run();
        }
        // Every click inside the sheet is consumed, so none reaches super.
        return true;
    }

    @Override
    public boolean m_7979_(double mxTela, double myTela, int botao, double dx, double dy) {
        return arrastou(escala.x(mxTela), escala.y(myTela))
                || super.m_7979_(mxTela, myTela, botao, dx, dy);
    }

    @Override
    public boolean m_6348_(double mxTela, double myTela, int botao) {
        arrastando = false;
        return super.m_6348_(mxTela, myTela, botao);
    }

    @Override
    public boolean m_6050_(double mxTela, double myTela, double delta) {
        return rolou(escala.x(mxTela), escala.y(myTela), delta)
                || super.m_6050_(mxTela, myTela, delta);
    }

    @Override
    public boolean m_7933_(int tecla, int scan, int mods) {
        EditBox f = campoFocado();
        // GLFW key codes: 256 is Escape, 257 Enter, 335 keypad Enter.
        if (tecla == GLFW.GLFW_KEY_ESCAPE) {
            if (f != null) focar(null); else m_7379_();   // Esc desfoca o campo antes de fechar a página
            return true;
        }
        if (f != null) {
            if (tecla == GLFW.GLFW_KEY_ENTER || tecla == GLFW.GLFW_KEY_KP_ENTER) { enter(f); return true; }
            f.m_7933_(tecla, scan, mods);
            return true;   // o campo engoliu a tecla: não chega ao atalho da tela
        }
        return super.m_7933_(tecla, scan, mods);
    }

    @Override
    public boolean m_5534_(char c, int mods) {
        EditBox f = campoFocado();
        // Typed characters go only to the focused field.
        return f != null ? f.m_5534_(c, mods) : super.m_5534_(c, mods);
    }
}
