package dev.braberix.client.peraos;

import javax.annotation.Nullable;

import net.minecraft.SharedConstants;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/**
 * Campo de texto de uma linha compartilhado pelos apps: cursor piscante, seleção de tudo com Ctrl+A, copiar e
 * colar, pulo por palavra com Ctrl e rolagem horizontal para manter o cursor à vista. {@link #tecla} e
 * {@link #caractere} devolvem se consumiram a entrada.
 */
public final class Campo {
    private static final float ESCALA = 0.6666667F;

    /**
     * The text never exceeds max characters, and the cursor stays within 0..texto.length().
     */
    private String texto = "";
    private int cursor;
    private boolean foco;
    /** Tudo selecionado: some no próximo caractere, em Del/⌫ ou é trocado por uma colagem. */
    private boolean tudo;
    /**
     * The cursor shows during the first 530 ms after this instant.
     */
    private long piscaDesde;
    private final int max;

    /** Quanto o texto desliza para o cursor ficar à vista. */
    private float desloc;
    /**
     * These hold the bounds from the last desenhar. tocar relies on them, so it reads 0 before the
     * first draw.
     */
    private int ux;
    private int uw;

    /** Chamado no Enter. */
    @Nullable
    public Runnable enviar;

    public Campo(int max) {
        this.max = max;
    }

    public String texto() {
        return texto;
    }

    public void texto(String valor) {
        texto = limpar(valor);
        cursor = texto.length();
        tudo = false;
        piscaDesde = Util.m_137550_(); // o cursor acende ao trocar o texto
    }

    public boolean foco() {
        return foco;
    }

    /** Põe ou tira o foco sem simular clique. */
    public void foco(boolean focado) {
        foco = focado;
        if (!focado) tudo = false;
        piscaDesde = Util.m_137550_();
    }

    private String limpar(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        // Filtering stops at max kept characters. With max 5, "ab\tcd\nef" becomes "ab cd".
        for (int i = 0; i < s.length() && sb.length() < max; i++) {
            char c = s.charAt(i);
            if (c == '\n' || c == '\r' || c == '\t') c = ' ';
            // Só entra caractere que o jogo aceita digitar; quebras e tabulações viram espaço.
            if (!SharedConstants.m_136188_(c)) continue;
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Desenha o texto (ou a dica, se vazio) recortado ao campo, deslizando para o cursor ficar à vista, com a
     * seleção e o cursor piscante quando em foco.
     */
    public void desenhar(Tela t, int x, int y, int w, int h, String dica, int corTexto, int corCursor) {
        ux = x;
        uw = w;
        int ty = y + (h - 5) / 2;
        t.recortar(x, y, w, h);
        if (texto.isEmpty()) {
            // Dica: a cor do texto, esmaecida.
            t.texto(t.cabe(dica, w - 2, ESCALA), x, ty, (corTexto & 0xFFFFFF) | 0x73000000, ESCALA);
        } else {
            float antes = t.largura(texto.substring(0, cursor), ESCALA);
            float todo = t.largura(texto, ESCALA);
            if (antes - desloc > w - 2) desloc = antes - (w - 2); // cursor à direita → desliza pro encaixe
            if (antes - desloc < 0f) desloc = antes; // cursor à esquerda → volta pra trás dele
            desloc = Math.max(0f, Math.min(desloc, Math.max(0f, todo - (w - 2)))); // nunca desliza além do texto
            float tx = x - desloc;
            if (tudo && foco) t.ret(Math.round(tx) - 1, ty - 1, Math.round(todo) + 2, 7, (corCursor & 0xFFFFFF) | 0x66000000); // seleção
            t.texto(texto, tx, ty, corTexto, ESCALA);
        }
        // The cursor is on during even 530 ms periods and hidden while everything is selected.
        if (foco && !tudo && (Util.m_137550_() - piscaDesde) / 530L % 2L == 0L) { // cursor piscante
            float cx = texto.isEmpty() ? x : x - desloc + t.largura(texto.substring(0, cursor), ESCALA);
            t.ret(Math.round(cx), ty - 1, 1, 7, corCursor);
        }
        t.soltar();
    }

    /** Toque preciso dentro do texto: o cursor pula pro caractere mais perto do ponto, não pro campo inteiro. */
    public void tocar(Tela t, int px) {
        foco(true);
        // alvo is the tap position in text coordinates. The comparison is strict, so ties go to
        // the earlier boundary.
        float alvo = px - ux + desloc;
        int melhor = 0;
        float dist = Float.MAX_VALUE;
        for (int i = 0; i <= texto.length(); i++) {
            float d = Math.abs(t.largura(texto.substring(0, i), ESCALA) - alvo);
            if (d < dist) {
                dist = d;
                melhor = i;
            }
        }
        cursor = melhor;
    }

    /** Tecla especial (setas, ⌫/Del com Ctrl-palavra, Home/End, Ctrl+A/C/V, Enter). Devolve se consumiu. */
    public boolean tecla(int key, int mods) {
        if (!foco) return false;
        boolean ctrl = Screen.m_96637_();
        piscaDesde = Util.m_137550_(); // interagiu, o cursor acende
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            tudo = false;
            if (enviar != null) enviar.run();
            return true;
        }
        // An empty field never enters the selected state.
        if (Screen.m_96634_(key)) { tudo = !texto.isEmpty(); return true; }
        if (Screen.m_96632_(key)) {
            // This always copies the whole text, whether or not it is selected.
            if (!texto.isEmpty()) Minecraft.m_91087_().f_91068_.m_90911_(texto);
            return true;
        }
        // A paste goes through inserir, so it is filtered, cut to fit max and replaces the
        // selection.
        if (Screen.m_96630_(key)) { inserir(Minecraft.m_91087_().f_91068_.m_90876_()); return true; }
        // Demais teclas imprimíveis sem Ctrl são consumidas; o texto delas chega por caractere().
        switch (key) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (tudo) texto("");
                else if (cursor > 0) {
                    int de = ctrl ? palavraAntes(cursor) : cursor - 1;
                    texto = texto.substring(0, de) + texto.substring(cursor);
                    cursor = de;
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (tudo) texto("");
                else if (cursor < texto.length()) {
                    int ate = ctrl ? palavraDepois(cursor) : cursor + 1;
                    // The cursor stays put, since only text after it is removed.
                    texto = texto.substring(0, cursor) + texto.substring(ate);
                }
            }
            case GLFW.GLFW_KEY_LEFT -> { cursor = tudo ? 0 : ctrl ? palavraAntes(cursor) : Math.max(0, cursor - 1); tudo = false; }
            case GLFW.GLFW_KEY_RIGHT -> { cursor = tudo ? texto.length() : ctrl ? palavraDepois(cursor) : Math.min(texto.length(), cursor + 1); tudo = false; }
            case GLFW.GLFW_KEY_HOME -> { cursor = 0; tudo = false; }
            case GLFW.GLFW_KEY_END -> { cursor = texto.length(); tudo = false; }
            default -> { return key >= 32 && key <= 96 && !ctrl; }
        }
        return true;
    }

    /** Caractere digitado; substitui a seleção. */
    public boolean caractere(char c) {
        if (!foco || !SharedConstants.m_136188_(c)) return false;
        inserir(String.valueOf(c));
        return true;
    }

    private void inserir(String s) {
        s = limpar(s);
        if (tudo) { texto = ""; cursor = 0; tudo = false; } // a seleção é substituída
        // With max 10, text of length 8 and a 5-character paste, only 2 characters go in.
        int cabe = Math.max(0, max - texto.length());
        if (s.length() > cabe) s = s.substring(0, cabe); // corta o que passar do limite
        texto = texto.substring(0, cursor) + s + texto.substring(cursor);
        cursor += s.length();
        piscaDesde = Util.m_137550_(); // cada letra que entra acende o cursor
    }

    /**
     * Spaces are skipped first, then the word. In "ab cd  " with the cursor at the end, this
     * returns 3.
     */
    private int palavraAntes(int i) {
        int j = i;
        while (j > 0 && texto.charAt(j - 1) == ' ') j--;
        while (j > 0 && texto.charAt(j - 1) != ' ') j--;
        return j;
    }

    /**
     * Mirror of palavraAntes: from the start of "ab cd" this returns 2.
     */
    private int palavraDepois(int i) {
        int j = i;
        while (j < texto.length() && texto.charAt(j) == ' ') j++;
        while (j < texto.length() && texto.charAt(j) != ' ') j++;
        return j;
    }
}
