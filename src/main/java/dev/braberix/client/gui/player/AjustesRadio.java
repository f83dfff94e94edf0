package dev.braberix.client.gui.player;

import dev.braberix.CBSons;
import dev.braberix.BrabeRix;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.channel.Channel;
import dev.braberix.client.gui.Draw;
import dev.braberix.screen.AccessMode;
import dev.braberix.screen.AudioMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * O Ajustes da RÁDIO, em resolução nativa 428 × 254.
 *
 * Três partes: o Som (mudo, alcance num botão giratório, área e saída),
 * quem mexe no aparelho (dono, modo de acesso e amigos) e a Antena (lista
 * de canais, criação, saída, modo e remoção do canal atual).
 */
public final class AjustesRadio extends AjustesRetro {

	private static final ResourceLocation FUNDO =
			BrabeRix.id("textures/gui/retro/radio_ajustes.png");
	private static final int W = 428;
	private static final int H = 254;

	/** O botão do alcance, na armação do Som (pixels da imagem). */
	private static final int ALCANCE_X = 46;
	private static final int ALCANCE_Y = 132;
	private static final int ALCANCE_R = 12;

	/** O alcance mínimo e o máximo. */
	private static final int ALCANCE_MIN = 2;
	private static final int ALCANCE_MAX = 96;

	private static final int CINZA = 0xFF96969C;

	private boolean girandoAlcance;
	/** A rolagem das listas de amigos e de canais. */
	private int rolaAmigos;
	private int rolaCanais;

	/**
	 * -1 means not yet placed; para jumps straight to the target on the first frame.
	 */
	private float mudoPos = -1f;
	private float areaPos = -1f;
	private float saidaPos = -1f;
	private float modoPos = -1f;
	private long ultimoQuadro;

	public AjustesRadio(ScreenBlockEntity be, int permissions, boolean viaRemote, @Nullable Screen parent) {
		super(be, permissions, viaRemote, parent, W, H);
	}

	@Override
	AjustesRetro outra() {
		return new AjustesRadio(be, permissions, viaRemote, parent);
	}

	// Aproxima a posição do alvo a cada quadro; negativa salta direto.
	private static float para(float de, float alvo, float dt) {
		// A negative position marks the first frame, so the cursor appears at its target without
		// sliding in from zero.
		if (de < 0) return alvo;
		// Eases a fraction of the remaining gap each frame. At dt 0.016 it covers about 29% of the
		// gap. The factor is capped at 1 so a long frame never overshoots.
		return de + (alvo - de) * Math.min(1f, dt * 18f);
	}

	// ---------------------------------------------------------------------
	// O Desenho
	// ---------------------------------------------------------------------

	@Override
	void desenhar(GuiGraphics g) {
		Font f = this.f_96547_;
		long agora = System.currentTimeMillis();
		// dt is 0 on the first frame and at most 0.1 s, so a stall gives one bounded step instead
		// of a huge one.
		float dt = ultimoQuadro == 0 ? 0 : Math.min(0.1f, (agora - ultimoQuadro) / 1000f);
		ultimoQuadro = agora;

		// Uma sombra na caixa, e o fundo da rádio
		g.m_280509_(4, 6, 4 + W, 6 + H, 0x66000000);
		g.m_280163_(FUNDO, 0, 0, 0, 0, W, H, W, H);

		// A etiqueta: marca, modelo, nome e a dica de voltar
		Retro.texto(g, f, t("aj.marca"), 26, 17, 0xFF342212);
		Retro.texto(g, f, t("aj.modelo"), 26 + 4 + f.m_92895_(t("aj.marca")), 17, 0xFF6E685C);
		Retro.texto(g, f, t("aj.nome"), 26, 27, 0xFF6E685C);
		Retro.texto(g, f, Retro.cortar(f, be.displayName().getString(), 190 - f.m_92895_(t("aj.nome"))),
				26 + 4 + f.m_92895_(t("aj.nome")), 27, 0xFF28366F);
		Retro.texto(g, f, Retro.cortar(f, t("aj.voltar"), 196), 26, 37, 0xFF6E685C);

		// BOTÃO VIRAR, no canto da etiqueta
		float av = zona("virar", 362, 44, 412, 55,
				this::m_7379_, null, true);
		if (av > 0.01f) g.m_280509_(363, 45, 411, 54, Draw.alpha(-1, 0.25f * av));
		Retro.centro(g, f, t("aj.virar"), 387, 46, 0xFF342212);

		som(g, f, dt);
		quemMexe(g, f, dt);
		antena(g, f);
	}

	// o Som principal ------------------------------------------------------

	private void som(GuiGraphics g, Font f, float dt) {
		boolean edit = canEdit;
		Retro.centro(g, f, t("aj.som"), 83, 65, 0xFF342212);

		// O mudo
		Retro.texto(g, f, t("aj.mudo"), 24, 82, draft.muted ? 0xFFCEC2A8 : 0xFF96969C);
		Retro.peca(g, 124, 75, draft.muted ? Retro.ALAVANCA_ON : Retro.ALAVANCA_OFF);
		zona("mudo", 20, 76, 146, 97,
				() -> {
					draft.muted = !draft.muted;
					mudou();
				}, Component.m_237115_("braberix.gui.mute"), edit);

		final boolean area = draft.zone.custom;

		// O BOTÃO GIRATÓRIO do alcance: mínimo a -135°, máximo a +135°. O
		// ponteiro mostra o alcance atual.
		Retro.texto(g, f, t("aj.ouve"), 24, 104, 0xFFCEC2A8);
		// Maps the range to 0..1. For example, 49 gives (49-2)/94 = 0.5, which points straight up.
		// Out-of-range values are clamped at the call below, so the pointer stays within ±135°.
		float parte = (draft.audioRange - ALCANCE_MIN) / (float) (ALCANCE_MAX - ALCANCE_MIN);
		// The hover radius of R+3 = 15 px matches the click radius in apertou.
		boolean perto = Math.hypot(mouseX - ALCANCE_X, mouseY - ALCANCE_Y) <= ALCANCE_R + 3d;
		Retro.botao(g, ALCANCE_X, ALCANCE_Y, ALCANCE_R, -135f + 270f * Math.max(0, Math.min(1, parte)),
				hover("alcance").to(!area && edit && (perto || girandoAlcance) ? 1 : 0));
		// Greys over the knob while the sound follows the drawn area.
		if (area) g.m_280509_(30, 116, 63, 149, 0x99282A30);
		Retro.etiqueta(g, f, 70, 126,
				area ? t("aj.na_area") : t("aj.blocos", draft.audioRange),
				area ? 0xFF141416 : 0xFFAA2822, 0);

		// Onde o som sai: em volta ou numa área
		Retro.texto(g, f, t("aj.onde"), 24, 151, 0xFFCEC2A8);
		areaPos = para(areaPos, area ? 1 : 0, dt);
		Retro.cursor(g, 24, 162, areaPos, 12);
		Retro.texto(g, f, Retro.cortar(f, t(area ? "aj.numa_area" : "aj.em_volta"), 92), 52, 162, CINZA);
		zona("onde", 20, 149, 146, 171,
				() -> areaDesenhada(!draft.zone.custom),
				Component.m_237115_(area ? "braberix.zone.mode_area_tip" : "braberix.zone.mode_range_tip"), edit);
		// O botão que abre o desenho da área
		float ad = zona("desenhar", 24, 174, 142, 188, this::abrirArea,
				Component.m_237115_("braberix.settings.zone_edit_tip"), true);
		if (ad > 0.01f) g.m_280509_(25, 175, 141, 187, Draw.alpha(-1, 0.25f * ad));
		Retro.centro(g, f, t("aj.desenhar"), 83, 177, 0xFF342212);

		// A saída
		boolean estereo = draft.audioMode == AudioMode.ESTEREO;
		Retro.texto(g, f, t("aj.saida"), 24, 196, 0xFFCEC2A8);
		saidaPos = para(saidaPos, estereo ? 1 : 0, dt);
		Retro.cursor(g, 24, 208, saidaPos, 12);
		Retro.texto(g, f, t(estereo ? "aj.estereo" : "aj.s3d"), 52, 208, 0xFFCEC2A8);
		int ly = 219;
		for (var linha : f.m_92923_(Component.m_237115_(
				estereo ? "braberix.retro.aj.estereo_desc" : "braberix.retro.aj.s3d_desc"), 160)) {
			// Lines start at 219 and step by 7, so at most two lines (219, 226) are drawn before
			// the cutoff.
			if (ly > 228) break;
			Draw.text(g, f, linha, 24, ly, CINZA, 0.75f);
			ly += 7;
		}
		// Clicar alterna entre estéreo e espacial
		zona("saida", 20, 194, 146, 217, () -> {
			// Any mode other than ESTEREO switches to ESTEREO; ESTEREO switches to ESPACIAL.
			draft.audioMode = draft.audioMode == AudioMode.ESTEREO ? AudioMode.ESPACIAL : AudioMode.ESTEREO;
			mudou();
		}, null, edit);
	}

	// quem mexe ------------------------------------------------------------

	private void quemMexe(GuiGraphics g, Font f, float dt) {
		Retro.centro(g, f, t("aj.quem"), 223, 65, 0xFF342212);

		// O dono
		Retro.texto(g, f, t("aj.dono"), 166, 80, 0xFFCEC2A8);
		String dono = be.access().ownerName.isEmpty() ? "—" : be.access().ownerName;
		Retro.centro(g, f, Retro.cortar(f, dono, 76), 238, 79, 0xFF342212);

		// The ordinal picks the row and the cursor, so the nomes and dicas order must follow the
		// AccessMode declaration order.
		int modo = be.access().mode.ordinal();
		String[] nomes = {t("aj.todos"), t("aj.so_tocar"), t("aj.so_dono")};
		String[] dicas = {"braberix.retro.aj.todos_dica", "braberix.retro.aj.so_tocar_dica",
				"braberix.retro.aj.so_dono_dica"};
		for (int i = 0; i < 3; i++) {
			int y = 98 + i * 11;
			final int idx = i;
			float destaque = zona("modo_" + i, 162, y - 1, 276, y + 10,
					() -> modoDeAcesso(idx), Component.m_237115_(dicas[i]), canManage);
			Retro.texto(g, f, nomes[i], 166, y,
					i == modo ? 0xFFCEC2A8 : Draw.mix(CINZA, 0xFFCEC2A8, 0.6f * destaque));
		}
		modoPos = para(modoPos, modo, dt);
		// Rows sit at 98 + i*11. The cursor is drawn one pixel higher, so it frames the selected
		// row.
		int cy = 97 + Math.round(modoPos * 11);
		Retro.caixa(g, 265, cy, 271, cy + 10, 0xFFCBCDD3, 0xFFF6F7FA, 0xFF7A7E86);

		// O posto dos AMIGOS: nome + xis cada um, campo para acrescentar
		Retro.texto(g, f, t("aj.podem"), 171, 140, 0xFF342212);
		// Copied into a list so rows can be addressed by index. The order is the map's iteration
		// order.
		List<Map.Entry<UUID, String>> amigos = new ArrayList<>(be.access().trusted.entrySet());
		final int CAB = 4;
		// Clamps the scroll so the last page still fills 4 rows. For example, 6 friends allow an
		// offset of 0..2; an empty list forces 0.
		rolaAmigos = Math.max(0, Math.min(Math.max(0, amigos.size() - CAB), rolaAmigos));
		if (amigos.isEmpty()) {
			Retro.texto(g, f, t("aj.ninguem"), 173, 151, 0xFF9A9486);
		}
		for (int i = 0; i < CAB && i + rolaAmigos < amigos.size(); i++) {
			var entrada = amigos.get(i + rolaAmigos);
			int y = 151 + i * 12;
			Retro.texto(g, f, Retro.cortar(f, entrada.getValue(), 90), 173, y, 0xFF28366F);
			boolean em = canManage && dentro(mouseX, mouseY, 265, y - 1, 277, y + 9);
			Retro.simbolo(g, 'x', 268, y, em ? 0xFF961E1A : 0xFF6E685C);
			final UUID id = entrada.getKey();
			// The zone id is tied to the row slot, not to the friend. The UUID captured here
			// decides whom tirarAmigo removes.
			zone("tirar_" + i, 265, y - 1, 12, 10,
					() -> tirarAmigo(id), Component.m_237115_("braberix.gui.remove"), canManage);
		}
		if (amigos.size() > CAB) {
			// Counts every friend beyond the first 4, whatever the scroll offset.
			Draw.text(g, f, t("aj.mais", amigos.size() - CAB),
					173, 199, 0xFF6E685C, 0.75f, false);
		}
		// Um traço diagonal ao lado do campo, e o +
		for (int i = 0; i < 6; i++)
			g.m_280509_(171 + i, 218 - i, 173 + i, 219 - i, 0xFF6E685C);
		campoDeTexto(g, this.campoAmigo, 181, 212, 82,
				t("aj.amigo_dica"), 0xFF28366F, 0xFF9A9486);
		// The + only works with a non-blank name in the field.
		boolean pode = canManage && !this.campoAmigo.m_94155_().isBlank();
		boolean emMais = pode && dentro(mouseX, mouseY, 265, 210, 277, 221);
		Retro.simbolo(g, '+', 268, 212, emMais ? 0xFF961E1A : pode ? 0xFF342212 : 0xFF9A9486);
		zone("por_amigo", 265, 210, 12, 11,
				this::porAmigo, Component.m_237115_("braberix.gui.add"), pode);

	}

	// a Antena -------------------------------------------------------------

	private void antena(GuiGraphics g, Font f) {
		Channel cur = canal();
		boolean sintonizado = !be.channelId().isEmpty();
		// Zapping while tuned needs control permission; with no channel it needs edit permission.
		boolean zapOk = sintonizado ? this.canControl : this.canEdit;

		Retro.centro(g, f, t("aj.antena"), 354, 65, 0xFF342212);

		// O canal + os botões de troca
		Retro.texto(g, f, t("aj.canal"), 304, 80, 0xFFCEC2A8);
		float zp = zona("zap_prev", 350, 78, 361, 89,
				() -> zap(-1), Component.m_237115_("braberix.gui.zap_prev"), zapOk);
		if (zp > 0.01f) g.m_280509_(351, 79, 360, 88, Draw.alpha(-1, 0.3f * zp));
		float zn = zona("zap_next", 364, 78, 375, 89,
				() -> zap(1), Component.m_237115_("braberix.gui.zap_next"), zapOk);
		if (zn > 0.01f) g.m_280509_(365, 79, 374, 88, Draw.alpha(-1, 0.3f * zn));
		if (sintonizado) Retro.peca(g, 396, 81, Retro.LUZ_VERDE);

		// A lista de canais (rolar passa)
		List<Channel> lista = canais();
		final int CAB = 4;
		// Same clamp as the friends list: the offset stays within 0..size-4.
		rolaCanais = Math.max(0, Math.min(Math.max(0, lista.size() - CAB), rolaCanais));
		if (lista.isEmpty()) {
			// Sem canais, mostra o texto de ajuda
			int ly = 100;
			for (var linha : f.m_92923_(Component.m_237115_(
					"braberix.gui.channel.list_empty"), 100)) {
				// Lines go from 100 in steps of 10, so at most five help lines fit above 144.
				if (ly > 144) break;
				g.m_280649_(f, linha, 304, ly, 0xFF96969C, false);
				ly += 10;
			}
		}
		for (int i = 0; i < CAB && i + rolaCanais < lista.size(); i++) {
			Channel canal = lista.get(i + rolaCanais);
			boolean este = canal.id.equals(be.channelId());
			int y = 94 + i * 15;
			String id = canal.id;
			float destaque = zona("canal_" + i, 304, y, 404, y + 13, () -> {
				// Clicking the channel already tuned does nothing.
				if (!este) sintonizar(id);
			}, null, canEdit);
			Retro.caixa(g, 304, y, 404, y + 13,
					este ? 0xFFFAD696 : Draw.mix(0xFFF0E8D0, 0xFFFFFFFF, 0.5f * destaque),
					0xFFFFFAE8, 0xFFC6BA9C);
			// Width for the name is reduced by the item count's width, so the two never overlap.
			String itens = String.valueOf(canal.program.size());
			Retro.texto(g, f, Retro.cortar(f, canal.name, 84 - f.m_92895_(itens)),
					308, y + 3, este ? 0xFF342212 : 0xFF28366F);
			// Unselected rows push the count 5 px right into the space the red tuned mark takes on
			// the selected row.
			Retro.direita(g, f, itens, 396 + (este ? 0 : 5), y + 3, 0xFF6E685C);
			// Marca o canal sintonizado
			if (este) g.m_280509_(398, y + 2, 400, y + 11, 0xFFD6463C);
		}

		// A criação de canal novo
		campoDeTexto(g, this.campoCanal, 308, 160, 92,
				t("aj.canal_dica"), 0xFF28366F, 0xFF9A9486);
		botao(g, f, "criar", 304, 174, 404, 187, t("aj.criar"), this::criarCanal,
				this.canEdit && !this.campoCanal.m_94155_().isBlank(), null);

		// Sair do canal (só com a antena sintonizada)
		botao(g, f, "sair", 304, 191, 404, 204, t("aj.sair"), this::sairDoCanal,
				sintonizado && this.canEdit, null);

		// O modo de acesso do canal atual, só para quem manda nele
		boolean manda = mandaNoCanal(cur);
		// With no current channel, the label shows a dash.
		String modo = cur == null ? t("aj.mexe", "—")
				: t("aj.mexe", t(switch (cur.mode) {
					case PUBLICO -> "aj.todos";
					case SO_CONTROLE -> "aj.so_tocar";
					case PRIVADO -> "aj.so_dono";
				}));
		botao(g, f, "modo_canal", 304, 208, 404, 221, modo,
				() -> modoDoCanal(cur, (cur.mode.ordinal() + 1) % AccessMode.values().length), manda,
				Component.m_237115_("braberix.retro.aj.mexe_dica"));

		// Apagar o canal, com confirmação
		if (manda) {
			// While the clock is before apagarArmadoAte, the label asks for confirmation instead
			// of offering deletion.
			boolean armado = System.currentTimeMillis() < this.apagarArmadoAte;
			String texto = t(armado ? "certeza" : "aj.apagar");
			int tw = f.m_92895_(texto) + 8;
			// Centred on x 354, the antenna column's centre used by its heading.
			int tx = 354 - tw / 2;
			boolean em = dentro(mouseX, mouseY, tx, 224, tx + tw, 235);
			Retro.etiqueta(g, f, tx, 224, texto, !armado && !em ? 0xFF141416 : 0xFFAA2822, tw);
			// Always enabled here because this block runs only when manda is true.
			zone("apagar", tx, 224, tw, 11, () -> apagarCanal(cur), null, true);
		}
	}

	/** Um botão de texto centrado, que se acende ao passar o cursor. */
	private void botao(GuiGraphics g, Font f, String id, int x0, int y0, int x1, int y1, String nome,
			Runnable acao, boolean pode, @Nullable Component dica) {
		float destaque = zona(id, x0, y0, x1, y1, acao, dica, pode);
		if (destaque > 0.01f) g.m_280509_(x0 + 1, y0 + 1, x1 - 1, y1 - 1, Draw.alpha(-1, 0.25f * destaque));
		Retro.centro(g, f, Retro.cortar(f, nome, x1 - x0 - 6), (x0 + x1) / 2, y0 + 3,
				pode ? 0xFF342212 : Draw.mix(0xFF342212, 0xFFC4A054, 0.55f));
	}

	@Override
	void som(String zona) {
		// The flip button gets its own sound; every other zone plays the volume click.
		if (zona.equals("virar"))
			Retro.som(CBSons.RADIO_PARAR.get(), 0.45f);
		else
			Retro.som(CBSons.RADIO_VOLUME.get(), 0.5f);
	}

	// ---------------------------------------------------------------------
	// O Botão Giratório do alcance
	// ---------------------------------------------------------------------

	@Override
	boolean apertou(double mx, double my, int botao) {
		// Clicar perto do botão começa a girar
		if (this.canEdit && !draft.zone.custom
				&& Math.hypot(mx - ALCANCE_X, my - ALCANCE_Y) <= ALCANCE_R + 3d) {
			// arrastou checks girandoAlcance, so this flag routes later drags to the knob.
			girandoAlcance = true;
			arrastando = true;
			// Applies the angle at the click itself, so a click without a drag still sets the
			// range.
			girar(mx, my);
			Retro.som(CBSons.RADIO_VOLUME.get(), 0.4f);
			return true;
		}
		return false;
	}

	@Override
	boolean arrastou(double mx, double my) {
		if (!girandoAlcance) return false;
		girar(mx, my);
		return true;
	}

	@Override
	public boolean m_6348_(double mx, double my, int botao) {
		// Cleared on every release before delegating, so a later drag elsewhere never turns the
		// knob.
		girandoAlcance = false;
		return super.m_6348_(mx, my, botao);
	}

	/**
	 * Põe o alcance conforme o ângulo do cursor em volta do botão. 135° para
	 * a esquerda é o mínimo, 135° para a direita é o máximo, para cima é o
	 * meio.
	 */
	private void girar(double mx, double my) {
		// Within 3 px of the centre the angle swings wildly, so those positions are ignored.
		if (Math.hypot(mx - ALCANCE_X, my - ALCANCE_Y) < 3d) return;
		// 0° está para cima e cresce para a direita
		double graus = Math.toDegrees(Math.atan2(mx - ALCANCE_X, -(my - ALCANCE_Y)));
		// Angles past ±135° (below the knob) clamp to the ends. For example, straight right (90°)
		// gives 225/270 ≈ 0.83, which maps to 2 + round(78.3) = 80.
		double parte = Math.max(0, Math.min(1, (graus + 135) / 270));
		int alcance = ALCANCE_MIN + (int) Math.round(parte * (ALCANCE_MAX - ALCANCE_MIN));
		// mudou runs only when the rounded range actually changes, not on every mouse move.
		if (alcance != draft.audioRange) {
			draft.audioRange = alcance;
			mudou();
		}
	}

	@Override
	boolean rolou(double mx, double my, double delta) {
		// Rolar sobre o botão muda o alcance de 2 em 2
		if (this.canEdit && !draft.zone.custom
				&& Math.hypot(mx - ALCANCE_X, my - ALCANCE_Y) <= ALCANCE_R + 6d) {
			// Steps of 2, held within 2..96. The knob is checked first, with a wider 18 px radius,
			// so it wins over the lists.
			draft.audioRange = Math.max(ALCANCE_MIN, Math.min(ALCANCE_MAX, draft.audioRange + (delta > 0 ? 2 : -2)));
			mudou();
			return true;
		}
		// Listas: rolar passa a fileira
		if (dentro(mx, my, 166, 136, 280, 230)) {
			// Scrolling up lowers the offset. Overshoot is clamped when the list is next drawn.
			rolaAmigos -= (int) Math.signum(delta);
			return true;
		}
		if (dentro(mx, my, 296, 90, 412, 156)) {
			rolaCanais -= (int) Math.signum(delta);
			return true;
		}
		return false;
	}
}
