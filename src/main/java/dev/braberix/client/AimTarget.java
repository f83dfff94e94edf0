package dev.braberix.client;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.media.MediaManager;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * O aparelho de tela mirado — única resposta para "o que o jogador está olhando".
 *
 * <p>Um raio de {@link #REACH} é testado contra a imagem de cada tela carregada; a mais
 * próxima vence, desde que não fique atrás do que o jogo já mira.
 */
public final class AimTarget {

    /** Alcance do raio de mira. */
    public static final double REACH = 8.0;

    private AimTarget() {}

    /**
     * Para onde a mira repousa.
     *
     * @param onImageOnly a tela foi achada pela sua imagem, não pelo bloco que o jogo mira
     */
    public record Hit(ScreenBlockEntity device, boolean onImageOnly, double distance) {}

    /** Aparelho mirado a menos de {@link #REACH}, ou {@code null}. */
    @Nullable
    public static Hit find(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) return null;
        var eye = mc.f_91074_.m_20299_(1f);
        var dir = mc.f_91074_.m_20252_(1f);

        // O que o jogo já mira limita a distância; as imagens das telas competem por ela.
        var hit = mc.f_91077_;
        // The game's current target, whether a block or an entity, caps the distance. With no
        // target the cap is unlimited.
        double blockDist = hit != null && hit.m_6662_() != HitResult.Type.MISS
                ? hit.m_82450_().m_82554_(eye) : Double.MAX_VALUE;
        ScreenBlockEntity found = null;
        ScreenBlockEntity aimedBlock = null;
        double best = Double.MAX_VALUE;
        // An aimed screen block starts as the candidate at its own hit distance. An image must then
        // be at least 0.01 closer to replace it.
        if (hit instanceof BlockHitResult bhr && hit.m_6662_() == HitResult.Type.BLOCK
                && mc.f_91073_.m_7702_(bhr.m_82425_()) instanceof ScreenBlockEntity be) {
            aimedBlock = be;
            found = be;
            best = blockDist;
        }

        for (var device : MediaManager.loaded()) {
            if (device.m_58901_() || device.m_58904_() != mc.f_91073_) continue;
            // Só a imagem conta aqui; o bloco é o que o jogo já mira.
            Vec3[] c = ScreenButtons.corners(device);
            double[] h = c == null ? null : ScreenButtons.plane(c, eye, dir);
            // A both-sided image is also drawn on its back: the corners mirrored face the other way.
            if (h == null && c != null && MediaManager.runtime(device).settings().bothSides)
                h = ScreenButtons.plane(new Vec3[]{c[1], c[0], c[3], c[2]}, eye, dir);
            if (h == null || h[0] < 0 || h[0] > 1 || h[1] < 0 || h[1] > 1 || h[2] > REACH) continue;
            double d = h[2];
            // The 0.05 margin lets an image flush with the aimed surface still win over it.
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
