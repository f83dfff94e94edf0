package dev.braberix.client;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.gui.player.AjustesProprios;
import dev.braberix.client.gui.player.PendriveScreen;
import dev.braberix.client.gui.player.PlayerScreen;
import dev.braberix.client.gui.player.RadialScreen;
import dev.braberix.client.gui.player.SettingsScreen;
import dev.braberix.client.gui.player.TapeScreen;
import dev.braberix.client.gui.player.UsbScreen;
import dev.braberix.client.mao.Pod3D;
import dev.braberix.client.peraos.PeraScreen;
import dev.braberix.client.perapod.PodScreen;
import dev.braberix.net.S2CFeedback;
import dev.braberix.net.S2COpenEditor;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;

/** Handlers executados no cliente. */
public final class ClientPackets {

    private ClientPackets() {
    }

    public static void openEditor(S2COpenEditor m) {
        Minecraft mc = Minecraft.m_91087_();
        // The packet is dropped if there is no client world or the position no longer holds a
        // ScreenBlockEntity.
        if (mc.f_91073_ != null && mc.f_91073_.m_7702_(m.pos()) instanceof ScreenBlockEntity be) {
            mc.m_91152_(UsbScreen.para(be, m.permissions(), m.viaRemote()));
        }
    }

    public static void openTapeRecorder(InteractionHand hand) {
        Minecraft.m_91087_().m_91152_(new TapeScreen(hand));
    }

    public static void openPhone(InteractionHand hand) {
        Minecraft.m_91087_().m_91152_(new PeraScreen(hand));
    }

    public static void openPendrive(InteractionHand hand) {
        Minecraft.m_91087_().m_91152_(new PendriveScreen(hand));
    }

    /** Com animação do pod na mão, abre a tela do pod; senão, o player clássico. */
    public static void useMp3(InteractionHand hand) {
        if (Pod3D.temAnimacao(hand))
            Minecraft.m_91087_().m_91152_(new PodScreen(hand));
        else
            openMp3Player();
    }

    /** Abre o player do walkman; se ele ainda não existir, avisa na barra de ações que está começando. */
    public static void openMp3Player() {
        Minecraft mc = Minecraft.m_91087_();
        PlayerScreen s = PlayerScreen.mp3();
        // A null result means the walkman player does not exist yet. Only the action-bar notice is
        // shown, and nothing at all when there is no local player.
        if (s != null) {
            mc.m_91152_(s);
        } else if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237115_("braberix.mp3.starting"), true);
        }
    }

    public static void feedback(S2CFeedback m) {
        Minecraft mc = Minecraft.m_91087_();
        // The arg is passed as the format argument of the key, an empty one too (an untitled tape).
        Component txt = Component.m_237110_(m.key(), m.arg());
        // Vai na barra de feedback da tela aberta; fora dessas telas cai na barra de ações.
        if (mc.f_91080_ instanceof SettingsScreen st) {
            st.showFeedback(m.ok(), txt);
        } else if (mc.f_91080_ instanceof AjustesProprios rs) {
            rs.showFeedback(m.ok(), txt);
        } else if (mc.f_91080_ instanceof PlayerScreen ps) {
            ps.showFeedback(m.ok(), txt);
        } else if (mc.f_91080_ instanceof RadialScreen rd) {
            rd.showFeedback(m.ok(), txt);
        } else if (mc.f_91074_ != null) {
            // A styled copy is sent to the action bar (true flag): green when ok, red otherwise.
            mc.f_91074_.m_5661_(txt.m_6881_().m_130940_(
                    m.ok() ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        }
    }
}
