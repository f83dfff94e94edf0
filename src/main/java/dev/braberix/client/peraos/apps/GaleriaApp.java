/*
 * Runs a photo gallery screen: a scrollable grid of the photos listed by Galeria, and a
 * full-screen viewer for the one named in aberta, which decides what quadro draws. Opening from a
 * tile runs a "hero" rectangle that heroi moves from the tile (value 0) to the fitted photo (value
 * 1), and closing runs it back, with quadro clearing aberta once it lands. In the viewer, the
 * deslize drag handler sorts each gesture into a tap, a horizontal swipe that moves to a
 * neighbouring photo through deslizeX, or a downward pull on descida that can close the photo.
 * Footer actions set the wallpaper, hand the file to the Transmitir app, or delete it on a second
 * press.
 */
package dev.braberix.client.peraos.apps;

import dev.braberix.client.peraos.AppComum;
import dev.braberix.client.peraos.Galeria;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.client.peraos.Mola;
import dev.braberix.client.peraos.PeraOS;
import dev.braberix.client.peraos.Preferencias;
import dev.braberix.client.peraos.Rolagem;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;

public final class GaleriaApp extends AppComum {

    private static final int CLARO = 0xFFF4F5F8;
    private static final int TEXTO = 0xFF15171C, TEXTO2 = 0xFF6B7280;
    private static final int AZUL = 0xFF3D7BFF, VERMELHO = 0xFFFF4D4F;

    /**
     * Name of the open photo; null means the grid is shown, and fundo, barraEscura, telaCheia and
     * quadro all branch on it.
     */
    @Nullable private String aberta;
    private boolean controles = true;
    private final Rolagem rolGrade = new Rolagem();
    /**
     * Time of the first delete press; 0 means not armed, and a second press less than 3000 after
     * it really deletes.
     */
    private long apagarEm;

    // a mágica compartilhada (tile → tela inteira)
    private final Mola heroi = new Mola(0.36f, 0.94f, 1f);
    /**
     * Start rectangle {x, y, w, h} of the hero at heroi value 0; when null, quadro falls back to
     * tileDe.
     */
    @Nullable private int[] heroiTile;
    @Nullable private float[] heroiCheio; // retângulo cheio do herói (nulo: a foto ajustada à tela)
    private float heroiFundo = 1f;        // opacidade do preto atrás do herói
    /**
     * True while the closing animation runs: it keeps quadro in the flying branch even with heroi
     * near 1 and stops fecharFoto from starting twice.
     */
    private boolean fechandoHeroi;

    // deslize entre fotos e puxada pra fechar
    private final Mola deslizeX = new Mola(0.32f, 1f, 0f);
    private final Mola descida = new Mola(0.30f, 0.86f, 0f);
    /**
     * Horizontal finger offset during a pull, applied at 0.85 in puxada.
     */
    private int desceX;

    private final Arraste deslize = new Arraste() {
        // x0 at Integer.MIN_VALUE means no drag in progress, so the first mover call only records
        // the start point.
        private int x0 = Integer.MIN_VALUE, y0, modo; // 0 toque, 1 horizontal, 2 puxada

        @Override public void mover(int x, int y) {
            if (x0 == Integer.MIN_VALUE) { x0 = x; y0 = y; modo = 0; return; }
            int dx = x - x0, dy = y - y0;
            // Mode is fixed once movement passes 4 in dx plus dy: dx 2, dy 5 gives 7, mostly
            // downward, so a pull; dx -6, dy 1 gives a horizontal swipe, as does any upward drag.
            if (modo == 0 && Math.abs(dx) + Math.abs(dy) > 4)
                modo = dy > 0 && Math.abs(dy) > Math.abs(dx) ? 2 : 1;
            // A pull may go at most 12 above its start, since dy is clamped at -12.
            if (modo == 1) deslizeX.segurar(dx);
            else if (modo == 2) { descida.segurar(Math.max(-12, dy)); desceX = dx; }
        }

        @Override public void soltar(int x, int y) {
            // The mode is copied first because x0 and modo must be reset before any of the early
            // returns below.
            int modoSolto = modo;
            x0 = Integer.MIN_VALUE;
            modo = 0;
            String nome = aberta;
            if (nome == null) return;
            // Movement never passed the threshold, so the release counts as a tap and toggles the
            // bars.
            if (modoSolto == 0) { controles = !controles; return; }
            if (modoSolto == 1) {
                deslizeX.soltar(0);
                float d = deslizeX.valor(), vel = deslizeX.vel();
                // A swipe switches photos past W / 5 of offset or above 500 of speed.
                if (Math.abs(d) > W / 5f || Math.abs(vel) > 500) {
                    // Direction uses the offset plus a tenth of the velocity: d -30, vel 200 gives
                    // -10, below zero, so the next photo.
                    int passo = d + vel * 0.1f < 0 ? 1 : -1; // próxima / anterior
                    String viz = vizinha(nome, passo);
                    if (viz != null) {
                        aberta = viz;
                        apagarEm = 0;
						// Shifting by W + 8, the same spacing foto uses to draw neighbours, lets
						// the new photo start where it was already drawn.
						deslizeX.deslocar(passo * (W + 8)); // a foto que vem entra empurrada, sem tranco
                    }
                }
                return;
            }
            // Releasing a pull closes past 46 of offset or 380 of speed; otherwise descida is sent
            // back to 0.
            descida.soltar(descida.valor());
            if (descida.valor() > 46 || descida.vel() > 380) fecharPuxada(nome);
            else descida.soltar(0);
        }
    };

    @Override public String id() { return "galeria"; }
    @Override public int fundo() { return aberta != null ? 0xFF000000 : CLARO; }
    @Override public boolean barraEscura() { return aberta == null || heroi.valor() < 0.5f; }
    /** Tela cheia enquanto a foto está aberta e não está sendo puxada pra baixo. */
    @Override public boolean telaCheia() { return aberta != null && heroi.valor() > 0.5f && descida.valor() < 20; }
    /**
     * Drops straight back to the grid with no animation, leaving every spring at rest.
     */
    @Override public void fechou() { aberta = null; fechandoHeroi = false; heroi.ir(1); descida.ir(0); deslizeX.ir(0); }

    /** Abre uma foto direto, sem a animação do tile. */
    public void abrirFoto(String nome) {
        aberta = nome;
        fechandoHeroi = false;
		heroi.ir(1);
		descida.ir(0);
		deslizeX.ir(0);
        controles = true;
        apagarEm = 0;
    }

    /**
     * Opening from a tile: heroi starts at 0 and heads to 1, and heroiCheio stays null so the
     * target is cheio, worked out each frame.
     */
    private void ver(String nome, int[] tile) {
        aberta = nome;
        heroiTile = tile;
        heroiCheio = null;
        heroiFundo = 1f;
        fechandoHeroi = false;
        heroi.jeito(0.36f, 0.94f).ir(0).alvo(1);
        descida.ir(0);
        deslizeX.ir(0);
        controles = true;
        apagarEm = 0;
    }

    /**
     * The actual close is finished by quadro once heroi reaches 0.
     */
    private void fecharFoto() {
        String nome = aberta;
        if (nome == null || fechandoHeroi) return;
        heroiTile = tileDe(nome); // a grade pode ter rolado
        heroiCheio = null;
        heroiFundo = 1f;
        fechandoHeroi = true;
        heroi.jeito(0.34f, 0.92f).soltar(0);
    }

    /** Fecha a partir da puxada: a foto volta de onde foi solta até o tile. */
    private void fecharPuxada(String nome) {
        // Starting from the pulled rectangle and its faded background, heroi is set to 1 (that
        // rectangle) and released to 0; descida goes back to 0 because the hero branch draws from
        // here on.
        heroiCheio = puxada(nome);   // de onde começa a volta
        heroiFundo = fundoPuxada();
        heroiTile = tileDe(nome);
        fechandoHeroi = true;
		descida.ir(0);
		heroi.jeito(0.34f, 0.92f).ir(1);
		heroi.soltar(0);
    }

    @Override
    public boolean voltar() {
        // Consumes the back press only while a photo is open.
        if (aberta != null) { fecharFoto(); return true; }
        return false;
    }

    // ---------- layout ----------

    @Nullable
    private static String vizinha(String nome, int passo) {
        // No wrap-around: with 3 photos, index 2 and passo 1 give j 3, so null; a name not in the
        // list is null too.
        List<String> lista = Galeria.fotos();
        int i = lista.indexOf(nome);
        if (i < 0) return null;
        int j = i + passo;
        return j >= 0 && j < lista.size() ? lista.get(j) : null;
    }

    private int colunas() { return tablet() ? 6 : 3; }

    private int lado() {
        int cols = colunas(), gap = 3;
        // W minus 12 of margin and the gaps, split per column: W 160 with 3 columns gives (160 -
        // 12 - 6) / 3 = 47.
        return (W - 12 - (cols - 1) * gap) / cols;
    }

    private float rolagemGrade() {
        int cols = colunas(), lado = lado(), gap = 3;
        // Rounds rows up: 7 photos in 3 columns make 3 rows.
        int linhas = (Galeria.fotos().size() + cols - 1) / cols;
        int ly0 = Y0 + 27, ly1 = Y0 + H;
        // Scroll limit is the grid height plus 4 minus the visible band, never below 0.
        return rolGrade.pos(Math.max(0, linhas * (lado + gap) + 4 - (ly1 - ly0)));
    }

    private int[] tileDe(String nome) {
        List<String> fotos = Galeria.fotos();
        int i = fotos.indexOf(nome), cols = colunas(), gap = 3, lado = lado();
        int ly0 = Y0 + 27, ly1 = Y0 + H;
        // A name not in the list gets a centred square.
        if (i < 0) return new int[]{(W - lado) / 2, (telaH - lado) / 2, lado, lado};
        // Centres the grid, sharing out the pixels left over by the integer division in lado.
        int x0 = (W - (cols * lado + (cols - 1) * gap)) / 2;
        float sc = rolagemGrade();
        int yRel = (i / cols) * (lado + gap);
        // garante que o alvo da mágica está visível
        if (ly0 + yRel - sc < ly0 || ly0 + yRel + lado - sc > ly1) {
            int linhas = (fotos.size() + cols - 1) / cols;
            float max = Math.max(0, linhas * (lado + gap) + 4 - (ly1 - ly0));
            // If the tile is even partly outside the band, the grid jumps to centre its row,
            // clamped to 0..max, and the scroll is read again so the returned y is right: band
            // 200, lado 47, yRel 300 gives 223.5.
            rolGrade.pular(Math.max(0, Math.min(max, yRel - (ly1 - ly0 - lado) / 2f)));
            sc = rolagemGrade();
        }
        return new int[]{x0 + (i % cols) * (lado + gap), Math.round(ly0 + yRel - sc), lado, lado};
    }

    // ---------- grade ----------

    private void grade() {
        t.ret(0, 0, W, telaH, CLARO);
        List<String> fotos = Galeria.fotos();

        // One photo uses the singular string; zero or several use the counted one.
        t.texto(txt("braberix.peraos.app.galeria"), 8, Y0 + 5, TEXTO, 1f);
        t.texto(fotos.size() == 1 ? txt("braberix.peraos.ga.uma_foto")
                : txt("braberix.peraos.ga.n_fotos", fotos.size()), 8, Y0 + 16, TEXTO2, 0.6666667f);

        boolean apPasta = apertado(W - 24, Y0, 24, 22);
        if (apPasta) t.arred(W - 23, Y0 + 2, 20, 18, 5, 0x14000000);
        Glifo.PASTA.desenhar(t, W - 18, Y0 + 6, TEXTO);
        zona(W - 24, Y0, 24, 22, Galeria::abrirPasta);

        int ly0 = Y0 + 27, ly1 = Y0 + H;
        if (fotos.isEmpty()) {
            // Empty state: the icon sits 40 above the band's middle but never closer than 20 to
            // its top.
            int cy = ly0 + Math.max(20, (ly1 - ly0) / 2 - 40);
            Glifo.FOTO.desenhar(t, (W - 27) / 2, cy, 3f, 0x4015171C);
            List<String> ls = t.quebrar(txt("braberix.peraos.ga.vazio"), W - 36, 0.6666667f, 3);
            for (int i = 0; i < ls.size(); i++)
                t.texto(ls.get(i), (W - t.largura(ls.get(i), 0.6666667f)) / 2f, cy + 34 + i * 8, TEXTO2, 0.6666667f);
            String s = txt("braberix.peraos.ga.abrir_camera");
            // Button is the label width plus 16 of padding, centred.
            int bw = (int) Math.ceil(t.largura(s, 0.6666667f)) + 16, bx = (W - bw) / 2, by = cy + 40 + ls.size() * 8;
            t.arred(bx, by, bw, 15, 6, apertado(bx, by, bw, 15) ? 0xFF2F66E0 : AZUL);
            t.texto(s, bx + 8, by + 5.3333335f, 0xFFFFFFFF, 0.6666667f);
            zona(bx, by, bw, 15, () -> abrirOutro("camera", null));
            return;
        }

        int cols = colunas(), gap = 3, lado = lado();
        int x0 = (W - (cols * lado + (cols - 1) * gap)) / 2;
        // Clipping and zone cropping are paired with soltarZonas and soltar after the loop; these
        // must stay balanced.
        t.recortar(0, ly0, W, ly1 - ly0);
        cortarZonas(0, ly0, W, ly1 - ly0);
        float sc = rolagemGrade();
        String escondida = aberta; // a foto aberta "sai" do tile pro herói poder voar
        for (int i = 0; i < fotos.size(); i++) {
            int x = x0 + (i % cols) * (lado + gap);
            int y = Math.round(ly0 + (i / cols) * (lado + gap) - sc);
            // Skips rows wholly outside the band.
            if (y + lado < ly0 || y > ly1) continue;
            String n = fotos.get(i);
            // The open photo leaves a blank tile under the flying hero.
            if (n.equals(escondida)) { t.ret(x, y, lado, lado, 0xFFE6E8EE); continue; }
            // A grey square stands in whenever Galeria.desenhar returns false.
            if (!Galeria.desenhar(t, n, 160, x, y, lado, lado)) t.ret(x, y, lado, lado, 0xFFDDE0E6);
            if (apertado(x, y, lado, lado)) t.ret(x, y, lado, lado, 0x33000000);
            // The tile's on-screen rectangle is captured per tile, so ver starts the hero from
            // where it was tapped.
            int[] r = {x, y, lado, lado};
            zona(x, y, lado, lado, () -> ver(n, r));
        }
        soltarZonas();
        t.soltar();
        // Registers the grid band as scrollable with rolGrade.
        area(0, ly0, W, ly1 - ly0, rolGrade, false);
    }

    // ---------- visualizador ----------

    @Override
    protected void quadro(float pt) {
        String nome = aberta;
        if (nome == null) { grade(); return; }

        float hv = heroi.get();
        // Open and settled (heroi at 0.999 or more, not closing): plain viewer.
        if (!fechandoHeroi && !(hv < 0.999f)) { foto(nome); return; }

        // a foto voando: a grade fica embaixo, sem zonas ativas
        boolean antes = vivo;
        // vivo is switched off so the grid under the hero registers no zones, then restored for
        // the rest of the frame.
        vivo = false;
        grade();
        vivo = antes;

        // Background alpha uses hv clamped to 0..1 in the top byte: hv 0.5 with heroiFundo 1 gives
        // 0x80000000; the rectangle uses hv as is.
        float k = Math.max(0, Math.min(1, hv));
        t.ret(0, 0, W, telaH, Math.round(k * heroiFundo * 255f) << 24);

        int[] tile = heroiTile != null ? heroiTile : tileDe(nome);
        float[] ch = heroiCheio != null ? heroiCheio : cheio(nome);
        // Linear blend from tile at 0 to full rectangle at 1.
        float x = tile[0] + (ch[0] - tile[0]) * hv, y = tile[1] + (ch[1] - tile[1]) * hv;
        float w = tile[2] + (ch[2] - tile[2]) * hv, h = tile[3] + (ch[3] - tile[3]) * hv;
        if (!Galeria.desenhar(t, nome, 1024, Math.round(x), Math.round(y), Math.max(1, Math.round(w)), Math.max(1, Math.round(h))))
            t.ret(Math.round(x), Math.round(y), Math.round(w), Math.round(h), 0xFF2A2C33);

        // Close finished: the tile shows the photo again and heroi goes back to 1 so a later
        // direct open is not mid-flight.
        if (fechandoHeroi && heroi.chegou(0.004f)) {
            aberta = null; // fechou: o tile mostra a foto de novo
            fechandoHeroi = false;
            heroi.ir(1);
        }
    }

    /** O retângulo da imagem ajustada à tela. */
    private float[] cheio(String nome) {
        int[] tam = Galeria.tamanho(nome, 1024);
        if (tam == null) return new float[]{0, (telaH - W) / 2f, W, W};
        // Fits inside W by telaH keeping aspect: W 160, telaH 300, image 1024x768 gives k 0.156,
        // 160x120 at y 90.
        float k = Math.min(W / (float) tam[0], telaH / (float) tam[1]), fw = tam[0] * k, fh = tam[1] * k;
        return new float[]{(W - fw) / 2f, (telaH - fh) / 2f, fw, fh};
    }

    /** A foto no meio da puxada: menor, arrastada conforme o dedo, caindo. */
    private float[] puxada(String nome) {
        float[] base = cheio(nome);
        float dy = Math.max(0, descida.valor());
        // Shrinks up to 38% as the pull reaches 60% of telaH: telaH 300 and dy 180 give k 0.62.
        float k = 1f - 0.38f * Math.min(1f, dy / (telaH * 0.6f));
        float cx = base[0] + base[2] / 2f + desceX * 0.85f, cy = base[1] + base[3] / 2f + dy;
        return new float[]{cx - base[2] * k / 2f, cy - base[3] * k / 2f, base[2] * k, base[3] * k};
    }

    /**
     * Background is fully gone once the pull reaches 42% of telaH.
     */
    private float fundoPuxada() { return 1f - Math.min(1, Math.max(0, descida.valor()) / (telaH * 0.42f)); }

    private void foto(String nome) {
        float dy = descida.get();
        // Pull view while descida is still away from 0 or is being held.
        if (dy > 0.5f || descida.presa()) { // puxada pra fechar (ou ainda segurada)
            boolean antes = vivo;
            vivo = false;
            grade(); // o que está embaixo, sem zonas ativas
            vivo = antes;
            t.ret(0, 0, W, telaH, Math.round(fundoPuxada() * 255f) << 24);
            float[] r = puxada(nome);
            desenharFotoEm(nome, r);
            barra(0, 0, W, telaH, deslize); // o arraste segue valendo fora da imagem
            return;
        }

        // Neighbours are drawn at W + 8 on either side of the current photo's offset.
        int dx = Math.round(deslizeX.get());
        t.ret(0, 0, W, telaH, 0xFF000000);
        desenharFoto(nome, dx);
        if (dx < 0) { // a próxima entra pela direita
            String vizinho = vizinha(nome, 1);
            if (vizinho != null) desenharFoto(vizinho, dx + W + 8);
        } else if (dx > 0) { // a anterior entra pela esquerda
            String vizinho = vizinha(nome, -1);
            if (vizinho != null) desenharFoto(vizinho, dx - W - 8);
        }

        // With the bars showing, the drag area leaves the top 22 and bottom 50 to them.
        int topo = controles ? 22 : 0, base = controles ? 50 : 0;
        barra(0, topo, W, telaH - topo - base, deslize);

        if (!controles) return;
        t.ret(0, 0, W, 22, 0x8C000000);
        Glifo.VOLTAR.desenhar(t, 5, 7, 0xFFFFFFFF);
        zona(0, 0, 20, 22, this::fecharFoto);
        List<String> lista = Galeria.fotos();
        // Position counter, 1-based, against the list size.
        String qual = txt("braberix.peraos.ga.de", lista.indexOf(nome) + 1, lista.size());
        float qw = t.largura(qual, 0.6666667f);
        // The date text is fitted into the space left beside the counter.
        String q = t.cabe(Galeria.quando(nome), W - 40 - qw, 0.6666667f);
        t.texto(q, (W - t.largura(q, 0.6666667f)) / 2f, 8, 0xFFFFFFFF, 0.6666667f);
        t.texto(qual, W - 6 - qw, 8, 0xFFAAAAAA, 0.6666667f);

        int by = telaH - 50;
        t.ret(0, by, W, 50, 0x8C000000);
        // Armed delete: within 3000 of the first press the button turns red with the confirm
        // label.
        boolean confirmar = Util.m_137550_() - apagarEm < 3000;
        acao(W / 6, by + 4, Glifo.FOTO, txt("braberix.peraos.ga.papel"), 0xFFFFFFFF, () -> {
            Preferencias.papel = "foto:" + nome;
            Preferencias.salvar();
            aviso(Glifo.FOTO, 0xFFFFFFFF, Glifo.CHECK, PeraOS.ILHA_VERDE);
        });
        acao(W / 2, by + 4, Glifo.TRANSMITIR, txt("braberix.peraos.pt.transmitir"), 0xFFFFFFFF, () ->
                abrirOutro("transmitir", destino -> {
                    // The callback gets the opened app and only sends the file if it is
                    // Transmitir.
                    if (destino instanceof Transmitir tr) tr.enviarArquivo(Galeria.pasta().resolve(nome));
                }));
        acao(W * 5 / 6, by + 4, Glifo.LIXO,
                txt(confirmar ? "braberix.peraos.ga.apagar_mesmo" : "braberix.peraos.ga.apagar"),
                confirmar ? VERMELHO : 0xFFFFFFFF, () -> {
                    // First press, or an old one that has lapsed, only arms the button.
                    if (Util.m_137550_() - apagarEm >= 3000) { apagarEm = Util.m_137550_(); return; }
                    // Neighbour is found before deleting, while the name is still in the list; the
                    // next one is preferred.
                    String prox = vizinha(nome, 1);
                    if (prox == null) prox = vizinha(nome, -1);
                    Galeria.apagar(nome);
                    aviso(Glifo.LIXO, 0xFFFF4539, Glifo.CHECK, PeraOS.ILHA_VERDE);
                    apagarEm = 0;
                    // Stays in the viewer on the neighbour; with none left, returns to the grid.
                    if (prox != null) aberta = prox;
                    else { aberta = null; heroi.ir(1); } // acabaram as fotos: volta pra grade
                });
    }

    private void desenharFoto(String nome, int dx) {
        ResourceLocation tex = Galeria.textura(nome, 1024);
        int[] tam = Galeria.tamanho(nome, 1024);
        // Without texture or size, a loading mark is drawn at the offset centre.
        if (tex == null || tam == null) { t.carregando(W / 2 + dx, telaH / 2, 0x99FFFFFF); return; }
        float[] c = cheio(nome);
        // The whole source image is drawn into the fitted rectangle, moved by dx.
        t.imgParte(tex, c[0] + dx, c[1], c[2], c[3], 0f, 0f, tam[0], tam[1], tam[0], tam[1]);
    }

    /** Desenha a foto num retângulo qualquer (usado na puxada). */
    private void desenharFotoEm(String nome, float[] r) {
        ResourceLocation tex = Galeria.textura(nome, 1024);
        int[] tam = Galeria.tamanho(nome, 1024);
        if (tex == null || tam == null) {
            // Same dark fallback colour as the flying hero.
            t.ret(Math.round(r[0]), Math.round(r[1]), Math.round(r[2]), Math.round(r[3]), 0xFF2A2C33);
            return;
        }
        t.imgParte(tex, r[0], r[1], r[2], r[3], 0f, 0f, tam[0], tam[1], tam[0], tam[1]);
    }

    /** Botão do rodapé: círculo claro + rótulo curto. */
    private void acao(int cx, int y, Glifo glifo, String nome, int cor, Runnable run) {
        // Touch box is 26 by 24, a little larger than the 22 circle.
        boolean ap = apertado(cx - 13, y - 1, 26, 24);
        t.arred(cx - 11, y, 22, 22, 11, ap ? 0x59FFFFFF : 0x33FFFFFF);
        glifo.desenhar(t, cx - 4.5f + 0.16666667f, y + 6.5f + 0.16666667f, cor); // glifo de 9px no quadrado de 22
        // Label fitted to a third of W minus 4, one slot per button.
        String s = t.cabe(nome, W / 3f - 4, 0.6666667f);
        t.texto(s, cx - t.largura(s, 0.6666667f) / 2f, y + 26, cor, 0.6666667f);
        zona(cx - 13, y - 1, 26, 24, run);
    }
}
