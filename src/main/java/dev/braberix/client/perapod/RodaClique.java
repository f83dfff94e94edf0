package dev.braberix.client.perapod;

import net.minecraft.util.Mth;

/**
 * The iPod scroll wheel as the player drives it: zones on the disc around the
 * center button, and the turning of the ring into menu steps.
 */
public final class RodaClique {

    public enum Zona { NADA, MEIO, MENU, PROXIMA, TOCAR, ANTERIOR;
        public boolean botao() { return this == MENU || this == PROXIMA || this == TOCAR || this == ANTERIOR; }
    }

    /** How far the finger travels per menu step, in radians (18° of arc). */
    public static final float PASSO = 0.31415927F;

    /** Total turn, in radians, beyond which a touch counts as turning the wheel instead of a tap. */
    public static final float VIRA_GIRO = 0.24f;

    private boolean tocando;
    private float anguloAntes;
    /** Angle left over from whole steps (the rest still turning). */
    private float acumulado;
    /** Distance the finger has traveled since the touch began: the wheel only turns for
     *  real once this crosses {@link #VIRA_GIRO} - before that the button belongs to a tap. */
    private float total;

    /** Zones on the disc, ring radius {@code r}, center button radius {@code rMeio}. */
    public static Zona zona(float dx, float dy, float r, float rMeio) {
        // y grows downward, as naRoda produces it, so angle π/2 is below center.
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        if (dist <= rMeio) return Zona.MEIO;
        if (dist > r * 1.08f) return Zona.NADA; // the corners - the plastic around the disc is not a button
        float ang = (float) Math.atan2(dy, dx);
        // Four 90° quadrants centered on the axes: right is PROXIMA, bottom TOCAR, top MENU. The
        // left, including exactly π and -3π/4, falls to ANTERIOR. A point exactly at rMeio is
        // MEIO, and the ring accepts up to 8% past r.
        if (ang > -0.7853982F && ang <= 0.7853982F) return Zona.PROXIMA;
        if (ang > 0.7853982F && ang <= 2.3561945F) return Zona.TOCAR;
        if (ang > -2.3561945F && ang <= -0.7853982F) return Zona.MENU;
        return Zona.ANTERIOR;
    }

    /** Where a button's finger actually presses on the disc. */
    public static float[] centroDe(Zona z, float rMeio) {
        // With rMeio 0.335 and ring radius 1, m is about 0.668. MEIO and NADA press the center.
        float m = 0.5f + rMeio * 0.5f; // the ring's midpoint
        return switch (z) {
            case MENU -> new float[] {0f, -m};
            case PROXIMA -> new float[] {m, 0f};
            case TOCAR -> new float[] {0f, m};
            case ANTERIOR -> new float[] {-m, 0f};
            default -> new float[] {0f, 0f};
        };
    }

    public void encostar(float a) {
        tocando = true;
        anguloAntes = a;
        acumulado = 0;
        total = 0;
    }

    /** One step of drag: how many steps to advance (sign per rotation direction). */
    public int girar(float a) {
        if (!tocando) {
            // The first sample after a release only seeds the angle.
            encostar(a);
            return 0;
        }
        float delta = Mth.m_14177_((a - anguloAntes) * 57.295776F) * 0.017453292F;
        anguloAntes = a;
        acumulado += delta;
        // total adds absolute travel, so a back-and-forth wiggle also counts toward VIRA_GIRO.
        total += Math.abs(delta);
        // The cast truncates toward zero, so the remainder keeps its sign. 0.7 rad gives 2 steps
        // with 0.072 left; -0.4 gives -1 with -0.086 left. A full turn is 20 steps.
        int passos = (int) (acumulado / PASSO);
        acumulado -= passos * PASSO;
        return passos;
    }

    public float girou() { return total; }

    public boolean tocando() { return tocando; }

    public void soltar() {
        // total isn't cleared here; encostar resets it at the next touch.
        tocando = false;
        acumulado = 0;
    }
}
