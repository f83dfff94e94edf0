package dev.braberix.client.render.quebra;

/**
 * Caixa de som: o <b>corpo</b> estala em naquinhos e faísca se a caixa estiver ligada; a
 * <b>grade</b> da frente solta-se em barras; os <b>pés</b> assentam.
 */
final class QuebraCaixa implements Roteiros.Roteiro {

    @Override public void quebrar(Cena c) {
        for (Solido s : c.modelo.pecas()) {
            if (s.nome.startsWith("pe_")) { // os pés assentam um pouco depois
                c.solta(s).fora(c.meio, 0.05f).sobe(0.02f, 0.07f).gira(0.40f).atraso(2).vida(18, 26);
                continue;
            }
            switch (s.nome) {
                case "corpo" -> { // estala em naquinhos
                    for (Solido k : c.nacos(s, 0.20f, 14)) {
                        c.solta(k).fora(c.meio, 0.07f).sobe(0.05f, 0.13f).gira(0.30f)
                                .atraso(c.r.m_188503_(2)).quica(2, 0.25f).vida(22, 32);
                    }
                    if (c.ligado) c.faiscas(c.lugar(s), 8, 0.14f); // ligada, o corpo faísca
                }
                case "grade" -> { // a grade solta-se para a frente em barras
                    for (Solido k : c.barras(s, 0.30f)) {
                        c.solta(k).para(c.frente, 0.05f, 0.12f).sobe(0.04f, 0.10f).gira(0.35f)
                                .quica(2, 0.30f).vida(18, 28);
                    }
                }
                default -> Roteiros.miuda(c, s);
            }
        }
    }
}
