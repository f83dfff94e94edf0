package dev.braberix.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.braberix.BrabeRix;
import dev.braberix.client.gui.player.Mp3Hud;
import dev.braberix.client.gui.player.RadialScreen;
import dev.braberix.client.perapod.PodRoda;
import dev.braberix.config.CBConfig;
import dev.braberix.net.C2SMp3Control;
import dev.braberix.net.C2SMp3Mode;
import dev.braberix.net.CBNetwork;
import dev.braberix.portable.Mp3State;
import dev.braberix.screen.ControlAction;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Teclas do MP3: roda, tocar/pausar, faixas, volume, player e modo.
 */
@Mod.EventBusSubscriber(modid = "braberix",
        value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class Mp3Keys {
    /**
     * Translation key of the key category; warnConflicts also shows it as the last step of the
     * menu path.
     */
    private static final String CATEGORY = "key.categories.braberix";

    private Mp3Keys() {}

    public static final KeyMapping WHEEL = key("key.braberix.mp3_wheel", GLFW.GLFW_KEY_N);
    public static final KeyMapping TOGGLE = unbound("key.braberix.mp3_toggle");
    public static final KeyMapping NEXT = unbound("key.braberix.mp3_next");
    public static final KeyMapping PREV = unbound("key.braberix.mp3_prev");
    public static final KeyMapping VOL_UP = key("key.braberix.mp3_volume_up", GLFW.GLFW_KEY_EQUAL);
    public static final KeyMapping VOL_DOWN = key("key.braberix.mp3_volume_down", GLFW.GLFW_KEY_MINUS);
    public static final KeyMapping VOL_UP_NUM = key("key.braberix.mp3_volume_up_num", GLFW.GLFW_KEY_KP_ADD);
    public static final KeyMapping VOL_DOWN_NUM = key("key.braberix.mp3_volume_down_num", GLFW.GLFW_KEY_KP_SUBTRACT);
    public static final KeyMapping PLAYER = unbound("key.braberix.mp3_player");
    public static final KeyMapping MODE = unbound("key.braberix.mp3_mode");

    /**
     * Every mapping must be listed here: this array drives registration, the click draining while
     * a screen is open, and the isOurs check in conflicts.
     */
    private static final KeyMapping[] ALL = {
            WHEEL, TOGGLE, NEXT, PREV, VOL_UP, VOL_DOWN, VOL_UP_NUM, VOL_DOWN_NUM,
            PLAYER, MODE};

    /** Teclas de volume, as únicas verificadas quanto a conflito com outras teclas. */
    private static final KeyMapping[] VOLUME = {VOL_DOWN, VOL_UP, VOL_DOWN_NUM, VOL_UP_NUM};

    /** Duração máxima de um toque seco, em ms. */
    public static final long TAP_MS = 250;

    // ── volume contínuo por tique ──────────────────────────────────────
    // A tecla anda STEP no primeiro tique e, depois de HOLD_DELAY_TICKS,
    // repete a cada HOLD_EVERY_TICKS tiques enquanto segurada.
    private static final int STEP = 5;
    /**
     * At 20 ticks per second a held key steps at once, again after 8 ticks (0.4 s), then every 2
     * ticks: 10 steps of 5, or 50 volume points per second.
     */
    private static final int HOLD_DELAY_TICKS = 8;
    private static final int HOLD_EVERY_TICKS = 2;
    // Intervalo mínimo entre envios de volume ao servidor
    private static final long SEND_EVERY_MS = 150;
    /** Tempo em que o valor LOCAL vence o do servidor depois do toque */
    private static final long LOCAL_MS = 1500;

    private static int heldDir;
    private static int heldTicks;
    // Volume LOCAL na escala 0..100. O estado do jogador atrasa ~um RTT; o
    // HUD e o proximo toque precisam do valor que o usuario acabou de ver.
    private static int volLocal = -1;
    /**
     * -1 means nothing is waiting; otherwise it holds a value in 0..100 for flushVolume.
     */
    private static int volPending = -1; // valor ainda nao enviado ao server
    private static long volTouchedAt;
    private static long volSentAt;
    private static boolean conflictsChecked;

    private static KeyMapping key(String id, int code) {
        return new KeyMapping(id, KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
                code, CATEGORY);
    }

    private static KeyMapping unbound(String id) {
        return new KeyMapping(id, KeyConflictContext.IN_GAME, InputConstants.f_84822_, CATEGORY);
    }

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent e) {
        for (KeyMapping k : ALL) e.register(k);
    }

    /**
     * Volume is flushed before the early return, so a throttled value still reaches the server
     * while a screen is open.
     */
    public static void tick(Minecraft mc) {
        flushVolume();
        if (mc.f_91074_ == null || mc.f_91080_ != null) {
            // Com uma tela aberta: descarta os cliques acumulados para que nao
            // disparem todos de uma vez ao fechar.
            for (KeyMapping k : ALL) while (k.m_90859_()) {}
            // Forgetting the held direction makes the first press after the screen closes step at
            // once instead of waiting out the hold delay.
            heldDir = 0;
            return;
        }

        // Runs once per game session, and only after the player has an MP3, so players without one
        // never see the warning.
        if (!conflictsChecked && ClientMp3s.mine() != null) {
            conflictsChecked = true;
            warnConflicts(mc);
        }

        // Only one wheel click is taken per tick; any extra queued clicks are handled on later
        // ticks.
        if (WHEEL.m_90859_()) {
            if (ClientMp3s.mine() == null) {
                notify(mc, Component.m_237115_("braberix.mp3.none"));
            } else if (RadialScreen.physicallyDown(WHEEL.getKey())) {
                // Tecla ainda segurada: abre a roda
                mc.m_91152_(new PodRoda(WHEEL.getKey()));
            } else {
                control(mc, ControlAction.TOGGLE, 0); // toque seco: tocar/pausar
            }
        }
        while (TOGGLE.m_90859_()) control(mc, ControlAction.TOGGLE, 0);
        while (NEXT.m_90859_()) control(mc, ControlAction.NEXT, 0);
        while (PREV.m_90859_()) control(mc, ControlAction.PREV, 0);
        volumeKeys(mc);
        while (PLAYER.m_90859_()) ClientPackets.openMp3Player();
        while (MODE.m_90859_()) {
            var v = ClientMp3s.mine();
            if (v == null) { notify(mc, Component.m_237115_("braberix.mp3.none")); continue; }
            // The new mode is the opposite of the client's last known state; range is sent back
            // unchanged.
            boolean speaker = !v.state().speaker;
            CBNetwork.sendToServer(new dev.braberix.net.C2SMp3Mode(speaker, v.state().range));
            // Avisa para qual modo o MP3 mudou
            notify(mc, Component.m_237115_(speaker
                    ? "braberix.mp3.mode_speaker" : "braberix.mp3.mode_phones"));
        }
    }

    private static void control(Minecraft mc, ControlAction a, long value) {
        if (ClientMp3s.mine() == null) {
            notify(mc, Component.m_237115_("braberix.mp3.none"));
            return;
        }
        CBNetwork.sendToServer(new C2SMp3Control(a, value));
    }

    /**
     * A cada tique soma as teclas de volume seguradas para achar a direcao;
     * toques que começam e terminam no mesmo tique contam como um passo.
     */
    private static void volumeKeys(Minecraft mc) {
        // Non-short-circuit | so both mappings are always drained; with || the numpad clicks would
        // stay queued and fire on a later tick.
        boolean tapUp = drained(VOL_UP) | drained(VOL_UP_NUM);
        boolean tapDown = drained(VOL_DOWN) | drained(VOL_DOWN_NUM);
        // Holding up and down together gives 0 and is treated as nothing held.
        int dir = (VOL_UP.m_90857_() || VOL_UP_NUM.m_90857_() ? 1 : 0)
                - (VOL_DOWN.m_90857_() || VOL_DOWN_NUM.m_90857_() ? 1 : 0);
        if (dir == 0) {
            // Nada segurado: um toque rapido pode ter acontecido dentro de um tique so
            if (heldDir == 0 && tapUp != tapDown) volumeStep(mc, tapUp ? 1 : -1);
            heldDir = 0;
            return;
        }
        // A new or reversed direction steps at once and restarts the hold delay.
        if (dir != heldDir) {
            heldDir = dir;
            heldTicks = 0;
            volumeStep(mc, dir);
        } else if (++heldTicks >= HOLD_DELAY_TICKS
                && (heldTicks - HOLD_DELAY_TICKS) % HOLD_EVERY_TICKS == 0) {
            volumeStep(mc, dir);
        }
    }

    /** Consome todos os cliques pendentes da tecla; diz se havia algum. */
    private static boolean drained(KeyMapping k) {
        boolean any = false;
        while (k.m_90859_()) any = true;
        return any;
    }

    private static void volumeStep(Minecraft mc, int dir) {
        // Without an MP3 nothing is shown; the caller decides whether to notify.
        if (!mudarVolume(dir * STEP)) return; // sem MP3
        // Sem HUD do MP3, o volume aparece na barra de acao
        if (CBConfig.safe(CBConfig.MP3_HUD, CBConfig.Mp3HudMode.AUTO)
                == CBConfig.Mp3HudMode.NUNCA) {
            notify(mc, Component.m_237110_("braberix.wheel.volume", volLocal));
        }
    }

    /**
     * Ajusta o volume do MP3 (delta na escala 0..100) localmente e agenda o envio
     * ao servidor. Retorna false se o jogador nao tem MP3.
     */
    public static boolean mudarVolume(int delta) {
        var v = ClientMp3s.mine();
        if (v == null) return false;
        Mp3State st = v.state();
        long now = System.currentTimeMillis();
        // Tocou ha muito: confia no valor do servidor
        int base = volLocal >= 0 && now - volTouchedAt < LOCAL_MS
                ? volLocal : Math.round(st.volume * 100f);
        // Clamped to 0..100: 98 + 5 gives 100 and 3 - 5 gives 0.
        volLocal = Math.max(0, Math.min(100, base + delta));
        volTouchedAt = now;
        // Writing into the client state makes the HUD show the new value before the server
        // answers.
        st.volume = volLocal / 100f;
        st.muted = false; // mexer no volume tira do mudo
        volPending = volLocal;
        // Sends now if 150 ms have passed since the last send; otherwise tick sends the latest
        // value later.
        flushVolume();
        Mp3Hud.volumeTouched();
        return true;
    }

    /** Volume atual para o HUD, preferindo o valor LOCAL recente */
    public static int volumeAgora() {
        var v = ClientMp3s.mine();
        if (v == null) return 0;
        // Uses the same 1.5 s window as mudarVolume, so the HUD and the next key press agree.
        if (volLocal >= 0 && System.currentTimeMillis() - volTouchedAt < LOCAL_MS) return volLocal;
        return Math.round(v.state().volume * 100f);
    }

    /** Manda no maximo um valor por SEND_EVERY_MS, sempre o ultimo (coalesce). */
    private static void flushVolume() {
        if (volPending < 0) return;
        long now = System.currentTimeMillis();
        // Throttled: the pending value is kept, and later presses overwrite it, so only the newest
        // value is sent.
        if (now - volSentAt < SEND_EVERY_MS) return;
        // If the MP3 is gone, the pending value is dropped but the timer and slot are still reset.
        if (ClientMp3s.mine() != null) {
            CBNetwork.sendToServer(new C2SMp3Control(ControlAction.VOLUME, volPending));
        }
        volSentAt = now;
        volPending = -1;
    }

    /** Mantem o volume local recente sobre o estado recebido do servidor. */
    static void keepLocalVolume(Mp3State s) {
        // Incoming server state is overwritten during the window, so an older echoed value cannot
        // make the HUD jump back.
        if (volLocal < 0 || System.currentTimeMillis() - volTouchedAt > LOCAL_MS) return;
        s.volume = volLocal / 100f;
        s.muted = false;
    }

    /** Nomes das teclas de abaixar e aumentar o volume (a do teclado numerico
     * quando a principal nao esta definida); null se alguma ficar sem tecla. */
    @Nullable
    public static Component[] volumeKeyNames() {
        // The numpad key is used only when the main key is unbound.
        KeyMapping down = VOL_DOWN.m_90862_() ? VOL_DOWN_NUM : VOL_DOWN;
        KeyMapping up = VOL_UP.m_90862_() ? VOL_UP_NUM : VOL_UP;
        if (!down.m_90862_() && !up.m_90862_()) return new Component[] {down.m_90863_(), up.m_90863_()};
        return null;
    }

    /**
     * Avisa no chat quando as teclas de volume dividem tecla com outra acao,
     * indicando o caminho do menu para trocar.
     */
    private static void warnConflicts(Minecraft mc) {
        List<String> found = conflicts(mc);
        // volumeConflictHint increments its counter, so it must come after the empty check or a
        // session with no conflict would use up one of the three warnings.
        if (found.isEmpty() || !UiHints.volumeConflictHint()) return;
        // The menu path is built from vanilla option titles so it matches the player's language.
        String menu = strip(I18n.m_118938_("options.title")) + " → "
                + strip(I18n.m_118938_("options.controls")) + " → "
                + strip(I18n.m_118938_("controls.keybinds.title")) + " → "
                + I18n.m_118938_(CATEGORY);
        mc.f_91074_.m_5661_(Component.m_237110_("braberix.mp3.keys_conflict",
                String.join("; ", found), menu).m_130940_(ChatFormatting.GRAY), false);
        BrabeRix.LOG.info("[BrabeRix] Teclas de volume do MP3 divididas com: {}",
                String.join("; ", found));
    }

    /** Teclas de volume nossas que dividem tecla com outra acao, descritas para o aviso. */
    public static List<String> conflicts(Minecraft mc) {
        List<String> out = new ArrayList<>();
        for (KeyMapping ours : VOLUME) {
            if (ours.m_90862_()) continue;
            for (KeyMapping other : mc.f_91066_.keyMappings) {
                // Basta que um dos contextos aceite o outro
                boolean contextosConflitam = ours.getKeyConflictContext().conflicts(other.getKeyConflictContext())
                        || other.getKeyConflictContext().conflicts(ours.getKeyConflictContext());
                // Our own mappings are skipped, including each volume key against itself and
                // against the numpad pair.
                if (!isOurs(other) && !other.m_90862_() && contextosConflitam && ours.same(other))
                    out.add("[" + ours.m_90863_().getString() + "] "
                            + I18n.m_118938_(other.getName()) + " (" + I18n.m_118938_(other.getCategory()) + ")");
            }
        }
        return out;
    }

    private static boolean isOurs(KeyMapping k) {
        for (KeyMapping o : ALL) if (o == k) return true;
        return false;
    }

    /** Tira reticências do rótulo, para ler como nome de menu */
    private static String strip(String s) {
        // Removes both three dots and the single ellipsis character, e.g. "Controls..." becomes
        // "Controls".
        return s.replace("...", "").replace("…", "").strip();
    }

    private static void notify(Minecraft mc, Component msg) {
        // barra de acao: nao suja o chat
        if (mc.f_91074_ != null) mc.f_91074_.m_5661_(msg, true);
    }

    // ── AutoTest ───────────────────────────────────────────────────────
    // Simula pressionar ou soltar a tecla pelo estado de entrada do KeyMapping.
    public static void autotestKey(KeyMapping k, boolean down) {
        // Sets the pressed state; a click is queued only on press, so consumeClick sees one click
        // per simulated press.
        KeyMapping.m_90837_(k.getKey(), down);
        if (down) KeyMapping.m_90835_(k.getKey());
    }
}
