/*
 * Breaks the stand model apart by part name: the plate launches forward and the foot backward,
 * both bouncing three times, while the base's bars leave one tick late.
 */
package dev.braberix.client.render.quebra;

/** Suporte: placa, pé e base. */
final class QuebraSuporte implements Roteiros.Roteiro {
    @Override public void quebrar(Cena c) {
        for (Solido s : c.modelo.pecas()) {
            switch (s.nome) {
                case "placa" -> c.solta(s).para(c.frente, 0.04f, 0.08f).sobe(0.08f, 0.13f)
                        .gira(0.25f).quica(3, 0.40f).vida(24, 32);
                case "pe" -> c.solta(s).para(c.tras, 0.04f, 0.08f).sobe(0.06f, 0.11f)
                        .gira(0.30f).quica(3, 0.40f).vida(24, 32);
                case "base" -> { // a base parte-se em barras
                    for (Solido k : c.barras(s, 0.35f)) {
                        c.solta(k).fora(c.meio, 0.04f).sobe(0.04f, 0.09f).gira(0.18f)
                                .atraso(1).quica(2, 0.40f).vida(24, 32);
                    }
                }
                // Any other part name lands here, so every piece is still released, with a generic
                // outward scatter from the middle.
                default -> c.solta(s).fora(c.meio, 0.05f).sobe(0.06f, 0.12f)
                        .espalha(0.03f).gira(0.40f).quica(3, 0.40f).vida(20, 28);
            }
        }
    }
}
