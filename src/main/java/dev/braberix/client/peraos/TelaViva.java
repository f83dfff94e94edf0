package dev.braberix.client.peraos;

import dev.braberix.client.mao.Celular3D;
import dev.braberix.client.media.PhoneRuntime;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Mantém viva a tela do celular e do tablet na mão: a cada quadro,
 * redesenha a textura de cada aparelho visto e liga o áudio quando há
 * vídeo passando.
 */
@Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TelaViva {
    private TelaViva() {}

    /** Estado de um aparelho: quando foi visto e desenhado pela última vez. */
    private static final class Viva {
        /**
         * Half of Long.MIN_VALUE keeps "now - vivaEm" from overflowing while still reading as long
         * ago.
         */
        long vivaEm = Long.MIN_VALUE / 2;
        long desenhadaEm = Long.MIN_VALUE / 2;
        boolean comVideo;
        String horaDesenhada = "";
    }

    private static final Viva CELULAR = new Viva();
    private static final Viva TABLET = new Viva();
    /**
     * True while this class has been the one setting the audio flag, so it switches the flag off
     * just once when the devices are gone.
     */
    private static boolean assistia;

    private static Viva de(Tela.Modelo m) {
        // Every model other than TABLET shares the phone's state.
        return m == Tela.Modelo.TABLET ? TABLET : CELULAR;
    }

    /** Um aparelho deste tipo foi visto nos últimos 300 ms. */
    public static boolean vivaPara(net.minecraft.world.item.ItemStack s) {
        return net.minecraft.Util.m_137550_()
                - de(dev.braberix.item.TabletItem.is(s)
                        ? Tela.Modelo.TABLET : Tela.Modelo.CELULAR).vivaEm <= 300;
    }

    /** Marca os dois aparelhos como não vistos. */
    private static void esquecer() {
        CELULAR.vivaEm = TABLET.vivaEm = Long.MIN_VALUE / 2;
    }

    /** Início do quadro: desenha a tela de cada aparelho visto na mão. */
    @SubscribeEvent
    public static void quadro(net.minecraftforge.event.TickEvent.RenderTickEvent e) {
        if (e.phase != net.minecraftforge.event.TickEvent.Phase.START) {
            return;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // With no player or level, or with PeraScreen open, nothing is drawn here and both devices
        // count as unseen.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ instanceof PeraScreen) {
            esquecer();
            return;
        }
        // Zoom rápido aberto: a tela mostra o HUD do zoom.
        if (dev.braberix.client.mao.Celular3D.zoomVisivel()) {
            Tela t = Tela.de(ZoomRapido.tablet()
                    ? Tela.Modelo.TABLET : Tela.Modelo.CELULAR);
            net.minecraft.client.gui.GuiGraphics g =
                    new net.minecraft.client.gui.GuiGraphics(
                            mc, mc.m_91269_().m_110104_());
            t.comecar(g);
            ZoomRapido.desenharHud(t);
            t.terminar();
            dev.braberix.client.mao.Celular3D.usarTela(t.texturaId());
            esquecer();
            return;
        }
        // Aparelhos nas duas mãos, inclusive os que a mão ainda desenha.
        net.minecraft.world.item.ItemStack[] vistos = {
                mc.f_91074_.m_21205_(),
                mc.f_91074_.m_21206_(),
                dev.braberix.client.mao.MaoEstado.desenhando(
                        net.minecraft.world.InteractionHand.MAIN_HAND),
                dev.braberix.client.mao.MaoEstado.desenhando(
                        net.minecraft.world.InteractionHand.OFF_HAND) };
        boolean celular = false;
        boolean tablet = false;
        for (net.minecraft.world.item.ItemStack v : vistos) {
            // The tablet check comes first, so a stack that passes both checks counts as a tablet.
            if (dev.braberix.item.TabletItem.is(v)) {
                tablet = true;
            } else if (dev.braberix.item.PhoneItem.is(v)) {
                celular = true;
            }
        }
        if ((!celular && !tablet) || Celular3D.ativo()) {
            esquecer();
            // desliga o áudio só se fomos nós que o ligamos
            if (assistia) {
                assistia = false;
                PhoneRuntime.setWatching(false);
            }
            return;
        }
        Preferencias.carregar();
        Celular3D.registrarTelas();
        boolean video = false;
        // Each desenhar call clears the audio flag first. Its return value is kept before the next
        // device clears the flag again.
        if (celular) {
            video = desenhar(mc, Tela.Modelo.CELULAR, e.renderTickTime);
        }
        if (tablet) {
            video |= desenhar(mc, Tela.Modelo.TABLET, e.renderTickTime);
        }
        // Aparelho fora da mão deixa de estar vivo; o áudio segue se qualquer um tem vídeo.
        if (!celular) CELULAR.vivaEm = Long.MIN_VALUE / 2;
        if (!tablet) TABLET.vivaEm = Long.MIN_VALUE / 2;
        // Audio stays on if either device has video.
        PhoneRuntime.setWatching(video);
        assistia = true;
    }

    /** Desenha a tela de um aparelho na própria textura e diz se tem
     *  vídeo rodando. */
    private static boolean desenhar(net.minecraft.client.Minecraft mc,
                                    Tela.Modelo m, float pt) {
        Viva x = de(m);
        Tela t = Tela.de(m);
        long agora = net.minecraft.Util.m_137550_();
        String hora = Relogio.hora();
        // 33 ms com vídeo ou animação, 200 ms parado; a hora nova sempre redesenha.
        long intervalo = x.comVideo
                || PeraOS.de(m).animandoNaMao()
                        ? 33 : 200;
        // A device redraws when it was not live within 300 ms, when its interval has passed, or
        // when the clock text has changed. Otherwise the texture from the last draw is reused.
        boolean jaViva = agora - x.vivaEm <= 300;
        if (!jaViva || agora - x.desenhadaEm >= intervalo
                || !hora.equals(x.horaDesenhada)) {
        GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
        // o desenho religa a bandeira se a tela tiver vídeo
        PhoneRuntime.setWatching(false);
        t.comecar(g);
        PeraOS.de(m).desenharNaMao(t, pt);
        // escurece a tela conforme o brilho atual
        float b = PeraOS.de(m).brilhoAgora();
        if (b < 0.999f) {
            // Alpha goes up to 210 at brightness 0. For example, brightness 0.5 gives alpha 105.
            int a = (int) ((1f - b) * 210f) << 24;
            t.ret(0, 0, t.w, t.h, a);
        }
        t.terminar();
        x.comVideo = PhoneRuntime.watching();
        x.desenhadaEm = agora;
        x.horaDesenhada = hora;
        }
        // This is stamped even when the redraw is skipped, so the device stays live.
        x.vivaEm = agora;
        return x.comVideo;
    }

    /** Anima o PeraOS de cada aparelho visto no último meio segundo. */
    @SubscribeEvent
    public static void tick(net.minecraftforge.event.TickEvent.ClientTickEvent e) {
        if (e.phase != net.minecraftforge.event.TickEvent.Phase.END) {
            return;
        }
        long agora = net.minecraft.Util.m_137550_();
        // The 500 ms window is longer than the 300 ms live window, so the OS keeps ticking briefly
        // after the device leaves the hand.
        if (agora - CELULAR.vivaEm <= 500) {
            dev.braberix.client.peraos.PeraOS
                    .de(Tela.Modelo.CELULAR).tickNaMao();
        }
        if (agora - TABLET.vivaEm <= 500) {
            dev.braberix.client.peraos.PeraOS
                    .de(Tela.Modelo.TABLET).tickNaMao();
        }
    }
}
