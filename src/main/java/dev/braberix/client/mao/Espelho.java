/*
 * Mirrors the model on the X axis and reverses the vertex order of each quad. aplicar flips both
 * the pose matrix and the normal matrix. buffers wraps each buffer the source hands out in an
 * Avesso. Each Avesso holds the vertices of one quad and, when the fourth one ends, sends all four
 * on to the real consumer in reversed order.
 */
package dev.braberix.client.mao;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Espelha o modelo no eixo X e inverte a ordem dos vértices de cada quad
 * emitido, para que o enrolamento continue correto depois do espelhamento.
 */
final class Espelho
{

    private Espelho() {}

    /** Inverte o eixo X da pose e da matriz normal. */
    static void aplicar(PoseStack ps)
    {
        // Flipping both matrices keeps normals in step with the mirrored positions. The flip also
        // reverses the winding, which is why the buffers are wrapped.
        ps.m_85850_().m_252922_().scale(-1, 1, 1);
        ps.m_85850_().m_252943_().scale(-1, 1, 1);
    }

    /** Envolve os buffers para que cada quad saia com a ordem invertida. */
    static MultiBufferSource buffers(MultiBufferSource buf)
    {
        // Each buffer request gets its own Avesso, so each one keeps its own quad counter.
        return rt -> new Avesso(buf.m_6299_(rt));
    }

    /** Junta os atributos dos quatro vértices de um quad e os repassa na
     *  ordem 0, 3, 2, 1. */
    private static final class Avesso implements VertexConsumer
    {
        private final VertexConsumer d;
        /**
         * One row per vertex of the quad. Indices 0–2 hold position, 3–6 color, 7–8 UV and 9–11
         * normal.
         */
        private final float[][] f = new float[4][12];
        /**
         * One row per vertex, holding overlay u, v and light u, v.
         */
        private final int[][] i = new int[4][4];
        private int n;
        private float x, y, z;
        /**
         * These fields are not reset after each vertex. An attribute a vertex doesn't set keeps
         * these defaults or the previous vertex's value.
         */
        private float r = 1, g = 1, b = 1, a = 1;
        private float u, v, nx, ny, nz;
        private int ou, ov = 10, lu = 240, lv = 240;

        Avesso(VertexConsumer d)
        {
            this.d = d;
        }

        @Override
        public VertexConsumer m_5483_(double px, double py, double pz)
        {
            x = (float) px;
            y = (float) py;
            z = (float) pz;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int cr, int cg, int cb, int ca)
        {
            // Converts 0..255 channels to 0..1 floats for the float color call in mandar; for
            // example, 128 becomes about 0.502.
            r = cr / 255f;
            g = cg / 255f;
            b = cb / 255f;
            a = ca / 255f;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float pu, float pv)
        {
            u = pu;
            v = pv;
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int pu, int pv)
        {
            ou = pu;
            ov = pv;
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int pu, int pv)
        {
            lu = pu;
            lv = pv;
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float px, float py, float pz)
        {
            nx = px;
            ny = py;
            nz = pz;
            return this;
        }

        @Override
        public void m_5752_()
        {
            float[] q = f[n];
            q[0] = x;
            q[1] = y;
            q[2] = z;
            q[3] = r;
            q[4] = g;
            q[5] = b;
            q[6] = a;
            q[7] = u;
            q[8] = v;
            q[9] = nx;
            q[10] = ny;
            q[11] = nz;
            int[] k = i[n];
            k[0] = ou;
            k[1] = ov;
            k[2] = lu;
            k[3] = lv;
            // A quad A, B, C, D goes out as A, D, C, B. If a quad ends with fewer than four
            // vertices, it is never sent.
            if (++n == 4)
            {
                mandar(0);
                mandar(3);
                mandar(2);
                mandar(1);
                n = 0;
            }
        }

        private void mandar(int j)
        {
            float[] q = f[j];
            int[] k = i[j];
            d.m_5483_(q[0], q[1], q[2]).m_85950_(q[3], q[4], q[5], q[6])
                    .m_7421_(q[7], q[8]).m_7122_(k[0], k[1])
                    .m_7120_(k[2], k[3]).m_5601_(q[9], q[10], q[11])
                    .m_5752_();
        }

        @Override
        public void m_7404_(int cr, int cg, int cb, int ca)
        {
            d.m_7404_(cr, cg, cb, ca);
        }

        @Override
        public void m_141991_()
        {
            d.m_141991_();
        }
    }
}
