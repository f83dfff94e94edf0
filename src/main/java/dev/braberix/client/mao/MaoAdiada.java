package dev.braberix.client.mao;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Mão adiada: guarda a pose e a projeção da mão num momento do quadro e a
 * desenha depois, por cima do que já foi renderizado, com o depth limpo.
 */
public final class MaoAdiada
{

    private MaoAdiada() {}

    private static boolean pendente, doZoom;
    private static int luz;
    private static final Matrix4f POSE = new Matrix4f();
    private static final Matrix4f PROJ = new Matrix4f();
    private static final Matrix3f NORMAL = new Matrix3f();

    /* Guarda pose, normal, projeção e luz atuais e marca a mão como
     * pendente. */
    static void guardar(PoseStack ps, int luzDaMao, boolean zoom)
    {
        // The values are copied, so later changes to ps do not alter the stored hand pose.
        POSE.set(ps.m_85850_().m_252922_());
        NORMAL.set(ps.m_85850_().m_252943_());
        PROJ.set(RenderSystem.getProjectionMatrix());
        luz = luzDaMao;
        doZoom = zoom;
        pendente = true;
    }

    /* Desenha a mão pendente, se houver, e restaura o estado de
     * renderização anterior. */
    public static void desenhar()
    {
        if (!pendente)
            return;
        // The flag is cleared before the player check, so a hand pending with no player is
        // dropped, not retried.
        pendente = false;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null)
            return;

        // guarda projeção e ordenação atuais para restaurar no fim
        Matrix4f projAntes = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting ordemAntes = RenderSystem.getVertexSorting();
        PoseStack mv = RenderSystem.getModelViewStack();
        // This push must pair with the pop under "restaura o estado anterior".
        mv.m_85836_();
        mv.m_166856_();
        RenderSystem.applyModelViewMatrix();
        // A copy is passed so the stored PROJ is never handed to the render system.
        RenderSystem.setProjectionMatrix(new Matrix4f(PROJ),
                VertexSorting.f_276450_);
        // Clearing depth draws the hand over the scene. The clear at the end keeps later passes
        // from testing against the hand.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
        mc.f_91063_.m_109154_().m_109896_(); // liga a camada de luz

        // pose guardada da mão
        PoseStack ps = new PoseStack();
        ps.m_85850_().m_252922_().set(POSE);
        ps.m_85850_().m_252943_().set(NORMAL);

        MultiBufferSource.BufferSource buf =
                mc.m_91269_().m_110104_();
        if (doZoom)
            Celular3D.desenharZoom(ps, buf, luz, p);
        else
            Celular3D.desenharNaMao(ps, buf, luz, p);
        // The batch is ended before the light layer is switched off and the state is restored.
        buf.m_109911_();

        mc.f_91063_.m_109154_().m_109891_();

        // restaura o estado anterior
        mv.m_85849_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(projAntes, ordemAntes);
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
    }
}
