package dev.braberix.client.render.quebra;

import dev.braberix.block.Pintura;
import dev.braberix.block.ScreenBlock;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.Contorno;
import dev.braberix.client.media.MediaManager;
import dev.braberix.screen.ScreenGeometry;
import dev.braberix.screen.ScreenType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

// Contexto de uma quebra de tela: posição, cores, foto do quadro e o corte das peças em pedaços
// que viram partículas.
final class Cena {
    final ClientLevel level;
    final BlockPos pos;
    final BlockState state;
    @Nullable final ScreenBlockEntity be;
    final ScreenType tipo;
    final boolean ligado;
    final Modelo.Montado modelo;
    final RandomSource r;
    final float menos;

    // Eixos locais da tela no mundo (só giro).
    final Vector3f frente = new Vector3f(0, 0, -1);
    final Vector3f tras = new Vector3f(0, 0, 1);
    final Vector3f direita = new Vector3f(-1, 0, 0);
    final Vector3f cima = new Vector3f(0, 1, 0);

    Vec3 golpe, meio; // onde bateu e o centro da tela.

    // Transformada local->mundo: -pivô, giro, +pivô, escala, +base.
    private Quaternionf giro;
    private Vector3f pivo = new Vector3f(0.5f, 0.5f, 0.5f);
    private Vec3 base;
    float escala = 1.0f; // escala da TV

    private int tinta = 0xFFFFFF; // tinta da frente
    private int tintaDaMoldura = 0xFFFFFF; // tinta da moldura

    // A foto do quadro atual, tirada só com a tela ligada.
    @Nullable private Imagem.Foto foto;
    private boolean emVoltaDoMeio; // montada: o retrato é deslocado pelo centro da vista

    private final ParticleEngine motor;

    Cena(ClientLevel level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
        this.be = level.m_7702_(pos) instanceof ScreenBlockEntity s ? s : null;
        this.tipo = ((ScreenBlock) state.m_60734_()).type;
        this.ligado = state.m_61143_(ScreenBlock.LIT);
        this.modelo = Modelo.de(state);
        this.r = level.f_46441_;
        var op = Minecraft.m_91087_().f_91066_.m_231929_().m_231551_();
        // Any status other than ALL or DECREASED uses the lowest factor, 0.35.
        this.menos = op == ParticleStatus.ALL ? 1f : op == ParticleStatus.DECREASED ? 0.6f : 0.35f;
        this.motor = Minecraft.m_91087_().f_91061_;

        this.base = Vec3.m_82528_(pos);
        if (be != null) {
            if (tipo == ScreenType.TV) {
                escala = ScreenGeometry.escala(tipo, MediaManager.runtime(be).settings());
            }
            int cor = be.cor();
            this.tinta = Pintura.tinta(cor, 0);
            this.tintaDaMoldura = Pintura.tinta(cor, 1);
        } else {
            // With no block entity the front keeps its white default and the scale stays 1.
            this.tintaDaMoldura = Pintura.tinta(-1, 1);
        }
        girar(modelo.giro());

        this.meio = be != null ? Contorno.caixa(level, be).m_82399_() : Vec3.m_82512_(pos);
        this.golpe = meio;
        // Se o jogador mira esta tela, o golpe é o ponto mirado.
        if (Minecraft.m_91087_().f_91077_ instanceof BlockHitResult acerto
                && acerto.m_6662_() == HitResult.Type.BLOCK
                && pos.equals(ScreenBlock.meio(acerto.m_82425_(), level.m_8055_(acerto.m_82425_())))) {
            // The aim counts whenever ScreenBlock.meio of the aimed block gives this pos, so any
            // block of the screen can be the hit point.
            this.golpe = acerto.m_82450_();
        }
    }

    private void girar(Quaternionf q) {
        // The rotation is copied so later changes to q do not move this scene.
        this.giro = new Quaternionf(q);
        // set() resets each axis before rotating, so calling girar again never compounds
        // rotations.
        q.transform(frente.set(0, 0, -1));
        q.transform(tras.set(0, 0, 1));
        q.transform(direita.set(-1, 0, 0));
        q.transform(cima.set(0, 1, 0));
    }

    // Reposiciona a cena numa tela montada: centro e giro dados, sem pivô nem escala.
    void montadoEm(Vec3 centro, Quaternionf q) {
        this.base = centro;
        // A zero pivot makes the rotation act around the given centre.
        this.pivo = new Vector3f();
        this.escala = 1.0f;
        this.emVoltaDoMeio = true;
        girar(q);
    }

    // Tira a foto do quadro atual se a tela está ligada.
    void fotografar() {
        // When the screen is off, foto stays null and comImagem returns the debris unchanged.
        if (ligado) foto = Imagem.tirar(be);
    }

    void acabou() {
        Imagem.conferir(foto);
    }

    // Junta ao destroço um Retrato com o trecho da foto que cai sobre a peça.
    Destroco comImagem(Destroco d, Solido k) {
        if (foto == null) return d;
        Imagem.Vista v = foto.vista;
        // Only a mounted scene shifts the piece centre by the view centre. Otherwise piece and
        // image share the same local origin.
        float cx = k.centro.x + (emVoltaDoMeio ? v.cx : 0), cy = k.centro.y + (emVoltaDoMeio ? v.cy : 0);
        // Recorta a peça pela área da imagem.
        float xa = Math.max(Math.min(v.xEsq, v.xDir), cx - k.hx);
        float xb = Math.min(Math.max(v.xEsq, v.xDir), cx + k.hx);
        float ya = Math.max(Math.min(v.yBase, v.yTopo), cy - k.hy);
        float yb = Math.min(Math.max(v.yBase, v.yTopo), cy + k.hy);
        // The piece does not overlap the image, so it gets no Retrato.
        if (xb - xa < 1e-4f || yb - ya < 1e-4f) return d;
        // A zero-width or zero-height view would divide by zero in the interpolation below.
        if (Math.abs(v.xDir - v.xEsq) < 1e-5f || Math.abs(v.yBase - v.yTopo) < 1e-5f) return d;
        // u/v interpolados linearmente entre as bordas da vista.
        float ua = v.u0 + (xa - v.xEsq) / (v.xDir - v.xEsq) * (v.u1 - v.u0);
        float ub = v.u0 + (xb - v.xEsq) / (v.xDir - v.xEsq) * (v.u1 - v.u0);
        // v runs from yTopo (v0) to yBase (v1), so image rows go top to bottom.
        float va = v.v0 + (ya - v.yTopo) / (v.yBase - v.yTopo) * (v.v1 - v.v0);
        float vb = v.v0 + (yb - v.yTopo) / (v.yBase - v.yTopo) * (v.v1 - v.v0);
        // The cut edges are passed relative to the piece centre as fractions of its half-size, in
        // -1..1.
        motor.m_107344_(new Retrato(level, d, foto, (xa - cx) / k.hx, (xb - cx) / k.hx, (ya - cy) / k.hy,
                (yb - cy) / k.hy, new float[] { ub, vb, ub, va, ua, va, ua, vb }, v.brilho));
        return d;
    }

    // Risco na face da tela, um pouco à frente dela.
    void risco(Solido tela) {
        // The 0.02 offset along frente keeps the scratch off the face plane.
        Vec3 queda = lugar(tela).m_82520_(frente.x * 0.02, frente.y * 0.02, frente.z * 0.02);
        motor.m_107344_(new Risco(level, queda, direita, cima, tela.hx * escala, tela.hy * escala));
    }

    // Local -> mundo.
    Vec3 noMundo(Vector3f l) {
        Vector3f m = new Vector3f(l).sub(pivo);
        giro.transform(m).add(pivo);
        if (escala != 1.0f) {
            // x and z scale about the block centre 0.5, while y scales up from the base. With
            // scale 2, x = 1 becomes 1.5 and y = 1 becomes 2.
            m.set(0.5f + (m.x - 0.5f) * escala, m.y * escala, 0.5f + (m.z - 0.5f) * escala);
        }
        return new Vec3(base.f_82479_ + m.x, base.f_82480_ + m.y, base.f_82481_ + m.z);
    }

    // Mundo -> local (inverso de noMundo).
    Vector3f noModelo(Vec3 m) {
        Vector3f l = new Vector3f((float) (m.f_82479_ - base.f_82479_),
                (float) (m.f_82480_ - base.f_82480_), (float) (m.f_82481_ - base.f_82481_));
        // This undoes noMundo in reverse order: scale, then pivot, then rotation. The conjugate of
        // the unit rotation is its inverse.
        if (escala != 1.0f) l.set(0.5f + (l.x - 0.5f) / escala, l.y / escala, 0.5f + (l.z - 0.5f) / escala);
        l.sub(pivo);
        new Quaternionf(giro).conjugate().transform(l);
        return l.add(pivo);
    }

    Vec3 lugar(Solido s) {
        return noMundo(s.centro);
    }

    // CACOS: parte a peça numa grade nos dois eixos que não são o fino, limitada por max.
    List<Solido> cacos(Solido s, float celula, int max) {
        int fino = s.fino();
        int eixoA = fino == 0 ? 1 : 0, eixoB = fino == 2 ? 1 : 2;
        // Counts use the scaled, world-sized length. A half-size of 0.5 at scale 1 with cell 0.25
        // gives 4 cells.
        int na = Math.max(1, Math.round(s.meia(eixoA) * 2 * escala / celula));
        int nb = Math.max(1, Math.round(s.meia(eixoB) * 2 * escala / celula));
        // The cap never drops below 1, so the loop always ends with at least one piece. For
        // example, max 20 at 0.35 gives a cap of 7.
        float teto = Math.max(1, max * menos);
        // Reduz o eixo de células menores até caber no teto.
        while (na * nb > teto && (na > 1 || nb > 1)) {
            // This reads as (finer A cells && na > 1) || nb == 1. When nb is already 1 the loop
            // guard ensures na > 1, so some axis always shrinks.
            if (s.meia(eixoA) / na < s.meia(eixoB) / nb && na > 1 || nb == 1) na--;
            else nb--;
        }
        float[] ca = cortes(na), cb = cortes(nb);
        List<Solido> out = new ArrayList<>(na * nb);
        float[] f0 = { 0, 0, 0 }, f1 = { 1, 1, 1 };
        for (int i = 0; i < na; i++) for (int j = 0; j < nb; j++) {
            f0[eixoA] = ca[i]; f1[eixoA] = ca[i + 1];
            f0[eixoB] = cb[j]; f1[eixoB] = cb[j + 1];
            out.add(s.pedaco(f0[0], f1[0], f0[1], f1[1], f0[2], f1[2]));
        }
        return out;
    }

    // Separa o painel em duas camadas ao longo de z, na fração vidro.
    Solido[] camadas(Solido painel, float vidro) {
        return new Solido[] {
                painel.pedaco(0, 1, 0, 1, 0, vidro),
                painel.pedaco(0, 1, 0, 1, vidro, 1) };
    }

    // BARRAS: corta a peça só no eixo comprido, em 1 a 6 barras.
    List<Solido> barras(Solido s, float comprimento) {
        int e = s.comprido();
        // Between 1 and 6 bars, whatever the length.
        int n = Mth.m_14045_(Math.round(s.meia(e) * 2 * escala / comprimento), 1, 6);
        float[] c = cortes(n);
        float[] f0 = { 0, 0, 0 }, f1 = { 1, 1, 1 };
        List<Solido> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            f0[e] = c[i]; f1[e] = c[i + 1];
            out.add(s.pedaco(f0[0], f1[0], f0[1], f1[1], f0[2], f1[2]));
        }
        return out;
    }

    // NACOS: corta a peça nos três eixos, limitada por max.
    List<Solido> nacos(Solido s, float lado, int max) {
        int[] n = new int[3];
        for (int e = 0; e < 3; e++) n[e] = Math.max(1, Math.round(s.meia(e) * 2 * escala / lado));
        float teto = Math.max(1, max * menos);
        // The product can only exceed the cap while some axis is above 1, because the cap is at
        // least 1.
        while (n[0] * n[1] * n[2] > teto) {
            int maior = 0;
            for (int e = 1; e < 3; e++) if (n[e] > n[maior]) maior = e;
            if (n[maior] == 1) break; // não dava mais
            n[maior]--;
        }
        float[] cx = cortes(n[0]), cy = cortes(n[1]), cz = cortes(n[2]);
        List<Solido> out = new ArrayList<>(n[0] * n[1] * n[2]);
        for (int i = 0; i < n[0]; i++) for (int j = 0; j < n[1]; j++) for (int l = 0; l < n[2]; l++)
            out.add(s.pedaco(cx[i], cx[i + 1], cy[j], cy[j + 1], cz[l], cz[l + 1]));
        return out;
    }

    // Fronteiras entre n fatias: bordas 0 e 1 exatas, as internas deslocadas até ±1/4 de fatia.
    private float[] cortes(int n) {
        float[] c = new float[n + 1];
        c[n] = 1;
        // c[0] stays 0 from array initialisation. Each inner cut moves by at most a quarter slice,
        // so neighbouring cuts stay at least half a slice apart and never cross. For n=4, c[1]
        // falls in 0.1875..0.3125 and c[2] in 0.4375..0.5625. With n=1 the result is {0, 1}.
        for (int i = 1; i < n; i++) c[i] = (i + (r.m_188501_() - 0.5f) * 0.5f) / n;
        return c;
    }

    // Solta a peça como destroço já pintado no motor de partículas.
    Destroco solta(Solido s) {
        // The piece's own rotation is applied inside the screen rotation.
        Destroco d = new Destroco(level, noMundo(s.centro), new Quaternionf(giro).mul(s.giro), s, escala)
                .tinta(tinta, tintaDaMoldura);
        motor.m_107344_(d);
        return d;
    }

    // Atraso proporcional à distância até o golpe, no máximo max.
    int onda(Vec3 p, float ritmo, int max) {
        // A distance of 2.5 with ritmo 4 gives 10 ticks, before the cap.
        return Math.min(max, (int) (p.m_82554_(golpe) * ritmo));
    }

    // Faíscas: brasas atiradas em volta do ponto e para a frente da tela.
    void faiscas(Vec3 onde, int quantas, float forca) {
        Solido brasa = Solido.liso("faisca", new Vector3f(), 0.011f, 0.011f, 0.011f,
                Modelo.folha("branco"), 8, 8);
        // The count is rounded after reduction. 10 at 0.35 gives 4, and a result of 0 emits none.
        for (int i = Math.round(quantas * menos); i > 0; i--) {
            double angulo = r.m_188500_() * Math.PI * 2;
            double velocidade = forca * (0.4 + 0.9 * r.m_188500_());
            Vec3 p = onde.m_82520_((r.m_188500_() - 0.5) * 0.12, (r.m_188500_() - 0.5) * 0.08,
                    (r.m_188500_() - 0.5) * 0.12);
            Destroco d = new Destroco(level, p, new Quaternionf(), brasa, 1f).brasa()
                    .tamanho(0.7f + r.m_188501_() * 0.9f);
            d.para(new Vector3f((float) Math.cos(angulo), 0, (float) Math.sin(angulo)),
                    (float) velocidade, (float) velocidade).sobe(0.06f, 0.2f).para(frente, 0, forca * 0.5f);
            motor.m_107344_(d);
        }
    }

    // LASCA: tira um pedacinho da peça mais próxima do ponto e o atira pela normal.
    void lasca(Vec3 ponto, Vector3f normal, List<Solido> pecas) {
        Vector3f m = noModelo(ponto), d = new Vector3f();
        Solido alvo = null;
        // Distância até a caixa da peça, não até o centro.
        float perto = Float.MAX_VALUE;
        for (Solido s : pecas) {
            new Quaternionf(s.giro).conjugate().transform(d.set(m).sub(s.centro));
            // The gap to the box on each axis is 0 inside it, so a point inside a piece has
            // distance 0. Squares are enough for comparison.
            float fx = Math.max(0f, Math.abs(d.x) - s.hx);
            float fy = Math.max(0f, Math.abs(d.y) - s.hy);
            float fz = Math.max(0f, Math.abs(d.z) - s.hz);
            float dist = fx * fx + fy * fy + fz * fz;
            if (dist < perto) { perto = dist; alvo = s; }
        }
        // An empty piece list yields no chip.
        if (alvo == null) return;
        new Quaternionf(alvo.giro).conjugate().transform(d.set(m).sub(alvo.centro));
        // Tamanho fixo no mundo, dividido pela escala.
        float lado = (0.028f + r.m_188501_() * 0.03f) / escala;
        // Fatia em torno do ponto, presa dentro da peça em cada eixo.
        float[] f0 = new float[3], f1 = new float[3];
        for (int e = 0; e < 3; e++) {
            // The floor avoids division by zero on a flat axis.
            float h = Math.max(alvo.meia(e), 1e-4f);
            // This is the point's position across the piece on this axis, clamped to 0..1.
            float c = Mth.m_14036_(((e == 0 ? d.x : e == 1 ? d.y : d.z) / h), -1, 1) * 0.5f + 0.5f;
            // Capping the half-width at 0.5 keeps the slice no wider than the piece.
            float meia = Math.min(0.5f,
                    lado / (2 * h) * (0.6f + 0.8f * r.m_188501_()) * 0.5f);
            // The clamp keeps [f0, f1] inside 0..1. At half-width 0.5 the slice spans the whole
            // axis.
            f0[e] = Mth.m_14036_(c - meia, 0f, 1f - 2 * meia);
            f1[e] = f0[e] + 2 * meia;
        }
        solta(alvo.pedaco(f0[0], f1[0], f0[1], f1[1], f0[2], f1[2]))
                .para(normal, 0.03f, 0.08f)
                .sobe(0.02f, 0.08f)
                .espalha(0.035f)
                .gira(0.6f)
                .quica(1, 0.3f)
                .vida(8, 15);
    }
}
