package dev.braberix.client.perapod;

import dev.braberix.client.mao.Pod3D;
import dev.braberix.item.Mp3Item;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * The interface's light. It lights up when woken and goes black when locked.
 * After the iPod is lowered it stays lit for 30 seconds, then goes dark; it also
 * goes dark once no iPod is held and its GUI is not up.
 *
 * <p>The brightness eases smoothly between the lit and dark states.
 */
public final class PodTela {

    /** How long the screen stays lit after the iPod is lowered, in milliseconds. */
    private static final long ACESA_MS = 30_000L;

    private PodTela() {}

    /** Whether the screen is on; starts off. */
    private static boolean acesa;
    /** When the screen blanks itself, in milliseconds; near the end of time means "never". */
    private static long apagaEm = Long.MAX_VALUE;
    /** Where the lit/black blend stands - 0..1, eased every frame toward {@link #acesa}. */
    private static float brilho;
    private static long nanos = Util.m_137569_();

    /** Is the screen on? */
    public static boolean acesa() {
        return acesa;
    }

    /** Light up; no countdown runs until the iPod is lowered. */
    public static void acender() {
        acesa = true;
        // Lighting cancels any running countdown.
        apagaEm = Long.MAX_VALUE;
    }

    /** The iPod was lowered: the countdown to the lock starts. */
    public static void abaixou() {
        // A dark screen arms no countdown, and calling again restarts the full 30 s.
        if (acesa) apagaEm = Util.m_137550_() + ACESA_MS;
    }

    /** Into your pocket, into your hand, locked: completely black and dark, like the real iPod. */
    public static void apagar() {
        acesa = false;
        apagaEm = Long.MAX_VALUE;
    }

    /**
     * The screen's light right now, 0 (black) to 1 (lit): smoothed, not snapped, so
     * the iPod lights up and fades to black the way a backlight does.
     */
    public static float brilho() {
        long agora = Util.m_137569_();
        // dt is capped at 0.1 s so a long gap between calls doesn't snap the fade. Each call
        // consumes the elapsed time, so a second call in the same frame sees almost none.
        float dt = Math.min(0.1f, (agora - nanos) / 1_000_000_000f);
        nanos = agora;
        float alvo = acesa ? 1f : 0f;
        // Lighting up is brisk; locking down is slower.
        brilho += (alvo - brilho) * (1f - (float) Math.exp(-dt * (acesa ? 14 : 9)));
        // At 60 fps (dt about 0.0167 s), lighting closes about 21% of the gap per call and
        // darkening about 14%. The snap lets brilho land on exactly 0 or 1.
        if (Math.abs(alvo - brilho) < 0.004f) brilho = alvo;
        return brilho;
    }

    /**
     * Called every client tick: counts the automatic lock.
     */
    static void tick() {
        // While raised the countdown waits. Once raising ends, it fires at the first tick past
        // apagaEm.
        if (acesa && !Pod3D.ativo() && Util.m_137550_() >= apagaEm) apagar();
        // Gone: no iPod GUI open and nothing carried.
        LocalPlayer jogador = Minecraft.m_91087_().f_91074_;
        // Not raised and no iPod in either hand, or no player: dark at once, without the 30 s.
        if (acesa && !Pod3D.ativo()
                && (jogador == null || (!Mp3Item.is(jogador.m_21205_())
                        && !Mp3Item.is(jogador.m_21206_())))) {
            apagar();
        }
    }
}
