package dev.braberix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.braberix.block.ScreenBlock;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.block.TelaoParte;
import dev.braberix.block.TvParte;
import dev.braberix.screen.ScreenType;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHighlightEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Contorno (outline) client-side das telas multibloco (quadro/TV/telão): desenha a forma inteira
 * da tela, a partir do bloco-meio, no lugar do contorno de uma parte só.
 */
@Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT)
public final class Contorno {

    private Contorno() {
    }

    @SubscribeEvent
    public static void contorno(RenderHighlightEvent.Block e) {
        Minecraft mc = Minecraft.m_91087_();
        Level lvl = mc.f_91073_;
        if (lvl == null) return;
        BlockPos pos = e.getTarget().m_82425_();
        // Any clicked part is mapped to the middle block. A null result or a missing
        // ScreenBlockEntity leaves the default outline.
        BlockPos m = ScreenBlock.meio(pos, lvl.m_8055_(pos));
        if (m == null || !(lvl.m_7702_(m) instanceof ScreenBlockEntity be)) return;
        ScreenType tp = be.type();
        // Only these three types get the whole-screen outline; others keep the default.
        if (tp != ScreenType.TV && tp != ScreenType.TELAO && tp != ScreenType.QUADRO) return;
        Vec3 cam = e.getCamera().m_90583_();
        VertexConsumer vc = e.getMultiBufferSource().m_6299_(RenderType.m_110504_());
        PoseStack.Pose pose = e.getPoseStack().m_85850_();
        if (tp == ScreenType.QUADRO) {
            // Returning before setCanceled keeps the default outline when the frame has no usable
            // corners.
            if (!quadro(pose, vc, be, cam)) return;
        } else {
            // The shape from inteiro is relative to the master block. These offsets turn it into
            // camera-relative coordinates.
            double ox = m.m_123341_() - cam.f_82479_;
            double oy = m.m_123342_() - cam.f_82480_;
            double oz = m.m_123343_() - cam.f_82481_;
            VoxelShape f = inteiro(lvl, be);
            // cada aresta da forma, transladada para relativa à câmera.
            f.m_83224_((x0, y0, z0, x1, y1, z1) ->
                    aresta(pose, vc, x0 + ox, y0 + oy, z0 + oz, x1 + ox, y1 + oy, z1 + oz));
        }
        // Cancelling suppresses the single-part outline; only the whole-screen edges drawn above
        // remain.
        e.setCanceled(true);
    }

    /**
     * Forma INTEIRA da tela, relativa ao bloco mestre. Na TV/telão une a forma de cada parte que
     * pertence a este mestre, no seu offset; nos demais tipos é a forma do próprio bloco.
     */
    public static VoxelShape inteiro(Level lvl, ScreenBlockEntity be) {
        BlockPos m = be.m_58899_();
        BlockState ms = be.m_58900_();
        VoxelShape f = ms.m_60808_(lvl, m);
        // The master's own shape is returned alone for other types, or when the state has no
        // horizontal facing property.
        if ((be.type() != ScreenType.TV && be.type() != ScreenType.TELAO)
                || !ms.m_61138_(BlockStateProperties.f_61374_)) return f;
        Direction fc = ms.m_61143_(BlockStateProperties.f_61374_);
        // This walks a 3×2 grid of lt 0..2 and cm 0/1, where lt 1 with cm 0 is the master. A part
        // is merged only if its principal is this master, so a neighbouring screen's parts stay
        // out.
        for (int lt = 0; lt < 3; lt++)
            for (int cm = 0; cm < 2; cm++) {
                if (lt == 1 && cm == 0) continue; // o centro é o mestre (já na base)
                BlockPos p = TelaoParte.pos(m, fc, lt, cm == 1);
                BlockState ps = lvl.m_8055_(p);
                if ((ps.m_60734_() instanceof TvParte || ps.m_60734_() instanceof TelaoParte)
                        && TelaoParte.principal(p, ps).equals(m))
                    f = Shapes.m_83110_(f, ps.m_60808_(lvl, p).m_83216_(
                            p.m_123341_() - m.m_123341_(), p.m_123342_() - m.m_123342_(),
                            p.m_123343_() - m.m_123343_()));
            }
        return f;
    }

    /**
     * CAIXA da tela em coordenadas do mundo: para o quadro solto, a caixa que contém os seus 8 cantos;
     * nos demais casos, os limites da forma inteira (ou o bloco cheio, se vazia).
     */
    public static AABB caixa(Level lvl, ScreenBlockEntity be) {
        // Only a free-standing frame uses its corners. If the corners are null, the shape-based
        // box below is used.
        if (be.type() == ScreenType.QUADRO && be.wall() == null) {
            Vec3[] c = cantosDoQuadro(be);
            if (c != null) {
                // The box starts from two opposite front corners and is then widened to enclose
                // all eight.
                AABB a = new AABB(c[0], c[2]);
                for (Vec3 v : c) a = a.m_82367_(new AABB(v, v));
                return a;
            }
        }
        VoxelShape f = inteiro(lvl, be);
        // An empty shape falls back to the full unit block. The result is then moved from
        // master-relative to world coordinates.
        return (f.m_83281_() ? new AABB(0, 0, 0, 1, 1, 1) : f.m_83215_())
                .m_82338_(be.m_58899_());
    }

    /** 8 CANTOS (4 da frente, 4 de trás) do quadro, ou {@code null} se não houver ou for degenerado. */
    @Nullable
    private static Vec3[] cantosDoQuadro(ScreenBlockEntity be) {
        // Corners come from the controller when there is one, so every block of a frame yields the
        // same box.
        ScreenBlockEntity dono = be.controller() != null ? be.controller() : be;
        Vec3[] c = ScreenButtons.corners(dono);
        if (c == null) return null;
        Vec3 dir = c[1].m_82546_(c[0]), baixo = c[3].m_82546_(c[0]);
        // Edges with squared length under 1e-8 would give a zero cross product, which cannot be
        // normalized.
        if (dir.m_82556_() < 1e-8 || baixo.m_82556_() < 1e-8) return null;
        Vec3 fundo = dir.m_82537_(baixo).m_82541_();
        boolean moldura = dono.settings().showFrame;
        // Either way the slab is 1/16 thick. With a frame, the front sits 1/64 against the normal
        // and the back 3/64 along it (1/64 + 3/64 = 1/16). Without a frame, the front is 1/16
        // against the normal and the back lies on the image plane.
        Vec3 f = fundo.m_82490_(moldura ? -0.015625 : -0.0625);
        Vec3 t = fundo.m_82490_(moldura ? 0.046875 : 0.0);
        return new Vec3[]{c[0].m_82549_(f), c[1].m_82549_(f), c[2].m_82549_(f), c[3].m_82549_(f),
                c[0].m_82549_(t), c[1].m_82549_(t), c[2].m_82549_(t), c[3].m_82549_(t)};
    }

    /** Cantos da prancha de imagem da tela, se houver. */
    @Nullable
    public static Vec3[] cantosDaImagem(ScreenBlockEntity be) {
        return ScreenButtons.corners(be);
    }

    /**
     * Ponto 3D → coordenadas u,v (em frações dos lados) na prancha de imagem da tela.
     * {@code null} se a tela está presa numa parede, sem cantos ou com cantos degenerados.
     */
    @Nullable
    public static float[] naTela(ScreenBlockEntity be, Vec3 ponto) {
        if (be.wall() != null) return null;
        Vec3[] c = ScreenButtons.corners(be);
        if (c == null) return null;
        Vec3 ex = c[1].m_82546_(c[0]), ey = c[3].m_82546_(c[0]);
        if (ex.m_82556_() < 1e-8 || ey.m_82556_() < 1e-8) return null;
        Vec3 p = ponto.m_82546_(c[0]);
        // Each coordinate is the projection onto one edge divided by its squared length. For
        // example, c[0] + ex/2 gives u = 0.5, and c[1] gives u = 1.
        return new float[]{(float) (p.m_82526_(ex) / ex.m_82556_()),
                (float) (p.m_82526_(ey) / ey.m_82556_())};
    }

    private static boolean quadro(PoseStack.Pose pose, VertexConsumer vc,
                                  ScreenBlockEntity be, Vec3 cam) {
        Vec3[] c = cantosDoQuadro(be);
        if (c == null) return false;
        // as duas faces e as arestas que as ligam.
        for (int i = 0; i < 4; i++) {
            // j wraps from 3 back to 0, closing each face. Index i+4 is the back corner matching
            // front corner i.
            int j = (i + 1) % 4;
            linha(pose, vc, c[i], c[j], cam);
            linha(pose, vc, c[i + 4], c[j + 4], cam);
            linha(pose, vc, c[i], c[i + 4], cam);
        }
        return true;
    }

    /** Uma aresta entre dois pontos do mundo, relativa à câmera. */
    private static void linha(PoseStack.Pose pose, VertexConsumer vc, Vec3 a, Vec3 b, Vec3 cam) {
        aresta(pose, vc, a.f_82479_ - cam.f_82479_, a.f_82480_ - cam.f_82480_, a.f_82481_ - cam.f_82481_,
                b.f_82479_ - cam.f_82479_, b.f_82480_ - cam.f_82480_, b.f_82481_ - cam.f_82481_);
    }

    /** Aresta POSICIONADA (coordenadas locais, já traduzidas): vetor unitário + cor, girados pela Pose. */
    private static void aresta(PoseStack.Pose pose, VertexConsumer vc,
                               double x0, double y0, double z0, double x1, double y1, double z1) {
        float dx = (float) (x1 - x0), dy = (float) (y1 - y0), dz = (float) (z1 - z0);
        float n = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
        // Zero-length edges are skipped so the normalization below never divides by zero.
        if (n < 1e-6f) return;
        dx /= n;
        dy /= n;
        dz /= n;
        // The normal slot carries the unit line direction that the lines render type uses. The
        // colour is black at alpha 0.4.
        vc.m_252986_(pose.m_252922_(), (float) x0, (float) y0, (float) z0).m_85950_(0f, 0f, 0f, 0.4f).m_252939_(pose.m_252943_(), dx, dy, dz).m_5752_();
        vc.m_252986_(pose.m_252922_(), (float) x1, (float) y1, (float) z1).m_85950_(0f, 0f, 0f, 0.4f).m_252939_(pose.m_252943_(), dx, dy, dz).m_5752_();
    }
}
