package dev.braberix.client.peraos;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.media.MediaManager;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.media.YtDlp;
import dev.braberix.config.CBConfig;
import dev.braberix.net.C2SControl;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.ScreenGeometry;
import dev.braberix.screen.ScreenType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Aparelhos de tela ao alcance do jogador e o controle deles à distância,
 * pela rede.
 */
public final class Aparelhos {
    private Aparelhos() {}

    /** Distância dos olhos do jogador até a área de interação do aparelho;
     * 0 sem jogador. */
    public static double distancia(ScreenBlockEntity be) {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? 0 : ScreenGeometry.distance(be.interactionBounds(),
                mc.f_91074_.m_146892_());
    }

    /** Aparelhos carregados no mundo atual e dentro do alcance do controle
     *  remoto, do mais perto ao mais longe; um por telão (o controlador) e
     *  sem suportes de tablet vazios. */
    public static List<ScreenBlockEntity> perto() {
        Minecraft mc = Minecraft.m_91087_();
        List<ScreenBlockEntity> out = new ArrayList<>();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return out;
        }
        Vec3 olho = mc.f_91074_.m_146892_();
        // The range comes from the config, with 48 used when no valid value is available.
        double alcance = CBConfig.safe(CBConfig.REMOTE_RANGE, 48);
        Set<ScreenBlockEntity> vistos = new HashSet<>();
        for (ScreenBlockEntity any : MediaManager.loaded()) {
            // Skips removed entities and those from another level.
            if (any.m_58901_() || any.m_58904_() != mc.f_91073_) {
                continue;
            }
            // Every block of a multi-block screen maps to its controller. The set then keeps that
            // screen only once, whichever block is met first.
            ScreenBlockEntity be = any.controller() != null ? any.controller() : any;
            if (!vistos.add(be)) {
                continue; // telão é um aparelho, não um por bloco
            }
            if (be.type() == ScreenType.SUPORTE && !be.hasTablet()) {
                continue; // suporte vazio não tem o que apertar
            }
            // Distance is measured from the eye to the interaction bounds, not to the block
            // origin.
            if (ScreenGeometry.distance(be.interactionBounds(), olho) <= alcance) {
                out.add(be);
            }
        }
        // Sorts by the same distance used for the range check, nearest first.
        out.sort(Comparator.comparingDouble(be ->
                ScreenGeometry.distance(be.interactionBounds(), olho)));
        return out;
    }

    /** A mídia que o aparelho toca agora, ou {@code null} se não há. */
    @Nullable
    public static MediaItem atual(ScreenBlockEntity be) {
        MediaProgram p = MediaManager.runtime(be).program();
        if (p == null || !p.hasMedia()) {
            return null;
        }
        int i = p.index();
        // An index outside the list yields null instead of throwing.
        return i >= 0 && i < p.items().size() ? p.items().get(i) : null;
    }

    public static String status(ScreenBlockEntity be) {
        // The order matters: off wins over the USB menu, and both win over "nothing playing".
        if (!be.isOn()) {
            return Component.m_237115_("braberix.phone.off").getString();
        }
        if (be.usbMenu()) {
            return Component.m_237115_("braberix.phone.usb_menu").getString();
        }
        ScreenRuntime rt = MediaManager.runtime(be);
        MediaProgram p = rt.program();
        if (p == null || !p.hasMedia()) {
            return Component.m_237115_("braberix.player.nothing").getString();
        }
        MediaItem it = atual(be);
        // Title fallback chain: the item title, then the runtime title, then the title yt-dlp
        // already knows for the URL. If all are empty, the status name in lower case becomes a
        // translation key.
        String t = it != null && !it.title().isEmpty() ? it.title() : rt.title();
        if (t.isEmpty() && it != null) {
            t = YtDlp.knownTitle(it.url());
        }
        return t.isEmpty()
                ? Component.m_237115_("braberix.status." + rt.status().name().toLowerCase(Locale.ROOT)).getString()
                : t;
    }

    public static boolean tocando(ScreenBlockEntity be) {
        MediaProgram p = MediaManager.runtime(be).program();
        // Counts as playing only when on, with media, with the clock running, and not in the USB
        // menu.
        return be.isOn() && p != null && p.hasMedia() && p.clock().playing() && !be.usbMenu();
    }

    /** Envia ao servidor uma ação de controle para o bloco do aparelho. */
    public static void mandar(ScreenBlockEntity be, ControlAction a, long valor) {
        // Only the block position, action and value go to the server.
        CBNetwork.sendToServer(new C2SControl(be.m_58899_(), a, valor));
    }

    public static Glifo glifo(ScreenType tipo) {
        return switch (tipo) {
            case PROJETOR -> Glifo.PROJETOR;
            case TV_CRT -> Glifo.TUBO;
            case MONITOR, MONITOR_PRETO -> Glifo.MONITOR;
            case QUADRO -> Glifo.FOTO;
            case RADIO -> Glifo.RADIO;
            case CAIXA_SOM -> Glifo.CAIXA;
            // Any type not listed falls back to the TV glyph.
            default -> Glifo.TV;
        };
    }

    public static int cor(ScreenType tipo) {
        return switch (tipo) {
            case PROJETOR -> 0xFFB14CFF;
            case TV_CRT, RADIO -> 0xFFFFB547;
            case CAIXA_SOM -> 0xFF3DDC84;
            // Any type not listed uses the blue default.
            default -> 0xFF3D7BFF;
        };
    }
}
