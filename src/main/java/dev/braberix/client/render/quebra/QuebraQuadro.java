package dev.braberix.client.render.quebra;

/**
 * Quadro: o <b>painel</b> rente à parede estilhaça em cacos que levam a imagem e escorregam
 * parede abaixo, numa onda a partir do golpe. Ligado, faísca no meio.
 */
final class QuebraQuadro implements Roteiros.Roteiro {

    @Override public void quebrar(Cena c) {
        for (Solido s : c.modelo.pecas()) {
            switch (s.nome) {
                case "painel" -> {
                    // Thin shards that barely leave the wall, so they slide down it rather than fly.
                    for (Solido k : c.cacos(s, 0.25f, 40)) { // cacos levam a imagem
                        c.comImagem(c.solta(k.beirada(2, true))
                                        .para(c.frente, 0.01f, 0.05f).sobe(-0.010f, 0.030f).espalha(0.01f)
                                        .gira(0.20f)
                                        .atraso(c.onda(c.lugar(k), 1.2f, 5))
                                        .quica(1, 0.20f)
                                        .vida(20, 30),
                                k);
                    }
                }
                default -> Roteiros.miuda(c, s);
            }
        }
        if (c.ligado) c.faiscas(c.meio, 6, 0.10f);
    }
}
