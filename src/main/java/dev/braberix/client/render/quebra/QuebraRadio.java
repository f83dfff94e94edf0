package dev.braberix.client.render.quebra;

import java.util.ArrayList;
import java.util.List;

/**
 * Rádio de mesa:
 *
 * <ul>
 *   <li>As <b>beiradas</b> soltam-se em <b>varetas</b>; o <b>dial</b> estilhaça em <b>cacos</b>.</li>
 *   <li>O <b>corpo</b> estala em naquinhos e faísca se o rádio estiver ligado.</li>
 *   <li>Os <b>dois botões</b> e as <b>cinco teclas</b> do seletor saltam; os <b>dois pés</b> assentam.</li>
 * </ul>
 */
final class QuebraRadio implements Roteiros.Roteiro {

    /** Frente do corpo. */
    private static final float FRENTE_Z = 5.25f;
    /** Topo do corpo. */
    private static final float TOPO = 8.75f;

    /** Botões (centro X,Y na frente). */
    private static final float[][] BOTOES = {{5.25f, 4.4f}, {2.75f, 4.4f}};

    /**
     * Each call builds a new pair of boxes from BOTOES, so the list from pecas and the one
     * animated in quebrar are separate lists. Each box is 2r = 1.2 square and 0.5 deep, with its
     * front on FRENTE_Z. Example: the first button spans x 4.65..5.85, y 3.8..5.0, z 4.75..5.25.
     */
    private static List<Solido> botoes() {
        List<Solido> out = new ArrayList<>(2);
        for (float[] b : BOTOES) {
            float cx = b[0], cy = b[1], r = 0.6f;
            out.add(Solido.caixa("botao",
                    cx - r, cy - r, FRENTE_Z - 0.5f,
                    cx + r, cy + r, FRENTE_Z,
                    Modelo.folha("radio_partes"), 2,
                    new float[] {0, 0, 4, 4}, new float[] {4, 0, 8, 1}));
        }
        return out;
    }

    /** Teclas do seletor de faixas, lado a lado da direita para a esquerda. */
    private static List<Solido> teclas() {
        // Y0..Y1 starts just under TOPO (8.75), so each key stands 0.4 above the top of the body.
        final float Y0 = 8.7f, Y1 = 9.15f, Z0 = 6.0f, Z1 = 7.25f;
        final float W = 0.75f, PASSO = 0.83f, X0 = 6.25f;
        List<Solido> out = new ArrayList<>(5);
        for (int i = 0; i < 5; i++) {
            // Key i has its right edge at X0 - i*PASSO and is W wide, leaving a 0.08 gap between
            // keys. Example: i = 4 gives x1 = 2.93, so that key spans 2.18..2.93.
            float x1 = X0 - i * PASSO;
            // Each key takes its own 1.5-wide UV column starting at 8. Example: i = 4 uses
            // 14..15.5.
            out.add(Solido.caixa("tecla",
                    x1 - W, Y0, Z0,
                    x1, Y1, Z1,
                    Modelo.folha("radio_partes"), 1,
                    new float[] {8 + i * 1.5f, 0, 8 + i * 1.5f + 1.5f, 2}, new float[] {4, 1, 8, 2}));
        }
        return out;
    }

    @Override
    public List<Solido> pecas(Cena c) {
        // Copies the model's parts into a new list before adding the buttons and keys, so the
        // model's list is never modified.
        List<Solido> todas = new ArrayList<>(c.modelo.pecas());
        todas.addAll(botoes());
        todas.addAll(teclas());
        return todas;
    }

    @Override public void quebrar(Cena c) {
        for (Solido s : c.modelo.pecas()) {
            // Edge pieces are matched by prefix before the switch, so any number of beira_ pieces
            // break the same way. The continue keeps them out of the switch.
            if (s.nome.startsWith("beira_")) { // beiradas soltam-se em varetas
                for (Solido k : c.barras(s, 0.40f)) {
                    c.solta(k).fora(c.meio, 0.06f).para(c.frente, 0.02f, 0.07f).sobe(0.04f, 0.11f)
                            .gira(0.30f).quica(2, 0.30f).vida(20, 28);
                }
                continue;
            }
            switch (s.nome) {
                case "corpo" -> { // estala em naquinhos
                    for (Solido k : c.nacos(s, 0.20f, 16)) {
                        c.solta(k).fora(c.meio, 0.07f).sobe(0.05f, 0.14f).gira(0.30f)
                                .atraso(c.r.m_188503_(2)).quica(2, 0.25f).vida(22, 32);
                    }
                    // The body only sparks while the radio is on. The chunks break the same way
                    // either way.
                    if (c.ligado) {
                        c.faiscas(c.lugar(s), 8, 0.14f); // ligado, o corpo faísca
                    }
                }
                case "dial" -> { // o mostrador estilhaça em cacos
                    for (Solido k : c.cacos(s, 0.11f, 6)) {
                        c.solta(k).para(c.frente, 0.07f, 0.15f).sobe(0.04f, 0.12f).gira(0.55f)
                                .quica(2, 0.30f).vida(16, 24);
                    }
                }
                case "pe_esq", "pe_dir" -> { // os pés assentam um pouco depois
                    c.solta(s).fora(c.meio, 0.05f).sobe(0.02f, 0.07f).gira(0.40f)
                            .atraso(2).vida(18, 26);
                }
                // Any part not named above still breaks, with the shared default.
                default -> Roteiros.miuda(c, s);
            }
        }
        // os dois botões e as cinco teclas do seletor saltam e quicam
        for (Solido b : botoes()) {
            c.solta(b).para(c.frente, 0.10f, 0.17f).sobe(0.10f, 0.17f).espalha(0.03f)
                    .gira(0.60f).quica(3, 0.50f).vida(22, 30);
        }
        for (Solido t : teclas()) {
            c.solta(t).sobe(0.16f, 0.27f).espalha(0.05f).gira(0.70f).quica(3, 0.50f).vida(22, 30);
        }
    }
}
