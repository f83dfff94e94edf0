package dev.braberix.client.render.quebra;

import net.minecraft.world.phys.Vec3;

/**
 * Telão: o <b>painel</b> estilhaça em cacos que levam a imagem, numa onda a partir do golpe;
 * a <b>faixa</b> e as <b>bordas</b> partem-se em barras; o <b>suporte</b> solta-se por último.
 * Ligado, faísca junto à faixa.
 */
final class QuebraTelao implements Roteiros.Roteiro {

    @Override public void quebrar(Cena c) {
        // Sparks fall back to the centre when the model has no faixa piece.
        Vec3 embaixo = c.meio;
        for (Solido s : c.modelo.pecas()) {
            switch (s.nome) {
                case "painel" -> {
                    // Layer 0 is the front that carries the image, and layer 1 is the back. Both
                    // are fed from the same split at 0.30.
                    Solido[] camada = c.camadas(s, 0.30f); // frente com a imagem | fundo
                    for (Solido k : c.cacos(camada[0], 0.34f, 54)) { // cacos da frente levam a imagem
                        c.comImagem(c.solta(k.beirada(2, true))
                                        .para(c.frente, 0.012f, 0.055f).sobe(-0.010f, 0.040f).espalha(0.012f)
                                        .gira(0.16f)
                                        .atraso(c.onda(c.lugar(k), 1.2f, 6))
                                        .quica(1, 0.20f)
                                        .vida(20, 30),
                                k);
                    }
                    // Same wave parameters (1.2, 6) as the front, plus 3 ticks, so each back shard
                    // follows the front shard near it.
                    for (Solido k : c.cacos(camada[1], 0.70f, 8)) { // fundo em cacos maiores
                        c.solta(k).para(c.frente, 0.005f, 0.020f).sobe(-0.010f, 0.020f).gira(0.07f)
                                .atraso(3 + c.onda(c.lugar(k), 1.2f, 6)) // acompanha a onda da frente
                                .quica(1, 0.20f)
                                .vida(22, 32);
                    }
                }
                case "faixa", "borda_cima", "borda_esq", "borda_dir" -> {
                    // faixa e bordas partem-se em barras, seguindo a mesma onda
                    if (s.nome.equals("faixa")) embaixo = c.lugar(s);
                    for (Solido k : c.barras(s, 0.60f)) {
                        c.solta(k).para(c.frente, 0.02f, 0.06f).sobe(0.0f, 0.05f)
                                .gira(0.14f).atraso(2 + c.onda(c.lugar(k), 1.0f, 5))
                                .quica(2, 0.30f).vida(24, 34);
                    }
                }
                // A fixed 5-tick delay, longer than the panel's back shards start with, so the
                // stand goes last.
                case "suporte" -> // o suporte solta-se por último
                        c.solta(s).sobe(0.010f, 0.040f).gira(0.06f).atraso(5).vida(24, 32);
                default -> Roteiros.miuda(c, s);
            }
        }
        // Runs after the loop, so embaixo already holds the faixa position if there is one.
        if (c.ligado) c.faiscas(embaixo, 12, 0.15f);
    }
}
