package dev.braberix.client.peraos;

import dev.braberix.item.PhoneItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Dispara os alarmes das {@link Preferencias} e os avisos de anoitecer e
 * amanhecer a cada tick do cliente, fora dos apps. Só tocam se o jogador
 * tiver um celular no inventário.
 */
@Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Alarmes {
    private Alarmes() {}

    /** Horas do dia (em ticks) dos avisos de anoitecer e amanhecer. */
    public static final long NOITE = 18500L, DIA = 5500L;

    /**
     * -1 means no earlier reading. The first tick in a world only records the time, so joining
     * never fires an alarm.
     */
    private static long antes = -1L;
    private static int toques;
    private static long proximoToque;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Runs once per tick, at the END phase only.
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            // Fora do mundo: esquece o último horário.
            antes = -1L;
            return;
        }
        Preferencias.carregar();
        long agora = Relogio.relogio();
        long gt = mc.f_91073_.m_46467_();
        // Plays three beeps 6 game ticks apart. The second beep, when toques is 2, is pitched
        // higher.
        if (toques > 0 && gt >= proximoToque) {
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvents.f_12210_.m_203334_(), toques == 2 ? 1.19f : 1.0f, 0.7f));
            toques--;
            proximoToque = gt + 6L;
        }
        if (antes >= 0L) {
            if (Preferencias.alarmeNoite && passou(antes, agora, NOITE)) {
                tocar(mc, Component.m_237115_("braberix.peraos.rl.anoitecendo"),
                        Glifo.LUA, PeraOS.ILHA_LILAS, Relogio.hhmm(NOITE));
            }
            if (Preferencias.alarmeDia && passou(antes, agora, DIA)) {
                tocar(mc, Component.m_237115_("braberix.peraos.rl.amanhecendo"),
                        Glifo.SOL, PeraOS.ILHA_AMARELO, Relogio.hhmm(DIA));
            }
            for (Preferencias.Alarme a : Preferencias.alarmes) {
                if (a.ligado && passou(antes, agora, Relogio.ticks(a.minuto))) {
                    tocar(mc, Component.m_237110_("braberix.peraos.rl.alarme_tocou",
                                    Relogio.hhmm(a.minuto)),
                            Glifo.RELOGIO, PeraOS.ILHA_LARANJA, Relogio.hhmm(a.minuto));
                    break; // só o primeiro alarme que bateu toca
                }
            }
        }
        // Saved even when nothing fired, so each crossing is seen exactly once.
        antes = agora;
    }

    /** Se o relógio cruzou {@code alvo} indo de {@code de} até {@code ate};
     *  saltos de 200 ticks ou mais não contam. */
    private static boolean passou(long de, long ate, long alvo) {
        // Example: going from 18450 to 18510 gives anda 60. For target 18500, the target is 50
        // ahead, which is within 60, so it fires. Wrapping also works: 23950 to 50 gives anda 100.
        // A step of 0, for example a paused clock, never fires. A step of 200 or more, such as a
        // time jump, is ignored. A target equal to de is excluded and one equal to ate is
        // included, so no crossing counts twice.
        long anda = Math.floorMod(ate - de, 24_000L);
        return anda > 0L && anda < 200L
                && Math.floorMod(alvo - de, 24_000L) <= anda
                && Math.floorMod(alvo - de, 24_000L) > 0L;
    }

    private static void tocar(Minecraft mc, Component msg, Glifo icone, int cor, String hora) {
        if (!temCelular(mc.f_91074_)) {
            return; // sem celular no inventário, não toca
        }
        // Restarts the three-beep sequence, with the first beep on the current game tick.
        toques = 3;
        proximoToque = mc.f_91073_.m_46467_();
        mc.f_91065_.m_93063_(msg, false);
        // Both the phone and the tablet show the alarm.
        PeraOS.de(Tela.Modelo.CELULAR).alarme(icone, cor, hora);
        PeraOS.de(Tela.Modelo.TABLET).alarme(icone, cor, hora);
    }

    private static boolean temCelular(LocalPlayer p) {
        Inventory inv = p.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (PhoneItem.is(inv.m_8020_(i))) {
                return true;
            }
        }
        return false;
    }
}
