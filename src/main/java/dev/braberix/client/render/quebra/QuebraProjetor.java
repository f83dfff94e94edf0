package dev.braberix.client.render.quebra;

import net.minecraft.world.phys.Vec3;

/**
 * Projetor: o <b>corpo</b> estala em naquinhos; a <b>lente</b> estilhaça para a frente; os
 * <b>pés</b> assentam. Ligado, faísca junto à lente.
 */
final class QuebraProjetor implements Roteiros.Roteiro {

    @Override public void quebrar(Cena c) {
        // Sparks fall back to the centre when the model has no lente piece.
        Vec3 luz = c.meio;
        for (Solido s : c.modelo.pecas()) {
            if (s.nome.startsWith("pe_")) { // os pés assentam um pouco depois
                c.solta(s).fora(c.meio, 0.05f).sobe(0.02f, 0.07f).gira(0.40f).atraso(2).vida(18, 26);
                continue;
            }
            switch (s.nome) {
                case "corpo" -> { // estala em naquinhos
                    for (Solido k : c.nacos(s, 0.22f, 12)) {
                        c.solta(k).fora(c.meio, 0.07f).sobe(0.04f, 0.12f).gira(0.25f)
                                .atraso(c.r.m_188503_(2)).quica(2, 0.25f).vida(22, 32);
                    }
                }
                case "lente" -> { // a lente estilhaça para a frente
                    luz = c.lugar(s);
                    for (Solido k : c.cacos(s, 0.08f, 6)) {
                        c.solta(k).para(c.frente, 0.08f, 0.16f).sobe(0.04f, 0.10f).gira(0.55f)
                                .quica(2, 0.30f).vida(16, 24);
                    }
                }
                default -> Roteiros.miuda(c, s);
            }
        }
        if (c.ligado) c.faiscas(luz, 10, 0.15f);
    }
}
