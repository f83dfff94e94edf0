package dev.braberix.client.render.quebra;

import net.minecraft.world.phys.Vec3;

/**
 * Monitor: o <b>painel</b> estilhaça em cacos que levam a imagem, numa onda a partir do golpe;
 * a <b>traseira</b> parte-se em cacos para trás; o <b>pé</b> tomba e a <b>base</b> parte-se em
 * barras. Ligado, faísca junto ao painel.
 */
final class QuebraMonitor implements Roteiros.Roteiro {

    @Override public void quebrar(Cena c) {
        // Sparks stay at the centre unless a painel piece is found.
        Vec3 tela = c.meio;
        for (Solido s : c.modelo.pecas()) {
            switch (s.nome) {
                case "painel" -> {
                    tela = c.lugar(s);
                    Solido[] camada = c.camadas(s, 0.30f); // frente com a imagem | fundo
                    for (Solido k : c.cacos(camada[0], 0.18f, 36)) { // cacos da frente levam a imagem
                        c.comImagem(c.solta(k.beirada(2, true))
                                        .para(c.frente, 0.04f, 0.14f).fora(c.golpe, 0.04f)
                                        .sobe(0.02f, 0.11f).gira(0.45f).atraso(c.onda(c.lugar(k), 1.4f, 4))
                                        .quica(2, 0.30f).vida(16, 26),
                                k);
                    }
                    // Two ticks behind the front's wave, as on the TV.
                    for (Solido k : c.cacos(camada[1], 0.40f, 6)) { // fundo em cacos maiores, para trás
                        c.solta(k).para(c.tras, 0.01f, 0.05f).sobe(0.0f, 0.05f).espalha(0.015f).gira(0.14f)
                                .atraso(2 + c.onda(c.lugar(k), 1.4f, 4))
                                .vida(20, 30);
                    }
                }
                case "traseira" -> { // a traseira parte-se em cacos para trás
                    for (Solido k : c.cacos(s, 0.34f, 6)) {
                        c.solta(k).para(c.tras, 0.03f, 0.08f).sobe(0.0f, 0.06f).espalha(0.02f).gira(0.18f)
                                .atraso(1 + c.r.m_188503_(2)).vida(18, 28);
                    }
                }
                // The neck goes after the panel and falls backward, away from the glass.
                case "pe" -> c.solta(s).para(c.tras, 0.02f, 0.06f).sobe(0.03f, 0.08f).gira(0.30f)
                        .atraso(3).quica(2, 0.35f).vida(22, 30);
                case "base" -> { // a base parte-se em barras
                    for (Solido k : c.barras(s, 0.35f)) {
                        c.solta(k).fora(c.meio, 0.04f).sobe(0.03f, 0.08f).gira(0.18f)
                                .atraso(3).quica(2, 0.40f).vida(22, 30);
                    }
                }
                default -> Roteiros.miuda(c, s);
            }
        }
        if (c.ligado) c.faiscas(tela, 10, 0.15f);
    }
}
