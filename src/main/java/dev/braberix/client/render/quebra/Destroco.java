/*
 * Simulates and draws one shard as a textured box of up to six faces. The constructor converts
 * each face's corners into sheet coordinates once. The chained setters shape the launch, spin,
 * bounces and lifetime. Each tick applies gravity, drag and spin, and the move override turns
 * floor hits into bounces until the shard settles and eases into a lying pose. Position and
 * rotation keep last tick's copy, so drawing interpolates between ticks and shrinks the box as its
 * life ends.
 */
package dev.braberix.client.render.quebra;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Um caco: uma caixa de até 6 faces, com a textura da peça de onde saiu. */
final class Destroco extends Particle {

    private final Solido solido;
    /**
     * Eight floats per face, a u and v for each of four corners. A null entry means the piece has
     * no such face, and that face is skipped when drawing.
     */
    private final float[][] atlas = new float[6][];
    private final float escala;

    private final Quaternionf giro = new Quaternionf();
    /**
     * Rotation at the start of the current tick, blended with giro while drawing.
     */
    private final Quaternionf antes = new Quaternionf();
    /**
     * Scratch quaternion that receives the interpolated rotation each frame, so drawing allocates
     * none.
     */
    private final Quaternionf entre = new Quaternionf();
    /**
     * Spin per tick: its direction is the axis and its length is the angle applied each tick.
     */
    private final Vector3f roda = new Vector3f();
    /**
     * Stays white for a normal shard; an ember overwrites it every frame.
     */
    private final float[] cor = {1, 1, 1};

    /**
     * Target pose, computed once on settling; it stays null for an ember, which keeps the pose it
     * landed in.
     */
    private Quaternionf deitado;
    /** Tingimento: carcaça e moldura. */
    private int tinta = 0xFFFFFF;
    private int tintaDaMoldura = 0xFFFFFF;
    private int atraso;
    /**
     * Floor hits that still bounce; each bounce uses one, and at zero the next landing stops the
     * shard.
     */
    private int quiques = 1;
    /**
     * Share of the downward speed that comes back upward on a bounce.
     */
    private float pulo = 0.25f;
    private boolean parado;
    private boolean brasa;
    private float tamanho = 1f;

    Destroco(ClientLevel mundo, Vec3 de, Quaternionf giroInicial, Solido solido, float escala) {
        super(mundo, de.f_82479_, de.f_82480_, de.f_82481_);
        this.solido = solido;
        this.escala = escala;
        this.giro.set(giroInicial);
        this.antes.set(giroInicial);

        this.f_107219_ = true;
        // Gravity factor: 1.0 means the full 0.04 is taken from vertical speed each tick.
        this.f_107226_ = 1.0f;
        this.f_107225_ = 22 + f_107223_.m_188503_(10);

        // atlas: esta textura, neste pedaço (a folha é compartilhada, o pedaço não)
        for (int i = 0; i < 6; i++) {
            float[] face = solido.face(i);
            if (face == null) continue;
            float[] uv = new float[8];
            for (int n = 0; n < 4; n++) {
                uv[n * 2] = solido.folha.m_118367_(face[n * 2]);
                uv[n * 2 + 1] = solido.folha.m_118393_(face[n * 2 + 1]);
            }
            atlas[i] = uv;
        }

        // caixa de colisão pela menor espessura, limitada
        float achatado = Math.min(solido.hx, Math.min(solido.hy, solido.hz)) * 2f * escala;
        // Both box sides use the thinnest half-extent, doubled, scaled and clamped to 0.03..0.3.
        // For example, half-extents 0.5, 0.5, 0.05 at escala 1 give 0.1, while a 0.005 sliver
        // still gets 0.03.
        m_107250_(Mth.m_14036_(achatado, 0.03f, 0.3f), Mth.m_14036_(achatado, 0.03f, 0.3f));
    }

    // ----- encadeamento ---------------------------------------------------

    Destroco para(Vector3f dir, float de, float ate) {
        // The speed is drawn between de and ate. dir is not normalized, so its length also scales
        // the push.
        float f = de + f_107223_.m_188501_() * (ate - de);
        this.f_107215_ += dir.x * f;
        this.f_107216_ += dir.y * f;
        this.f_107217_ += dir.z * f;
        return this;
    }

    Destroco fora(Vec3 de, float forca) {
        double dx = this.f_107212_ - de.f_82479_;
        double dy = this.f_107213_ - de.f_82480_;
        double dz = this.f_107214_ - de.f_82481_;
        double m = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A shard within 1e-4 of the blast point has no defined direction and gets no push.
        if (m < 1.0e-4) return this;
        // The force varies from 0.6x to 1.4x so shards of one blast spread apart; forca 0.2 gives
        // 0.12 to 0.28.
        float f = forca * (0.6f + 0.8f * f_107223_.m_188501_());
        this.f_107215_ += dx / m * f;
        this.f_107216_ += dy / m * f;
        this.f_107217_ += dz / m * f;
        return this;
    }

    Destroco sobe(float de, float ate) {
        this.f_107216_ += de + f_107223_.m_188501_() * (ate - de);
        return this;
    }

    Destroco espalha(float forca) {
        // Horizontal jitter in -forca..forca on x and z only; upward speed comes from sobe.
        this.f_107215_ += (f_107223_.m_188501_() - 0.5f) * 2f * forca;
        this.f_107217_ += (f_107223_.m_188501_() - 0.5f) * 2f * forca;
        return this;
    }

    /** Eixo sorteado: nenhum caco gira como o outro. */
    Destroco gira(float forca) {
        roda.set(f_107223_.m_188501_() - 0.5f, f_107223_.m_188501_() - 0.5f, f_107223_.m_188501_() - 0.5f);
        // A random vector of almost zero length is kept as it is rather than normalized, which
        // leaves almost no spin. Otherwise its length becomes forca times 0.5..1.5.
        if (roda.lengthSquared() > 1.0e-6f) {
            roda.normalize(forca * (0.5f + f_107223_.m_188501_()));
        }
        return this;
    }

    /** Gira em torno de um eixo dado. */
    Destroco giraEm(Vector3f eixo, float forca) {
        // The angle per tick is forca times the length of eixo, since eixo is not normalized.
        roda.set(eixo).mul(forca);
        return this;
    }

    Destroco atraso(int ticks) {
        this.atraso = Math.max(0, ticks);
        return this;
    }

    Destroco quica(int quantos, float pulo) {
        this.quiques = quantos;
        this.pulo = pulo;
        return this;
    }

    Destroco vida(int de, int ate) {
        // The range is inclusive: vida(10, 14) gives 10 to 14. If ate < de, the lifetime is
        // exactly de.
        this.f_107225_ = de + f_107223_.m_188503_(Math.max(1, ate - de + 1));
        return this;
    }

    Destroco peso(float g) {
        this.f_107226_ = g;
        return this;
    }

    /** Tinta da carcaça e da moldura. */
    Destroco tinta(int carcaca, int moldura) {
        this.tinta = carcaca;
        this.tintaDaMoldura = moldura;
        return this;
    }

    /** TELA QUEIMANDO: o caco solta BRASA, e não pó. */
    Destroco brasa() {
        this.brasa = true;
        // This overwrites gravity, bounces, rebound and lifetime. Calling peso, quica or vida
        // afterwards replaces these values again.
        this.f_107226_ = 0.6f;
        this.quiques = 2;
        this.pulo = 0.45f;
        this.f_107225_ = 6 + f_107223_.m_188503_(9);   // brasa que dura um suspiro
        return this;
    }

    // ----- vida -----------------------------------------------------------

    @Override
    public void m_5989_() {
        // Last tick's position and rotation are saved first, even while the shard waits or lies
        // still, so the interpolation in pose never jumps.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        antes.set(giro);

        // While delayed the age does not advance, so the lifetime counts from the moment the shard
        // starts moving.
        if (atraso > 0) {
            atraso--;
            return;
        }

        // The age is compared before it is incremented, so the shard is removed on the tick its
        // age reaches the lifetime.
        if (this.f_107224_++ >= f_107225_) {   // ...e some
            m_107274_();
            return;
        }

        // A settled shard no longer moves. Each tick it covers 45% of the remaining angle toward
        // deitado.
        if (parado) {
            // já no chão: deita aos poucos
            if (deitado != null) giro.slerp(deitado, 0.45f);
            return;
        }

        // Gravity first, then the move with collision, then 2% drag on every axis.
        this.f_107216_ -= 0.04 * f_107226_;
        m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        this.f_107215_ *= 0.98;
        this.f_107216_ *= 0.98;
        this.f_107217_ *= 0.98;

        // o giro acompanha o voo
        float taxa = roda.length();
        if (taxa > 1.0e-4f) {
            // Premultiplying applies the spin in world space on top of the current rotation.
            new Quaternionf().rotationAxis(taxa, roda.x / taxa, roda.y / taxa, roda.z / taxa).mul(giro, giro);
        }
    }

    /** Colisão com o mundo, com quiques no chão. */
    @Override
    public void m_6257_(double x, double y, double z) {
        // The requested motion is kept so it can be compared with what the collision allowed.
        double x0 = x, y0 = y, z0 = z;

        if (x != 0 || y != 0 || z != 0) {
            // The motion is clipped against the level's collision shapes, with no entity and no
            // extra shapes.
            Vec3 ajustado = Entity.m_198894_(null, new Vec3(x, y, z), m_107277_(),
                    this.f_107208_, List.of());
            x = ajustado.f_82479_;
            y = ajustado.f_82480_;
            z = ajustado.f_82481_;
        }
        if (x != 0 || y != 0 || z != 0) {
            this.m_107259_(m_107277_().m_82386_(x, y, z));
            this.m_107275_();
        }

        // The shard counts as on the ground only when a downward motion was cut short.
        this.f_107218_ = y != y0 && y0 < 0;
        // A side hit reverses the horizontal speed and keeps 30% of it.
        if (x0 != x) this.f_107215_ = -this.f_107215_ * 0.3;
        if (z0 != z) this.f_107217_ = -this.f_107217_ * 0.3;
        if (this.f_107218_) {
            // A bounce needs a bounce left and a fall faster than 0.09 per tick. For example, y0 =
            // -0.3 with pulo 0.25 rebounds at 0.075, keeping 70% of horizontal speed and 55% of
            // the spin.
            if (quiques > 0 && y0 < -0.09) {
                quiques--;
                this.f_107216_ = -y0 * pulo;
                this.f_107215_ *= 0.7;
                this.f_107217_ *= 0.7;
                roda.mul(0.55f);                   // o giro morre com os quiques
            } else {
                // The shard settles: all speed is zeroed, and the tick skips physics for the rest
                // of its life.
                parado = true;
                this.f_107215_ = this.f_107216_ = this.f_107217_ = 0;
                deitado = brasa ? null : deitar();   // brasa não deita
            }
        } else if (y0 != y) {
            // A motion cut short upward, as against a ceiling, zeroes vertical speed.
            this.f_107216_ = 0;
        }
    }

    /**
     * A pose de repouso: o eixo mais FINO vira o vertical, do lado que já vinha para lá.
     * Se a peça não tem eixo bem mais fino, fica o eixo que já está mais de pé.
     */
    private Quaternionf deitar() {
        int eixo = solido.fino();
        float fino = solido.meia(eixo);
        // meio is the median half-extent: hx 0.5, hy 0.1, hz 0.3 give max(0.1, min(0.5, 0.3)) =
        // 0.3.
        float meio = Math.max(Math.min(solido.hx, solido.hy),
                Math.min(Math.max(solido.hx, solido.hy), solido.hz));

        Vector3f d = new Vector3f();
        // If the thinnest axis is more than 70% of the median (for example 0.25 against 0.3), no
        // axis is clearly thin. The local axis currently closest to vertical is used instead.
        if (fino > meio * 0.7f) {
            float melhor = -1;
            for (int i = 0; i < 3; i++) {
                giro.transform(d.set(i == 0 ? 1 : 0, i == 1 ? 1 : 0, i == 2 ? 1 : 0));
                if (Math.abs(d.y) > melhor) {
                    melhor = Math.abs(d.y);
                    eixo = i;
                }
            }
        }
        giro.transform(d.set(eixo == 0 ? 1 : 0, eixo == 1 ? 1 : 0, eixo == 2 ? 1 : 0));
        // This is the shortest turn that brings that axis to straight up or down, whichever side
        // it already leans toward. It is applied after giro, so the shard lies flat with the least
        // rotation.
        return new Quaternionf().rotationTo(d.x, d.y, d.z, 0, d.y < 0 ? -1 : 1, 0).mul(giro);
    }

    // ----- desenho --------------------------------------------------------

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107429_;
    }

    /** A pose deste quadro, relativa à câmera; devolve a escala de desenho. */
    float pose(float pt, Camera camera, Vector3f lugar, Quaternionf rotacao) {
        Vec3 cam = camera.m_90583_();
        lugar.set(
                (float) (Mth.m_14139_(pt, f_107209_, f_107212_) - cam.f_82479_),
                (float) (Mth.m_14139_(pt, f_107210_, f_107213_) - cam.f_82480_),
                (float) (Mth.m_14139_(pt, f_107211_, f_107214_) - cam.f_82481_));
        // The interpolated rotation is written into the caller's quaternion.
        antes.slerp(giro, pt, rotacao);

        float idade = Mth.m_14036_((f_107224_ + pt) / f_107225_, 0f, 1f);
        // a brasa encolhe ao longo da vida; o caco só nos últimos instantes
        float caindo = brasa ? (1 - idade * idade) : Mth.m_14036_((f_107225_ - f_107224_ - pt) / 4f, 0f, 1f);
        return escala * tamanho * caindo;
    }

    boolean esperando() {
        // True only during the delay set by atraso, when the tick returns before aging or moving.
        return atraso > 0;
    }

    /** Onde o caco está AGORA, em mundo. */
    double x() {
        return this.f_107212_;
    }

    double y() {
        return this.f_107213_;
    }

    double z() {
        return this.f_107214_;
    }

    /** Meia largura do pedaço, no eixo dele. */
    float meiaX() {
        // Half-extents as stored in the piece, with neither escala nor tamanho applied.
        return solido.hx;
    }

    float meiaY() {
        return solido.hy;
    }

    float meiaZ() {
        return solido.hz;
    }

    /**
     * Reused by every draw call.
     */
    private final Vector3f lugar = new Vector3f();

    @Override
    public void m_5744_(VertexConsumer consumidor, Camera camera, float pt) {
        Quaternionf rotacao = entre;
        float fator = pose(pt, camera, lugar, rotacao);
        // A box scaled to nearly nothing is not drawn at all.
        if (fator <= 1e-3f) return;

        float px = lugar.x, py = lugar.y, pz = lugar.z;

        // a brasa brilha sozinha, em luz cheia
        int luz = brasa ? LightTexture.FULL_BRIGHT : m_6355_(pt);

        // a brasa esfria com a idade
        float idade = Mth.m_14036_((this.f_107224_ + pt) / this.f_107225_, 0f, 1f);
        // The ember cools from (1, 0.97, 0.86) at birth to (1, 0.47, 0.08) at death. Blue bottoms
        // out already at idade 0.625.
        if (brasa) {
            cor[0] = 1f;
            cor[1] = 0.97f - 0.50f * idade;
            cor[2] = 0.86f - 0.78f * Math.min(1f, idade * 1.6f);
        }

        float hx = solido.hx * fator;
        float hy = solido.hy * fator;
        float hz = solido.hz * fator;

        Vector3f q = new Vector3f();
        for (int f = 0; f < 6; f++) {
            float[] uv = atlas[f];
            if (uv == null) continue;

            float[] n = Solido.NORMAIS[f];
            // The face normal is rotated into world space, so shading follows the current
            // orientation.
            rotacao.transform(q.set(n[0], n[1], n[2]));

            // sombrinha: a face que olha p'ro sol clareia; a de baixo escurece
            float sombra = brasa
                    ? 1f
                    : Mth.m_14036_(0.6f + 0.2f * Math.abs(q.z) + 0.4f * Math.max(0, q.y) - 0.1f * Math.max(0, -q.y),
                                   0.45f, 1f);
            // With the clamp of 0.45..1, a face looking up gets 1.0, one looking down 0.5, one
            // along z 0.8 and one along x 0.6.
            float r0 = sombra * cor[0], g0 = sombra * cor[1], b0 = sombra * cor[2];

            // #FFFFFF é o "nada": pula a conta.
            int tinge = solido.tinta[f] == 0 ? tinta : solido.tinta[f] == 1 ? tintaDaMoldura : 0xFFFFFF;
            if (tinge != 0xFFFFFF) {
                // Each channel is multiplied by the tint's channel, so 0x808080 roughly halves the
                // color.
                r0 *= ((tinge >> 16) & 0xFF) / 255f;
                g0 *= ((tinge >> 8) & 0xFF) / 255f;
                b0 *= (tinge & 0xFF) / 255f;
            }

            int[][] cantos = Solido.CANTOS[f];
            for (int i = 0; i < 4; i++) {
                // The corner entries multiply the scaled half-extents, then the result is rotated
                // and offset from the camera.
                q.set(cantos[i][0] * hx, cantos[i][1] * hy, cantos[i][2] * hz);
                rotacao.transform(q);
                consumidor.m_5483_(px + q.x, py + q.y, pz + q.z)
                        .m_7421_(uv[i * 2], uv[i * 2 + 1])
                        .m_85950_(r0, g0, b0, 1f)
                        .m_85969_(luz)
                        .m_5752_();
            }
        }
    }

    /**
     * This changes only the drawn size; the collision box was fixed in the constructor.
     */
    Destroco tamanho(float vezes) {
        this.tamanho = vezes;
        return this;
    }
}
