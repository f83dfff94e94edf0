package dev.braberix.client.gui.player;

import dev.braberix.CBSons;
import dev.braberix.block.ScreenBlockEntity;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A base dos Ajustes de estilo retrô: o aviso, a dica e o som que as telas
 * compartilham ficam AQUI.
 */
public abstract class AjustesRetro extends AjustesProprios {

	/** A altura da tarja do aviso. */
	int avisoY() { return 4; }
	/** Quando verdadeiro, o aviso não é desenhado aqui. */
	boolean avisoNaTela() { return false; }

	AjustesRetro(ScreenBlockEntity be, int permissions, boolean viaRemote,
			@Nullable Screen parent, int w, int h) {
		super(be, permissions, viaRemote, parent, w, h);
	}

	/** "braberix.retro.<chave>" traduzida. */
	static String t(String chave, Object... args) {
		return Component.m_237110_("braberix.retro." + chave, args).getString();
	}

	// ---------------------------------------------------------------------
	// O aviso e a dica
	// ---------------------------------------------------------------------

	@Override
	void desenharAviso(GuiGraphics g, Component aviso, boolean ok, long desde) {
		// Screens that draw the notice themselves turn this off.
		if (avisoNaTela()) return;
		Font f = this.f_96547_;
		// Leaves 20 px each side of the scaled width. The strip adds 10 px of padding to the text.
		String texto = Retro.cortar(f, aviso.getString(), escala.W - 40);
		int tw = f.m_92895_(texto) + 10;
		int x = (escala.W - tw) / 2;
		g.m_280509_(x + 1, avisoY() + 2, x + tw + 1, avisoY() + 13, 0x60000000);
		Retro.etiqueta(g, f, x, avisoY(), texto, ok ? 0xFF141416 : 0xFFAA2822, tw);
	}

	/** A dica junto ao cursor, desenhada por cima do resto. */
	@Override
	void desenharDica(GuiGraphics g, String texto) {
		Font f = this.f_96547_;
		int tw = f.m_92895_(texto) + 8;
		// Keeps the tip 2 px inside both screen edges, centred on the cursor when room allows.
		int tx = Math.max(2, Math.min(escala.W - tw - 2, mouseX - tw / 2));
		// Flips above the cursor when the tip would come within 14 px of the bottom.
		int ty = mouseY + 14 > escala.H - 14 ? mouseY - 15 : mouseY + 12;
		g.m_280168_().m_85836_();
		// Raised to z 400 between push and pop so the tip covers everything drawn earlier.
		g.m_280168_().m_252880_(0, 0, 400);
		g.m_280509_(tx + 1, ty + 1, tx + tw + 1, ty + 13, 0x60000000);
		Retro.caixa(g, tx, ty, tx + tw, ty + 12, 0xFFF0E8D0, 0xFFFFFAE8, 0xFFC6BA9C);
		Retro.texto(g, f, texto, tx + 4, ty + 2, 0xFF342212);
		g.m_280168_().m_85849_();
	}

	@Override
	void som(String zona) {
		Retro.som(CBSons.RADIO_VOLUME.get(), 0.45f);
	}
}
