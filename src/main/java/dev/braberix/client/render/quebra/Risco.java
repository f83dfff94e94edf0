package dev.braberix.client.render.quebra;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Uma partícula de <b>risco</b>: um pulso curto de luz numa faixa achatada, que afina,
 * encolhe e apaga em poucos ticks. Desenha as duas faces da faixa.
 */
final class Risco extends Particle {

    /**
     * Copies are taken in the constructor, so later changes to the caller's vectors do not bend
     * the streak.
     */
    private final Vector3f direita;
    private final Vector3f cima;
    private final float meiaLarg;
    private final float meiaAlt;
    private final TextureAtlasSprite branco = Modelo.folha("branco");

    /**
     * @param centro   centro da faixa
     * @param direita  eixo da faixa
     * @param cima     eixo perpendicular à faixa
     * @param meiaLarg metade do comprimento da faixa
     * @param meiaAlt  metade da altura inicial da faixa
     */
    Risco(ClientLevel level, Vec3 centro, Vector3f direita, Vector3f cima,
            float meiaLarg, float meiaAlt) {
        super(level, centro.f_82479_, centro.f_82480_, centro.f_82481_);
        this.direita = new Vector3f(direita);
        this.cima = new Vector3f(cima);
        this.meiaLarg = meiaLarg;
        this.meiaAlt = meiaAlt;
        this.f_107219_ = false; // sem colisão
        this.f_107226_ = 0f;    // sem gravidade
        // Lasts 7 ticks. The render timing below is spread over this span.
        this.f_107225_ = 7;
    }

    @Override
    public void m_5989_() {
        // The age goes up before the check, so removal comes on the tick the age reaches the
        // lifetime.
        if (f_107224_++ >= f_107225_) {
            m_107274_();
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107429_;
    }

    @Override
    public void m_5744_(VertexConsumer consumer, Camera camera, float pt) {
        float t = Mth.m_14036_((f_107224_ + pt) / (float) f_107225_, 0f, 1f);
        // afina logo no início, depois encolhe no comprimento e por fim apaga
        float h = meiaAlt * Math.max(0.035f, 1f - t / 0.30f);
        // Between t = 0.30 and 0.85 the length shrinks to a 0.03 floor. Example: at t = 0.5, w =
        // meiaLarg * (1 - 0.2/0.55) ≈ 0.64 meiaLarg.
        float w = meiaLarg * (t < 0.30f ? 1f : Math.max(0.03f, 1f - (t - 0.30f) / 0.55f));
        // Only the last 15% of the life fades the alpha, from 1 to 0.
        float luz = t < 0.85f ? 1f : Math.max(0f, 1f - (t - 0.85f) / 0.15f);

        Vec3 cam = camera.m_90583_();
        // Vertices are placed relative to the camera position.
        float px = (float) (f_107212_ - cam.f_82479_);
        float py = (float) (f_107213_ - cam.f_82480_);
        float pz = (float) (f_107214_ - cam.f_82481_);

        float u = branco.m_118367_(8);  // meio do sprite branco, longe das bordas do atlas
        float v = branco.m_118393_(8);

        float[][] cantos = {{-1f, 1f}, {-1f, -1f}, {1f, -1f}, {1f, 1f}}; // (comprimento, altura)
        for (int lado = 0; lado < 2; lado++) { // as duas faces, para aparecer de qualquer lado
            for (int i = 0; i < 4; i++) {
                // The second pass walks the corners in reverse, flipping the winding so one of the
                // two faces is always front-facing.
                float[] canto = cantos[lado == 0 ? i : 3 - i];
                consumer.m_5483_(
                                px + direita.x * canto[0] * w + cima.x * canto[1] * h,
                                py + direita.y * canto[0] * w + cima.y * canto[1] * h,
                                pz + direita.z * canto[0] * w + cima.z * canto[1] * h)
                        .m_7421_(u, v)
                        .m_85950_(1f, 1f, 0.96f, luz)
                        .m_85969_(LightTexture.FULL_BRIGHT)
                        .m_5752_();
            }
        }
    }
}
