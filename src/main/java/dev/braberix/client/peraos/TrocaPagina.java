package dev.braberix.client.peraos;

/**
 * Virada de página animada por uma mola: {@link #comecar} parte do zero,
 * {@link #continuar} segue de onde o gesto soltou, com a velocidade dele.
 */
public final class TrocaPagina {
    /** Uma página a ser desenhada na posição dada. */
    public interface Pagina {
        void desenhar(int x, int y);
    }

    private final Mola mola = new Mola(0.36f, 1f, 1f);
    private int dir = 1;

    /** Começa uma virada nova do início. */
    public void comecar(int dir) {
        this.dir = dir;
        // The progress jumps to 0, then springs toward 1.
        mola.jeito(0.36f, 1.0f).ir(0f).alvo(1f);
    }

    /** Continua a virada do ponto e da velocidade em que o gesto soltou. */
    public void continuar(int dir, float s, float vel) {
        this.dir = dir;
        mola.jeito(0.30f, 1f).ir(s);
        // A backward release speed is dropped to 0, so the spring never starts moving away from 1.
        mola.soltar(1f, Math.max(0f, vel));
    }

    public int dir() {
        return dir;
    }

    /** Andamento da virada; pode passar um pouco de 1. */
    public float andamento() {
        return mola.get();
    }

    public boolean andando() {
        // The flip counts as finished once the spring is within 0.002 of rest.
        return !mola.chegou(0.002f);
    }

    public void acabar() {
        mola.ir(1f);
    }

    /**
     * Desenha a virada no andamento {@code s}: 1 e -1 deslizam na
     * horizontal, 2 traz a nova de baixo, os demais levam a velha para baixo.
     */
    public static void desenhar(Tela t, int dir, float s, int w, int h,
                                Pagina velha, Pagina nova) {
        // The value is clamped because andamento can overshoot 1.
        s = Math.max(0, Math.min(1, s));
        switch (dir) {
            case 1 -> {
                // a velha recua escurecendo; a nova entra pela direita com sombra na borda
                int vx = Math.round(-w * 0.3f * s);
                int nx = Math.round(w * (1 - s));
                velha.desenhar(vx, 0);
                escurecer(t, vx, 0, w, h, 0.22f * s);
                // The shadow reaches full strength by s = 0.2.
                sombra(t, nx, h, Math.min(1, s * 5f));
                nova.desenhar(nx, 0);
            }
            case -1 -> {
                // o inverso: a nova volta de trás e a velha sai pela direita
                int nx = Math.round(-w * 0.3f * (1 - s));
                int vx = Math.round(w * s);
                nova.desenhar(nx, 0);
                escurecer(t, nx, 0, w, h, 0.22f * (1 - s));
                sombra(t, vx, h, Math.min(1, (1 - s) * 5f));
                velha.desenhar(vx, 0);
            }
            case 2 -> {
                // a nova sobe de baixo por cima da velha
                int ny = Math.round(h * (1 - s));
                velha.desenhar(0, 0);
                escurecer(t, 0, 0, w, h, 0.4f * s);
                nova.desenhar(0, ny);
            }
            default -> {
                // a velha desce e revela a nova
                int vy = Math.round(h * s);
                // Any dir other than 1, -1 or 2 lands here.
                nova.desenhar(0, 0);
                escurecer(t, 0, 0, w, h, 0.40f * (1 - s));
                velha.desenhar(0, vy);
            }
        }
    }

    /** Cobre o retângulo de preto com a opacidade dada. */
    private static void escurecer(Tela t, int x, int y, int w, int h, float a) {
        // Alpha below about 1/255 would round to nothing, so the rectangle is skipped.
        if (a > 0.004f) {
            t.ret(x, y, w, h, Math.round(a * 255f) << 24);
        }
    }

    /** Sombra de cinco pixels à esquerda da borda {@code x}, mais clara para fora. */
    private static void sombra(Tela t, int x, int h, float a) {
        if (a <= 0.01f) {
            return;
        }
        for (int i = 1; i <= 5; i++) {
            // Column alpha fades from 0.20·a beside the edge to 0.04·a five pixels out. At a = 1
            // the nearest column gets 51.
            t.ret(x - i, 0, 1, h, Math.round(a * (0.24f - i * 0.04f) * 255f) << 24);
        }
    }
}
