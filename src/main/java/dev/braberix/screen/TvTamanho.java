/*
 * Converts TV sizes in inches to a scale factor relative to 43 inches and scales a north-facing
 * model box and screen rect by it. x and z scale about the block centre at 8, and y scales up from
 * the floor. Any scale snaps to the nearest listed step. The resulting footprint of up to three
 * columns and two rows is cut into one shape per occupied block, and those shapes are cached by
 * facing, step, column and row.
 */
package dev.braberix.screen;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TvTamanho {
    private TvTamanho() {}

    public static final int[] POLEGADAS = {32, 43, 55, 65, 75, 85, 100, 120};
    public static final int PADRAO = 65;

    private static final float BASE = 43f;

    private static final float CX0 = 0f;
    private static final float CX1 = 16f;
    private static final float CY1 = 9.84375f;
    private static final float CZ0 = 6.75f;
    private static final float CZ1 = 9.5f;

    /**
     * 43 gives 1.0 and 65 gives about 1.512.
     */
    public static float escala(int polegadas) {
        return polegadas / BASE;
    }

    public static float padrao() {
        return escala(PADRAO);
    }

    public static float minimo() {
        return escala(POLEGADAS[0]);
    }

    public static float maximo() {
        return escala(POLEGADAS[POLEGADAS.length - 1]);
    }

    /**
     * Returns the index of the nearest step, and non-finite input gives the 43-inch index. Strict
     * < keeps the smaller step on a tie. k = 1.3 is closest to 55/43 ≈ 1.279, so it returns 2.
     */
    public static int passo(float k) {
        if (!Float.isFinite(k)) return indice(43);
        int best = 0;
        float d = Float.MAX_VALUE;
        for (int i = 0; i < POLEGADAS.length; i++) {
            float e = Math.abs(escala(POLEGADAS[i]) - k);
            if (e < d) {
                d = e;
                best = i;
            }
        }
        return best;
    }

    /**
     * Sizes not in the list fall back to index 1, the 43-inch step.
     */
    public static int indice(int polegadas) {
        for (int i = 0; i < POLEGADAS.length; i++) if (POLEGADAS[i] == polegadas) return i;
        return 1;
    }

    public static float ajustar(float k) {
        return escala(POLEGADAS[passo(k)]);
    }

    public static int polegadas(float k) {
        return POLEGADAS[passo(k)];
    }

    public static float altura(float k) {
        return CY1 * k / 16f;
    }

    /**
     * Width in blocks equals k and height is altura(k); at 65 inches this prints "1.5 × 0.9".
     * virgula swaps the decimal point for a comma.
     */
    public static String medidas(float k, boolean virgula) {
        String s = String.format(Locale.ROOT, "%.1f × %.1f", k, altura(k));
        return virgula ? s.replace('.', ',') : s;
    }

    /**
     * Scaling about 8 grows the model on both sides, so x(0, 1.5) = -4.
     */
    public static float x(float x, float k) {
        return 8f + (x - 8f) * k;
    }

    public static float y(float y, float k) {
        return y * k;
    }

    public static float z(float z, float k) {
        return 8f + (z - 8f) * k;
    }

    /**
     * Returns the same Rect when k is effectively 1.
     */
    public static ScreenType.Rect rect(ScreenType.Rect r, float k) {
        if (Math.abs(k - 1f) < 1e-4f) return r;
        return new ScreenType.Rect(x(r.x0(), k), y(r.y0(), k), x(r.x1(), k), y(r.y1(), k), z(r.z(), k));
    }

    /**
     * Any growth past one block spills out on both sides at once, so it jumps from one column to
     * three.
     */
    public static int colunas(float k) {
        return k > 1.001f ? 3 : 1;
    }

    /**
     * A second row starts once the scaled height passes 16; 65 inches gives about 14.9 and 75
     * inches about 17.2.
     */
    public static int fileiras(float k) {
        return CY1 * k > 16.01f ? 2 : 1;
    }

    /**
     * lado 1 is the centre column and cima the upper row. A block is occupied only if that column
     * and row exist at this scale.
     */
    public static boolean ocupa(float k, int lado, boolean cima) {
        if (lado != 1 && colunas(k) < 3) return false;
        if (cima && fileiras(k) <= 1) return false;
        return true;
    }

    // Shapes cached per facing, size step, column and row.
    private static final Map<Integer, VoxelShape> FORMAS = new ConcurrentHashMap<>();

    /**
     * The key stays unique while lado is 0..3 and the step index below 16. Facing ordinal 2, step
     * 3, lado 1 and the lower row give ((2·16+3)·4+1)·2 = 282.
     */
    public static VoxelShape forma(Direction facing, float k, int lado, boolean cima) {
        int p = passo(k);
        int chave = ((facing.ordinal() * 16 + p) * 4 + lado) * 2 + (cima ? 1 : 0);
        return FORMAS.computeIfAbsent(chave, c -> {
            // Builds from the step's exact scale, so every k that snaps to the same step shares
            // one cached shape.
            float kk = escala(TvTamanho.POLEGADAS[p]);
            // The scaled box is clipped to this column's and row's block, then shifted back by ox
            // and oy into 0..16 before rotation.
            float ox = (lado - 1) * 16f;
            float oy = cima ? 16f : 0f;
            float x0 = Math.max(TvTamanho.x(CX0, kk), ox);
            float x1 = Math.min(TvTamanho.x(CX1, kk), ox + 16f);
            float y0 = Math.max(0f, oy);
            float y1 = Math.min(TvTamanho.y(CY1, kk), oy + 16f);
            float z0 = Mth.m_14036_(TvTamanho.z(CZ0, kk), 0f, 16f);
            float z1 = Mth.m_14036_(TvTamanho.z(CZ1, kk), 0f, 16f);
            // A side column at 43 inches clips to zero width and yields an empty shape.
            if (x1 - x0 < 0.01f || y1 - y0 < 0.01f || z1 - z0 < 0.01f) return Shapes.m_83040_();
            float[] b = {x0 - ox, y0 - oy, z0, x1 - ox, y1 - oy, z1};
            return ScreenType.rotateBox(b, facing);
        });
    }
}
