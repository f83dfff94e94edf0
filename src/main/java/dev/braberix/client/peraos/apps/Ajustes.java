package dev.braberix.client.peraos.apps;

import dev.braberix.BrabeRix;
import dev.braberix.client.peraos.AppComum;
import dev.braberix.client.peraos.Galeria;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.client.peraos.Preferencias;
import dev.braberix.client.peraos.Rolagem;
import dev.braberix.config.CBConfig;

import net.minecraft.util.Mth;

/** Os ajustes do PeraOS. As Preferencias sao carregadas ao abrir. */
public final class Ajustes extends AppComum {

    private static final int FUNDO  = 0xFF101216;
    private static final int GRUPO  = 0xFF1C1E24;
    private static final int LINHA  = 0xFF2C2E36;
    private static final int VERDE  = 0xFF34C759;
    private static final int LARANJA = 0xFFFF9F0A;
    private static final int VERMELHO = 0xFFFF453A;
    private static final int AZUL   = 0xFF3D7BFF;
    private static final int ROXO   = 0xFFAF52DE;

    /** Os ceus que cabem assim, sem foto. */
    private static final String[] CEUS = {"noite", "aurora", "grafite"};

    /** Rolagem da coluna da esquerda; e a da direita, que so o tablet usa. */
    private final Rolagem rol = new Rolagem();
    private final Rolagem rolDir = new Rolagem();
    private float max, maxDir;

    @Override public String id() { return "ajustes"; }
    @Override public int fundo() { return FUNDO; }

    @Override
    public void abriu() { Preferencias.carregar(); }

    @Override
    protected void quadro(float pt) {
        t.ret(0, 0, W, telaH, FUNDO);
        t.texto(txt("braberix.peraos.app.ajustes"), 8, Y0 + 5, 0xFFFFFFFF, 1f);

        int ly0 = Y0 + 18, ly1 = Y0 + H;

        if (tablet()) {
            // Duas colunas: papel e tela a esquerda; apps e o sobre a direita.
            int cw = (W - 18) / 2;
            max     = coluna(0, rol,    6,       cw, ly0, ly1, max);
            maxDir  = coluna(1, rolDir, 12 + cw, cw, ly0, ly1, maxDir);
        } else {
            // No celular e so uma coluna.
            max = coluna(-1, rol, 6, W - 12, ly0, ly1, max);
        }
    }

    /**
     * Desenha uma coluna inteira. qual: 0 so a da esquerda, 1 so a da direita, -1 as duas (no celular).
     * Devolve o limite da rolagem, para o proximo quadro.
     */
    private float coluna(int qual, Rolagem r, int x, int w, int ly0, int ly1, float maxAntes) {
        t.recortar(x - 4, ly0, w + 8, ly1 - ly0);                 // sem o conteudo dela estourar por cima da outra
        cortarZonas(x - 4, ly0, w + 8, ly1 - ly0);
        // The scroll limit comes from the previous frame, because the content height is only known
        // after everything is drawn. On the first frame it is zero, so nothing scrolls until one
        // frame has passed.
        float sc = r.pos(maxAntes);
        int y0 = Math.round(ly0 + 2 - sc);
        int y = y0;

        // This covers both 0 (tablet left column) and -1 (phone, single column).
        if (qual <= 0) {
            y = papel(x, y, w);
            y = telaESom(x, y, w);
        }
        if (qual != 0) {                                          // a direita guarda o resto
            y = apps(x, y, w);
            y = sobre(x, y, w);
        }

        // Undoes the clip and the zone cut in the reverse order they were set at the top.
        soltarZonas();
        t.soltar();
        area(x - 4, ly0, w + 8, ly1 - ly0, r, false);

        // A altura que o conteudo tomou, menos a da janela: o que sobrar e o que rola.
        return Math.max(0, (y + 4 - y0) - (ly1 - ly0));
    }

    private int titulo(int x, int y, String chave) {
        t.texto(txt(chave), x + 2, y + 4, 0xFFAAAAAA, 0.6666667f);
        return y + 13;
    }

    // ---- Papel de parede -------------------------------------------------------------

    /**
     * Os papeis: os tres ceus e uma foto da galeria. No celular as miniaturas sao de 150x320;
     * no tablet, de 320x232.
     */
    private int papel(int x, int y, int w) {
        y = titulo(x, y, "braberix.peraos.aj.papel");

        boolean tab = tablet();
        int tw = tab ? 32 : 24;
        int th = tab ? 23 : 51;      // no celular o quadro e 150x320 (1:2,13); aqui 320x232 (1:0,725)
        int gap = tab ? 5 : 7;
        // Leaves 4 px above and 4 px below the thumbnail.
        int gh = th + 8;
        t.arred(x, y, w, gh, 6, GRUPO);

        // A null wallpaper is shown as "noite" selected.
        String atual = Preferencias.papel == null ? "noite" : Preferencias.papel;
        for (int i = 0; i < CEUS.length; i++) {
            int tx = x + 6 + i * (tw + gap);
            int ty = y + 4;
            String id = CEUS[i];

            // The white frame is drawn first and 2 px larger, so the thumbnail covers its middle
            // and only a border is left.
            if (atual.equals(id)) t.arred(tx - 2, ty - 2, tw + 4, th + 4, 4, 0xFFFFFFFF);
            t.img(BrabeRix.id("textures/peraos/papel_" + id + "_" + (tab ? "tablet" : "celular") + ".png"),
                    tx, ty, tw, th, tab ? 320 : 150, tab ? 232 : 320);
            if (apertado(tx - 2, ty - 2, tw + 4, th + 4)) t.ret(tx, ty, tw, th, 0x33000000);
            zona(tx - 2, ty - 2, tw + 4, th + 4, () -> {
                Preferencias.papel = id;
                Preferencias.salvar();
            });
        }

        // E a que vem de uma foto da galeria.
        int tx = x + 6 + CEUS.length * (tw + gap);
        int ty = y + 4;
        boolean foto = atual.startsWith("foto:");
        if (foto) t.arred(tx - 2, ty - 2, tw + 4, th + 4, 4, 0xFFFFFFFF);
        // substring(5) drops the five characters of "foto:". The placeholder is drawn when there
        // is no photo or when the gallery cannot draw it.
        if (!foto || !Galeria.desenhar(t, atual.substring(5), 160, tx, ty, tw, th)) {
            t.arred(tx, ty, tw, th, 3, LINHA);
            Glifo.FOTO.desenhar(t, tx + (tw - 9) / 2, ty + (th - 9) / 2, 0xFFAAAAAA);
        }
        if (apertado(tx - 2, ty - 2, tw + 4, th + 4)) t.ret(tx, ty, tw, th, 0x33000000);
        zona(tx - 2, ty - 2, tw + 4, th + 4, () -> {
            abrirOutro("galeria", null);
            aviso(Glifo.FOTO, 0xFFFFFFFF, txt("braberix.peraos.aj.escolha_foto"));
        });

        return y + gh + 6;
    }

    // ---- Tela -------------------------------------------------------------------------

    private int telaESom(int x, int y, int w) {
        y = titulo(x, y, "braberix.peraos.aj.tela_som");
        // Four rows of 21 make 84. The section below uses three rows, so 63.
        t.arred(x, y, w, 84, 6, GRUPO);

        // Brilho: uma barra de arrastar.
        rotulo(x, y, w, Glifo.SOL, LARANJA, txt("braberix.peraos.aj.brilho"), false);
        // The bar starts 8 px after the label text, which begins at x + 25, so a longer
        // translation makes the bar shorter.
        int bx = x + 25 + (int) Math.ceil(t.largura(txt("braberix.peraos.aj.brilho"), 0.6666667f)) + 8;
        int bw = x + w - 8 - bx;
        // Brightness runs from 0.35 to 1, so f is 0 to 1 along the bar. For example, 0.675 gives f
        // = 0.5, which puts the knob in the middle.
        float f = (Preferencias.brilho - 0.35f) / 0.65f;
        t.ret(bx, y + 10, bw, 1, 0x40FFFFFF);
        t.ret(bx, y + 10, Math.round(bw * f), 1, 0xFFFFFFFF);
        t.arred(bx + Math.round(bw * f) - 2, y + 8, 5, 5, 2, 0xFFFFFFFF);
        // O brilho muda enquanto arrasta; so e salvo ao soltar.
        barra(bx - 4, y + 2, bw + 8, 17, new Arraste() {
            public void mover(int px, int py) {
                // The inverse of the mapping above: the left end of the bar gives 0.35 and the
                // right end gives 1.0.
                Preferencias.brilho = 0.35f + 0.65f * Mth.m_14036_((float) (px - bx) / bw, 0, 1);
            }
            public void soltar(int px, int py) { Preferencias.salvar(); }
        });
        y += 21;

        // Modo bloqueado: depois de quanto tempo apaga sozinho.
        rotulo(x, y, w, Glifo.LIGAR, 0xFF8E8E93, txt("braberix.peraos.aj.bloqueio"), false);
        String tempo = tempoBloqueio(Preferencias.bloqueio);
        t.texto(tempo + " ›", x + w - 8 - t.largura(tempo + " ›", 0.6666667f), y + 8, 0xFFAAAAAA, 0.6666667f);
        if (apertado(x, y, w, 21)) t.ret(x + 1, y + 1, w - 2, 19, 0x1AFFFFFF);
        zona(x, y, w, 21, () -> {
            int i = 0;
            while (i < TEMPOS.length && TEMPOS[i] != Preferencias.bloqueio) i++;
            Preferencias.bloqueio = TEMPOS[(i + 1) % TEMPOS.length];
            Preferencias.salvar();
            os.mexeu();      // mudar varios seguidos nao pode apagar o celular no meio
        });
        y += 21;

        rotulo(x, y, w, Glifo.VOLUME, VERMELHO, txt("braberix.peraos.aj.som"), false);
        interruptor(x + w - 24, y + 5, Preferencias.somToque, () -> {
            Preferencias.somToque = !Preferencias.somToque;
            Preferencias.salvar();
        });
        y += 21;

        // Na cara: fica na config do mod.
        rotulo(x, y, w, Glifo.TELA_CHEIA, AZUL, txt("braberix.peraos.aj.na_cara"), true);
        // The value is read at draw time, so the click writes the opposite of what was on screen.
        boolean cara = CBConfig.safe(CBConfig.PHONE_3D, true);
        interruptor(x + w - 24, y + 5, cara, () -> {
            CBConfig.PHONE_3D.set(!cara);   // esta no arquivo, nao so ligada
            CBConfig.CLIENT_SPEC.save();
            aviso(Glifo.ENGRENAGEM, 0xFFFFFFFF, txt("braberix.peraos.aj.proxima_vez"));
        });
        return y + 21 + 6;
    }

    /** Os tempos que o modo bloqueado pode usar, em segundos. Zero quer dizer nunca apagar. */
    private static final int[] TEMPOS = {30, 60, 120, 300, 0};

    private static String tempoBloqueio(int s) {
        if (s <= 0) return txt("braberix.peraos.aj.nunca");
        // Minutes use integer division, so 90 would show as "1 min". Every value in TEMPOS is a
        // whole number of minutes or under 60.
        return s < 60 ? s + " s" : (s / 60) + " min";
    }

    // ---- Apps -------------------------------------------------------------------------

    private int apps(int x, int y, int w) {
        y = titulo(x, y, "braberix.peraos.aj.apps");
        t.arred(x, y, w, 63, 6, GRUPO);
        rotulo(x, y, w, Glifo.PLAY, VERMELHO_VIVO, txt("braberix.peraos.aj.automatico"), false);
        interruptor(x + w - 24, y + 5, Preferencias.automatico, () -> {
            Preferencias.automatico = !Preferencias.automatico;
            Preferencias.salvar();
        });
        y += 21;
        rotulo(x, y, w, Glifo.LUA, ROXO, txt("braberix.peraos.aj.alarme_noite"), false);
        interruptor(x + w - 24, y + 5, Preferencias.alarmeNoite, () -> {
            Preferencias.alarmeNoite = !Preferencias.alarmeNoite;
            Preferencias.salvar();
        });
        y += 21;
        rotulo(x, y, w, Glifo.SOL, LARANJA, txt("braberix.peraos.aj.alarme_dia"), true);
        interruptor(x + w - 24, y + 5, Preferencias.alarmeDia, () -> {
            Preferencias.alarmeDia = !Preferencias.alarmeDia;
            Preferencias.salvar();
        });
        return y + 21 + 6;
    }

    private static final int VERMELHO_VIVO = 0xFFFF3340;

    // ---- Sobre ------------------------------------------------------------------------

    private int sobre(int x, int y, int w) {
        y = titulo(x, y, "braberix.peraos.aj.sobre");
        t.arred(x, y, w, 42, 6, GRUPO);
        t.texto("PeraOS 1.0", x + 8, y + 8, 0xFFFFFFFF, 0.6666667f);
        // Quantas fotos ha na galeria.
        int n = Galeria.fotos().size();
        // A count of exactly one uses the singular text; every other count, including zero, uses
        // the numbered text.
        String fotos = n == 1 ? txt("braberix.peraos.ga.uma_foto") : txt("braberix.peraos.ga.n_fotos", n);
        String modelo = txt(tablet() ? "item.braberix.tablet" : "item.braberix.perafone");
        t.texto(t.cabe(modelo + " · " + fotos, w - 16, 0.6666667f), x + 8, y + 17, 0xFFAAAAAA, 0.6666667f);
        t.texto(txt("braberix.peraos.aj.feito"), x + 8, y + 28, 0xFFAAAAAA, 0.6666667f);
        return y + 42 + 6;
    }

    // ---- Pecas ------------------------------------------------------------------------

    /** Uma linha: cor, icone, nome. A ultima de cada grupo nao ganha o risco de separacao. */
    private void rotulo(int x, int y, int w, Glifo g, int cor, String nome, boolean ultima) {
        t.arred(x + 6, y + 4, 13, 13, 4, cor);
        g.desenhar(t, x + 8, y + 6, 0xFFFFFFFF);
        t.texto(t.cabe(nome, w - 25 - 30, 0.6666667f), x + 25, y + 8, 0xFFFFFFFF, 0.6666667f);
        if (!ultima) t.ret(x + 25, y + 20, w - 25, 1, LINHA);
    }

    private void interruptor(int x, int y, boolean ligado, Runnable acao) {
        t.arred(x, y, 18, 10, 5, ligado ? VERDE : 0xFF484A52);
        t.arred(x + (ligado ? 9 : 1), y + 1, 8, 8, 4, 0xFFFFFFFF);
        // The touch zone is 30x20 around the 18x10 switch, which makes it easier to hit.
        zona(x - 6, y - 5, 30, 20, acao);
    }
}
