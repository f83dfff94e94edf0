package dev.braberix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.braberix.BrabeRix;
import dev.braberix.block.Pintura;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.block.WallManager;
import dev.braberix.screen.ScreenType;
import dev.braberix.screen.WallInfo;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Wooden frame around a Quadro screen. On a wall of screens only the outer edges get bars,
 * and inner corners are closed with small corner blocks, so the frame runs around the whole wall.
 */
final class QuadroFrame {
    private QuadroFrame() {}

    /** Frame texture. */
    private static final ResourceLocation TEX = BrabeRix.id("textures/block/quadro_moldura.png");
    /**
     * 2/64 of a block, i.e. half a pixel; every bar, cap and corner uses this thickness.
     */
    private static final float FRAME_WIDTH = 2f / 64f; // bar thickness in block units
    /**
     * Front faces use normal (0, 0, -1), so lower z is towards the viewer; the frame is one pixel
     * deep, from 15/16 to 1.
     */
    private static final float Z_FRONT = 15f / 16f;
    private static final float Z_BACK = 1f;
    private static final float FACE_OFFSET = 0f;

    // v offsets of the texture bands.
    private static final float V_OUTER = 8f / 64f;
    /**
     * Each band is SPRITE_SIZE (8/64) tall in v, starting at its offset.
     */
    private static final float V_INNER = 16f / 64f;
    private static final float V_BACK = 24f / 64f;
    private static final float SPRITE_SIZE = 8f / 64f;

    static void render(ScreenBlockEntity be, PoseStack pose, MultiBufferSource buffers,
                       int light, ScreenType.Rect r, @Nullable WallInfo wall, boolean back,
                       float brilho, boolean emissive) {
        // Rect coordinates are in sixteenths of a block; r.x1() = 16 becomes 1.0.
        float x0 = r.x0() / 16f, x1 = r.x1() / 16f;
        float y0 = r.y0() / 16f, y1 = r.y1() / 16f;

        // A side only gets a bar if the neighbouring cell on that side is not a member of the same wall.
        boolean top = true, bottom = true, left = true, right = true;
        boolean tlQ = false, trQ = false, blQ = false, brQ = false;
        Level lvl = be.m_58904_();
        // With no wall or no level, all four bars are drawn and there are no corner blocks.
        if (wall != null && lvl != null) {
            Direction side = be.facing();
            BlockPos origin = wall.origin(be.m_58899_(), side);
            // Row - 1 is the neighbour above, so rows grow downwards and the top bar belongs at
            // y1.
            int col = wall.col(), linha = wall.row();
            boolean esq = WallManager.memberAt(lvl, wall, origin, side, col - 1, linha);
            boolean dir = WallManager.memberAt(lvl, wall, origin, side, col + 1, linha);
            boolean cima = WallManager.memberAt(lvl, wall, origin, side, col, linha - 1);
            boolean baixo = WallManager.memberAt(lvl, wall, origin, side, col, linha + 1);
            left = !esq;
            right = !dir;
            top = !cima;
            bottom = !baixo;
            // inner corner: both neighbours are members but the diagonal cell is not.
            tlQ = esq && cima && !WallManager.memberAt(lvl, wall, origin, side, col - 1, linha - 1);
            trQ = dir && cima && !WallManager.memberAt(lvl, wall, origin, side, col + 1, linha - 1);
            blQ = esq && baixo && !WallManager.memberAt(lvl, wall, origin, side, col - 1, linha + 1);
            brQ = dir && baixo && !WallManager.memberAt(lvl, wall, origin, side, col + 1, linha + 1);
        }

        VertexConsumer vc = buffers.m_6299_(RenderType.m_110452_(TEX));
        PoseStack.Pose entry = pose.m_85850_();
        // quad() reads this static tint, so it has to be set before the first bar is emitted in
        // each render. The glow quads ignore it and are always white.
        tinta = Pintura.tinta(be.cor(), 0);

        // Vertical bars stop where the horizontal bars begin.
        float ya = y0 + (bottom ? FRAME_WIDTH : 0f), yb = y1 - (top ? FRAME_WIDTH : 0f);

        if (top) {
            hbar(vc, entry, light, x0, x1, y1 - FRAME_WIDTH, y1, true, left, right);
        }
        if (bottom) {
            hbar(vc, entry, light, x0, x1, y0, y0 + FRAME_WIDTH, false, left, right);
        }
        if (left) {
            // The bar for the "left" edge sits at x1 and the "right" one at x0; hbar's end caps
            // and the corner blocks follow the same mapping, so swapping one of them alone
            // misplaces it.
            vbar(vc, entry, light, x1 - FRAME_WIDTH, x1, ya, yb, true);
        }
        if (right) {
            vbar(vc, entry, light, x0, x0 + FRAME_WIDTH, ya, yb, false);
        }

        // Inner corners of a wall.
        if (tlQ) {
            // The left neighbour's top bar and the upper neighbour's left bar both stop at this
            // cell's edge. That leaves a FRAME_WIDTH square gap here, which this block fills.
            corner(vc, entry, light, x1 - FRAME_WIDTH, y1 - FRAME_WIDTH, true, true);
        }
        if (trQ) {
            corner(vc, entry, light, x0, y1 - FRAME_WIDTH, false, true);
        }
        if (blQ) {
            corner(vc, entry, light, x1 - FRAME_WIDTH, y0, true, false);
        }
        if (brQ) {
            corner(vc, entry, light, x0, y0, false, false);
        }

        // Glow overlay just in front of the frame bars.
        if (brilho > 0.01f) {
            VertexConsumer glow = buffers.m_6299_(
                    CBRenderTypes.screen(ScreenRenderer.WHITE, false, emissive));
            // brilho 1.0 gives alpha 220 and 0.5 gives 110; anything at or below 0.01 skips the
            // glow pass entirely.
            int alpha = Math.round(brilho * 220f);
            // Pulled slightly towards the viewer from the front faces (lower z) so the glow does
            // not z-fight the bars it covers.
            float zGlow = Z_FRONT - 0.0001875f;
            if (top) brilho(glow, entry, x0, y1 - FRAME_WIDTH, x1, y1, zGlow, alpha);
            if (bottom) brilho(glow, entry, x0, y0, x1, y0 + FRAME_WIDTH, zGlow, alpha);
            if (left) brilho(glow, entry, x1 - FRAME_WIDTH, ya, x1, yb, zGlow, alpha);
            if (right) brilho(glow, entry, x0, ya, x0 + FRAME_WIDTH, yb, zGlow, alpha);
            if (tlQ) brilho(glow, entry, x1 - FRAME_WIDTH, y1 - FRAME_WIDTH, x1, y1, zGlow, alpha);
            if (trQ) brilho(glow, entry, x0, y1 - FRAME_WIDTH, x0 + FRAME_WIDTH, y1, zGlow, alpha);
            if (blQ) brilho(glow, entry, x1 - FRAME_WIDTH, y0, x1, y0 + FRAME_WIDTH, zGlow, alpha);
            if (brQ) brilho(glow, entry, x0, y0, x0 + FRAME_WIDTH, y0 + FRAME_WIDTH, zGlow, alpha);
        }

        // Everything below faces the wall and is drawn only when back is set.
        if (!back) {
            return;
        }

        // Back panel, facing the wall.
        float bx0 = x0 + (right ? FRAME_WIDTH : 0f), bx1 = x1 - (left ? FRAME_WIDTH : 0f);
        // The panel is inset by FRAME_WIDTH only on sides that have a bar, so it meets the bars'
        // back faces instead of overlapping them.
        quad(vc, entry, light, 0, 0, 1, new float[]{
                bx0, yb, Z_BACK, 0f, 0.5f,
                bx0, ya, Z_BACK, 0f, 1f,
                bx1, ya, Z_BACK, 0.5f, 1f,
                bx1, yb, Z_BACK, 0.5f, 0.5f});

        // Single screen: extra fully lit quad in the middle of the back.
        if (wall == null) {
            float cx = (x0 + x1) / 2f, cy = (y0 + y1) / 2f;
            float hx = 6f / 64f, hy = 8f / 64f, z = Z_BACK + 0.000125f;
            // Full packed block and sky light, so this quad shows at full brightness
            // whatever the world light is. Its z is nudged past Z_BACK to keep it from z-fighting
            // the panel.
            quad(vc, entry, LightTexture.FULL_BRIGHT, 0, 0, 1, new float[]{
                    cx - hx, cy + hy, z, 9f / 16f, 0.5f,
                    cx - hx, cy - hy, z, 9f / 16f, 1f,
                    cx + hx, cy - hy, z, 15f / 16f, 1f,
                    cx + hx, cy + hy, z, 15f / 16f, 0.5f});
        }
    }

    /**
     * White glow quad at full brightness with the given alpha.
     */
    private static void brilho(VertexConsumer vc, PoseStack.Pose entry,
                               float x0, float y0, float x1, float y1, float z, int a) {
        // Each vertex is x, y, u, v; z and light are shared by all four.
        float[] v = {
                x1, y1, 0f, 0f,
                x1, y0, 0f, 1f,
                x0, y0, 1f, 1f,
                x0, y1, 1f, 0f};
        // 16 = 4 vertices × 4 floats.
        for (int o = 0; o < 16; o += 4) {
            vc.m_252986_(entry.m_252922_(), v[o], v[o + 1], z)
                    .m_6122_(255, 255, 255, a).m_7421_(v[o + 2], v[o + 3])
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(LightTexture.FULL_BRIGHT)
                    .m_252939_(entry.m_252943_(), 0f, 0f, -1f).m_5752_();
        }
    }

    /** Horizontal bar along the top (top=true) or bottom edge. */
    private static void hbar(VertexConsumer vc, PoseStack.Pose entry, int light,
                             float x0, float x1, float ya, float yb, boolean top,
                             boolean leftEnd, boolean rightEnd) {
        // Front face.
        float vObs0 = top ? 0f : 8f / 64f, vObs1 = top ? 8f / 64f : 0f;
        // v is swapped with top so the bar's outer edge always samples v = 0 and the inner edge v
        // = 8/64.
        quad(vc, entry, light, 0, 0, -1, new float[]{
                x1, yb, Z_FRONT, 0f, vObs0,
                x1, ya, Z_FRONT, 0f, vObs1,
                x0, ya, Z_FRONT, 1f, vObs1,
                x0, yb, Z_FRONT, 1f, vObs0});

        // Outer and inner faces.
        if (top) {
            up(vc, entry, light, x0, x1, yb, V_OUTER);
            down(vc, entry, light, x0, x1, ya, V_INNER);
        } else {
            down(vc, entry, light, x0, x1, ya, V_OUTER);
            up(vc, entry, light, x0, x1, yb, V_INNER);
        }

        // Back face.
        quad(vc, entry, light, 0, 0, 1, new float[]{
                x0, yb, Z_BACK, 0f, V_BACK,
                x0, ya, Z_BACK, 0f, V_BACK + SPRITE_SIZE,
                x1, ya, Z_BACK, 1f, V_BACK + SPRITE_SIZE,
                x1, yb, Z_BACK, 1f, V_BACK});

        // End caps.
        if (leftEnd) {
            // Caps are drawn only where the wall ends; otherwise the bar continues flush into the
            // neighbour's bar.
            east(vc, entry, light, x1, ya, yb, V_OUTER);
        }
        if (rightEnd) {
            west(vc, entry, light, x0, ya, yb, V_OUTER);
        }
    }

    /** Vertical bar along the left (left=true) or right edge. */
    private static void vbar(VertexConsumer vc, PoseStack.Pose entry, int light,
                             float xa, float xb, float ya, float yb, boolean left) {
        // Front face.
        float vOut = left ? 0f : 8f / 64f, vIn = left ? 8f / 64f : 0f;
        // As in hbar, the outer edge gets v = 0: xb for the left bar, xa for the right one.
        quad(vc, entry, light, 0, 0, -1, new float[]{
                xb, yb, Z_FRONT, 1f, vOut,
                xb, ya, Z_FRONT, 0f, vOut,
                xa, ya, Z_FRONT, 0f, vIn,
                xa, yb, Z_FRONT, 1f, vIn});

        // Outer and inner faces.
        if (left) {
            east(vc, entry, light, xb, ya, yb, V_OUTER);
            west(vc, entry, light, xa, ya, yb, V_INNER);
        } else {
            west(vc, entry, light, xa, ya, yb, V_OUTER);
            east(vc, entry, light, xb, ya, yb, V_INNER);
        }

        // Back face.
        quad(vc, entry, light, 0, 0, 1, new float[]{
                xa, yb, Z_BACK, 1f, V_BACK,
                xa, ya, Z_BACK, 0f, V_BACK,
                xb, ya, Z_BACK, 0f, V_BACK + SPRITE_SIZE,
                xb, yb, Z_BACK, 1f, V_BACK + SPRITE_SIZE});
    }

    /** Small block filling an inner corner of a wall. */
    private static void corner(VertexConsumer vc, PoseStack.Pose entry, int light,
                               float xa, float ya, boolean leftEnd, boolean topEnd) {
        float xb = xa + FRAME_WIDTH, yb = ya + FRAME_WIDTH;
        // Front face: a thin strip of the texture.
        float vPar = 1f / 16f;
        quad(vc, entry, light, 0, 0, -1, new float[]{
                xb, yb, Z_FRONT, 0.5f, vPar,
                xb, ya, Z_FRONT, 0.5f, vPar,
                xa, ya, Z_FRONT, 0.52f, vPar,
                xa, yb, Z_FRONT, 0.52f, vPar});

        // Inner faces towards the open diagonal.
        if (leftEnd) {
            // These faces lie at the block's own edges (xa or xb, ya or yb) and point back into
            // this cell.
            west(vc, entry, light, xa, ya, yb, V_INNER);
        } else {
            east(vc, entry, light, xb, ya, yb, V_INNER);
        }
        if (topEnd) {
            down(vc, entry, light, xa, xb, ya, V_INNER);
        } else {
            up(vc, entry, light, xa, xb, yb, V_INNER);
        }

        // Back face.
        quad(vc, entry, light, 0, 0, 1, new float[]{
                xa, yb, Z_BACK, 0f, V_BACK,
                xa, ya, Z_BACK, 0f, V_BACK + SPRITE_SIZE,
                xb, ya, Z_BACK, 0.1f, V_BACK + SPRITE_SIZE,
                xb, yb, Z_BACK, 0.1f, V_BACK});
    }

    // Side faces between front and back; each spans one texture band in v.
    private static void up(VertexConsumer vc, PoseStack.Pose entry, int light,
                           float x0, float x1, float y, float vBase) {
        // The front edge samples vBase and the back edge vBase + SPRITE_SIZE; down, east and west
        // do the same.
        quad(vc, entry, light, 0, 1, 0, new float[]{
                x0, y, Z_FRONT, 0f, vBase,
                x0, y, Z_BACK, 0f, vBase + SPRITE_SIZE,
                x1, y, Z_BACK, 1f, vBase + SPRITE_SIZE,
                x1, y, Z_FRONT, 1f, vBase});
    }

    private static void down(VertexConsumer vc, PoseStack.Pose entry, int light,
                             float x0, float x1, float y, float vBase) {
        quad(vc, entry, light, 0, -1, 0, new float[]{
                x0, y, Z_BACK, 0f, vBase + SPRITE_SIZE,
                x0, y, Z_FRONT, 0f, vBase,
                x1, y, Z_FRONT, 1f, vBase,
                x1, y, Z_BACK, 1f, vBase + SPRITE_SIZE});
    }

    private static void east(VertexConsumer vc, PoseStack.Pose entry, int light,
                             float x, float y0, float y1, float vBase) {
        quad(vc, entry, light, 1, 0, 0, new float[]{
                x, y1, Z_BACK, 1f, vBase + SPRITE_SIZE,
                x, y0, Z_BACK, 0f, vBase + SPRITE_SIZE,
                x, y0, Z_FRONT, 0f, vBase,
                x, y1, Z_FRONT, 1f, vBase});
    }

    private static void west(VertexConsumer vc, PoseStack.Pose entry, int light,
                             float x, float y0, float y1, float vBase) {
        quad(vc, entry, light, -1, 0, 0, new float[]{
                x, y1, Z_FRONT, 1f, vBase,
                x, y0, Z_FRONT, 0f, vBase,
                x, y0, Z_BACK, 0f, vBase + SPRITE_SIZE,
                x, y1, Z_BACK, 1f, vBase + SPRITE_SIZE});
    }

    /** Tint used by {@code quad(…)}, set at the start of each render. */
    private static int tinta = 0xFFFFFF;

    /** Emits one quad; v holds 4 vertices of 5 floats each: x, y, z, u, v. */
    private static void quad(VertexConsumer vc, PoseStack.Pose entry, int light,
                             float nx, float ny, float nz, float[] v) {
        // 20 = 4 vertices × 5 floats, so v needs at least 20 entries. Alpha is always 255.
        for (int o = 0; o < 20; o += 5) {
            vc.m_252986_(entry.m_252922_(), v[o], v[o + 1], v[o + 2])
                    .m_6122_(tinta >> 16 & 0xFF, tinta >> 8 & 0xFF, tinta & 0xFF, 255)
                    .m_7421_(v[o + 3], v[o + 4])
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                    .m_252939_(entry.m_252943_(), nx, ny, nz).m_5752_();
        }
    }
}
