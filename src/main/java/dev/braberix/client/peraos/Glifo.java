package dev.braberix.client.peraos;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.braberix.BrabeRix;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Pictogramas da interface. A textura {@code textures/peraos/glifos.png} é uma tira de
 * 9·N×9 px, um glifo de 9×9 por constante, na ordem do enum; a cor é dada na hora de desenhar.
 */
public enum Glifo {
    PLAY, PAUSA, PROXIMO, ANTERIOR, VOLTAR, SEGUIR, BUSCA, MAIS, FECHAR,
    TV, CAIXA, RADIO, LIGAR, VOLUME, MUDO, CHECK, TRANSMITIR,
    FILA, PASTA, SOL, LUA, CHUVA, TELA_CHEIA, USB, LIXO, REPETIR, ALEATORIO,
    CORACAO, MUSICA,
    FOTO, ENGRENAGEM, RELOGIO, BAIXO, SAIR_TELA_CHEIA,
    PROJETOR, TUBO, MONITOR, COLAR, VIRAR, EJETAR, PESSOA, AVISO;

    public static final ResourceLocation TIRA =
            BrabeRix.id("textures/peraos/glifos.png");
    /**
     * The strip width is 9 × TOTAL px. A new constant needs a new 9 px cell in the texture, placed
     * at the same position as in the enum.
     */
    private static final int TOTAL = values().length;

    /** Glifo {@code 9k}×{@code 9k} em (x,y), tingido {@code argb} (branco = cor da tira). */
    public void desenhar(Tela t, float x, float y, float k, int argb) {
        GuiGraphics g = t.g();
        g.m_280262_();
        // ARGB is unpacked into an RGBA tint. Alpha uses >>> so a top bit of 1 gives 255 and not a
        // negative value.
        g.m_280246_((argb >> 16 & 0xFF) / 255f, (argb >> 8 & 0xFF) / 255f, (argb & 0xFF) / 255f, (argb >>> 24) / 255f);
        RenderSystem.enableBlend();
        t.imgParte(TIRA, x, y, 9 * k, 9 * k, ordinal() * 9, 0, 9, 9, 9 * TOTAL, 9);
        // The tint is reset to opaque white so the draws that follow are not coloured.
        g.m_280262_();
        g.m_280246_(1f, 1f, 1f, 1f);
    }

    public void desenhar(Tela t, float x, float y, int argb) {
        desenhar(t, x, y, 1f, argb);
    }

    /** O mesmo glifo direto no {@link GuiGraphics}, com translação e escala próprias no pose
     *  stack. */
    public void desenhar(GuiGraphics g, float x, float y, float k, int argb) {
        g.m_280262_();
        g.m_280246_((argb >> 16 & 0xFF) / 255f, (argb >> 8 & 0xFF) / 255f, (argb & 0xFF) / 255f, (argb >>> 24) / 255f);
        RenderSystem.enableBlend();
        // This push is matched by the pop below, so the translate and scale apply only to this
        // glyph.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        g.m_280168_().m_85841_(k, k, 1f);
        // The source column is ordinal × 9. For example TV, ordinal 9, starts at u = 81.
        g.m_280163_(TIRA, 0, 0, ordinal() * 9, 0f, 9, 9, 9 * TOTAL, 9);
        g.m_280168_().m_85849_();
        g.m_280262_();
        g.m_280246_(1f, 1f, 1f, 1f);
    }
}
