package dev.braberix.client.perapod;

import dev.braberix.BrabeRix;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;

/**
 * Sounds of the iPod's wheel: the tick of a turn and the click of a pressed control.
 */
public final class PodSom {

    private PodSom() {}

    private static final SoundEvent TIQUE =
            SoundEvent.m_262824_(BrabeRix.id("perapod.tique"));

    private static final SoundEvent CLIQUE =
            SoundEvent.m_262824_(BrabeRix.id("perapod.clique"));

    private static long tiqueEm;

    /** The wheel's tick. */
    public static void tique() {
        long agora = Util.m_137550_();
        // At most about 45 ticks per second, one per 22 ms. tiqueEm is static, so every caller
        // shares the cap. A tick inside the window is dropped, not queued.
        if (agora - tiqueEm < 22) return; // the wheel can outrun the ear; cap the rate
        tiqueEm = agora;
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance
                        .m_119755_(TIQUE, 1.0f, 0.5f));
    }

    /** The click of a pressed control. */
    public static void clique() {
        // Clicks have no rate cap.
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance
                        .m_119755_(CLIQUE, 1.0f, 0.65f));
    }
}
