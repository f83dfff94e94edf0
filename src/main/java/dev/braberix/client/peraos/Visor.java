package dev.braberix.client.peraos;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.braberix.BrabeRix;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Visor da câmera do celular: copia o centro do quadro do mundo para uma
 * textura e, quando pedido, tira uma foto do mesmo recorte. Sem shaderpack
 * copia ao fim do mundo; com shaderpack, antes do HUD.
 */
@Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Visor {
    private Visor() {}

    public static final ResourceLocation TEXTURA = BrabeRix.id("peraos/visor");

    /** Tamanho inicial da imagem do visor. */
    private static final int LARGURA = 450;
    private static final int ALTURA = 960;

    @Nullable
    private static TextureTarget imagem;
    private static boolean registrada;
    private static long pedidoEm;
    /** Proporção da tela (largura/altura) e zoom do recorte. */
    private static float aspecto = 0.46875f;
    private static float zoom = 1f;
    private static int largura = LARGURA;
    private static int altura = ALTURA;

    /** Quem recebe a próxima foto, se alguma foi pedida. */
    @Nullable
    private static java.util.function.Consumer<com.mojang.blaze3d.platform.NativeImage> foto;

    /**
     * Pede a imagem do visor por mais 300 ms, no aspecto da tela
     * (largura/altura) e com o zoom dado. A textura é registrada uma vez e
     * o ID devolvido é sempre o mesmo.
     */
    public static ResourceLocation pedir(int w, int h, float zoom) {
        pedidoEm = net.minecraft.Util.m_137550_();
        // h must be non-zero.
        aspecto = (float) w / h;
        // Zoom below 1 is raised to 1, so the crop never asks for more than the frame.
        Visor.zoom = Math.max(1f, zoom);
        // três pixels da imagem por pixel da tela
        largura = w * Tela.S;
        altura = h * Tela.S;
        // This is registered only once. The texture ID is read through the getter override below,
        // so recreating imagem at a new size needs no new registration.
        if (!registrada) {
            net.minecraft.client.Minecraft.m_91087_().m_91097_()
                    .m_118495_(TEXTURA, new net.minecraft.client.renderer.texture.AbstractTexture() {
                        @Override
                        public void m_6704_(net.minecraft.server.packs.resources.ResourceManager m) {
                            // sem asset: a imagem vem do framebuffer do visor
                        }

                        @Override
                        public int m_117963_() {
                            // Before the first copy creates imagem, the texture falls back to the
                            // base ID.
                            return imagem != null ? imagem.m_83975_() : super.m_117963_();
                        }

                        @Override
                        public void m_117964_() {
                            // a textura pertence ao framebuffer do visor
                        }

                        @Override
                        public void close() {
                        }
                    });
            registrada = true;
        }
        return TEXTURA;
    }

    /** Troca a proporção do recorte e zera o zoom. */
    public static void proporcao(int w, int h) {
        aspecto = (float) w / h;
        zoom = 1f;
    }

    /** A imagem do visor já existe. */
    public static boolean pronto() {
        return imagem != null;
    }

    /**
     * Pede uma foto do próximo quadro: o recorte vira um
     * {@code NativeImage} entregue a {@code pronta}, uma vez por pedido.
     */
    public static void fotografar(java.util.function.Consumer<com.mojang.blaze3d.platform.NativeImage> pronta) {
        // Only one request is pending at a time. A second call before the next copy replaces the
        // first consumer.
        foto = pronta;
    }

    /** Com shaderpack, o aparelho deve ser desenhado depois da cópia
     *  enquanto o visor está ativo ou há foto pendente. */
    public static boolean adiarAparelho() {
        // This uses the same 300 ms window as copiar.
        return dev.braberix.client.render.ShaderCompat.shaderPackInUse()
                && (net.minecraft.Util.m_137550_() - pedidoEm < 300
                    || foto != null);
    }

    /** Sem shaderpack, copia ao fim do desenho do mundo. */
    @SubscribeEvent
    public static void mundo(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        if (dev.braberix.client.render.ShaderCompat.shaderPackInUse()) {
            return;
        }
        copiar();
    }

    /** Com shaderpack, copia antes do HUD e então desenha a mão adiada. */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void depoisDoShader(net.minecraftforge.client.event.RenderGuiEvent.Pre e) {
        if (!dev.braberix.client.render.ShaderCompat.shaderPackInUse()) {
            return;
        }
        copiar();
        dev.braberix.client.mao.MaoAdiada.desenhar();
    }

    private static void copiar() {
        // A local copy lets foto be cleared while this request is still delivered.
        java.util.function.Consumer<com.mojang.blaze3d.platform.NativeImage> f = foto;
        boolean visor = net.minecraft.Util.m_137550_() - pedidoEm < 300;
        if (!visor && f == null) {
            return;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        com.mojang.blaze3d.pipeline.RenderTarget main = mc.m_91385_();
        int fw = main.f_83915_;
        int fh = main.f_83916_;
        // maior recorte central na proporção pedida, reduzido pelo zoom
        float ch = fh / zoom;
        float cw = ch * aspecto;
        if (cw > fw / zoom) {
            cw = fw / zoom;
            ch = cw / aspecto;
        }
        int x0 = Math.round((fw - cw) / 2f);
        int y0 = Math.round((fh - ch) / 2f);
        int x1 = Math.round(x0 + cw);
        int y1 = Math.round(y0 + ch);

        if (visor) {
            // The target is rebuilt only when pedir has changed the size, and the old one is
            // destroyed first.
            if (imagem == null || imagem.f_83915_ != largura || imagem.f_83916_ != altura) {
                if (imagem != null) {
                    imagem.m_83930_();
                }
                imagem = new TextureTarget(largura, altura, false, net.minecraft.client.Minecraft.f_91002_);
                imagem.m_83936_(GL11.GL_LINEAR);
            }
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, imagem.f_83920_);
            // The blit scales the crop to the target size with linear filtering.
            GlStateManager._glBlitFrameBuffer(x0, y0, x1, y1, 0, 0, largura, altura,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            // alfa opaco na imagem copiada
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, imagem.f_83920_);
            // Only the alpha channel is written, so the clear sets alpha to 1 and leaves the
            // copied colours.
            RenderSystem.colorMask(false, false, false, true);
            RenderSystem.clearColor(0f, 0f, 0f, 1f);
            RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT, net.minecraft.client.Minecraft.f_91002_);
            RenderSystem.colorMask(true, true, true, true);
            main.m_83947_(false);
        }

        if (f != null) {
            // foto is cleared before capture, so each request gets at most one image.
            foto = null;
            com.mojang.blaze3d.platform.NativeImage tudo =
                    net.minecraft.client.Screenshot.m_92279_(main);
            // a foto é o recorte, redimensionado para perto de 1080 a 1600 px no lado maior
            int ow = x1 - x0;
            int oh = y1 - y0;
            // A crop larger than 1600 px is shrunk to 1600, and a small one is enlarged toward
            // 1080, at most 4×. For example, 253×540 becomes 506×1080, and 1000×2000 becomes
            // 800×1600.
            float escala = Math.max(Math.min(1f, 1600f / Math.max(ow, oh)),
                    Math.min(4f, 1080f / Math.max(ow, oh)));
            com.mojang.blaze3d.platform.NativeImage saida =
                    new com.mojang.blaze3d.platform.NativeImage(
                            Math.max(1, Math.round(ow * escala)),
                            Math.max(1, Math.round(oh * escala)), false);
            // The crop rectangle is in framebuffer coordinates, which start at the bottom, so the
            // row offset is flipped to fh - y1.
            tudo.m_85034_(x0, fh - y1, ow, oh, saida);
            tudo.close();
            // tudo is closed here, but saida is handed to the consumer without being closed here.
            f.accept(saida);
        }
    }
}
