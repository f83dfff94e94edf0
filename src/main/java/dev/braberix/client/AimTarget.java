package dev.braberix.client;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.media.MediaManager;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * O aparelho de tela mirado — única resposta para "o que o jogador está olhando".
 *
 * <p>Um raio de {@link #REACH} é testado contra a caixa de cada tela carregada; a mais
 * próxima vence, desde que não fique atrás do que o jogo já mira.
 */
public final class AimTarget {

    /** Alcance do raio de mira. */
    public static final double REACH = 8.0;

    private AimTarget() {}

    /**
     * Para onde a mira repousa.
     *
     * @param onImageOnly a tela foi achada pela sua caixa, não pelo bloco que o jogo mira
     */
    public record Hit(ScreenBlockEntity device, boolean onImageOnly, double distance) {}

    /** Aparelho mirado a menos de {@link #REACH}, ou {@code null}. */
    @Nullable
    public static Hit find(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) return null;
        var eye = mc.f_91074_.m_20299_(1f);
        var end = eye.m_82549_(mc.f_91074_.m_20252_(1f).m_82490_(REACH));

        // O que o jogo já mira limita a distância; as caixas das telas competem por ela.
        var hit = mc.f_91077_;
        // The game's current target, whether a block or an entity, caps the distance. With no
        // target the cap is unlimited.
        double blockDist = hit != null && hit.m_6662_() != HitResult.Type.MISS
                ? hit.m_82450_().m_82554_(eye) : Double.MAX_VALUE;
        ScreenBlockEntity found = null;
        ScreenBlockEntity aimedBlock = null;
        double best = Double.MAX_VALUE;
        // An aimed screen block starts as the candidate at its own hit distance. A box must then
        // be at least 0.01 closer to replace it.
        if (hit instanceof BlockHitResult bhr && hit.m_6662_() == HitResult.Type.BLOCK
                && mc.f_91073_.m_7702_(bhr.m_82425_()) instanceof ScreenBlockEntity be) {
            aimedBlock = be;
            found = be;
            best = blockDist;
        }

        for (var device : MediaManager.loaded()) {
            if (device.m_58901_() || device.m_58904_() != mc.f_91073_) continue;
            var box = device.inWall() ? device.interactionBounds() : device.screenBounds();
            // Boxes whose centre is over 32 blocks away (squared, 1024) are skipped, and so are
            // boxes containing the eye.
            if (box.m_82399_().m_82557_(eye) > 32 * 32 || box.m_82390_(eye)) continue;
            var h = box.m_82371_(eye, end);
            if (h.isEmpty()) continue;
            double d = h.get().m_82554_(eye);
            // The 0.05 margin lets a box flush with the aimed surface still win over it.
            if (d < best - 0.01 && d <= blockDist + 0.05) {
                best = d;
                found = device;
            }
        }
        if (found == null) return null;
        // A interação fica com o controlador do aparelho.
        var controller = found.controller();
        // onImageOnly compares the winner before it is swapped for its controller.
        return new Hit(controller != null ? controller : found, found != aimedBlock, best);
    }
}
