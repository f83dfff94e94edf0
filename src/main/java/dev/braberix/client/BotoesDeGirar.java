package dev.braberix.client;

import dev.braberix.block.Controles;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.net.C2SBotao;
import dev.braberix.net.CBNetwork;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Operação direta das peças rotativas na própria tela — como um dial de regulador:
 * apontar e usar, sem botões desenhados.
 *
 * <p>Gestos:
 * <ul>
 *   <li>Segurar o <b>botão esquerdo</b> com a mão <b>vazia</b> gira o botão sem parar até
 *       soltar; o gesto consome o clique, então o jogador não soca a tela.</li>
 *   <li>Com <b>qualquer item</b> na mão o botão esquerdo volta ao normal.</li>
 *   <li>O <b>scroll</b> manda o dial num baque maior (volume, de 5 em 5; canal, um por gesto).</li>
 * </ul>
 *
 * <p>Não há mira especial: o alvo é o bloco que o jogo já mira. Dentro de uma
 * UI com cursor livre este mod não reivindica clique nenhum.
 */
@Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT)
public final class BotoesDeGirar {

    /** Espera antes de repetir o giro ao segurar. */
    private static final long ESPERA_MS = 380;
    /** Cadência do segurar já engatado. */
    private static final long REPETE_MS = 190;

    /** Intervalo mínimo entre trocas de canal pelo scroll. */
    private static final long ENTRE_CANAIS_MS = 140;

    /**
     * Set only when a press was consumed, so its matching release is consumed too. Otherwise the
     * game would see a release without a press.
     */
    private static boolean engolirSoltar;

    @Nullable
    private static Mira segurando;
    private static long proximo;
    private static long ultimoCanal;
    private static double resto;

    private BotoesDeGirar() {}

    /** Peça mirada no aparelho. */
    public record Mira(ScreenBlockEntity aparelho, BlockPos pos, Controles.Part peca) {}

    @Nullable
    public static Mira mira(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) return null;
        if (!mc.f_91074_.m_21120_(InteractionHand.MAIN_HAND).m_41619_()) return null; // item na mão: clique normal
        if (!(mc.f_91077_ instanceof BlockHitResult bhr) || bhr.m_6662_() != HitResult.Type.BLOCK) return null;
        if (!(mc.f_91073_.m_7702_(bhr.m_82425_()) instanceof ScreenBlockEntity be)) return null;
        // Parts are hit-tested against the controller's type and facing, but the position sent is
        // the block actually aimed.
        var alvo = be.controller() != null ? be.controller() : be;
        if (!Controles.temControles(alvo.type())) return null;
        var peca = Controles.hit(alvo.type(), alvo.facing(), bhr.m_82425_(), bhr.m_82450_());
        return peca == null ? null : new Mira(alvo, bhr.m_82425_(), peca);
    }

    private static void girar(Mira m, int giro) {
        CBNetwork.sendToServer(new C2SBotao(m.pos(), m.peca().ordinal(), giro));
    }

    // --- Segurar o botão esquerdo gira sem parar ---------------------------

    @SubscribeEvent
    public static void onMouse(InputEvent.MouseButton.Pre e) {
        var mc = Minecraft.m_91087_();
        // With a screen open, nothing is claimed. Only the button bound to the checked key mapping
        // is handled.
        if (mc.f_91080_ != null || !mc.f_91066_.f_92096_.m_90830_(e.getButton())) return;
        if (e.getAction() == GLFW.GLFW_PRESS) {
            if (ScreenButtons.visible()) return;
            var m = mira(mc);
            if (m == null || !m.peca().gira()) return;
            // The first turn happens on the press itself.
            girar(m, -Controles.CLIQUE);
            // Balanço do braço como retorno visual.
            mc.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
            segurando = m;
            // The first repeat comes ESPERA_MS (380) after the press, then every REPETE_MS (190).
            // Checks run once per client tick, so a 1 s hold sends roughly five turns.
            proximo = System.currentTimeMillis() + ESPERA_MS;
            engolirSoltar = true;
            e.setCanceled(true);
        } else if (e.getAction() == GLFW.GLFW_RELEASE && engolirSoltar) {
            engolirSoltar = false;
            segurando = null;
            e.setCanceled(true);
        }
    }

    /**
     * Repete o giro enquanto a mira continua na mesma peça; mirar outra coisa encerra o gesto.
     */
    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || segurando == null) return;
        var mc = Minecraft.m_91087_();
        var m = mira(mc);
        // Aiming at another part or block ends the repeat, but engolirSoltar stays set so the
        // release is still consumed.
        if (m == null || m.peca() != segurando.peca() || !m.pos().equals(segurando.pos())) {
            segurando = null;
            return;
        }
        long agora = System.currentTimeMillis();
        if (agora >= proximo) {
            girar(m, -Controles.CLIQUE);
            proximo = agora + REPETE_MS;
        }
    }

    // --- Scroll manda o dial ----------------------------------------------

    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent e) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null || ScreenButtons.visible()) return;
        var m = mira(mc);
        if (m == null || !m.peca().gira()) return;
        e.setCanceled(true); // o scroll é do aparelho, não da hotbar
        // Fractional deltas accumulate until a whole step is reached: two deltas of 0.5 give one
        // step. The cast truncates toward zero, so the sign of the remainder is kept.
        resto += e.getScrollDelta();
        int passos = (int) resto;
        if (passos == 0) return;
        resto -= passos;
        if (m.peca() == Controles.Part.VOLUME) {
            // Cada passo do scroll vale 5 pontos, limitado a 10.
            girar(m, Math.max(-10, Math.min(10, passos * Controles.RODINHA)));
        } else {
            long agora = System.currentTimeMillis();
            // A scroll within 140 ms of the last channel change is dropped, and its steps are
            // already taken out of resto.
            if (agora - ultimoCanal < ENTRE_CANAIS_MS) return;
            ultimoCanal = agora;
            // The channel moves by one whatever the number of steps.
            girar(m, passos > 0 ? 1 : -1);
        }
    }
}
