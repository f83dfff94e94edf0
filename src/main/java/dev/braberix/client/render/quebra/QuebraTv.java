package dev.braberix.client.render.quebra;

import net.minecraft.world.phys.Vec3;

/**
 * Televisão: o <b>painel</b> estilhaça em cacos que levam a imagem, numa onda a partir do
 * golpe; a <b>traseira</b> parte-se em cacos para trás; o <b>trilho</b> estala em barras.
 * Ligada, faísca junto ao trilho.
 */
final class QuebraTv implements Roteiros.Roteiro {

    @Override public void quebrar(Cena c) {
        // Sparks stay at the centre unless a trilho piece is found.
        Vec3 trilho = c.meio;
        for (Solido s : c.modelo.pecas()) {
            switch (s.nome) {
                case "painel" -> {
                    Solido[] camada = c.camadas(s, 0.30f); // frente com a imagem | fundo
                    for (Solido k : c.cacos(camada[0], 0.20f, 44)) { // cacos da frente levam a imagem
                        // Front shards are also pushed away from the hit point, on top of the wave
                        // delay.
                        c.comImagem(c.solta(k.beirada(2, true))
                                        .para(c.frente, 0.05f, 0.17f).fora(c.golpe, 0.05f)
                                        .sobe(0.02f, 0.13f).gira(0.45f).atraso(c.onda(c.lugar(k), 1.4f, 4)) // onda a partir do golpe
                                        .quica(2, 0.30f).vida(16, 28),
                                k);
                    }
                    // Uses the same wave as the front (1.4, 4) plus 2 ticks, so the back breaks
                    // just behind the front.
                    for (Solido k : c.cacos(camada[1], 0.45f, 8)) { // fundo em cacos maiores, para trás
                        c.solta(k).para(c.tras, 0.01f, 0.05f).sobe(0.0f, 0.05f).espalha(0.015f).gira(0.14f)
                                .atraso(2 + c.onda(c.lugar(k), 1.4f, 4)) // acompanha a onda da frente
                                .vida(20, 30);
                    }
                }
                case "traseira" -> { // a traseira parte-se em cacos para trás
                    for (Solido k : c.cacos(s, 0.36f, 8)) {
                        c.solta(k).para(c.tras, 0.03f, 0.09f).sobe(0.0f, 0.07f).espalha(0.02f).gira(0.18f)
                                .atraso(1 + c.r.m_188503_(2)).vida(18, 28);
                    }
                }
                case "trilho" -> { // o trilho estala em barras
                    // Remembers the rail position, so the sparks after the loop start there.
                    trilho = c.lugar(s);
                    for (Solido k : c.barras(s, 0.55f)) {
                        c.solta(k).sobe(0.03f, 0.08f).espalha(0.025f).gira(0.10f).quica(2, 0.35f).atraso(2).vida(24, 34);
                    }
                }
                default -> Roteiros.miuda(c, s);
            }
        }
        // Runs after the loop, so trilho holds the trilho position if one exists.
        if (c.ligado) c.faiscas(trilho, 10, 0.15f);
    }
}
