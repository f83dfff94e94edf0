package dev.braberix.client.render.quebra;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Um pedaço da imagem estampado na face de um caco. Acompanha a pose animada do caco
 * ({@link Destroco#pose}) e, depois de solto, apaga-se em poucos ticks. Segura a
 * {@link Imagem.Foto} enquanto vive e a larga ao morrer.
 */
final class Retrato extends Particle {

    /** Ticks para apagar depois que o caco se solta. */
    private static final int APAGA = 14;

    /**
     * Shard whose pose this image follows. Once the shard is no longer live, the image goes too.
     */
    private final Destroco caco;
    private final Imagem.Foto foto;
    /** Cantos do recorte na face do caco, na ordem (x1,y1)(x1,y0)(x0,y0)(x0,y1). */
    private final float x0, x1, y0, y1;
    /** UV dos quatro cantos na foto. */
    private final float[] uv;
    /** Brilho da imagem. */
    private final float brilho;
    /** Fase da cintilação enquanto apaga. */
    private final float fase;

    /**
     * Scratch values, overwritten on every render call.
     */
    private final Vector3f onde = new Vector3f();
    private final Vector3f ponto = new Vector3f();
    private final Quaternionf giro = new Quaternionf();
    /**
     * Ticks counted since the shard was released. It drives the fade and stays 0 while the shard
     * waits.
     */
    private int solto;
    /**
     * Guards the release, so foto.larga runs once even if removal is called again.
     */
    private boolean largou;

    Retrato(ClientLevel level, Destroco caco, Imagem.Foto foto,
            float x0, float x1, float y0, float y1, float[] uv, float brilho) {
        super(level, caco.x(), caco.y(), caco.z());
        this.caco = caco;
        this.foto = foto;
        this.x0 = x0;
        this.x1 = x1;
        this.y0 = y0;
        this.y1 = y1;
        this.uv = uv;
        this.brilho = brilho;
        this.fase = f_107223_.m_188501_() * 6.28f;
        this.f_107219_ = false; // sem colisão própria: segue o caco
        // A ceiling on lifetime. The normal end comes from the tick check on the shard and on
        // solto.
        this.f_107225_ = 200;
        // Paired with the single foto.larga in the removal method.
        foto.pega();
    }

    @Override
    public void m_5989_() {
        // Removal goes through the overridden method below, so the photo is released on both
        // paths.
        if (!caco.m_107276_() || solto > APAGA) {
            m_107274_();
            return;
        }
        m_107264_(caco.x(), caco.y(), caco.z());
        // While the shard is still waiting to fly, the fade does not advance.
        if (!caco.esperando()) { // só conta depois que o caco se solta
            solto++;
        }
    }

    @Override
    public void m_107274_() {
        // Releases the photo once, however often this is called.
        super.m_107274_();
        if (!largou) {
            largou = true;
            foto.larga();
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107433_;
    }

    @Override
    public void m_5744_(VertexConsumer consumer, Camera camera, float pt) {
        float escala = caco.pose(pt, camera, onde, giro);
        // A shard scaled to nothing draws no image.
        if (escala <= 0.001f) {
            return;
        }
        // preso, a imagem não escurece; solto, apaga em APAGA ticks, cintilando
        float t = caco.esperando() ? 0f : Mth.m_14036_((solto + pt) / (float) APAGA, 0f, 1f);
        // Brightness falls as (1-t)^1.5, and while fading it flickers between 0.82 and 1.0.
        // Example: t = 0.5 gives about 0.35 of brilho before the flicker.
        float luz = brilho * (float) Math.pow(1f - t, 1.5)
                * (t > 0f ? 0.82f + 0.18f * Mth.m_14031_(fase + (solto + pt) * 2.4f) : 1f);

        float hx = caco.meiaX() * escala;
        float hy = caco.meiaY() * escala;
        // logo à frente da face -Z do caco, para não disputar profundidade com ela
        float z = -caco.meiaZ() * escala - 0.0012f;
        // Corner i uses uv[2i], uv[2i+1], so uv must list the four corners in this same order.
        float[][] cantos = {{x1, y1}, {x1, y0}, {x0, y0}, {x0, y1}};

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // The photo is bound and drawn in its own batch, separate from the passed consumer.
        RenderSystem.setShaderTexture(0, foto.onde);
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
        for (int i = 0; i < 4; i++) {
            giro.transform(ponto.set(cantos[i][0] * hx, cantos[i][1] * hy, z));
            buffer.m_5483_(onde.x + ponto.x, onde.y + ponto.y, onde.z + ponto.z)
                    .m_7421_(uv[i * 2], uv[i * 2 + 1])
                    .m_85950_(luz, luz, luz, 1f)
                    .m_85969_(LightTexture.FULL_BRIGHT)
                    .m_5752_();
        }
        tesselator.m_85914_();
    }
}
