package dev.braberix.client.peraos;

import dev.braberix.BrabeRix;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Um app do PeraOS: desenha dentro de uma região e recebe a entrada do
 * ponteiro/teclado dela.
 */
public abstract class App {
    /**
     * Set only by ligar. Every shortcut below dereferences it, so none may run before the app is
     * bound.
     */
    protected PeraOS os;

    /** Identificador do app; dá a chave de tradução do nome e o ícone. */
    public abstract String id();

    public String nome() {
        // The translation key is built from id(). For example, id "x" gives
        // "braberix.peraos.app.x" and the icon textures/peraos/app/x.png.
        return Component.m_237115_("braberix.peraos.app." + id()).getString();
    }

    public ResourceLocation icone() {
        return BrabeRix.id("textures/peraos/app/" + id() + ".png");
    }

    /** Cor de fundo do app. */
    public int fundo() {
        // Opaque dark background. The top byte 0xFF is alpha.
        return 0xFF0E1014;
    }

    public boolean barraEscura() {
        return false;
    }

    /** Liga o app ao sistema que o roda. */
    void ligar(PeraOS sistema) {
        // Rebinding replaces the previous system reference.
        os = sistema;
    }

    /** App de tela cheia: some a barra. */
    public boolean telaCheia() {
        return false;
    }

    /** App que usa a mira; os cliques chegam em {@link #cliqueMira}. */
    public boolean mira() {
        // Default false. Only apps that return true receive cliqueMira.
        return false;
    }

    /** App que roda com o aparelho deitado. */
    public boolean deitado() {
        return false;
    }

    /** Atalhos para o estado e os serviços do {@link PeraOS}. */
    protected boolean tablet() {
        return os.tablet;
    }

    protected boolean deitadoAgora() {
        return os.deitadoAgora;
    }

    protected int alturaTela() {
        return os.alturaAgora();
    }

    protected Capas capas() {
        return os.capas;
    }

    protected void aviso(String s) {
        os.aviso(s);
    }

    protected void aviso(Glifo icone, int cor, Glifo fim, int corFim) {
        os.aviso(icone, cor, fim, corFim);
    }

    protected void aviso(Glifo icone, int cor, String valor) {
        os.aviso(icone, cor, valor);
    }

    protected void avisoErro(String s) {
        os.avisoErro(s);
    }

    protected void abrirOutro(String id, @Nullable Consumer<App> depois) {
        os.trocarPara(id, depois);
    }

    /** Variante que informa de onde a troca parte ({@code de}). */
    protected void abrirOutro(String id, int[] de, @Nullable Consumer<App> depois) {
        // Same as the two-argument form, but passes the origin point along.
        os.trocarPara(id, de, depois);
    }

    protected void clique() {
        os.clique();
    }

    /** Clique feito com a mira ativa. */
    public void cliqueMira(int botao) {}

    public void abriu() {}

    public void fechou() {}

    public void tick() {}

    /** Desenha o app na região {@code (x, y, w, h)}. */
    public abstract void desenhar(Tela t, int x, int y, int w, int h,
                                  int mouseX, int mouseY, float parcial);

    // --- entrada ---

    public boolean apertou(int x, int y) {
        // Every input hook defaults to doing nothing and returning false. Subclasses override only
        // the events they need.
        return false;
    }

    public boolean arrastou(int x, int y, float dx, float dy) {
        return false;
    }

    public boolean soltou(int x, int y, float vy) {
        return false;
    }

    public boolean toque(int x, int y) {
        return false;
    }

    public boolean rolou(int x, int y, double delta) {
        return false;
    }

    public boolean tecla(int key, int scan, int mods) {
        return false;
    }

    public boolean caractere(char c, int mods) {
        return false;
    }

    /** Trata o voltar do próprio app; {@code false} deixa o sistema tratar. */
    public boolean voltar() {
        // Returning false hands the back action to the system.
        return false;
    }

    /** Arquivos arrastados para cima do aparelho. */
    public boolean arquivos(List<Path> paths) {
        return false;
    }

    /** Gancho de teste automático, sem toque real. */
    public void autotest(String acao, String arg) {}

    /** Uma linha com o estado interno, para o teste automático. */
    public String autotestEstado() {
        // The default is an empty state line.
        return "";
    }

    /** Se o app está recebendo digitação num campo de texto. */
    public boolean digitando() {
        return false;
    }
}
