package dev.braberix.client.perapod;

import dev.braberix.BrabeRix;
import dev.braberix.client.mao.MaoEstado;
import dev.braberix.client.mao.Pod3D;
import dev.braberix.client.peraos.Tela;
import dev.braberix.item.Mp3Item;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The interface lives on its model: {@link PodOS} is repainted into the iPod
 * model's own screen texture, so it animates under the glass with the GUI
 * closed. It only paints while the iPod is raised, its wheel screen is open, or
 * it is held with a lit screen.
 */
@Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PodViva {

    private PodViva() {}

    /** The texture a {@link Tela} paints - the iPod's screen. */
    public static final ResourceLocation TEXTURA = BrabeRix.id("aparelho/tela_pod");

    /** Whether the screen texture has been registered yet. */
    private static boolean registrada;

    /** Registers the screen texture once, the first time it is needed. */
    public static void registrar() {
        if (registrada) return;
        // The texture hands out the Tela's own GL handle. The handle is 0 until the Tela has
        // allocated it; until then the default id is used.
        Minecraft.m_91087_().m_91097_().m_118495_(TEXTURA,
                new AbstractTexture() {
                    @Override public void m_6704_(ResourceManager m) {}
                    @Override public int m_117963_() {
                        int id = Tela.de(
                                Tela.Modelo.POD).texturaId();
                        return id != 0 ? id : super.m_117963_();
                    }
                    @Override public void m_117964_() {}
                    // close frees nothing, since the GL handle comes from the Tela.
                    @Override public void close() {}
                });
        // Set only after registration returns; if it throws, the flag stays false and the next
        // call tries again.
        registrada = true;
    }

    /** When the screen was last alive (painted or kept). */
    private static long vivaEm = Long.MIN_VALUE / 2;
    /** When the open screen was last painted. */
    private static long desenhadaEm = Long.MIN_VALUE / 2;

    @SubscribeEvent
    public static void quadro(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START) return; // paints BEFORE the vanilla UI overlay
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            // No player or world: not live, so the OS tick stops too.
            vivaEm = Long.MIN_VALUE / 2;
            return;
        }
        boolean levantado = Pod3D.ativo();
        // The iPod's wheel screen is open.
        boolean roda = mc.f_91080_ instanceof PodRoda;
        // Held in either hand, or being drawn in either hand.
        boolean naMao = false;
        // Hands still being drawn count, so the glass keeps painting while a hand's animation
        // finishes.
        for (ItemStack s : new ItemStack[]{
                mc.f_91074_.m_21205_(), mc.f_91074_.m_21206_(),
                MaoEstado.desenhando(
                        InteractionHand.MAIN_HAND),
                MaoEstado.desenhando(
                        InteractionHand.OFF_HAND)}) {
            if (Mp3Item.is(s)) naMao = true;
        }
        // A held iPod with a dark screen needs no painting.
        if (!levantado && !roda && (!naMao || (!PodTela.acesa() && PodTela.brilho() <= 0.001f))) {
            vivaEm = Long.MIN_VALUE / 2;
            return;
        }
        registrar();
        long agora = Util.m_137550_();
        // Merely held: repaint at most every 50 ms. Raised or open: every frame.
        long intervalo = (!levantado && !roda) ? 50 : 0;
        // A screen coming back from not-live repaints at once rather than waiting out the 50 ms.
        if (!viva() || agora - desenhadaEm >= intervalo) {
            Tela tela =
                    Tela.de(Tela.Modelo.POD);
            GuiGraphics g = new GuiGraphics(
                    mc, mc.m_91269_().m_110104_());
            // Only while the iPod is not raised does the glass show just the playing view.
            PodOS r = PodOS.get();
            // Set on every paint, so the view follows raising and lowering.
            r.soTocando(!levantado);
            tela.comecar(g);
            r.desenhar(tela);
            tela.terminar();
            desenhadaEm = agora;
        }
        // Refreshed every frame even when the paint was skipped. The 50 ms repaint gap stays well
        // inside the 300 ms window.
        vivaEm = agora;
    }

    /** The screen is live if it was kept alive within the last 300 ms. */
    public static boolean viva() {
        // The reset value Long.MIN_VALUE / 2 keeps this subtraction from overflowing. With
        // Long.MIN_VALUE itself, the difference would wrap negative and read as live.
        return Util.m_137550_() - vivaEm <= 300;
    }

    /** One client tick: the lock countdown, the always-on tick, and the OS tick while live. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        PodTela.tick();
        if (Minecraft.m_91087_().f_91074_ != null) {
            PodOS.get().tickSempre();
        }
        // tickSempre runs whenever a player exists; tick runs only while the glass is live.
        if (viva()) PodOS.get().tick();
    }
}
