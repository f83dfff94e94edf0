package dev.braberix.client.mao;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.braberix.BrabeRix;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Desenha itens desmontados: o corpo sem as peças e cada peça solta, movida
 * pela pose da animação.
 */
@Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PecasSoltas {
    private PecasSoltas() {
    }

    /**
     * Scratch values shared by all calls; overwritten for every part.
     */
    private static final Quaternionf Q = new Quaternionf();
    private static final Vector3f V = new Vector3f();
    private static final Vector3f R = new Vector3f();

    /** Registra os modelos de {@code models/item/pecas}, que nenhum item carrega sozinho. */
    @SubscribeEvent
    public static void modelos(ModelEvent.RegisterAdditional e) {
        try {
            for (var arq : Minecraft.m_91087_().m_91098_()
                    .m_214159_("models/item/pecas", rl -> rl.m_135815_().endsWith(".json")).keySet()) {
                String p = arq.m_135815_();
                e.register(new ResourceLocation(arq.m_135827_(),
                        p.substring("models/".length(), p.length() - ".json".length())));
            }
        } catch (RuntimeException ex) {
            // Sem as peças, o item é desenhado inteiro.
            BrabeRix.LOG.warn("[BrabeRix] sem as peças soltas da mão (o item vai inteiro): {}", ex.toString());
        }
    }

    /** Desenha o item desmontado; {@code false} devolve ao render normal quando
     *  falta algum dos modelos.*/
    public static boolean desenhar(ItemStack stack,
                                   AnimacaoMao.Conjunto c, int luz,
                                   PoseStack ps, MultiBufferSource buf,
                                   int light, boolean esquerda, float escala,
                                   Function<String, AnimacaoMao.Pose> pose) {
        var mc = Minecraft.m_91087_();
        var mm = mc.m_91304_();
        // Modelo ausente vira o modelo de falta; aí o item vai inteiro.
        var falta = mm.m_119409_();
        // luz picks the body model, clamped to the list. With 3 entries, luz 5 uses index 2 and a
        // negative luz uses 0. An empty list makes get throw.
        var sem = mm.getModel(c.semPecas().get(Math.max(0, Math.min(c.semPecas().size() - 1, luz))));
        if (sem == falta) return false;
        // Every model is checked before anything is drawn, so false never leaves a half-drawn
        // item.
        for (var p : c.pecas().values()) {
            if (mm.getModel(p.modelo()) == falta) return false;
        }
        var ir = mc.m_91291_();
        ir.m_115143_(stack, ItemDisplayContext.NONE, esquerda, ps, buf, light, OverlayTexture.f_118083_, sem);
        for (var p : c.pecas().values()) {
            // Na mão esquerda, usa a pose da peça espelhada, se houver.
            var pecaEspelhada = esquerda && p.espelho() != null && c.pecas().containsKey(p.espelho())
                    ? c.pecas().get(p.espelho()) : p;
            var poseAlvo = pose.apply("peca_" + pecaEspelhada.nome());
            ps.m_85836_();
            // A part without a pose entry is drawn at rest.
            if (poseAlvo != null) {
                // Deslocamento da pose em relação ao repouso, no espaço da peça.
                poseAlvo.rot.transformInverse(V.set(poseAlvo.pos).sub(pecaEspelhada.repouso(escala, R))).div(escala);
                Q.set(poseAlvo.rot);
                if (esquerda) { // espelha para a mão esquerda
                    Q.set(Q.x, -Q.y, -Q.z, Q.w);
                    V.x = -V.x;
                }
                // Gira em volta do pivô da peça, em unidades de bloco.
                float x = p.pivo().x / 16F - .5F, y = p.pivo().y / 16F - .5F, z = p.pivo().z / 16F - .5F;
                // Order matters: go to the pivot, rotate, offset within the rotated frame, then
                // return from the pivot.
                ps.m_252880_(x, y, z);
                ps.m_252781_(Q);
                ps.m_252880_(V.x / 16F, V.y / 16F, V.z / 16F);
                ps.m_252880_(-x, -y, -z);
            }
            ir.m_115143_(stack, ItemDisplayContext.NONE, esquerda, ps, buf, light, OverlayTexture.f_118083_, mm.getModel(p.modelo()));
            ps.m_85849_();
        }
        return true;
    }
}
