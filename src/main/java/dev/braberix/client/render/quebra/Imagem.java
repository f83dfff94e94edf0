package dev.braberix.client.render.quebra;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.braberix.BrabeRix;
import dev.braberix.block.ScreenBlockEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/**
 * CACO COM FOTO: a tela TIRA A FOTO ANTES de morrer. O frame que o block entity desenhou
 * vira uma textura NOVA, imune ao próximo frame do vídeo; os cacos nascem SEGURANDO essa
 * textura, e ela é solta pelo último. Sem foto, o caco sai só de vidro.
 */
public final class Imagem {

    private Imagem() {
    }

    /** Como a tela está desenhada AGORA. */
    static final class Vista {
        ResourceLocation textura;
        float xEsq, xDir, yBase, yTopo;
        float u0, v0, u1, v1;
        float brilho;
        float cx, cy;
        long quando;   // o render carimba; o tiro só acredita no que é de agora
    }

    /**
     * Weak keys: a screen's view drops out on its own once its block entity is gone.
     */
    private static final Map<ScreenBlockEntity, Vista> VISTAS = new WeakHashMap<>();
    private static final List<Foto> VIVAS = new ArrayList<>();
    private static int conta;

    /** O render da tela conta a vista, quadro a quadro. */
    public static void vista(ScreenBlockEntity be, ResourceLocation textura,
                             float xEsq, float xDir, float yBase, float yTopo,
                             float u0, float v0, float u1, float v1, float brilho, float cx, float cy) {
        // The same Vista object is overwritten each frame; only a photo gets its own copy.
        Vista vista = VISTAS.computeIfAbsent(be, k -> new Vista());
        vista.textura = textura;
        vista.xEsq = xEsq;
        vista.xDir = xDir;
        vista.yBase = yBase;
        vista.yTopo = yTopo;
        vista.u0 = u0;
        vista.v0 = v0;
        vista.u1 = u1;
        vista.v1 = v1;
        vista.brilho = brilho;
        vista.cx = cx;
        vista.cy = cy;
        vista.quando = System.currentTimeMillis();
    }

    /** A foto viva: a textura nova, e quantos cacos dela ainda andam por aí. */
    static final class Foto {
        final ResourceLocation onde;
        final Vista vista;
        private final long nasceu = System.currentTimeMillis();
        private int usos;
        private boolean solta;

        Foto(ResourceLocation onde, Vista vista) {
            this.onde = onde;
            this.vista = vista;
        }

        void pega() {
            usos++;
        }

        /**
         * Each shard calls pega once and larga once; the last larga frees the texture.
         */
        void larga() {
            if (--usos <= 0) soltar();
        }

        /** Solta a textura — e, soltada uma vez, não se solta nunca mais. */
        private void soltar() {
            if (solta) return;
            solta = true;
            Minecraft.m_91087_().m_91097_().m_118513_(onde);
            VIVAS.remove(this);
        }
    }

    /** A FOTO: os pixeis do frame, copiados para uma textura que é só dos cacos. */
    @Nullable
    static Foto tirar(@Nullable ScreenBlockEntity be) {
        // Reading back a GL texture only works on the render thread.
        if (be == null || !RenderSystem.isOnRenderThread()) return null;
        Vista vista = VISTAS.get(be);
        long agora = System.currentTimeMillis();
        // A view not stamped in the last 400 ms means the screen is not being drawn, so there is
        // no photo.
        if (vista == null || vista.textura == null || agora - vista.quando > 400) return null;

        // a mão que esqueceu de devolver a textura não a segura para sempre na GPU
        Iterator<Foto> it = new ArrayList<>(VIVAS).iterator();
        while (it.hasNext()) {
            Foto velha = it.next();
            if (agora - velha.nasceu > 15_000) velha.soltar();
        }

        try {
            TextureManager tm = Minecraft.m_91087_().m_91097_();
            AbstractTexture tex = tm.m_174786_(vista.textura, null);
            if (tex == null) return null;

            RenderSystem.bindTexture(tex.m_117963_());
            // GL_TEXTURE_2D, GL_TEXTURE_WIDTH / GL_TEXTURE_HEIGHT
            int largura = GlStateManager._getTexLevelParameter(3553, 0, 4096);
            int altura = GlStateManager._getTexLevelParameter(3553, 0, 4097);
            // The product is taken in long to avoid int overflow. 1920×1080 = 2,073,600 passes;
            // 2048×2048 is refused.
            if (largura <= 0 || altura <= 0 || (long) largura * altura > 2_400_000) return null;

            NativeImage img = new NativeImage(NativeImage.Format.RGBA, largura, altura, false);
            img.m_85045_(0, true);

            DynamicTexture copia = new DynamicTexture(img);
            copia.m_117960_(true, false);
            // The counter gives every photo its own texture name, so a new photo never replaces
            // one still in use.
            ResourceLocation onde = BrabeRix.id("dynamic/quebra_" + conta++);
            tm.m_118495_(onde, copia);

            // This is a detached copy that points at the new texture, so later frames of the
            // screen cannot change what the shards show.
            Vista dela = new Vista();
            dela.textura = onde;
            dela.xEsq = vista.xEsq;
            dela.xDir = vista.xDir;
            dela.yBase = vista.yBase;
            dela.yTopo = vista.yTopo;
            dela.u0 = vista.u0;
            dela.v0 = vista.v0;
            dela.u1 = vista.u1;
            dela.v1 = vista.v1;
            dela.brilho = vista.brilho;
            dela.cx = vista.cx;
            dela.cy = vista.cy;

            // The photo starts with zero uses. If no shard calls pega before conferir, conferir
            // frees it immediately.
            Foto foto = new Foto(onde, dela);
            VIVAS.add(foto);
            return foto;
        } catch (RuntimeException e) {
            // a foto é o luxo; numa placa que não obedeceu, ela não vale nem um crash
            BrabeRix.LOG.warn("BrabeRix: a foto da tela não saiu (os cacos vão só de vidro): {}", e.toString());
            return null;
        }
    }

    /** Solta a foto que nenhum caco segura. */
    static void conferir(@Nullable Foto foto) {
        if (foto != null && foto.usos <= 0) foto.soltar();
    }
}
