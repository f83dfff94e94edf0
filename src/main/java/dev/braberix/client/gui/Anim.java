package dev.braberix.client.gui;

/**
 * Valor que se aproxima do alvo como mola amortecida, independente do FPS.
 * O tempo é lido aqui dentro: o chamador fornece só o alvo.
 */
public final class Anim {
    private float value;
    private long last;
    private boolean started;
    private final float speed;

    public Anim(float speed) {
        this.speed = speed;
    }

    /**
     * Starts already settled at initial, so the first to() animates from there instead of jumping.
     */
    public Anim(float speed, float initial) {
        this(speed);
        this.value = initial;
        this.started = true;
        this.last = System.nanoTime();
    }

    public float to(float target) {
        long now = System.nanoTime();
        // Without an initial value, the first call jumps straight to the target.
        if (!started) {
            started = true;
            value = target;
        } else {
            // Cap no dt: um engasgo longo não vira salto.
            float dt = Math.min(0.1f, (now - last) / 1_000_000_000f);
            // With speed 10 and dt 0.016 s, about 15% of the remaining gap closes per frame, which
            // gives the same motion per second at any FPS.
            value += (target - value) * (1f - (float) Math.exp(-speed * dt));
            // Snapping inside 0.0005 lets the value land exactly on the target.
            if (Math.abs(target - value) < 0.0005f) value = target;
        }
        last = now;
        return value;
    }

    public float get() {
        return value;
    }

    public void snap(float v) {
        value = v;
        started = true;
        last = System.nanoTime();
    }
}
