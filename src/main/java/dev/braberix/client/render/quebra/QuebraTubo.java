package dev.braberix.client.render.quebra;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * TV de tubo: o <b>vidro estilhaça</b> em cacos que levam a imagem (e risca, se ligada);
 * máscara, beiradas e painel partem-se em barras; o <b>corpo</b> estala; o <b>tubo</b> sai
 * por trás; as <b>antenas</b> e pontas saltam; os pés assentam e os dois botões quicam.
 */
final class QuebraTubo implements Roteiros.Roteiro {

    /** Botões (centro X,Y na frente; raio; profundidade). */
    private static final float[][] BOTOES = {{3.25f, 11.75f, 1.0f, 0.75f}, {3.25f, 9.25f, 0.75f, 0.5f}};
    /** Face do painel de controle. */
    private static final float PAINEL_Z = 3.25f;

    /** Botões do painel de controle. */
    private static List<Solido> botoes() {
        List<Solido> out = new ArrayList<>(2);
        for (float[] b : BOTOES) {
            // Each BOTOES row is {centre x, centre y, radius, depth}. Example: the first spans x
            // 2.25..4.25, y 10.75..12.75, z 2.5..3.25.
            float cx = b[0], cy = b[1], r = b[2];
            out.add(Solido.caixa("botao",
                    cx - r, cy - r, PAINEL_Z - b[3],
                    cx + r, cy + r, PAINEL_Z,
                    Modelo.folha("tubo_partes"), 2,
                    new float[] {0, 0, 4, 4}, new float[] {4, 0, 8, 1}));
        }
        return out;
    }

    /** Peças do modelo mais os botões. */
    @Override
    public List<Solido> pecas(Cena c) {
        // Copies the model's parts first, so adding the buttons never modifies the model's list.
        List<Solido> todas = new ArrayList<>(c.modelo.pecas());
        todas.addAll(botoes());
        return todas;
    }

    @Override public void quebrar(Cena c) {
        Solido vidro = c.modelo.peca("vidro");
        // Without a vidro piece, the bars, glass and sparks all spread from the model centre.
        Vec3 tela = vidro != null ? c.lugar(vidro) : c.meio;

        for (Solido s : c.modelo.pecas()) {
            String n = s.nome;
            // Prefix checks run before the switch and in this order. An antena_ or ponta_ name
            // never reaches the mascara_/beira_/painel_ branch.
            if (n.startsWith("antena_") || n.startsWith("ponta_")) {
                // Only antena_esq, antena_dir and the ponta_ pieces are rods. They jump higher and
                // spin faster than other antena_ pieces.
                boolean vareta = n.equals("antena_esq") || n.equals("antena_dir") || n.startsWith("ponta_");
                c.solta(s).sobe(vareta ? 0.20f : 0.10f, vareta ? 0.30f : 0.16f).espalha(0.05f)
                        .gira(vareta ? 0.50f : 0.30f).quica(2, 0.40f).vida(26, 36);
                continue;
            }
            if (n.startsWith("mascara_") || n.startsWith("beira_") || n.startsWith("painel_")) {
                // máscara, beiradas e painel partem-se em barras a partir da tela
                for (Solido k : c.barras(s, 0.40f)) {
                    // The bars spread away from the screen, not from the model centre.
                    c.solta(k).fora(tela, 0.07f).para(c.frente, 0.02f, 0.08f).sobe(0.04f, 0.12f)
                            .gira(0.30f).atraso(1 + c.r.m_188503_(2)).quica(2, 0.30f).vida(20, 30);
                }
                continue;
            }
            if (n.startsWith("pe_")) {
                // The feet settle 3 ticks late, after the pieces above them.
                c.solta(s).fora(c.meio, 0.05f).sobe(0.02f, 0.07f).gira(0.40f).atraso(3).vida(18, 26);
                continue;
            }
            switch (n) {
                case "vidro" -> { // estilhaços de vidro
                    for (Solido k : c.cacos(s, 0.12f, 24)) {
                        c.comImagem(c.solta(k).para(c.frente, 0.10f, 0.24f).fora(tela, 0.06f)
                                        .sobe(0.02f, 0.14f).gira(0.60f).quica(2, 0.30f).vida(16, 26),
                                k); // cada caco carrega a imagem que mostrava
                    }
                    // The streak is drawn only while the set is on.
                    if (c.ligado) c.risco(s);
                }
                case "corpo" -> { // o gabinete estala
                    for (Solido k : c.nacos(s, 0.23f, 14)) {
                        c.solta(k).fora(c.meio, 0.07f).sobe(0.04f, 0.13f).gira(0.22f)
                                .atraso(2).quica(2, 0.25f).vida(22, 32);
                    }
                }
                case "tubo", "tubo_tampa" -> { // o tubo sai por trás
                    c.solta(s).para(c.tras, 0.08f, 0.14f).sobe(0.03f, 0.08f).gira(0.25f)
                            .atraso(1).quica(2, 0.30f).vida(22, 30);
                }
                case "video" -> {
                    // Six coarse chunks with a late start (4 ticks), so they fall after the glass.
                    for (Solido k : c.nacos(s, 0.32f, 6)) {
                        c.solta(k).sobe(0.01f, 0.05f).espalha(0.03f).gira(0.08f)
                                .atraso(4).quica(1, 0.20f).vida(22, 30);
                    }
                }
                default -> Roteiros.miuda(c, s);
            }
        }
        // os botões saltam para a frente e quicam
        for (Solido b : botoes()) {
            c.solta(b).para(c.frente, 0.10f, 0.16f).sobe(0.10f, 0.16f).gira(0.60f).quica(3, 0.50f).vida(22, 30);
        }
        // Sparks come from the screen position, or from the centre when there is no vidro.
        if (c.ligado) c.faiscas(tela, 18, 0.20f);
    }
}
