package dev.braberix.client.mao;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.braberix.BrabeRix;
import dev.braberix.client.perapod.RodaClique;
import dev.braberix.item.TabletItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Monta o aparelho na mão a partir de modelos separados: corpo (apagado ou
 * ligado), botão de ligar e botão de volume.
 */
@Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class Aparelho3D {

    /**
     * Holds only static helpers and event handlers.
     */
    private Aparelho3D() {
    }

    /** Partes de cada aparelho, como sufixo do nome do modelo. */
    private static final String[] PARTES = {"corpo", "corpo_ligado", "botao_liga", "botao_vol"};

    /** Quanto o botão se desloca, em pixels de modelo, com a fração em 1. */
    private static final float AFUNDA = 0.11F;

    /**
     * Registers models that no item refers to directly, so they are baked and getModel can find
     * them.
     */
    @SubscribeEvent
    public static void modelos(ModelEvent.RegisterAdditional e) {
        // As partes dos dois aparelhos.
        for (String nome : new String[]{"perafone", "tablet"}) {
            for (String parte : PARTES) {
                e.register(BrabeRix.id("item/" + nome + "_" + parte));
            }
        }
        // Tela apagada do Pod3D.
        e.register(Pod3D.APAGADO);
        e.register(Pod3D.APAGADO_PRETO);
        // Uma roda apertada por zona, nas duas cores.
        for (boolean preto : new boolean[]{false, true}) {
            for (RodaClique.Zona z : RodaClique.Zona.values()) {
                // NADA has no pressed-wheel model.
                if (z != RodaClique.Zona.NADA) {
                    e.register(Pod3D.rodaApertada(preto, z));
                }
            }
        }
    }

    private static BakedModel parte(ModelManager mm, String nome, String parte) {
        return mm.getModel(BrabeRix.id("item/" + nome + "_" + parte));
    }

    /** Desenha o aparelho montado. Devolve {@code true} se todas as partes existem. */
    public static boolean desenhar(ItemStack stack, boolean aceso, PoseStack ps, MultiBufferSource buf,
                                   int luz, boolean esquerda, float liga, float vol) {
        Minecraft mc = Minecraft.m_91087_();
        ModelManager mm = mc.m_91304_();
        boolean tablet = TabletItem.is(stack);
        String nome = tablet ? "tablet" : "perafone";
        BakedModel corpo = parte(mm, nome, aceso ? "corpo_ligado" : "corpo");
        BakedModel bl = parte(mm, nome, "botao_liga");
        BakedModel bv = parte(mm, nome, "botao_vol");
        BakedModel falta = mm.m_119409_();
        // If any part is missing, nothing is drawn, and the caller gets false to fall back on.
        if (corpo == falta || bl == falta || bv == falta) {
            return false;
        }
        // The push here must be matched by the pop at the end, which happens only on the same
        // left-hand path.
        if (esquerda) {
            ps.m_85836_();
            Espelho.aplicar(ps);
            buf = Espelho.buffers(buf);
        }
        ItemRenderer ir = mc.m_91291_();
        ir.m_115143_(stack, ItemDisplayContext.NONE, esquerda, ps, buf, luz, OverlayTexture.f_118083_, corpo);
        // No tablet o botão de ligar desliza em y; no perafone, em x.
        botao(ps, buf, luz, esquerda, stack, bl, tablet ? 0f : liga, tablet ? -liga : 0f);
        gangorra(ps, buf, luz, esquerda, stack, bv, vol, tablet);
        if (esquerda) {
            ps.m_85849_();
        }
        return true;
    }

    /**
     * Botão de volume em gangorra: gira em torno de um pivô, para o lado
     * do sinal de {@code v}, proporcionalmente a {@code |v|}.
     */
    private static void gangorra(PoseStack ps, MultiBufferSource buf, int luz, boolean esquerda,
                                 ItemStack stack, BakedModel m, float v, boolean tablet) {
        float a = Math.abs(v);
        // Values under 0.001 are treated as at rest and drawn with no tilt.
        if (a < 1.0E-3f) {
            botao(ps, buf, luz, esquerda, stack, m, 0f, 0f);
            return;
        }
        // Pivô da gangorra e meia extensão do botão, em blocos.
        float cx = (tablet ? -6.5625f : -3.0625f) / 16f;
        float cy = (tablet ? 2.5f : 4.125f) / 16f;
        float meia = tablet ? 1f : 0.875f;
        ps.m_85836_();
        // Afunda um pouco o botão junto com o giro.
        ps.m_252880_(a * AFUNDA * 0.25f / 16f, 0f, 0f);
        // Moving to the pivot, rotating, and moving back makes the button turn around the pivot
        // and not around the origin.
        ps.m_252880_(cx, cy, 0f);
        // The angle has the opposite sign of v. With v = 1 on the perafone its size is 0.11 * 0.75
        // / 0.875 ≈ 0.094.
        ps.m_252781_(Axis.f_252403_.m_252961_(-Math.signum(v) * a * AFUNDA * 0.75f / meia));
        ps.m_252880_(-cx, -cy, 0f);
        Minecraft.m_91087_().m_91291_().m_115143_(stack, ItemDisplayContext.NONE, esquerda, ps, buf, luz,
                OverlayTexture.f_118083_, m);
        ps.m_85849_();
    }

    /** Desenha um botão. {@code x} e {@code y} são a fração deslizada. */
    private static void botao(PoseStack ps, MultiBufferSource buf, int luz, boolean esquerda,
                              ItemStack stack, BakedModel m, float x, float y) {
        // The push/pop keeps the button's translation from reaching the parts drawn after it.
        ps.m_85836_();
        if (x != 0f || y != 0f) {
            ps.m_252880_(x * AFUNDA / 16f, y * AFUNDA / 16f, 0f);
        }
        Minecraft.m_91087_().m_91291_().m_115143_(stack, ItemDisplayContext.NONE, esquerda, ps, buf, luz,
                OverlayTexture.f_118083_, m);
        ps.m_85849_();
    }

}
