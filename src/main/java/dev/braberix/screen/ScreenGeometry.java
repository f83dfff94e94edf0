package dev.braberix.screen;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Geometria mundo↔tela.
 *
 * <p>O plano é descrito em unidades de textura (16 px por bloco), num
 * quadro de 16×16 centrado no bloco; a direção de {@code facing} gira esse
 * quadro para o mundo.
 */
public final class ScreenGeometry {
    private ScreenGeometry() {
    }

    /**
     * Retângulo do conteúdo em px, ou {@code null} quando o tipo só tem
     * áudio.
     */
    @Nullable
    public static ScreenType.Rect rect(ScreenType type, ScreenSettings s) {
        return switch (type.kind) {
            // TV: área-base fixa, redimensionada pela largura.
            case FIXED -> type == ScreenType.TV
                    ? TvTamanho.rect(type.fixedRect, s.width)
                    : type.fixedRect;
            // With the frame shown, the content sits at 15.25 px instead of 16.
            case RESIZABLE -> centered(s, s.showFrame ? 15.25f : 16f);
            // A projeção recua conforme a distância de projeção.
            case PROJECTOR -> centered(s, 2f - s.projectionDistance * 16f);
            case AUDIO -> null;
        };
    }

    @Nullable
    public static ScreenType.Rect drawRect(ScreenType type, ScreenSettings s) {
        // The TV draws its fixed base area and is scaled by escala, while rect returns the already
        // resized area.
        return type == ScreenType.TV ? type.fixedRect : rect(type, s);
    }

    public static float escala(ScreenType type, ScreenSettings s) {
        return type == ScreenType.TV ? s.width : 1f;
    }

    private static ScreenType.Rect centered(ScreenSettings s, float z) {
        float w = s.width * 16f, h = s.height * 16f;
        // Sizes and offsets are in blocks and become px around the centre (8, 8). For example,
        // width 2 with no offset spans x from -8 to 24.
        float cx = 8f + s.offsetX * 16f, cy = 8f + s.offsetY * 16f;
        return new ScreenType.Rect(
                cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2, z);
    }

    /**
     * A inclinação vale no espaço da tela: rotaciona em torno do eixo
     * horizontal que passa por ({@code tiltY}, {@code tiltZ}) antes da
     * projeção para o mundo. Identidade quando zero.
     */
    public static double[] tilt(ScreenType type, double px, double py, double pz) {
        // A zero tilt skips the trigonometry and returns the point unchanged.
        if (type.tilt == 0f) {
            return new double[]{px, py, pz};
        }
        double a = Math.toRadians(type.tilt);
        double cos = Math.cos(a), sin = Math.sin(a);
        // This rotates in the Y/Z plane around (tiltY, tiltZ); X is untouched.
        double y = py - type.tiltY;
        double z = pz - type.tiltZ;
        return new double[]{px,
                type.tiltY + y * cos - z * sin,
                type.tiltZ + y * sin + z * cos};
    }

    /** Ponto do sistema local da tela → mundo (inclinação aplicada). */
    public static Vec3 screenToWorld(BlockPos pos, Direction facing, ScreenType type,
            double px, double py, double pz) {
        double[] r = tilt(type, px, py, pz);
        return toWorld(pos, facing, r[0], r[1], r[2]);
    }

    /** Ponto do sistema de textura → mundo (sem inclinação). */
    public static Vec3 toWorld(BlockPos pos, Direction facing,
            double px, double py, double pz) {
        // u, v and h are in blocks relative to the block centre. NORTH and any unlisted direction
        // keep the axes as they are.
        double u = px / 16 - 0.5, v = py / 16 - 0.5, h = pz / 16 - 0.5;
        double rx, ry, rz;
        switch (facing) {
            case SOUTH -> { rx = -u; ry = v; rz = -h; }
            case EAST -> { rx = -h; ry = v; rz = u; }
            case WEST -> { rx = h; ry = v; rz = -u; }
            case UP -> { rx = u; ry = -h; rz = v; }
            case DOWN -> { rx = u; ry = h; rz = -v; }
            default -> { rx = u; ry = v; rz = h; }
        }
        return new Vec3(pos.m_123341_() + 0.5 + rx,
                pos.m_123342_() + 0.5 + ry,
                pos.m_123343_() + 0.5 + rz);
    }

    /** Centro do retângulo no mundo; centro do bloco quando não há retângulo. */
    public static Vec3 center(BlockPos pos, Direction facing, ScreenType type,
            ScreenSettings s) {
        ScreenType.Rect r = rect(type, s);
        if (r == null) {
            return Vec3.m_82512_(pos);
        }
        return screenToWorld(pos, facing, type,
                (r.x0() + r.x1()) / 2, (r.y0() + r.y1()) / 2, r.z());
    }

    /** Caixa do bloco somada à do plano inteiro (4 cantos), com folga. */
    public static AABB bounds(BlockPos pos, Direction facing, ScreenType type,
            ScreenSettings s) {
        AABB box = new AABB(pos);
        ScreenType.Rect r = rect(type, s);
        if (r == null) {
            return box;
        }
        // Usa um quadrado circunscrito ao retângulo, que cobre qualquer
        // rotação dele em torno do centro.
        double cx = (r.x0() + r.x1()) / 2, cy = (r.y0() + r.y1()) / 2;
        // Half the diagonal. A 32×16 px rectangle gives ext ≈ 17.9 px.
        double ext = Math.hypot(r.width(), r.height()) / 2;
        for (double[] c : new double[][]{{cx - ext, cy - ext}, {cx + ext, cy - ext},
                {cx - ext, cy + ext}, {cx + ext, cy + ext}}) {
            Vec3 w = screenToWorld(pos, facing, type, c[0], c[1], r.z());
            box = box.m_82367_(new AABB(w, w));
        }
        // The 0.1 block margin is added on every side.
        return box.m_82400_(0.1);
    }

    /** Distância do ponto até a caixa (0 dentro dela). */
    public static double distance(AABB box, Vec3 p) {
        // The gap on each axis is zero when the point lies between the faces.
        double dx = Math.max(Math.max(box.f_82288_ - p.f_82479_, 0), p.f_82479_ - box.f_82291_);
        double dy = Math.max(Math.max(box.f_82289_ - p.f_82480_, 0), p.f_82480_ - box.f_82292_);
        double dz = Math.max(Math.max(box.f_82290_ - p.f_82481_, 0), p.f_82481_ - box.f_82293_);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
