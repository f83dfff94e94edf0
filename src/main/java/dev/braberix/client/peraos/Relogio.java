package dev.braberix.client.peraos;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * O horário do celular. É o relógio do próprio Minecraft, sem fuso nem ligação
 * com a hora real do PC. Uma hora são 1000 ticks, e 00:00 começa 6 horas
 * antes do tick 0 do mundo (o nascer do sol).
 */
public final class Relogio {

    private Relogio() {}

    /** O tempo do dia em ticks (0..23999) contado da meia-noite, ou 6000 sem mundo. */
    public static long relogio() {
        Minecraft mc = Minecraft.m_91087_();
        // Shifts by 6000 so that 0 is midnight, then wraps into 0..23999. floorMod keeps negative
        // times in range.
        return mc.f_91073_ == null ? 6000L : Math.floorMod(mc.f_91073_.m_46468_() + 6000L, 24000L);
    }

    /** Hora no relógio de 24h, como {@code "14:30"}. */
    public static String hora() {
        return hhmm(relogio());
    }

    /** Uma hora em ticks do dia (ex.: {@code 6000}) como {@code "HH:MM"}. */
    public static String hhmm(long t) {
        t = Math.floorMod(t, 24000L);
        // Each 1000 ticks is one hour and the remainder scales to minutes: 6500 gives "06:30".
        return String.format(Locale.ROOT, "%02d:%02d", t / 1000L, (t % 1000L) * 60L / 1000L);
    }

    /** Uma hora do dia em minutos (0–1439, como o alarme) como {@code "HH:MM"}. */
    public static String hhmm(int minuto) {
        minuto = Math.floorMod(minuto, 1440);
        // Wraps like Alarme, so 1500 prints "01:00".
        return String.format(Locale.ROOT, "%02d:%02d", minuto / 60, minuto % 60);
    }

    /** Uma hora em minutos do dia convertida em ticks do relógio, arredondando para cima. */
    public static long ticks(int minuto) {
        // Rounding up makes the trip back through minuto() return the same minute: 1 minute
        // becomes 17 ticks, and 17 ticks reads as minute 1.
        return (long) Math.ceil(Math.floorMod(minuto, 1440) * 1000 / 60.0);
    }

    /** O minuto do dia agora (0–1439). */
    public static int minuto() {
        long t = relogio();
        // Same split as hhmm(long): 6500 ticks gives 6*60+30 = 390.
        return (int) (t / 1000L * 60L + (t % 1000L) * 60L / 1000L);
    }

    /**
     * O número do dia (1, 2, 3...), que vira à meia-noite do relógio, 6 horas
     * antes do nascer do sol. Sem mundo, dia 1.
     */
    public static long dia() {
        Minecraft mc = Minecraft.m_91087_();
        // Uses the same 6000 shift, so day 2 starts at world time 18000. floorDiv keeps this
        // correct for negative times.
        return mc.f_91073_ == null ? 1L : Math.floorDiv(mc.f_91073_.m_46468_() + 6000L, 24000L) + 1L;
    }

    /** O dia da semana (0 a 6) do dia {@code d}; o dia 1 é o 0. */
    public static int semana(long d) {
        // Wraps every 7 days, so day 8 is 0 again. floorMod keeps days of 0 or less inside 0..6.
        return (int) Math.floorMod(d - 1L, 7L);
    }

    /** A data com o nome do dia da semana e o número do dia, pelo lang. */
    public static String data() {
        long d = dia();
        return Component.m_237110_("braberix.peraos.data",
                Component.m_237115_("braberix.peraos.semana." + semana(d)), d).getString();
    }

    /** A data com o nome curto do dia da semana. */
    public static String dataCurta() {
        long d = dia();
        return Component.m_237110_("braberix.peraos.data",
                Component.m_237115_("braberix.peraos.semana_curta." + semana(d)), d).getString();
    }

    /** O tempo agora (limpo, chuva ou tempestade), traduzido; vazio sem mundo. */
    public static String tempo() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return "";
        String k = mc.f_91073_.m_46470_() ? "braberix.phone.storm"
                : mc.f_91073_.m_46471_() ? "braberix.phone.rain" : "braberix.phone.clear";
        return Component.m_237115_(k).getString();
    }

    /** Uma temperatura fictícia em °C; 21 sem mundo ou sem jogador. */
    public static int temperatura() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return 21;
        // Segue a temperatura base do bioma onde o jogador está, 4 a menos
        // na chuva, de -20 a 48 °C.
        BlockPos p = mc.f_91074_.m_20183_();
        float b = mc.f_91073_.m_204166_(p).m_203334_().m_47554_();
        // A base temperature of 0.8 gives 5+16 = 21 °C.
        int c = Math.round(5.0F + b * 20.0F);
        if (mc.f_91073_.m_46471_()) c -= 4;
        return Math.max(-20, Math.min(48, c));
    }

    /** A fase do dia, traduzida: madrugada, manhã, tarde ou noite. */
    public static String fase() {
        long h = relogio() / 1000L; // hora do relógio, de 0 a 23
        String k = h < 6 ? "madrugada" : h < 12 ? "manha" : h < 18 ? "tarde" : "noite";
        return Component.m_237115_("braberix.peraos.rl.fase." + k).getString();
    }

    /** A fase da lua (0 a 7), traduzida. */
    public static String lua() {
        Minecraft mc = Minecraft.m_91087_();
        int f = mc.f_91073_ == null ? 0 : mc.f_91073_.m_46941_();
        // floorMod keeps the lang key within .0 to .7 whatever value comes back.
        return Component.m_237115_("braberix.peraos.rl.lua." + Math.floorMod(f, 8)).getString();
    }

    /**
     * Quantos ticks faltam até o relógio chegar num instante ({@code alvo} em
     * ticks do dia, {@code 0..23999}).
     */
    public static long faltam(long alvo) {
        // Always 0..23999. A target that was just passed counts as almost a full day away, not a
        // negative time.
        return Math.floorMod(alvo - relogio(), 24000L);
    }

    /**
     * Quanto falta em minutos reais (1200 ticks cada), traduzido: "em menos
     * de 1 min" ou "em N min".
     */
    public static String emMinutos(long ticks) {
        // Truncates: 2500 ticks is 2 min, and anything under 1200 shows the "less than" text.
        long min = ticks / 1200L;
        return min < 1L ? Component.m_237115_("braberix.peraos.rl.em_menos").getString()
                : Component.m_237110_("braberix.peraos.rl.em_min", min).getString();
    }

    /** Versão curta do mesmo tempo: "N min" ou "<1 min". */
    public static String minutosCurto(long ticks) {
        long min = ticks / 1200L;
        return min < 1L ? "<1 min" : min + " min";
    }

    /** Se agora é de noite no mundo: entre o anoitecer e o amanhecer. */
    public static boolean noite() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return false;
        long t = Math.floorMod(mc.f_91073_.m_46468_(), 24000L);
        // Uses the world time without the 6000 shift, unlike relogio(). Both ends are exclusive.
        return t > 12800L && t < 23200L;
    }
}
