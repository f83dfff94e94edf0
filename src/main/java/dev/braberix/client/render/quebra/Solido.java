package dev.braberix.client.render.quebra;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Uma caixa de onde saem os cacos: centro e meias medidas em blocos (espaço do modelo, frente
 * -Z), giro próprio, a folha do atlas e, por face, os cantos de UV e a tinta.
 *
 * <p>Faces na ordem baixo, cima, norte (a frente), sul, oeste, leste.
 */
final class Solido {

    static final float[][] NORMAIS = {
            {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

    /**
     * Os cantos de cada face, em sinais das meias medidas: vistos de fora, topo-esquerda,
     * baixo-esquerda, baixo-direita e topo-direita (anti-horário), que levam u0v0, u0v1, u1v1 e
     * u1v0. Em cima, o topo da textura fica ao norte; embaixo, ao sul.
     */
    static final int[][][] CANTOS = {
            {{-1, -1, 1}, {-1, -1, -1}, {1, -1, -1}, {1, -1, 1}},
            {{-1, 1, -1}, {-1, 1, 1}, {1, 1, 1}, {1, 1, -1}},
            {{1, 1, -1}, {1, -1, -1}, {-1, -1, -1}, {-1, 1, -1}},
            {{-1, 1, 1}, {-1, -1, 1}, {1, -1, 1}, {1, 1, 1}},
            {{-1, 1, -1}, {-1, -1, -1}, {-1, -1, 1}, {-1, 1, 1}},
            {{1, 1, 1}, {1, -1, 1}, {1, -1, -1}, {1, 1, -1}}};

    private static final int[] SEM_TINTA = {-1, -1, -1, -1, -1, -1};

    final String nome;
    final Vector3f centro;
    final float hx, hy, hz;
    final Quaternionf giro;
    final TextureAtlasSprite folha;
    /** Por face: 0 tinta da carcaça, 1 da moldura, outro valor nenhuma. */
    final int[] tinta;
    /** Por face, u,v (0-16 na folha) dos cantos de {@link #CANTOS}; null = face não desenhada. */
    private final float[][] uv;

    Solido(String nome, Vector3f centro, float hx, float hy, float hz, Quaternionf giro,
           TextureAtlasSprite folha, int[] tinta, float[][] uv) {
        this.nome = nome;
        this.centro = centro;
        this.hx = hx;
        this.hy = hy;
        this.hz = hz;
        this.giro = giro;
        this.folha = folha;
        this.tinta = tinta;
        this.uv = uv;
    }

    @Nullable
    float[] face(int f) {
        return uv[f];
    }

    float meia(int eixo) {
        return eixo == 0 ? hx : eixo == 1 ? hy : hz;
    }

    /** O eixo mais fino (0 x, 1 y, 2 z). */
    int fino() {
        return hx <= hy && hx <= hz ? 0 : hy <= hz ? 1 : 2;
    }

    /** O eixo mais comprido. */
    int comprido() {
        return hx >= hy && hx >= hz ? 0 : hy >= hz ? 1 : 2;
    }

    /** Sub-caixa pelas frações 0-1 de cada eixo; cada face leva o seu trecho da textura. */
    Solido pedaco(float x0, float x1, float y0, float y1, float z0, float z1) {
        float[] f0 = {x0, y0, z0}, f1 = {x1, y1, z1};
        Vector3f c = giro.transform(new Vector3f((x0 + x1 - 1) * hx, (y0 + y1 - 1) * hy, (z0 + z1 - 1) * hz))
                .add(centro);
        float[][] novo = new float[6][];
        for (int f = 0; f < 6; f++) {
            if (uv[f] == null) continue;
            novo[f] = new float[8];
            // Each new corner is a bilinear mix of the old face's four corners, over the two axes
            // that lie in the face.
            for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++) {
                float w = 1;
                for (int e = 0; e < 3; e++) {
                    if (NORMAIS[f][e] != 0) continue;
                    float t = CANTOS[f][i][e] > 0 ? f1[e] : f0[e];
                    w *= CANTOS[f][j][e] > 0 ? t : 1 - t;
                }
                novo[f][i * 2] += w * uv[f][j * 2];
                novo[f][i * 2 + 1] += w * uv[f][j * 2 + 1];
            }
        }
        return new Solido(nome, c, hx * (x1 - x0), hy * (y1 - y0), hz * (z1 - z0), giro, folha, tinta, novo);
    }

    /**
     * Caco de vidro: as beiradas e o verso vestem a face do lado pedido do eixo ({@code true} é o
     * lado negativo; no eixo 2, a frente onde a foto assenta), em vez do que o corte herdou do
     * resto da peça. Medidas e lugar não mudam.
     */
    Solido beirada(int eixo, boolean negativo) {
        int f = (eixo == 0 ? 4 : eixo == 1 ? 0 : 2) + (negativo ? 0 : 1);
        if (uv[f] == null) return this;
        float[][] novo = new float[6][];
        int[] t = new int[6];
        for (int i = 0; i < 6; i++) {
            novo[i] = uv[f];
            t[i] = tinta[f];
        }
        return new Solido(nome, centro, hx, hy, hz, giro, folha, t, novo);
    }

    /** O mesmo sólido levado por {@code q} e depois por {@code t} (espaço do modelo). */
    Solido movido(Quaternionf q, Vector3f t) {
        return new Solido(nome, q.transform(new Vector3f(centro)).add(t), hx, hy, hz,
                new Quaternionf(q).mul(giro), folha, tinta, uv);
    }

    /**
     * Caixa avulsa, em px (0-16): as duas faces do {@code eixo} levam {@code uvFrente}, as outras
     * {@code uvLado} (u0, v0, u1, v1 na folha); sem tinta.
     */
    static Solido caixa(String nome, float x0, float y0, float z0, float x1, float y1, float z1,
                        TextureAtlasSprite folha, int eixo, float[] uvFrente, float[] uvLado) {
        float[][] uv = new float[6][];
        for (int f = 0; f < 6; f++) uv[f] = cantos(NORMAIS[f][eixo] != 0 ? uvFrente : uvLado, 0);
        return new Solido(nome, new Vector3f(x0 + x1, y0 + y1, z0 + z1).div(32f),
                (x1 - x0) / 32f, (y1 - y0) / 32f, (z1 - z0) / 32f, new Quaternionf(), folha, SEM_TINTA, uv);
    }

    /** Caixa de uma cor só: toda face pinta o ponto (u, v) da folha. */
    static Solido liso(String nome, Vector3f centro, float hx, float hy, float hz,
                       TextureAtlasSprite folha, float u, float v) {
        float[] p = {u, v, u, v, u, v, u, v};
        return new Solido(nome, centro, hx, hy, hz, new Quaternionf(), folha, SEM_TINTA,
                new float[][] {p, p, p, p, p, p});
    }

    /** Os cantos de um retângulo u0, v0, u1, v1, girado {@code quartos} × 90° no sentido horário. */
    static float[] cantos(float[] r, int quartos) {
        float[] base = {r[0], r[1], r[0], r[3], r[2], r[3], r[2], r[1]};
        float[] out = new float[8];
        for (int i = 0; i < 4; i++) {
            int j = Math.floorMod(i + quartos, 4);
            out[i * 2] = base[j * 2];
            out[i * 2 + 1] = base[j * 2 + 1];
        }
        return out;
    }
}
