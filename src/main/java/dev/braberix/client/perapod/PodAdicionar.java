package dev.braberix.client.perapod;

import dev.braberix.BrabeRix;
import dev.braberix.client.ClientPolicy;
import dev.braberix.client.PlaylistUploader;
import dev.braberix.client.files.FilePicker;
import dev.braberix.client.files.FileUpload;
import dev.braberix.client.gui.player.TapeScreen;
import dev.braberix.client.library.MediaLibrary;
import dev.braberix.client.media.YtDlp;
import dev.braberix.client.media.imports.ImportResult;
import dev.braberix.client.media.imports.MediaImporter;
import dev.braberix.client.media.imports.MusicSource;
import dev.braberix.client.peraos.Campo;
import dev.braberix.client.peraos.Capas;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.client.peraos.Midia;
import dev.braberix.client.peraos.Tela;
import dev.braberix.files.FileRef;
import dev.braberix.portable.Mp3State;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.security.UrlPolicy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * Os jeitos de pôr música no POD: pelo LINK, pela BUSCA e dos ARQUIVOS do PC;
 * e, para o que se achou, a escolha entre TOCAR AGORA e POR NA FILA.
 */
final class PodAdicionar {

    private static final int W = Tela.Modelo.POD.w;
    private static final int H = Tela.Modelo.POD.h;
    private static final int TOPO = 12;
    private static final int LINHA = 12;
    private static final int BRANCO = 0xFFFFFFFF;
    private static final int VERMELHO = 0xFFD8453B;

    // O campo de texto, no mesmo lugar nas páginas de link e de busca.
    private static final int CAMPO_X = 5;
    /**
     * CAMPO_Y = 12 + 5 = 17, and CONTEUDO = 17 + 13 + 4 = 34, the first y under the field.
     */
    private static final int CAMPO_Y = TOPO + 5;
    private static final int CAMPO_W = W - 10;
    private static final int CAMPO_H = 13;
    private static final int CONTEUDO = CAMPO_Y + CAMPO_H + 4;
    private static final int ACHADO = 20;

    /** Os painéis de cada jeito de entrar, todos do mesmo tamanho. */
    private static final ResourceLocation[] PAINEIS = {
            BrabeRix.id("textures/perapod/adicionar_link.png"),
            BrabeRix.id("textures/perapod/adicionar_busca.png"),
            BrabeRix.id("textures/perapod/adicionar_pc.png"),
    };
    private static final int PAINEL_W = 240;
    private static final int PAINEL_H = 324;

    /** A ordem é a da tela. */
    private static final String[] JEITOS = {"link", "busca", "arquivos"};
    /** E a ordem destas é a mesma, um a um. */
    private static final PodOS.Pagina[] PAGINAS = {
            PodOS.Pagina.LINK, PodOS.Pagina.BUSCA, PodOS.Pagina.ARQUIVOS};

    private final PodOS os;
    private final Capas capas = new Capas();

    /** O painel da direita, o que se escolheu no menu. */
    private int painel = 0;
    private int painelAntes = 0;
    /**
     * The start value is half of Long.MIN_VALUE so that subtracting it from a positive clock
     * reading cannot overflow. The difference comes out huge, so the first draw treats the fade as
     * finished. With Long.MIN_VALUE itself the subtraction would wrap to a negative number.
     */
    private long painelMudouEm = Long.MIN_VALUE / 2;

    // --- link -------------------------------------------------------------------

    private final Campo link = new Campo(2000);
    private String linkVisto = "";
    private long linkMudouEm;
    /** A url cuja capa/título já foram (ou estão sendo) lidos — para a tela não reler toda hora. */
    private String lendoUrl = "";
    @Nullable
    private CompletableFuture<ImportResult> lendo;
    @Nullable
    private ImportResult cartao;
    /** Por que a leitura falhou — {@code null} se não falhou agora. */
    @Nullable
    private String erroLink;
    /** O que ficou combinado para quando a leitura chegar: 0 nada, 1 tocar, 2 pôr na fila. */
    private int intencao;
    /** O que já se colou da área de transferência — só o texto NOVO entra de novo. */
    private String colado = "";
    private long cartaoDesde;

    // --- busca ------------------------------------------------------------------

    private final Campo busca = new Campo(120);
    private String buscaDe = "";
    @Nullable
    private CompletableFuture<List<YtDlp.SearchHit>> buscando;
    @Nullable
    private List<YtDlp.SearchHit> achados;
    @Nullable
    private String erroBusca;
    private int topoBusca;
    private float rolBusca;
    private int achadoMarcado = -1;
    private long achadoDesde;

    // --- arquivos ---------------------------------------------------------------

    /** Um arquivo, do clique até entrar na fila. */
    private static final class Envio {
        final Path arquivo;
        final String nome;
        @Nullable
        FileUpload subida;
        boolean posto;
        /** Se não deu: por que. */
        @Nullable
        String erro;

        Envio(Path p) {
            arquivo = p;
            // getFileName is null for a root path; the whole path string is used as the name then.
            nome = p.getFileName() == null ? p.toString() : p.getFileName().toString();
        }
    }

    private final List<Envio> envios = new ArrayList<>();

    // --- a folha de "o que fazer com isto" --------------------------------------

    /** Uma escolha já pronta para entrar na fila — um item ou vários. */
    private record Folha(String titulo, List<MediaItem> itens, boolean colecao) {}

    @Nullable
    private Folha folha;
    private int folhaSel;
    private long folhaEm;

    private String aviso = "";
    private boolean avisoBom;
    private long avisoAte;

    /**
     * A última lista que mandamos — a base da próxima mudança enquanto a lista do
     * programa ainda não a mostra.
     */
    private List<MediaItem> enviada = List.of();
    /**
     * This uses the same half-minimum trick: at start the difference is far above 5000, so base()
     * ignores the empty enviada and uses the program's list.
     */
    private long enviadaEm = Long.MIN_VALUE / 2;

    PodAdicionar(PodOS os) {
        this.os = os;
        // Each field's enviar is bound to the same handler centro calls for row 0.
        link.enviar = this::enterLink;
        busca.enviar = this::enterBusca;
    }

    // --- menu -------------------------------------------------------------------

    /** As páginas que esta classe cuida. */
    static boolean minha(PodOS.Pagina p) {
        return p == PodOS.Pagina.ADICIONAR || p == PodOS.Pagina.LINK
                || p == PodOS.Pagina.BUSCA || p == PodOS.Pagina.ARQUIVOS;
    }

    int quantos(PodOS.Pagina p) {
        return switch (p) {
            case ADICIONAR -> JEITOS.length;
            // o campo, e por baixo dele — só quando há o que oferecer — as duas escolhas
            case LINK -> cartao == null || cartao.items().isEmpty() ? 1 : 3;
            // o campo, e os achados de baixo
            case BUSCA -> 1 + (achados == null ? 0 : achados.size());
            // só a linha do escolher
            case ARQUIVOS -> 1;
            default -> 0;
        };
    }

    /**
     * O teclado vai para o CAMPO, não para a lista: ele tem seu próprio foco, com
     * cursor.
     */
    boolean digitando(PodOS.Pagina p) {
        // While the sheet is open, keys go to the sheet instead of the field.
        return (p == PodOS.Pagina.LINK || p == PodOS.Pagina.BUSCA) && folha == null;
    }

    @Nullable
    private Campo campo(PodOS.Pagina p) {
        return p == PodOS.Pagina.LINK ? link : p == PodOS.Pagina.BUSCA ? busca : null;
    }

    /**
     * Entrar numa destas telas põe o foco no campo — e, na do LINK, com o campo
     * vazio, cola sozinho um link novo da área de transferência.
     */
    void entrou(PodOS.Pagina p) {
        voltouPara(p);

        // Auto-paste happens only into an empty field, and only for clipboard text different from
        // colado. After a link is used, usarCartao stores it in colado, so it is not pasted back.
        if (p == PodOS.Pagina.LINK && link.texto().isBlank()) {
            String clip = area();
            if (pareceLink(clip) && !clip.equals(colado)) {
                colado = clip;
                link.texto(clip);
                // ler is called directly, so there is no 450 debounce wait.
                linkVisto = clip; // já visto: o tick não recomeça a leitura sozinho
                ler(normalizado(clip));
            }
        }
    }

    void voltouPara(PodOS.Pagina p) {
        folha = null;
        Campo c = campo(p);
        if (c == null) return;
        os.sel(p, 0);
        c.foco(true);
    }

    void saiu() {
        folha = null;
        link.foco(false);
        busca.foco(false);
    }

    /** O ENTER da linha em que o cursor está. */
    void centro(PodOS.Pagina p, int sel) {
        switch (p) {
            case ADICIONAR -> os.entrar(PAGINAS[Mth.m_14045_(sel, 0, PAGINAS.length - 1)]);
            // o campo: enterLink decide sozinho se é link ou busca
            // cartão: 1 tocar agora, 2 pôr na fila — a ordem dos botões
            case LINK -> { if (sel == 0) enterLink(); else usarCartao(sel == 1 ? 1 : 2); }
            case BUSCA -> {
                if (sel == 0) enterBusca();
                else if (achados != null && sel - 1 < achados.size()) {
                    // Hit i sits on row i + 1, since row 0 is the field.
                    abrirFolha(achados.get(sel - 1));
                }
            }
            case ARQUIVOS -> escolher();
            default -> { }
        }
    }

    /** A folha está aberta? Ela pede o girar do disco e o menu para si. */
    boolean folhaAberta() {
        return folha != null;
    }

    /** Gira a opção da folha. Sempre engole: nada embaixo da folha pode mexer. */
    boolean girar(int n) {
        // While the sheet is open every turn is swallowed. The tick sound plays only when the
        // option actually changes, so there is no sound at either end.
        if (folha == null) return false;
        int novo = Mth.m_14045_(folhaSel + n, 0, 2);
        if (novo != folhaSel) {
            folhaSel = novo;
            PodSom.tique();
        }
        return true;
    }

    /** "Saiu da folha": ela fecha, e nada de fundo fecha junto. */
    boolean menu() {
        if (folha == null) return false;
        folha = null;
        return true;
    }

    /** O centro usa a opção marcada na folha. */
    void centroFolha() {
        usarFolha(folhaSel);
    }

    /** O que se decidiu com um achado: abre a folha de "o que fazer com isto". */
    private void abrirFolha(YtDlp.SearchHit h) {
        MediaItem it = new MediaItem(h.url(), h.title(), h.durationMs(),
                YtDlp.knownThumb(h.url()), MusicSource.YOUTUBE.id);
        folha = new Folha(h.title(), List.of(it), false);
        folhaSel = 0;
        folhaEm = Util.m_137550_();
    }

    /** A opção da folha: 0 toca agora, 1 vai para a fila, 2 desiste. */
    private void usarFolha(int i) {
        Folha f = folha;
        folha = null;
        // The sheet is closed before acting, so it closes even when playing or queuing fails. An
        // index of 2 or more means cancel.
        if (f == null || i >= 2) return;
        if (i == 0) {
            if (tocarAgora(f.itens(), f.colecao())) os.mostrarTocando();
        } else {
            int n = porNaFila(f.itens());
            if (n > 0) avisar(true, n == 1 ? txt("na_fila_um") : txt("na_fila_n", n));
        }
    }

    boolean tecla(PodOS.Pagina p, int key, int mods) {
        Campo c = campo(p);
        // Nothing is handled on pages without a field or while the sheet is open, leaving those
        // keys to PodOS.
        if (c == null || folha != null) return false;
        int sel = os.sel(p);

        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            PodSom.clique();
            // no campo, o ENTER vai para ele; numa linha de baixo, é o centro dela
            if (sel == 0) {
                c.foco(true);
                c.tecla(key, mods);
            } else {
                centro(p, sel);
            }
            return true;
        }

        // as setas de cima e de baixo ficam para a lista
        if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN) return false;

        // Backspace leaves the page only when the field is already empty, so normal deleting is
        // unaffected.
        if (key == GLFW.GLFW_KEY_BACKSPACE && c.texto().isEmpty()) {
            os.menu();
            return true;
        }

        /* Uma tecla de editar texto (copiar, colar, apagar, setas do cursor, início,
         * fim) leva o cursor de volta ao campo antes de ser entregue a ele. */
        boolean doCampo = Screen.m_96630_(key) || Screen.m_96634_(key) || Screen.m_96632_(key)
                || key == GLFW.GLFW_KEY_BACKSPACE || key == GLFW.GLFW_KEY_DELETE
                || key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT
                || key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END;
        // Editing keys pull the cursor back to row 0 before the field gets them. Up and down were
        // let through above for the list.
        if (doCampo && sel != 0) {
            os.sel(p, 0);
            c.foco(true);
        }
        return c.tecla(key, mods);
    }

    boolean caractere(PodOS.Pagina p, char ch) {
        Campo c = campo(p);
        if (c == null || folha != null) return false;
        // digitou: o texto vai para o campo
        if (os.sel(p) != 0) os.sel(p, 0);
        c.foco(true);
        return c.caractere(ch);
    }

    /** CLIQUE do mouse: o mesmo que o ENTER na linha clicada. */
    void tocar(PodOS.Pagina p, float x, float y) {
        if (folha != null) {
            int[] r = caixaFolha();
            // Rows start at r[1]+14, the same offset desenharFolha uses. A click in the title
            // strip does nothing; a click outside the box closes the sheet.
            int i = (int) Math.floor((y - (r[1] + 14)) / (float) LINHA);
            if (x >= r[0] && x < r[0] + r[2] && y >= r[1] + 14 && i >= 0 && i < 3) {
                usarFolha(i);
            } else if (x < r[0] || x >= r[0] + r[2] || y < r[1] || y >= r[1] + r[3]) {
                folha = null; // clique fora fecha a folha
            }
            return;
        }
        Campo c = campo(p);
        // The hit area reaches 1-2 px past the field, covering the focus ring drawn at x-1, y-1.
        if (c != null && x >= CAMPO_X - 1 && x <= CAMPO_X + CAMPO_W
                && y >= CAMPO_Y - 2 && y <= CAMPO_Y + CAMPO_H + 1) {
            // o campo acende o foco do teclado — o clique deixa o cursor NO LUGAR
            PodSom.clique();
            os.sel(p, 0);
            c.tocar(Tela.de(Tela.Modelo.POD), Math.round(x));
            return;
        }
        switch (p) {
            case LINK -> {
                if (cartao == null) return;
                // linhaDasAcoes() is 72 and LINHA is 12, so y in [72,84) is row 0 (play) and
                // [84,96) is row 1 (queue), matching usarCartao's 1 and 2.
                int i = (int) Math.floor((y - linhaDasAcoes()) / (float) LINHA);
                if (i >= 0 && i < 2) {
                    PodSom.clique();
                    os.sel(p, i + 1); // o cursor visita a linha, como se o dedo o tivesse movido até lá
                    usarCartao(i + 1);
                }
            }
            case BUSCA -> {
                if (achados == null || y < CONTEUDO - 1) return;
                // rolBusca is fractional, so clicks land on rows as drawn during the scroll slide.
                // With rolBusca=2.5 and a click 30 below the list top: 2.5 + 30/20 = 4, which
                // picks hit 4 and cursor row 5.
                int i = (int) Math.floor(rolBusca + (y - (CONTEUDO - 1)) / (float) ACHADO);
                if (i >= 0 && i < achados.size()) {
                    PodSom.clique();
                    os.sel(p, i + 1); // o cursor visita a linha, como se o dedo o tivesse movido até lá
                    abrirFolha(achados.get(i));
                }
            }
            case ARQUIVOS -> {
                // a zona de arrastar e a linha do escolher: abrem a gaveta
                if (y < 16 || y >= 72) return;
                PodSom.clique();
                escolher();
            }
            default -> { }
        }
    }

    // --- o link: colar, ler, escolher ---------------------------------------------

    /**
     * Um URL, ou algo que parece um. Não valida nada — só separa o que é link do
     * que é busca; a política decide depois.
     */
    static boolean pareceLink(String s) {
        // Any space makes the text a search. The bare-domain pattern only accepts the listed
        // endings: "youtu.be/abc" is a link, "foo.xyz" is a search.
        String t = s.strip().toLowerCase(Locale.ROOT);
        if (t.isEmpty() || t.contains(" ")) return false;
        return t.startsWith("http://") || t.startsWith("https://") || t.startsWith("spotify:")
                || t.startsWith("www.")
                // domínio solto, sem esquema
                || t.matches("^[a-z0-9.-]+\\.(com|be|tv|net|org|io|link|page\\.link|co|me|fm)(/.*)?$");
    }

    static String normalizado(String s) {
        String t = s.strip();
        if (t.startsWith("www.") || (!t.contains("://") && !t.startsWith("spotify:"))) {
            t = "https://" + t;
        }
        return t;
    }

    private static String area() {
        try {
            // Any exception while reading the clipboard yields "", which pareceLink rejects.
            return Minecraft.m_91087_().f_91068_.m_90876_().strip();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Setting lendo to null drops the pending future without waiting for it. Its result is never
     * collected, because tick only looks at the current lendo.
     */
    private void limparLink() {
        lendo = null;
        lendoUrl = "";
        cartao = null;
        erroLink = null;
        intencao = 0;
    }

    /** Vai ler o link — a capa e a lista, de uma vez. */
    private void ler(String url) {
        limparLink();
        // lendoUrl is set before the policy check, so a rejected url is recorded too. Without it,
        // tick's url.equals(lendoUrl) test would call ler again on every tick.
        lendoUrl = url;

        UrlPolicy.Check c = ClientPolicy.check(url);
        MusicSource src = MusicSource.detect(url);
        // Spotify, Apple e Deezer vão pelo importador mesmo quando a política não aceita a url
        boolean importador = src == MusicSource.SPOTIFY || src == MusicSource.APPLE
                || src == MusicSource.DEEZER;
        if (!importador && !c.status().usable()) {
            erroLink = ClientPolicy.erro(c.status(), "pod");
            return;
        }
        lendo = MediaImporter.load(url);
    }

    private void enterLink() {
        String t = link.texto().strip();
        if (t.isEmpty()) {
            // campo vazio: tenta o link da área de transferência
            String clip = area();
            if (pareceLink(clip)) {
                link.texto(clip);
                linkVisto = clip;
                ler(normalizado(clip));
            } else {
                avisar(false, txt("copie_um_link"));
            }
            return;
        }
        // não é link: vira busca
        if (!pareceLink(t)) {
            busca.texto(t);
            link.texto("");
            linkVisto = "";
            limparLink();
            os.trocarPara(PodOS.Pagina.BUSCA);
            buscar(t);
            return;
        }
        String url = normalizado(t);
        // este link já foi lido: toca
        if (cartao != null && url.equals(lendoUrl)) {
            usarCartao(1);
            return;
        }
        // The link is read again only if the url changed, or if nothing is pending, loaded or
        // failed for it. An in-flight read of the same url is not restarted, and a failed one is
        // not retried by ENTER.
        if (!url.equals(lendoUrl) || (lendo == null && cartao == null && erroLink == null)) {
            ler(url);
        }
        // The play intent is kept only if ler did not already fail synchronously on policy; tick
        // acts on it when the result arrives.
        if (erroLink == null) intencao = 1; // toca assim que a leitura chegar
    }

    /** 1 = tocar agora; 2 = pôr na fila. */
    private void usarCartao(int jeito) {
        ImportResult r = cartao;
        if (r == null) return;
        List<MediaItem> itens = r.items();
        if (itens.isEmpty()) {
            avisar(false, txt("nada_no_link"));
            return;
        }

        if (r.collection()) {
            MediaLibrary.recordCollection(lendoUrl, r);
        }
        // colado takes the used text so entrou will not paste the same link again after the field
        // is cleared below.
        colado = link.texto().strip();
        if (jeito == 2) {
            int n = porNaFila(itens);
            // On failure this returns early, keeping the card and field text so the user can try
            // again.
            if (n <= 0) return;
            avisar(true, n == 1 ? txt("na_fila_um") : txt("na_fila_n", n));
        } else {
            if (!tocarAgora(itens, r.collection())) return;
            os.mostrarTocando();
        }
        link.texto("");
        linkVisto = "";
        limparLink();
        os.sel(PodOS.Pagina.LINK, 0);
    }

    // --- a busca ------------------------------------------------------------------

    private void enterBusca() {
        String q = busca.texto().strip();
        if (q.isEmpty()) return;
        // colou um link no campo de busca: vai para a página do link
        if (pareceLink(q)) {
            link.texto(q);
            linkVisto = q;
            busca.texto("");
            os.trocarPara(PodOS.Pagina.LINK);
            ler(normalizado(q));
            // A link pasted into search is only read; nothing plays until a choice is made.
            intencao = 0; // só lê: não toca sozinho
            return;
        }
        buscar(q);
    }

    private void buscar(String q) {
        // This resets the results and scroll. The previous search future is replaced, and its
        // result is never collected.
        buscaDe = q;
        achados = null;
        erroBusca = null;
        topoBusca = 0;
        rolBusca = 0;
        // a busca corre por fora; o tick recolhe o resultado
        buscando = YtDlp.search(q, 15);
    }

    // --- os arquivos do PC --------------------------------------------------------

    private void escolher() {
        // A second picker is not opened while one is open. The policy is checked here and again in
        // arquivos, which dragged files reach directly.
        if (FilePicker.isOpen()) return;
        if (!ClientPolicy.canSendFiles()) {
            avisar(false, Component.m_237115_(ClientPolicy.filesBlockedKey()).getString());
            return;
        }
        // vários arquivos de uma vez
        FilePicker.openMany(txt("escolher_titulo"), txt("escolher_filtro"), false, this::arquivos);
    }

    /** Os arquivos escolhidos ou arrastados — só áudio e vídeo entram. */
    void arquivos(List<Path> paths) {
        if (!ClientPolicy.canSendFiles()) {
            avisar(false, Component.m_237115_(ClientPolicy.filesBlockedKey()).getString());
            return;
        }
        int bons = 0;
        boolean ruim = false;
        for (Path p : paths) {
            // The kind comes from the extension only. A null file name gives a null kind and the
            // path is rejected, as are directories and missing paths.
            FileRef.Kind k = p.getFileName() == null ? null
                    : FileRef.kindOf(FileRef.extOf(p.getFileName().toString()));
            if (!Files.isRegularFile(p) || (k != FileRef.Kind.AUDIO && k != FileRef.Kind.VIDEO)) {
                ruim = true;
                continue;
            }
            envios.add(new Envio(p));
            bons++;
        }
        // teto de 60: sai o mais antigo já posto ou com erro
        while (envios.size() > 60) {
            int i = 0;
            while (i < envios.size() && !envios.get(i).posto && envios.get(i).erro == null) i++;
            if (i >= envios.size()) break;
            envios.remove(i);
        }

        // An empty paths list also ends here with the "arquivos_ruins" warning.
        if (bons == 0) avisar(false, txt("arquivos_ruins"));
        else if (ruim) avisar(false, txt("alguns_ruins"));
    }

    // --- entrar na fila -------------------------------------------------------------

    /** A lista com que se vai MEXER: a recebida, ou a que já mandamos se a nova ainda não chegou. */
    private List<MediaItem> base(MediaProgram p) {
        List<MediaItem> agora = p.items();
        // For 5000 after a send, if the program still shows a different list, edits build on what
        // was sent. Two quick additions therefore stack instead of the second overwriting the
        // first. Either branch returns a fresh mutable copy, which the callers change.
        if (Util.m_137550_() - enviadaEm < 5000 && !mesmos(agora, enviada)) {
            return new ArrayList<>(enviada);
        }
        return new ArrayList<>(agora);
    }

    private static boolean mesmos(List<MediaItem> a, List<MediaItem> b) {
        if (a.size() != b.size()) return false;
        // Only urls are compared, in order; titles and other fields are ignored.
        for (int i = 0; i < a.size(); i++) if (!a.get(i).url().equals(b.get(i).url())) return false;
        return true;
    }

    /** O índice da faixa atual dentro da fila, ou -1. */
    private static int atual(MediaProgram p, List<MediaItem> fila) {
        if (!p.hasMedia()) return -1;
        MediaItem cur = p.currentItem();
        int i = p.index();
        // The program index is trusted only if the url at that index matches the current item.
        // Otherwise the first url match wins, so with duplicates the earliest copy is chosen.
        if (cur != null && i >= 0 && i < fila.size() && fila.get(i).url().equals(cur.url())) return i;
        // o índice não bate: procura pela url
        if (cur != null) {
            for (int k = 0; k < fila.size(); k++) if (fila.get(k).url().equals(cur.url())) return k;
        }
        return -1; // parada, ou fora da fila
    }

    /** Manda a lista ao mp3, com a faixa a tocar, e guarda-a como base da próxima mudança. */
    private void mandar(MediaProgram p, List<MediaItem> fila, int tocar) {
        PlaylistUploader.sendMp3(new MediaProgram.Edit(fila, p.shuffle(), p.repeat(),
                p.slideSeconds(), tocar), true);
        // This is an immutable snapshot, so later changes to fila never alter the base of the next
        // edit.
        enviada = List.copyOf(fila);
        enviadaEm = Util.m_137550_();
    }

    /**
     * TOCAR AGORA: uma coleção troca a fila inteira; um item só entra logo depois
     * da faixa atual e toca.
     *
     * @return false (e já avisa) sem mp3 — nada saiu do lugar
     */
    private boolean tocarAgora(List<MediaItem> itens, boolean colecao) {
        Mp3State st = PodOS.estado();
        if (st == null || itens.isEmpty()) {
            if (st == null) avisar(false, txt("sem_mp3"));
            return false;
        }
        MediaProgram p = st.program;
        List<MediaItem> fila = base(p);
        int tocar;
        if (colecao) {
            // uma coleção troca a fila inteira
            fila.clear();
            for (MediaItem it : itens) {
                if (fila.size() < 500) {
                    fila.add(it);
                }
            }
            tocar = 0;
        } else {
            MediaItem it = itens.get(0);
            int cur = atual(p, fila);
            // The queue is capped at 500. When full, the last entry is removed before inserting:
            // at 500 items with cur=10, the removal leaves 499, the new item goes in at 11, and
            // the size is back to 500.
            if (fila.size() >= 500) fila.remove(fila.size() - 1); // fila cheia: sai a última
            // With no current track (-1) the item is appended. Math.min keeps at within the list
            // after the removal above.
            int at = Math.min(cur < 0 ? fila.size() : cur + 1, fila.size());
            fila.add(at, it); // logo depois da atual
            tocar = at;
            MediaLibrary.recordTrack(it);
        }
        mandar(p, fila, tocar);
        return true;
    }

    /**
     * POR NA FILA: no fim da fila, sem reiniciar nada.
     *
     * @return quantas entraram (0 = a fila já está cheia / não há mp3)
     */
    private int porNaFila(List<MediaItem> itens) {
        Mp3State st = PodOS.estado();
        if (st == null) {
            avisar(false, txt("sem_mp3"));
            return 0;
        }
        MediaProgram p = st.program;
        List<MediaItem> fila = base(p);
        int primeira = fila.size();
        int n = 0;
        for (MediaItem it : itens) {
            // The additions stop at 500, so a partial add is possible: with 498 in the queue,
            // adding 5 puts in 2 and returns n=2.
            if (fila.size() >= 500) break;
            fila.add(it); // final, sempre final
            n++;
        }
        if (n == 0) {
            avisar(false, txt("fila_cheia"));
            return 0;
        }
        // Only a single added item is recorded as a track.
        if (itens.size() == 1) MediaLibrary.recordTrack(itens.get(0));
        // sem nada tocando, começa pela primeira nova
        mandar(p, fila, p.hasMedia() ? -1 : primeira);
        return n;
    }

    private void avisar(boolean bom, String s) {
        aviso = s;
        avisoBom = bom;
        // The notice lasts 2400; porCima fades it over the last 250.
        avisoAte = Util.m_137550_() + 2400;
    }

    // --- o tempo ------------------------------------------------------------------

    void tick() {
        capas.tick();
        long agora = Util.m_137550_();

        // o campo de link: lê sozinho quando o texto fica parado por 450 ms
        String t = link.texto().strip();
        // Every change to the text restarts the debounce timer. Emptying the field also clears all
        // link state.
        if (!t.equals(linkVisto)) {
            linkVisto = t;
            linkMudouEm = agora;
            if (t.isEmpty()) limparLink();
        }
        // A link is read once its text has stayed unchanged for more than 450. Comparing with
        // lendoUrl prevents a new read on every tick.
        if (!t.isEmpty() && pareceLink(t) && agora - linkMudouEm > 450) {
            String url = normalizado(t);
            if (!url.equals(lendoUrl)) ler(url);
        }

        // a leitura chegou
        if (lendo != null && lendo.isDone()) {
            // lendo is cleared before join, so a failed read is handled once and not retried every
            // tick. join wraps failures, and getCause unwraps them to get a readable message.
            CompletableFuture<ImportResult> f = lendo;
            lendo = null;
            try {
                ImportResult r = f.join();
                if (r.items().isEmpty()) {
                    erroLink = txt("nada_no_link");
                } else {
                    cartao = r;
                    cartaoDesde = agora;
                    if (intencao != 0) {
                        // intencao is cleared before usarCartao, so the intent runs only once.
                        int j = intencao;
                        intencao = 0;
                        usarCartao(j);
                    }
                }
            } catch (Exception e) {
                Throwable raiz = e.getCause() != null ? e.getCause() : e;
                erroLink = raiz.getMessage() == null ? raiz.toString() : raiz.getMessage();
                intencao = 0;
            }
        }

        // a busca chegou
        if (buscando != null && buscando.isDone()) {
            CompletableFuture<List<YtDlp.SearchHit>> f = buscando;
            buscando = null;
            try {
                achados = f.join();
                erroBusca = achados.isEmpty() ? txt("nada_achado") : null;
                // o cursor já no primeiro achado
                if (!achados.isEmpty() && os.pagina() == PodOS.Pagina.BUSCA
                        && os.sel(PodOS.Pagina.BUSCA) == 0) {
                    os.sel(PodOS.Pagina.BUSCA, 1);
                }
            } catch (Exception e) {
                Throwable raiz = e.getCause() != null ? e.getCause() : e;
                achados = null;
                erroBusca = raiz.getMessage() == null ? raiz.toString() : raiz.getMessage();
            }
        }

        // as subidas que terminaram entram na fila; as que falharam guardam o erro
        for (Envio e : envios) {
            if (e.subida != null && !e.posto && e.erro == null) {
                FileUpload.Phase f = e.subida.phase();
                if (f == FileUpload.Phase.DONE && e.subida.ref() != null) {
                    // posto is set before queuing, so the item is never queued twice. If porNaFila
                    // returns 0 (no mp3, full queue), no further attempt is made.
                    e.posto = true;
                    // o título é o nome do arquivo sem a extensão
                    String n = e.nome;
                    // ponto > 0 keeps names that start with a dot whole. "song.final.mp3" becomes
                    // "song.final".
                    int ponto = n.lastIndexOf('.');
                    String titulo = TapeScreen.clean(ponto > 0 ? n.substring(0, ponto) : n);
                    MediaItem it = new MediaItem(e.subida.ref().url(), titulo, 0L,
                            "", MusicSource.DIRECT.id);
                    if (porNaFila(List.of(it)) > 0) avisar(true, txt("na_fila_n", titulo));
                } else if (f == FileUpload.Phase.FAILED || f == FileUpload.Phase.CANCELLED) {
                    e.erro = e.subida.errorText();
                    // A null or blank failure text is replaced by the generic "erro" text.
                    if (e.erro == null || e.erro.isBlank()) e.erro = txt("erro");
                }
            }
        }

        // e começa a subida de quem sobrou esperando — uma de cada vez
        FileUpload cur = FileUpload.current();
        // One upload at a time: the next waiting entry, in list order, starts only when there is
        // no current upload or it is no longer active.
        if (cur == null || !cur.phase().active()) {
            for (Envio e : envios) {
                if (e.subida == null && e.erro == null) {
                    e.subida = FileUpload.start(e.arquivo);
                    break;
                }
            }
        }
    }

    // --- desenhar -----------------------------------------------------------------

    /**
     * O menu: a lista na metade da esquerda e, na da direita, o painel e a
     * legenda do jeito marcado.
     */
    void desenharMenu(Tela t) {
        List<String> nomes = new ArrayList<>(JEITOS.length);
        List<Boolean> setas = new ArrayList<>(JEITOS.length);
        for (String j : JEITOS) {
            nomes.add(txt(j));
            setas.add(true);
        }
        int meio = W / 2;
        os.lista(t, PodOS.Pagina.ADICIONAR, nomes, null, setas, -1, 0, meio);

        // o painel novo aparece por cima do antigo em 220 ms, com smoothstep
        int sel = Mth.m_14045_(os.sel(PodOS.Pagina.ADICIONAR), 0, JEITOS.length - 1);
        long agora = Util.m_137550_();
        if (sel != painel) {
            painelAntes = painel;
            painel = sel;
            painelMudouEm = agora;
        }
        int pw = W - meio;
        int ph = H - TOPO;
        float a = Mth.m_14036_((agora - painelMudouEm) / 220f, 0f, 1f);
        if (a < 1f) t.img(PAINEIS[painelAntes], meio, TOPO, pw, ph, PAINEL_W, PAINEL_H);
        // a goes from 0 to 1 over 220 and is eased with a·a·(3−2a): a=0.25 gives 0.156, a=0.5
        // gives 0.5. The old panel is drawn only while a < 1.
        t.imgAlfa(PAINEIS[painel], meio, TOPO, pw, ph, PAINEL_W, PAINEL_H, a * a * (3f - 2f * a));

        // o véu escuro atrás da legenda
        for (int i = 0; i < 18; i++) {
            // 18 rows with alpha i·7.5 grow from 0 to 127 at the bottom row.
            t.ret(meio, H - 18 + i, pw, 1, ((int) (i * 7.5f)) << 24);
        }
        List<String> l = t.quebrar(txt("legenda_" + JEITOS[painel]), pw - 8, 2f / 3f, 2);
        for (int i = 0; i < l.size(); i++) {
            // The caption lines, at most 2, stack upward from H−6, 7 apart.
            t.meioDe(l.get(i), meio, pw, H - 6 - (l.size() - i) * 7 + 1, BRANCO, 2f / 3f, true);
        }
        t.ret(meio, TOPO, 1, H - TOPO, 0x55000000);
        t.ret(meio + 1, TOPO, 1, H - TOPO, 0x22000000);
    }

    /** As três páginas. */
    void desenhar(Tela t, PodOS.Pagina p) {
        switch (p) {
            case LINK -> paginaLink(t);
            case BUSCA -> paginaBusca(t);
            case ARQUIVOS -> paginaArquivos(t);
            default -> { }
        }
    }

    /** O que paira POR CIMA do pod todo: a folha de "o que fazer" e o aviso. */
    void porCima(Tela t) {
        if (folha != null) desenharFolha(t);
        long agora = Util.m_137550_();
        if (agora < avisoAte && !aviso.isEmpty()) {
            desenharAviso(t, Mth.m_14036_((avisoAte - agora) / 250f, 0f, 1f));
        }
    }

    // --- o que toda página tem em comum -------------------------------------------

    /** O campo do topo: moldura, caixa de dentro, ícone e a dica quando vazio. */
    private void campo(Tela t, Campo c, Glifo icone, String dica, boolean foco) {
        int x = CAMPO_X;
        int y = CAMPO_Y;
        int w = CAMPO_W;
        int h = CAMPO_H;
        // o anel do foco
        if (foco) t.arred(x - 1, y - 1, w + 2, h + 2, 4, 0xFF9CC0F4);
        t.arred(x, y, w, h, 3, foco ? 0xFF4F82DC : 0xFFAEB2BA);
        t.arred(x + 1, y + 1, w - 2, h - 2, 2, 0xFFFFFFFF);
        t.ret(x + 3, y + 1, w - 6, 1, 0xFFE4E6EA); // o brilho de cima do campo
        icone.desenhar(t, x + 3, y + (h - 6) / 2f, 2f / 3f, foco ? 0xFF3A6CDB : 0xFF8E9199);
        // The field's focus is forced to match the drawing every frame. It loses focus whenever
        // the cursor leaves row 0 or the sheet opens, even if foco(true) was called elsewhere.
        if (c.foco() != foco) c.foco(foco); // o foco do campo segue o desenho
        c.desenhar(t, x + 11, y + 1, w - 14, h - 2, dica, 0xFF18181C, 0xFF3A6CDB);
    }

    /** Uma linha de ação: ícone, texto e a seta quando marcada. */
    private static void acao(Tela t, int x, int y, int w, Glifo g, String s, boolean sel, boolean pode) {
        if (sel) {
            t.faixas(x, y, w, LINHA, 0xFF5D97EC, 0xFF235BC8, 6);
        }
        int cor = !pode ? 0xFF8E9199 : sel ? BRANCO : 0xFF18181C;
        g.desenhar(t, x + 5, y + 3, 2f / 3f, !pode ? 0xFF8E9199 : sel ? BRANCO : 0xFF3A6CDB);
        t.texto(s, x + 15, y + 2, cor, 1f);
        if (sel) PodOS.seta(t, x + w - 7, y + 3, BRANCO);
    }

    /** Onde as duas linhas de AÇÃO começam, logo abaixo do cartão. */
    private int linhaDasAcoes() {
        // 72 = CONTEUDO 34 + the 34-high cover with its shadow + 4 gap. The same value places the
        // rows when drawing and when clicking.
        return 0x48;
    }

    // --- o link ---------------------------------------------------------------------

    private void paginaLink(Tela t) {
        int sel = os.sel(PodOS.Pagina.LINK);
        campo(t, link, Glifo.COLAR, txt("link_dica"), sel == 0 && folha == null);
        int y = CONTEUDO;
        String texto = link.texto().strip();

        if (lendo != null) {
            t.carregando(W / 2, y + 22, 0xFF5C5F67);
            t.meio(txt("lendo"), y + 32, 0xFF5C5F67, 2f / 3f, false);
            MusicSource src = MusicSource.detect(lendoUrl);
            if (src != MusicSource.OTHER) {
                t.meio(src.label, y + 40, 0xFF8E9199, 2f / 3f, false);
            }
            return;
        }
        if (erroLink != null) {
            Glifo.FECHAR.desenhar(t, W / 2f - 4.5f, y + 6, 1f, VERMELHO);
            t.meio(txt("link_erro"), y + 19, 0xFF18181C, 2f / 3f, false);
            List<String> l = t.quebrar(erroLink, W - 24, 2f / 3f, 4);
            for (int i = 0; i < l.size(); i++) {
                t.meio(l.get(i), y + 28 + i * 7, 0xFF8E9199, 2f / 3f, false);
            }
            return;
        }
        if (cartao != null) {
            cartao(t, y);
            // a escolha do que fazer com ele
            int ay = linhaDasAcoes();
            acao(t, 0, ay, W, Glifo.PLAY, txt("tocar_agora"), sel == 1, true);
            acao(t, 0, ay + LINHA, W, Glifo.FILA, txt("por_na_fila"), sel == 2, true);
            if (sel == 0) t.meio(txt("enter_toca"), H - 9, 0xFF8E9199, 2f / 3f, false);
            return;
        }
        if (!texto.isEmpty() && !pareceLink(texto)) {
            // não é link: o ENTER busca
            Glifo.BUSCA.desenhar(t, W / 2f - 9, y + 4, 2f, 0xFF8E9199);
            t.meio(txt("nao_e_link"), y + 26, 0xFF5C5F67, 2f / 3f, false);
            t.meio(txt("enter_busca"), y + 34, 0xFF8E9199, 2f / 3f, false);
            return;
        }
        // vazio: o convite, e de onde o link pode vir
        Glifo.COLAR.desenhar(t, W / 2f - 9, y + 4, 2f, 0xFF8E9199);
        t.meio(txt("link_vazio1"), y + 27, 0xFF5C5F67, 2f / 3f, false);
        t.meio(txt("link_vazio2"), y + 35, 0xFF5C5F67, 2f / 3f, false);
        t.meio(txt("fontes"), y + 50, 0xFF8E9199, 2f / 3f, false);
    }

    /** O cartão da leitura: a capa à esquerda, o título e a fonte à direita. */
    private void cartao(Tela t, int y) {
        ImportResult r = cartao;
        if (r == null) return;
        int cx = 6;
        int cs = 32;
        float k = Mth.m_14036_((Util.m_137550_() - cartaoDesde) / 200f, 0f, 1f);
        // This is an ease-out: k=0.5 becomes 0.75.
        k = 1f - (1f - k) * (1f - k); // aparece suave, não de uma vez

        // a sombra da capa
        t.ret(cx - 1, y, cs + 2, cs + 2, 0x22000000);
        // items().get(0) is valid because tick stores a card only when its items are not empty.
        String capa = r.thumb().isEmpty() ? Capas.de(r.items().get(0)) : r.thumb();
        // The cover grows from 90% to full size: 32·0.9 rounds to 29, offset (32−29)/2 = 1,
        // centred.
        int lado = Math.round(cs * (0.9f + 0.1f * k));
        int off = (cs - lado) / 2; // crescendo de dentro
        capas.desenhar(t, capa, cx + off, y + off, lado, lado, 0xFF3A3D46,
                r.collection() ? Glifo.FILA : Glifo.MUSICA);

        int tx = cx + cs + 6;
        int tl = W - tx - 6;
        String titulo;
        String sub;
        if (r.collection()) {
            titulo = r.title().isBlank() ? Midia.titulo(r.items().get(0)) : r.title();
            // The count uses total when it is larger than the number of items loaded.
            sub = txt("playlist_n", Math.max(r.total(), r.items().size()));
        } else {
            // título acima, o resto abaixo
            String[] pt = PodOS.partes(r.items().get(0));
            titulo = pt[0];
            sub = pt[1];
        }
        letreiro(t, titulo, tx, y + 2, tl, 1f, 0xFF18181C, cartaoDesde);
        PodOS.negrito(t, t.cabe(sub, tl, 2f / 3f), tx, y + 13, 0xFF5C5F67, 2f / 3f);

        // a fonte, e a duração quando é uma faixa só
        String fonte = r.source().label;
        if (!r.collection() && r.items().get(0).hintMs() > 0) {
            fonte += " · " + Midia.tempo(r.items().get(0).hintMs());
        }
        t.texto(t.cabe(fonte, tl, 2f / 3f), tx, y + 21, 0xFF8E9199, 2f / 3f);
    }

    /**
     * Letreiro: o texto que não cabe corre até o fim e pausa, em ciclo; o que cabe
     * fica parado.
     */
    private static void letreiro(Tela t, String s, int x, int y, int larg, float k, int cor, long desde) {
        float sw = t.largura(s, k);
        if (sw <= larg) {
            PodOS.negrito(t, s, x, y, cor, k);
            return;
        }
        // The run is the overflow plus 2. The cycle is a 1.6 pause, the travel at 18 per unit,
        // then a 1.2 pause. Text 100 wide in 64 gives 38 of travel, about 2.11, so the cycle is
        // about 4.91.
        float sobra = sw - larg + 2;
        float ciclo = 1.6f + sobra / 18f + 1.2f; // parado, corre, parado de novo
        float tt = ((Util.m_137550_() - desde) / 1000f) % ciclo;
        float d = tt < 1.6f ? 0 : tt < 1.6f + sobra / 18f ? (tt - 1.6f) * 18f : sobra;
        t.recortar(x, y - 1, larg, Math.round(10 * k) + 1);
        PodOS.negrito(t, s, x - d, y, cor, k);
        t.soltar();
    }

    // --- a busca --------------------------------------------------------------------

    private void paginaBusca(Tela t) {
        int sel = os.sel(PodOS.Pagina.BUSCA);
        campo(t, busca, Glifo.BUSCA, txt("busca_dica"), sel == 0 && folha == null);
        int y = CONTEUDO;

        if (buscando != null) {
            t.carregando(W / 2, y + 22, 0xFF5C5F67);
            t.meio(t.cabe(txt("buscando", buscaDe), W - 16, 2f / 3f), y + 32, 0xFF5C5F67, 2f / 3f, false);
            return;
        }
        if (achados != null && !achados.isEmpty()) {
            resultados(t, CONTEUDO - 1, sel);
            return;
        }
        if (erroBusca != null) {
            Glifo.BUSCA.desenhar(t, W / 2f - 9, y + 4, 2f, 0xFF8E9199);
            List<String> l = t.quebrar(erroBusca, W - 24, 2f / 3f, 3);
            for (int i = 0; i < l.size(); i++) {
                t.meio(l.get(i), y + 27 + i * 7, 0xFF5C5F67, 2f / 3f, false);
            }
            return;
        }
        Glifo.BUSCA.desenhar(t, W / 2f - 9, y + 4, 2f, 0xFF8E9199);
        t.meio(txt("busca_vazio1"), y + 27, 0xFF5C5F67, 2f / 3f, false);
        t.meio(txt("busca_vazio2"), y + 35, 0xFF8E9199, 2f / 3f, false);
    }

    private void resultados(Tela t, int y0, int sel) {
        List<YtDlp.SearchHit> l = achados;
        if (l == null) return;
        int n = l.size();
        int cabem = (H - y0) / ACHADO;
        int i0 = sel - 1; // o cursor: linha 0 é o campo, achado i é a linha i+1

        // o cursor sempre à vista: desce-se até ele, sobe-se até ele
        if (i0 >= 0) {
            // topoBusca moves just enough to keep the cursor visible, then stays within [0,
            // n−cabem].
            if (i0 < topoBusca) topoBusca = i0;
            if (i0 >= topoBusca + cabem) topoBusca = i0 - cabem + 1;
        }
        topoBusca = Mth.m_14045_(topoBusca, 0, Math.max(0, n - cabem));
        // Each frame the scroll closes 45% of the gap, and it snaps under 0.02 so it settles
        // exactly.
        rolBusca += (topoBusca - rolBusca) * 0.45f; // a rolagem desliza
        if (Math.abs(topoBusca - rolBusca) < 0.02f) rolBusca = topoBusca;

        boolean barra = n > cabem;
        int larg = barra ? W - 5 : W;
        t.recortar(0, y0, W, H - y0);
        int primeira = Math.max(0, (int) Math.floor(rolBusca));
        // One extra row is drawn, for the row that is partly visible while sliding.
        for (int i = primeira; i < Math.min(n, primeira + cabem + 1); i++) {
            int y = Math.round(y0 + (i - rolBusca) * ACHADO);
            // No highlight is drawn under an open sheet.
            boolean s = i == i0 && folha == null;
            if (s) t.faixas(0, y, larg, ACHADO, 0xFF5D97EC, 0xFF235BC8, 6);
            else if (i > primeira) t.linhaH(32, y, larg - 32, 0xFFE9EBEF);

            YtDlp.SearchHit h = l.get(i);
            // a miniatura do vídeo
            t.ret(3, y + 2, 27, 16, s ? 0x33FFFFFF : 0x22000000);
            capas.desenhar(t, YtDlp.knownThumb(h.url()), 4, y + 3, 25, 14, 0xFF3A3D46, Glifo.PLAY);

            int tx = 34;
            int tl = larg - tx - 3;
            if (s) {
                // o título marcado corre quando não cabe
                if (achadoMarcado != i) {
                    achadoMarcado = i;
                    achadoDesde = Util.m_137550_();
                }
                letreiro(t, h.title(), tx, y + 4, tl, 2f / 3f, BRANCO, achadoDesde);
            } else {
                PodOS.negrito(t, t.cabe(h.title(), tl, 2f / 3f), tx, y + 4, 0xFF18181C, 2f / 3f);
            }
            String sub = h.channel() == null ? "" : h.channel();
            if (h.durationMs() > 0) {
                sub = sub.isBlank() ? Midia.tempo(h.durationMs()) : sub + " · " + Midia.tempo(h.durationMs());
            }
            t.texto(t.cabe(sub, tl, 2f / 3f), tx, y + 11, s ? 0xFFDCE7FB : 0xFF5C5F67, 2f / 3f);
        }
        t.soltar();

        if (barra) {
            int bx = W - 4;
            int bh = H - y0 - 2;
            t.ret(bx, y0 + 1, 3, bh, 0xFFE4E6EA);
            // The thumb height is proportional to the visible share, at least 6. With n=15 and
            // cabem=5 it is a third of the track and reaches the bottom at rolBusca 10.
            int ph = Math.max(6, bh * cabem / n);
            int py = y0 + 1 + Math.round((bh - ph) * (rolBusca / Math.max(1, n - cabem)));
            t.faixas(bx, py, 3, ph, 0xFF8FB4F0, 0xFF3F72D8, 3);
        }
    }

    // --- os arquivos -----------------------------------------------------------------

    private void paginaArquivos(Tela t) {
        boolean pode = ClientPolicy.canSendFiles();

        // a zona de arrastar
        int y = 16;
        int zx = 5;
        int zw = W - 10;
        int zh = 40;
        t.arred(zx, y, zw, zh, 4, pode ? 0xFFEFF4FD : 0xFFF4F4F5);
        tracejado(t, zx, y, zw, zh, pode ? 0xFF8FB0EA : 0xFFC4C7CE);
        if (pode) {
            Glifo.MUSICA.desenhar(t, zx + 8, y + 11, 2f, 0xFF3A6CDB);
            int tx = zx + 32;
            int tl = zw - 36;
            PodOS.negrito(t, t.cabe(txt("arraste"), tl, 1f), tx, y + 7, 0xFF18181C, 1f);
            t.texto(t.cabe(txt("arraste2"), tl, 2f / 3f), tx, y + 18, 0xFF5C5F67, 2f / 3f);
            t.texto(t.cabe(txt("formatos"), tl, 2f / 3f), tx, y + 26, 0xFF8E9199, 2f / 3f);
        } else {
            Glifo.FECHAR.desenhar(t, zx + 8, y + 15, 1f, VERMELHO);
            List<String> l = t.quebrar(Component.m_237115_(ClientPolicy.filesBlockedKey()).getString(),
                    zw - 28, 2f / 3f, 4);
            for (int i = 0; i < l.size(); i++) {
                t.texto(l.get(i), zx + 22, y + 6 + i * 7, 0xFF5C5F67, 2f / 3f);
            }
        }

        int ry = y + zh + 4;
        acao(t, 0, ry, W, Glifo.PASTA, txt("escolher"), folha == null, pode);

        listaDeEnvios(t, ry + LINHA + 3);
    }

    /** O contorno tracejado da zona de arrastar. */
    private static void tracejado(Tela t, int x, int y, int w, int h, int cor) {
        for (int i = x + 3; i < x + w - 3; i += 5) {
            // Dashes are 3 long every 5, kept 3 from each corner; Math.min shortens the last one.
            int len = Math.min(3, x + w - 3 - i);
            t.ret(i, y, len, 1, cor);
            t.ret(i, y + h - 1, len, 1, cor);
        }
        for (int j = y + 3; j < y + h - 3; j += 5) {
            int len = Math.min(3, y + h - 3 - j);
            t.ret(x, j, 1, len, cor);
            t.ret(x + w - 1, j, 1, len, cor);
        }
    }

    /** A lista das subidas: esperando, subindo, na fila ou com erro. */
    private void listaDeEnvios(Tela t, int y0) {
        int cab = 7;
        if (envios.isEmpty()) return;

        int feitos = 0;
        int ativo = -1;
        for (int i = 0; i < envios.size(); i++) {
            Envio e = envios.get(i);
            if (e.posto || e.erro != null) feitos++;
            else if (ativo < 0) ativo = i;
        }
        String cabec = feitos >= envios.size() ? txt("tudo_na_fila")
                : txt("enviando", Math.min(envios.size(), feitos + 1), envios.size());
        PodOS.negrito(t, cabec, 6f, y0, 0xFF5C5F67, 2f / 3f);

        int y = y0 + cab + 1;
        int cabem = Math.max(1, (H - y - 1) / 9);
        // The window starts one row above the first unfinished entry, or shows the tail once all
        // are finished. With 20 entries, 5 fitting and active at 7, it starts at 6.
        int de = ativo < 0
                ? Math.max(0, envios.size() - cabem)
                : Math.max(0, Math.min(ativo - 1, envios.size() - cabem));
        for (int i = de; i < Math.min(envios.size(), de + cabem); i++) {
            Envio e = envios.get(i);
            int dir = W - 6;
            if (e.erro != null) {
                String s = txt("erro");
                t.texto(s, dir - t.largura(s, 2f / 3f), y, VERMELHO, 2f / 3f);
                dir -= (int) t.largura(s, 2f / 3f) + 4;
            } else if (e.posto) {
                String s = txt("na_fila");
                float sw = t.largura(s, 2f / 3f);
                t.texto(s, dir - sw, y, 0xFF5FC757, 2f / 3f);
                Glifo.CHECK.desenhar(t, dir - sw - 7f, y - 0.5f, 2f / 3f, 0xFF5FC757);
                dir -= (int) sw + 11;
            } else if (e.subida == null) {
                String s = txt("esperando");
                t.texto(s, dir - t.largura(s, 2f / 3f), y, 0xFF8E9199, 2f / 3f);
                dir -= (int) t.largura(s, 2f / 3f) + 4;
            } else {
                // a barra de progresso
                int bw = 40;
                int bx = dir - bw;
                t.ret(bx - 1, y - 1, bw + 2, 7, 0xFFB2B6BE);
                t.faixas(bx, y, bw, 5, 0xFFF2F3F5, 0xFFDCDFE4, 3);
                int cheio = Math.round(bw * Mth.m_14036_(e.subida.progress(), 0f, 1f));
                if (cheio > 0) t.faixas(bx, y, cheio, 5, 0xFF7DB0F5, 0xFF2A63D2, 3);
                dir = bx - 5;
            }
            t.texto(t.cabe(e.nome, dir - 6, 2f / 3f), 6f, y,
                    e.erro != null ? 0xFF8E9199 : 0xFF18181C, 2f / 3f);
            y += 9;
        }
    }

    /** Onde a folha aberta mora — uma conta só, para o clique e o desenho não discordarem. */
    private static int[] caixaFolha() {
        int fw = 128;
        // fh = 17 + 36 = 53: the title and divider come first, three rows of 12 start at +14 and
        // end at 50, leaving 3 below. x is (W - 128) / 2.
        int fh = 17 + LINHA * 3;
        return new int[]{(W - fw) / 2, TOPO + (H - TOPO - fh) / 2, fw, fh};
    }

    /** A folha de "o que fazer com isto": o véu sobre a tela, o título e as três ações. */
    private void desenharFolha(Tela t) {
        Folha f = folha;
        if (f == null) return;
        // Over 140 the veil reaches alpha 0x66 and the box slides up the last 6.
        float a = Mth.m_14036_((Util.m_137550_() - folhaEm) / 140f, 0f, 1f);
        t.ret(0, TOPO, W, H - TOPO, ((int) (a * 0x66)) << 24);

        int[] r = caixaFolha();
        int x = r[0];
        int y = r[1] + Math.round((1f - a) * 6);
        int w = r[2];
        int h = r[3];
        t.arred(x - 1, y - 1, w + 2, h + 2, 5, 0xFF8E9199);
        t.arred(x, y, w, h, 4, 0xFFFAFAFA);
        t.meioDe(t.cabe(f.titulo(), w - 12, 2f / 3f), x, w, y + 4, 0xFF5C5F67, 2f / 3f, false);
        t.linhaH(x + 4, y + 12, w - 8, 0xFFDADDE2);

        Glifo[] icones = {Glifo.PLAY, Glifo.FILA, Glifo.FECHAR};
        String[] nomes = {txt("tocar_agora"), txt("por_na_fila"), txt("cancelar")};
        for (int i = 0; i < nomes.length; i++) {
            acao(t, x + 1, y + 14 + i * LINHA, w - 2, icones[i], nomes[i], i == folhaSel, true);
        }
    }

    private void desenharAviso(Tela t, float a) {
        String s = t.cabe(aviso, W - 34, 2f / 3f);
        int w = Math.round(t.largura(s, 2f / 3f)) + 18;
        int h = LINHA;
        int x = (W - w) / 2;
        int y = H - h - 4;
        // The fade scales only the alpha byte; the colour stays fixed.
        int fundo = ((int) (a * 0xE6)) << 24 | 0x26282E;
        t.arred(x, y, w, h, 5, fundo);
        int cor = ((int) (a * 0xFF)) << 24 | (avisoBom ? 0x6BD66A : 0xFF7468);
        (avisoBom ? Glifo.CHECK : Glifo.FECHAR).desenhar(t, x + 5, y + 3, 2f / 3f, cor);
        t.texto(s, x + 13, y + 3.5f, ((int) (a * 0xFF)) << 24 | 0xFFFFFF, 2f / 3f);
    }

    // --- para o autoteste ---------------------------------------------------------------

    /**
     * Escrever de longe — o autoteste não aperta tecla nenhuma, então o texto
     * entra pelo comando e o resto do caminho (ler, buscar, entrar na fila) é o de sempre.
     */
    void autotestDigitar(PodOS.Pagina p, String s) {
        Campo c = campo(p);
        if (c == null) return;
        os.sel(p, 0);
        c.foco(true);
        c.texto(s);
        if (p == PodOS.Pagina.LINK) {
            // The text counts as already seen, so the debounce does not start a second read. No
            // intent is set, so the link is only read.
            linkVisto = s.strip(); // já visto: o tick não recomeça a leitura
            if (pareceLink(s)) ler(normalizado(s));
        }
    }

    String estado() {
        return "link=" + (lendo != null ? "lendo" : cartao != null ? "cartão(" + cartao.items().size() + ")"
                : erroLink != null ? "erro" : "-")
                + " busca=" + (buscando != null ? "buscando" : achados != null ? achados.size() : erroBusca != null ? "erro" : "-")
                + " envios=" + envios.size()
                + (folha != null ? " folha=" + folhaSel : "");
    }

    private static String txt(String k, Object... a) {
        // Every key is prefixed: txt("erro") looks up "braberix.perapod.add.erro".
        return Component.m_237110_("braberix.perapod.add." + k, a).getString();
    }
}
