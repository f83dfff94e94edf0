/*
 * Provides the drawing and input pieces shared by the modern player skins: the video or what
 * replaces it, the now-playing name and source, the time and volume bars, the shuffle and repeat
 * buttons, the search field, the tabs, the list rows, and a top layer with the import card, the
 * toast and hover tips. comecar() has to run at the start of every frame, because it sets agora
 * and dt. Those two values are read by afundada, mouseParado, the spectrum smoothing and the
 * blinking live dot. Drawing methods such as tempo() and volume() store the geometry of their bars
 * in fields, and parteDoTempo and the mouse handlers later use that geometry to turn a mouse x
 * into a value. Subclasses place the card and the toast through lugarDoCartao and lugarDoAviso,
 * and can override motivo to explain why a zone is disabled.
 */
package dev.braberix.client.gui.player;

import dev.braberix.BrabeRix;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.channel.Channel;
import dev.braberix.client.ClientClock;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.gui.UiTheme;
import dev.braberix.client.library.Recommendations;
import dev.braberix.client.media.ImageCache;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.media.imports.ImportResult;
import dev.braberix.client.media.imports.MusicSource;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.client.render.UsbMenu;
import dev.braberix.client.vlc.VlcEngine;
import dev.braberix.net.C2SChannelOp;
import dev.braberix.net.C2STapeOp;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.RepeatMode;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/**
 * Partes comuns das peles modernas do player: tempo, volume, sugestões,
 * lista, cartão de importação e aviso.
 */
abstract class PeleModerna extends Pele {
	/**
	 * Opaque ARGB colours. TINTA is the dark ink for glyphs drawn on top of a highlight-coloured
	 * fill, and APAGADO marks disabled glyphs.
	 */
	static final int BRANCO = 0xffffffff, CLARO = 0xffd8dae4, FRACO = 0xff9a9ca8,
			APAGADO = 0xff5e6069, TINTA = 0xff10111a;
	/** A batida com que o controle responde ao toque. */
	private static final SoundEvent TECLA =
			SoundEvent.m_262824_(BrabeRix.id("controle.tecla"));

	/**
	 * A Mesa built with the screen, true and the highlight colour. Zones made through m.zona, the
	 * glyph buttons, the bars, the danger colour and the hover tip all go through this one
	 * instance.
	 */
	final Mesa m;

	/** A cor de destaque (aba ativa, barrinhas, botões ligados). */
	final int realce;

	/**
	 * Set when a left click lands on the volume bar and cleared on release. While it is true,
	 * comecar leaves volY alone, and mouseDragged keeps changing the level even when the pointer
	 * leaves the bar.
	 */
	boolean arrastandoVolume;

	/** Hora do quadro atual, último movimento do mouse e última mudança de volume. */
	long agora, mouseMexeuEm = System.currentTimeMillis(), volumeEm;
	/**
	 * Seconds since the previous frame. It is 0 on the first frame and capped at 0.1, so a long
	 * stall moves the spectrum smoothing by at most one tenth of a second.
	 */
	float dt;
	/**
	 * Zero means no frame has been started yet, which is the check comecar uses to give dt the
	 * value 0.
	 */
	private long ultimoQuadro;
	/**
	 * These start at -1, so the first frame records a mouse move unless the pointer happens to sit
	 * at -1,-1.
	 */
	private int mouseAntesX = -1, mouseAntesY = -1;

	/** Onde começa e termina a régua do tempo; refeita a cada desenho em tempo(). */
	int tempoX0 = 100, tempoX1 = 200;

	/** Régua do volume: começo, fim e altura do centro (-100 quando escondida). */
	int volX0, volX1, volY = -100;

	/** Largura da faixa de abas. */
	int abasLarg = 140;

	/**
	 * faixas receives the raw spectrum from the runtime. faixasVistas holds the smoothed values
	 * that are actually drawn. Both have 16 bands.
	 */
	private final float[] faixas = new float[16], faixasVistas = new float[16];
	/**
	 * The id of the zone that was under the mouse last frame, and the time it became that zone.
	 * Together they drive the 450 ms delay before a tip appears.
	 */
	private String dicaDe = "";
	private long dicaDesde;
	/**
	 * When false, porCimaDaImagem skips the volume overlay that appears after a volume change.
	 */
	boolean volumeNaImagem = true;

	/** Mostra sugestões quando não há nada tocando. */
	boolean comRecomendacoes = true;

	/**
	 * Each skin gets its own Mesa, tinted with its highlight colour.
	 */
	PeleModerna(PlayerScreen screen, int w, int h, int realce) {
		super(screen, w, h);
		this.realce = realce;
		this.m = new Mesa(screen, true, realce);
	}

	/**
	 * Prefixes the key. tm("vazio") reads "braberix.mod.vazio".
	 */
	static String tm(String chave, Object... args) {
		// Builds a component from the prefixed key with the given arguments, then returns its
		// plain string.
		return Component.m_237110_("braberix.mod." + chave, args).getString();
	}

	/**
	 * Frame bookkeeping. It must run before anything that reads agora or dt in the same frame.
	 */
	void comecar() {
		agora = System.currentTimeMillis();
		// Example: frames 16 ms apart give dt 0.016. A 500 ms gap is capped at 0.1.
		dt = ultimoQuadro == 0 ? 0 : Math.min(0.1f, (agora - ultimoQuadro) / 1000f);
		ultimoQuadro = agora;
		// Guarda quando o mouse se mexeu por último; a régua do volume só fica
		// ativa enquanto está sendo arrastada.
		if (s.mouseX != mouseAntesX || s.mouseY != mouseAntesY) {
			// Any change of mouse position resets the idle timer that mouseParado reads.
			mouseMexeuEm = agora;
		}
		mouseAntesX = s.mouseX;
		mouseAntesY = s.mouseY;
		// volY is parked off-screen every frame unless a drag is in progress. volume() sets it
		// again if the bar is drawn. If a frame draws no volume bar, the hit box in mouseClicked
		// sits at y -106..-93 and cannot be clicked.
		if (!arrastandoVolume) {
			volY = -100;
		}
	}

	/** O mouse está parado há pelo menos 2,6 s. */
	boolean mouseParado() {
		// Compares frame time with the last move or key press. porCimaDaImagem uses it to hide the
		// play/pause disc while the mouse is idle.
		return agora - mouseMexeuEm >= 2600;
	}

	/** Cor do texto do campo. */
	@Override
	int corDoCampo() {
		return BRANCO;
	}

	/**
	 * Maps a mouse x to a fraction of the time bar, using the ends stored by the last tempo()
	 * call. Before the first draw these are the defaults 100..200.
	 */
	@Override
	float parteDoTempo(double mx) {
		return Mesa.parteNaBarrinha(mx, tempoX0, tempoX1 - tempoX0);
	}

	/** Painel de fundo, o mesmo da Sala. */
	static void painel(GuiGraphics g, int x, int y, int w, int h, float forca) {
		// Delegates, so these skins share Sala's panel look.
		Sala.painel(g, x, y, w, h, forca);
	}

	/** Botão redondo com glifo; devolve o quanto o mouse está sobre ele. */
	float redonda(GuiGraphics g, String id, int cx, int cy, int r, Glifo gl,
			Runnable acao, @Nullable Component dica, boolean pode, boolean ligada, int fundo) {
		// The zone covers cx-r to cx+r+1 on each axis. The hover amount it returns lightens the
		// disc by up to 14% toward white, using the highlight colour as base when the button is on
		// and fundo when it is off.
		float hover = m.zona(id, cx - r, cy - r, cx + r + 1, cy + r + 1, acao, dica, pode);
		Mesa.disco(g, cx, cy, r, ligada ? Draw.mix(realce, BRANCO, 0.14f * hover)
				: Draw.mix(fundo, BRANCO, 0.14f * hover));
		// Glyph colour: APAGADO when disabled, TINTA on the highlight fill when on, and otherwise
		// CLARO blending toward white as hover rises.
		Mesa.glifo(g, gl, cx - 4, cy - 4, !pode ? APAGADO : ligada ? TINTA : Draw.mix(CLARO, BRANCO, hover));
		return hover;
	}

	/** O som de tecla, baixinho. */
	static void som() {
		Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(TECLA, 1f, 0.45f));
	}

	/**
	 * Marca o botão apertado e toca a tecla; cliques nos vãos do painel e no
	 * fundo do cartão não contam.
	 */
	@Override
	void clique(@Nullable String zona) {
		// Ids starting with "painel_" come from vao() in fundoDoPainel, and "card_bg" comes from
		// cartao(). These zones swallow clicks with no sound and no pressed mark.
		if (zona != null && (zona.startsWith("painel_") || zona.equals("card_bg"))) {
			return;
		}
		// A null zone is stored as the empty id. The press time feeds the 150 ms sunk state in
		// afundada.
		apertada = zona == null ? "" : zona;
		apertadaEm = System.currentTimeMillis();
		som();
	}

	private String apertada = "";
	private long apertadaEm;

	boolean afundada(String id) {
		// apertadaEm is wall-clock time, compared against the frame time. A press at 1000 reads as
		// sunk on a frame at 1149 but not at 1150.
		return id.equals(apertada) && agora - apertadaEm < 150;
	}

	/** Desenha o vídeo encaixado na área; false quando não há imagem para mostrar. */
	boolean video(GuiGraphics g, float x, float y, float w, float h, float brilho) {
		// Content is only looked at while the block is on. When it is off, this method returns
		// false and the caller draws semVideo instead.
		ScreenRuntime.Content content = s.be.isOn() ? s.rt.content() : null;
		ScreenRuntime.Status status = s.rt.status();
		// The failure statuses hide the picture even when a texture exists, so semVideo can show
		// the message.
		if (content == null || status == ScreenRuntime.Status.ERROR || status == ScreenRuntime.Status.BLOCKED
				|| status == ScreenRuntime.Status.NO_VLC) {
			return false;
		}
		// The height is clamped to at least 1 to avoid dividing by zero.
		float aspect = (float) content.width() / Math.max(1, content.height());
		// Fit inside the box. For w=200, h=100 and 16:9 content, boxH would be 112.5, which is too
		// tall, so the box becomes 177.8 by 100 and is centred with 11.1 px left and right.
		float boxW = w, boxH = w / aspect;
		if (boxH > h) {
			boxH = h;
			boxW = h * aspect;
		}
		// Brightness is clamped to 0.05..1 and becomes a grey tint. For example, 0.5 gives 128, so
		// the tint is 0xff808080.
		int bri = Math.round(255 * Math.max(0.05f, Math.min(1f, brilho)));
		Draw.texRound(g, content.texture(), x + (w - boxW) / 2, y + (h - boxH) / 2,
				boxW, boxH, 0, 0, 0, 1, 1, 0xff000000 | bri << 16 | bri << 8 | bri);
		return true;
	}

	/**
	 * O que aparece no lugar do vídeo: a capa com as barrinhas, o carregamento,
	 * a falha, as sugestões ou a pera com a dica.
	 */
	void semVideo(GuiGraphics g, Font font, int cx, int livre, int y0, int y1, @Nullable MediaItem cur) {
		// The branches are checked in order: playing or paused with an item shows the cover;
		// loading shows a spinner; a failure shows its message; anything else tries the suggestion
		// grid and falls back to the pear and a hint.
		ScreenRuntime.Status status = s.rt.status();
		boolean falha = status == ScreenRuntime.Status.ERROR || status == ScreenRuntime.Status.BLOCKED
				|| status == ScreenRuntime.Status.NO_VLC;
		boolean tocando = status == ScreenRuntime.Status.PLAYING || status == ScreenRuntime.Status.PAUSED;
		int cy = (y0 + y1) / 2;
		if (tocando && cur != null) {
			capa(g, cx, y0 + 6, y1 - 4, cur);
		} else if (status == ScreenRuntime.Status.LOADING) {
			Mesa.esperando(g, cx, cy - 6, BRANCO);
			float baixou = s.rt.downloadProgress();
			// A negative progress means the size is unknown, so only the spinner shows. A progress
			// of 0.374 is shown as "37%".
			if (baixou >= 0) {
				Mesa.centro(g, font, Math.round(baixou * 100) + "%", cx, cy + 10, CLARO);
			}
		} else if (falha) {
			Mesa.glifo(g, Glifo.AVISO, cx - 4, cy - 24, 0xffffc857);
			// NO_VLC uses the engine's hint key and BLOCKED a fixed key. Any other failure, which
			// is ERROR here, shows the runtime's own message.
			String msg = status == ScreenRuntime.Status.NO_VLC ? Component.m_237115_(VlcEngine.hintKey()).getString()
					: status == ScreenRuntime.Status.BLOCKED ? Component.m_237115_("braberix.status.blocked").getString()
					: s.rt.message();
			int ly = cy - 10;
			// The message wraps at livre-40, and lines stop once the next one would start below
			// y1-12.
			for (FormattedCharSequence linha : font.m_92923_(Component.m_237113_(msg), livre - 40)) {
				if (ly > y1 - 12) {
					break;
				}
				g.m_280649_(font, linha, cx - font.m_92724_(linha) / 2, ly, CLARO, false);
				ly += 10;
			}
		} else if (status == ScreenRuntime.Status.OFF_AIR || !s.canEditQueue() || !comRecomendacoes
				|| !recomendacoes(g, font, cx - livre / 2 + 8, y0 + 4, livre - 16, y1 - y0 - 8)) {
			// Sem sugestões: a pera e a dica de que não há nada tocando.
			boolean foraDoAr = status == ScreenRuntime.Status.OFF_AIR;
			// The pose is pushed, moved and scaled by 3, so the pear is drawn three times larger
			// above the centre. It is popped afterwards so later drawing is not scaled.
			g.m_280168_().m_85836_();
			g.m_280168_().m_252880_(cx - 10.5f, cy - 34, 0);
			g.m_280168_().m_85841_(3, 3, 1);
			Mesa.pera(g, 0, 0, Draw.alpha(realce, 0.9f));
			g.m_280168_().m_85849_();
			// Off air has its own text. Otherwise people who can edit the queue get the "vazio"
			// hint, and everyone else gets the empty-title text.
			String dica = foraDoAr ? Component.m_237115_("braberix.status.off_air").getString()
					: s.canEditQueue() ? tm("vazio") : Component.m_237115_("braberix.player.empty_title").getString();
			int ly = cy + 6;
			// The wrap width never drops below 40, so a very narrow area still gets readable
			// lines.
			for (FormattedCharSequence linha : font.m_92923_(Component.m_237113_(dica), Math.max(40, livre - 20))) {
				if (ly > y1 - 6) {
					break;
				}
				g.m_280649_(font, linha, cx - font.m_92724_(linha) / 2, ly, CLARO, false);
				ly += 10;
			}
		}
	}

	void capa(GuiGraphics g, int cx, int y0, int y1, MediaItem cur) {
		// The cover side is the height between y0 and y1 minus 30, clamped to 24..118. With y0=46
		// and y1=196 it comes to 120, which is reduced to 118. The 30 px left over below it holds
		// the spectrum bars.
		int lado = Math.max(24, Math.min(118, y1 - y0 - 30));
		int cx0 = cx - lado / 2;
		// The lookup can return null or an entry that is still loading. In both cases the rounded
		// square with a 4x music glyph is drawn instead.
		ImageCache.Entry entry = s.covers.get(Covers.thumbOf(cur), 256);
		if (entry != null && entry.status() == ImageCache.Status.READY) {
			Mesa.redondo(g, cx0 - 1, y0 - 1, lado + 2, lado + 2, 2, 0xff2a2b36);
			// Texture coordinates fit the image, whatever its size, into the square side by side.
			float[] uv = Draw.coverUv(entry.width(), entry.height(), lado, lado);
			Draw.texRound(g, entry.texture(), cx0, y0, lado, lado, 0, uv[0], uv[1], uv[2], uv[3], BRANCO);
		} else {
			Mesa.redondo(g, cx0, y0, lado, lado, 8, 0xff1e1f28);
			g.m_280168_().m_85836_();
			g.m_280168_().m_252880_(cx - 18, y0 + lado / 2f - 18, 0);
			g.m_280168_().m_85841_(4, 4, 1);
			Mesa.glifo(g, Glifo.MUSICA, 0, 0, 0xff54566a);
			g.m_280168_().m_85849_();
		}
		// The bars' baseline is y1, so they sit under the cover and are at most 20 px tall plus a
		// 2 px minimum.
		barrinhasDoSom(g, cx, y1, 20);
	}

	/** As barrinhas do espectro sob a capa. */
	void barrinhasDoSom(GuiGraphics g, int cx, int base, int altura) {
		// Safe to call here even if another caller already smoothed this frame, because the guard
		// inside skips repeats.
		atualizarFaixas();
		int bx = cx - 54;
		for (int i = 0; i < faixas.length; i++) {
			float vis = faixasVistas[i];
			// A soft curve is capped at 1. A value of 0 gives 2 px. A value of 0.55 gives 0.625 of
			// 20, which is 13 (rounded) plus 2, so 15 px. The curve reaches full height once the
			// value is 2.2.
			int alto = 2 + Math.round(Math.min(1f, 1.25f * vis / (vis + 0.55f)) * altura);
			// Bars are 4 px wide on a 7 px step, starting 54 px left of the centre, so all 16 span
			// cx-54 to cx+55.
			Mesa.redondo(g, bx + i * 7, base - alto, 4, alto, 1, realce);
		}
	}

	/**
	 * Suaviza o espectro uma vez por quadro: sobe rápido, desce devagar.
	 */
	void atualizarFaixas() {
		// Runs at most once per frame time, so drawing the bars and reading faixa() in the same
		// frame do not smooth twice.
		if (faixasEm == agora) {
			return;
		}
		faixasEm = agora;
		// The runtime fills faixas and reports whether it had data. With no data, or when nothing
		// is playing, every band sinks toward 0.
		boolean tem = s.rt.spectrum(faixas);
		for (int i = 0; i < faixas.length; i++) {
			float alvo = tem && s.playing() ? faixas[i] : 0;
			// Frame-rate independent easing, fast rising (26) and slow falling (6). At dt 0.016 a
			// band covers about 34% of the gap going up and about 9% going down.
			faixasVistas[i] += (alvo - faixasVistas[i])
					* (1 - (float) Math.exp(-dt * (alvo > faixasVistas[i] ? 26 : 6)));
		}
	}

	/**
	 * Starts at 0, so the first call with a real frame time always runs.
	 */
	private long faixasEm;

	float faixa(int indice) {
		// The index is clamped, so faixa(-3) reads band 0 and faixa(99) reads band 15.
		return faixasVistas[Math.max(0, Math.min(faixasVistas.length - 1, indice))];
	}

	/**
	 * Grade de sugestões com miniatura, título e canal; clicar toca, o "+" põe na fila.
	 *
	 * @return {@code true} se desenhou alguma coisa; {@code false} deixa o espaço para a dica.
	 */
	boolean recomendacoes(GuiGraphics g, Font font, int x, int y, int w, int h) {
		List<Recommendations.Rec> recs = Recommendations.get();
		boolean buscando = Recommendations.loading();
		// With no suggestions, the grid is only drawn while a fetch is running and seeds exist.
		// Otherwise false sends the caller back to the pear hint.
		if (recs.isEmpty() && !(buscando && Recommendations.hasSeeds())) {
			return false;
		}
		// Uma linha quando a tabela é baixa, duas quando dá — e em qualquer uma
		// cada miniatura mantém o próprio 16:9 (nunca se achata para caber).
		int cols = 3, espaco = 8, linhas = h >= 150 ? 2 : 1;
		// The tile width is the smallest of 81, the share of the width, and the 16:9 width that
		// fits one row's height minus 28. For w=300 and h=160 the values are 81, then 94, then
		// ((144/2)-28)*16/9=78, so cw=78, th=43 and ch=65.
		int cw = Math.min(Math.min(81, (w - espaco * (cols - 1)) / cols), ((h - 16) / linhas - 28) * 16 / 9);
		int th = cw * 9 / 16;
		int ch = th + 22;
		int larg = cols * cw + espaco * (cols - 1);
		// The grid is centred horizontally in the given area.
		int gx = x + (w - larg) / 2;

		Mesa.negrito(g, font, Component.m_237115_("braberix.player.recs_title").getString(), gx, y, BRANCO);
		if (buscando) {
			Mesa.esperando(g, gx + larg - 24, y + 4, BRANCO);
		}
		// The refresh glyph sits at the right end of the title row and is disabled while a fetch
		// runs. The spinner sits 24 px to its left.
		m.botaoGlifo(g, "recs_refresh", Glifo.VIRAR, gx + larg - 10, y - 1,
				Recommendations::refresh, Component.m_237115_("braberix.player.recs_refresh"),
				!buscando, false, CLARO);

		// An empty list during a fetch gives a full set of skeleton slots. Otherwise up to
		// cols*linhas suggestions are drawn.
		int n = Math.min(cols * linhas, recs.isEmpty() ? cols * linhas : recs.size());
		for (int i = 0; i < n; i++) {
			int rx = gx + i % cols * (cw + espaco);
			int ry = y + 16 + i / cols * (ch + 6);
			// Only reached when the list is empty, because n never exceeds recs.size() otherwise.
			// It draws a grey thumbnail box and a title bar.
			if (i >= recs.size()) {
				g.m_280509_(rx, ry, rx + cw, ry + th, 0xff1a1b22);
				g.m_280509_(rx, ry + th + 4, rx + cw * 3 / 4, ry + th + 10, 0xff1a1b22);
				continue;
			}
			Recommendations.Rec rec = recs.get(i);
			boolean edit = s.canEditQueue();
			// Only people who can edit the queue get the hover highlight and the + button.
			boolean emCima = edit && dentro(s.mouseX, s.mouseY, rx - 2, ry - 2, rx + cw + 2, ry + ch);
			// This hover value drives both the soft background and whether the + button is drawn.
			float hover = s.hover("rec_" + i).to(emCima ? 1 : 0);
			if (hover > 0.01f) {
				Mesa.redondo(g, rx - 3, ry - 3, cw + 6, ch + 4, 3, Draw.alpha(BRANCO, 0.1f * hover));
			}

			// Thumbnails are requested at 320, larger than the 256 used for covers and the 96 used
			// for list rows.
			ImageCache.Entry entry = s.covers.get(rec.thumb(), 320);
			if (entry != null && entry.status() == ImageCache.Status.READY) {
				float[] uv = Draw.coverUv(entry.width(), entry.height(), cw, th);
				Draw.texRound(g, entry.texture(), rx, ry, cw, th, 0, uv[0], uv[1], uv[2], uv[3], BRANCO);
			} else {
				g.m_280509_(rx, ry, rx + cw, ry + th, 0xff1a1b22);
				Mesa.glifo(g, Glifo.PLAY, rx + cw / 2 - 4, ry + th / 2 - 4, 0xff4a4c5c);
			}
			// The duration badge appears only for a positive duration. Its dark box is sized to
			// the text width plus padding.
			if (rec.durationMs() > 0) {
				String d = PlayerScreen.fmt(rec.durationMs());
				g.m_280509_(rx + cw - font.m_92895_(d) - 5, ry + th - 11, rx + cw - 1, ry + th - 1, 0xd9000000);
				Mesa.direita(g, font, d, rx + cw - 3, ry + th - 10, BRANCO);
			}
			Mesa.texto(g, font, Mesa.cortar(font, rec.title(), cw), rx, ry + th + 3, BRANCO);
			Mesa.texto(g, font, Mesa.cortar(font, rec.channel(), cw), rx, ry + th + 12, FRACO);

			// Clicar na miniatura toca; o "+" põe na fila.
			s.zone("rec_" + i, rx - 2, ry - 2, cw + 4, ch + 2,
					() -> s.playNow(java.util.List.of(rec.toItem()), false),
					Component.m_237110_("braberix.player.recs_play", rec.title()), edit);
			// The + button is drawn only while the slot is hovered. It is registered after the
			// slot's own zone, which covers the whole tile.
			if (hover > 0.01f) {
				Mesa.redondo(g, rx + cw - 14, ry + 2, 12, 12, 3, Draw.alpha(0xff101114, 0.9f * hover));
				m.botaoGlifo(g, "rec_" + i + "_add", Glifo.MAIS, rx + cw - 13, ry + 3,
						() -> s.enqueue(java.util.List.of(rec.toItem())),
						Component.m_237115_("braberix.player.recs_add"), edit, false, BRANCO);
			}
		}
		return true;
	}

	/** Por cima da imagem: botão de play/pausa, selo de ao vivo e o volume. */
	void porCimaDaImagem(GuiGraphics g, Font font, int x, int y, int w, int h, int cx, int cy, boolean discoComMouse) {
		ScreenRuntime.Status status = s.rt.status();
		boolean tocando = status == ScreenRuntime.Status.PLAYING || status == ScreenRuntime.Status.PAUSED;
		// A imagem inteira alterna entre tocar e pausar.
		if (tocando || status == ScreenRuntime.Status.STANDBY) {
			// The whole image becomes one toggle zone. It is enabled with either playback control
			// or general control.
			s.zone("pv_toggle", x, y, w, h, s::togglePlay, null,
					s.canControlPlayback() || s.canControl);
			boolean pausado = status == ScreenRuntime.Status.PAUSED;
			// The disc follows the hover only when the caller allows it, the mouse is inside, and
			// the mouse has moved within 2.6 s. When paused, the disc is always fully shown over a
			// 30% dark veil.
			boolean em = discoComMouse && dentro(s.mouseX, s.mouseY, x, y, x + w, y + h) && !mouseParado();
			float hover = s.hover("pv_hover").to(em ? 1 : 0);
			float forca = pausado ? 1 : hover;
			if (forca > 0.01f) {
				if (pausado) {
					g.m_280509_(x, y, x + w, y + h, Draw.alpha(0xff000000, 0.3f));
				}
				Mesa.disco(g, cx, cy, 14, Draw.alpha(0xff000000, 0.45f * forca));
				Mesa.disco(g, cx, cy, 12, Draw.alpha(BRANCO, 0.92f * forca));
				// The play glyph is nudged 1 px to the right, while the pause glyph is not.
				Mesa.glifo(g, s.playing() ? Glifo.PAUSA : Glifo.PLAY,
						cx - 4 + (s.playing() ? 0 : 1), cy - 4, Draw.alpha(0xff101114, forca));
			}
		}

		// A zero duration while playing is treated as a live stream, the same rule tempo() uses
		// for its label.
		if (s.rt.durationMs() == 0 && status == ScreenRuntime.Status.PLAYING) {
			String vivo = Component.m_237115_("braberix.player.live").getString();
			int lw = font.m_92895_(vivo) + 16;
			Mesa.redondo(g, x + 8, y + 8, lw, 12, 4, 0xffe5342b);
			// The dot toggles every 500 ms of frame time.
			if (agora / 500 % 2 == 0) {
				Mesa.disco(g, x + 15, y + 14, 2, BRANCO);
			}
			Mesa.texto(g, font, vivo, x + 22, y + 10, BRANCO);
		}
		// Volume sobre a imagem logo depois de mudar; some aos poucos.
		long desde = agora - volumeEm;
		if (volumeNaImagem && desde < 1400) {
			// The overlay is fully shown for 1100 ms, then fades linearly over 300 ms. At 1250 ms
			// the fade is 0.5.
			float fade = desde < 1100 ? 1 : 1 - (desde - 1100) / 300f;
			// A device mute shows an empty bar and the mute glyph, whatever the stored level is.
			int vol = s.deviceMuted() ? 0 : s.volume();
			int ox = cx - 50, oy = y + h - 30;
			Mesa.redondo(g, ox, oy, 100, 15, 6, Draw.alpha(0xff101114, 0.86f * fade));
			Mesa.glifo(g, vol == 0 ? Glifo.MUDO : Glifo.VOLUME, ox + 6, oy + 3, Draw.alpha(BRANCO, fade));
			Mesa.redondo(g, ox + 20, oy + 6, 72, 3, 1, Draw.alpha(BRANCO, 0.25f * fade));
			// The fill scales the 72 px track, so volume 50 fills 36 px.
			Mesa.redondo(g, ox + 20, oy + 6, Math.round(72 * vol / 100f), 3, 1, Draw.alpha(realce, fade));
		}
	}

	//  O que toca agora

	/**
	 * Nome da tela (clicar renomeia) e a fonte ao lado: o canal com o zap,
	 * ou o pendrive com o botão de ejetar.
	 */
	void nomeEFonte(GuiGraphics g, Font font, int x, int y, boolean vivo) {
		// While renaming, only the text field is placed and drawn. The name and source are skipped
		// for that frame.
		if (s.renaming && s.nameField != null) {
			Mesa.caixa(g, x - 3, y - 3, 122, 13, 3, 0xE6101218, realce);
			s.nameField.m_252865_(x + 1);
			s.nameField.m_253211_(y);
			s.nameField.m_93674_(114);
			campoDeTexto(g, s.nameField, x + 1, y, 114, "", BRANCO, APAGADO);
			return;
		}

		// The name is cut to 110 px of bold width, and its measured width positions the rename
		// highlight and the source after it.
		String nome = Mesa.cortarNegrito(font, s.be.displayName().getString(), 110);
		int nw = Mesa.larguraNegrito(font, nome);
		// The rename zone exists only for people who can edit, and only when vivo. Otherwise hover
		// stays 0.
		float hover = s.canEdit && vivo
				? m.zona("rename", x - 3, y - 3, x + nw + 3, y + 10, s::startRename,
						Component.m_237115_("braberix.player.rename"), true) : 0;
		if (hover > 0.01f) {
			Mesa.redondo(g, x - 3, y - 3, nw + 6, 13, 3, Draw.alpha(realce, 0.3f * hover));
		}
		Mesa.negrito(g, font, nome, x, y, BRANCO);
		x += nw + 12;

		ScreenBlockEntity be = s.be;
		// The first branch is for channel sources. The second is for a screen holding a pendrive.
		// With neither, only the name is drawn.
		if (be.source() == ScreenBlockEntity.Source.CHANNEL) {
			Channel channel = s.channel();
			String canalNome = Mesa.cortar(font,
					channel == null ? Component.m_237115_("braberix.gui.source.channel_missing").getString()
							: channel.name,
					90);
			Mesa.glifo(g, Glifo.TRANSMITIR, x, y - 1, realce);
			Mesa.texto(g, font, canalNome, x + 12, y, CLARO);
			// The zap buttons start 16 px after the channel glyph's x, plus the cut name width,
			// and are 13 px apart. They send -1 and +1 with the block position.
			int fx = x + 16 + font.m_92895_(canalNome);
			if (vivo) {
				m.botaoGlifo(g, "zap_prev", Glifo.VOLTAR, fx, y - 1,
						() -> CBNetwork.sendToServer(C2SChannelOp.zap(be.m_58899_(), -1)),
						Component.m_237115_("braberix.gui.zap_prev"),
						s.canControl, false, BRANCO);
				m.botaoGlifo(g, "zap_next", Glifo.SEGUIR, fx + 13, y - 1,
						() -> CBNetwork.sendToServer(C2SChannelOp.zap(be.m_58899_(), 1)),
						Component.m_237115_("braberix.gui.zap_next"),
						s.canControl, false, BRANCO);
			}
		} else if (be.hasPendrive()) {
			// dele picks both the tooltip key and whether the USB glyph takes the highlight
			// colour. Clicking the label runs pendrive().
			boolean dele = s.pendrive();
			String pen = Mesa.cortar(font, UsbMenu.nameOf(be), 80);
			int pw = font.m_92895_(pen);
			float ap = vivo
					? m.zona("usb_ver", x - 2, y - 3, x + 14 + pw, y + 10, this::pendrive,
							Component.m_237115_(dele ? "braberix.usb.open_usb" : "braberix.usb.back_to_usb"),
							s.canControl)
					: 0;
			if (ap > 0.01f) {
				Mesa.redondo(g, x - 2, y - 3, pw + 16, 13, 3, Draw.alpha(realce, 0.3f * ap));
			}
			Mesa.glifo(g, Glifo.USB, x, y - 1, dele ? realce : CLARO);
			Mesa.texto(g, font, pen, x + 12, y, CLARO);
			if (vivo) {
				// Eject sits right after the pendrive label and needs edit rights rather than
				// control.
				m.botaoGlifo(g, "usb_ejetar", Glifo.EJETAR, x + 18 + pw, y - 1,
						() -> CBNetwork.sendToServer(new C2STapeOp(be.m_58899_())),
						Component.m_237115_("braberix.gui.eject"), s.canEdit, false, BRANCO);
			}
		}
	}

	/** Abre a tela do pendrive, ou volta a tocar dele. */
	private void pendrive() {
		// When s.pendrive() is true the USB screen opens with the same block, permissions and
		// remote flag. Otherwise voltarAoUsb is called.
		if (s.pendrive()) {
			Minecraft.m_91087_().m_91152_(UsbScreen.nova(s.be, s.permissions, s.viaRemote));
		} else {
			s.voltarAoUsb();
		}
	}

	/** Tempo atual, duração e a barra de busca. */
	void tempo(GuiGraphics g, Font font, int x, int y, int w, @Nullable MediaItem cur, boolean vivo) {
		ScreenRuntime.Status status = s.rt.status();
		boolean ctl = s.canControlPlayback();
		long dur = s.rt.durationMs();
		// The position is computed from the server-aligned clock, so all clients read the same
		// moment.
		long pos = s.rt.positionMs(ClientClock.serverNow());
		// While a seek drag with a known duration is in progress, the preview fraction replaces
		// the live position. A preview of 0.25 on 200000 ms shows 50000 ms.
		if (s.dragSeek && s.seekPreview >= 0 && dur > 0) {
			pos = (long) (s.seekPreview * dur);
		}
		// With no item or a negative duration the left label stays "0:00". The position is floored
		// at 0.
		String posTexto = cur == null || dur < 0 ? "0:00" : PlayerScreen.fmt(Math.max(0, pos));
		// A positive duration is formatted. Zero while playing reads as live. Anything else shows
		// "--:--".
		String durTexto = dur > 0 ? PlayerScreen.fmt(dur)
				: dur == 0 && status == ScreenRuntime.Status.PLAYING
						? Component.m_237115_("braberix.player.live").getString() : "--:--";
		Mesa.texto(g, font, posTexto, x, y, CLARO);
		Mesa.direita(g, font, durTexto, x + w, y, CLARO);
		// The bar fills the space between the two labels with 7 px gaps. These ends are what
		// parteDoTempo maps against.
		tempoX0 = x + font.m_92895_(posTexto) + 7;
		tempoX1 = x + w - font.m_92895_(durTexto) - 7;
		// The fraction is clamped to 0..1. A drag preview overrides it even when the duration is
		// unknown.
		float parte = dur > 0 ? Math.max(0, Math.min(1, (float) pos / dur)) : 0;
		if (s.dragSeek && s.seekPreview >= 0) {
			parte = s.seekPreview;
		}
		boolean noTempo = dentro(s.mouseX, s.mouseY, tempoX0 - 3, y - 2, tempoX1 + 3, y + 10);
		// The bar is only interactive with playback control and a positive duration. It shows its
		// active look on hover or while dragging.
		m.barrinha(g, tempoX0, y + 4, tempoX1 - tempoX0, parte, ctl && dur > 0, noTempo || s.dragSeek);
		if (vivo) {
			// The zone's action is empty. It only marks the seekbar area, with the same enabled
			// rule as the bar.
			s.zone("seekbar", tempoX0 - 4, y - 2, tempoX1 - tempoX0 + 8, 12, () -> {
			}, null, ctl && dur > 0);
		}
	}

	/** Título do que toca e, abaixo, o subtítulo com a posição na programação. */
	void oQueToca(GuiGraphics g, Font font, int x, int y, int w, @Nullable MediaItem cur, boolean umaLinha) {
		if (cur == null) {
			Mesa.texto(g, font, Component.m_237115_("braberix.player.empty_title").getString(),
					x, y + (umaLinha ? 0 : 5), FRACO);
			return;
		}
		// Parts 0 and 1 are read, giving the title and the subtitle.
		String[] partes = s.splitTitle(cur);
		Mesa.negrito(g, font, Mesa.cortarNegrito(font, partes[0], w), x, y, BRANCO);
		if (umaLinha) {
			return;
		}
		String sub = partes[1];
		MediaProgram prog = s.rt.program();
		// The position in the programme is appended only when there is more than one item and not
		// a fita. Index 2 of 5 shows "3/5".
		if (prog != null && prog.size() > 1 && !s.fita()) {
			String onde = (prog.index() + 1) + "/" + prog.size();
			sub = sub.isEmpty() ? onde : sub + " · " + onde;
		}
		Mesa.texto(g, font, Mesa.cortar(font, sub, w), x, y + 10, FRACO);
	}

	/** Botão de mudo e a régua do volume, que se ajusta arrastando. */
	void volume(GuiGraphics g, int x0, int x1, int cy, boolean vivo) {
		// Either a device mute or level 0 counts as muted, for the glyph and the empty fill.
		boolean mudo = s.deviceMuted() || s.volume() == 0;
		if (vivo) {
			m.botaoGlifo(g, "mute", mudo ? Glifo.MUDO : Glifo.VOLUME, x0, cy - 4,
					() -> s.send(ControlAction.MUTE, 0), Component.m_237115_("braberix.gui.mute"),
					s.canControl, false, BRANCO);
		} else {
			Mesa.glifo(g, mudo ? Glifo.MUDO : Glifo.VOLUME, x0, cy - 4, BRANCO);
		}
		// The geometry is stored for mouseClicked and mouseDragged. volY stays at -100 when not
		// vivo, so clicks on a preview bar are ignored.
		volX0 = x0 + 15;
		volX1 = x1;
		volY = vivo ? cy : -100;
		boolean noVolume = dentro(s.mouseX, s.mouseY, volX0 - 4, cy - 6, volX1 + 4, cy + 7);
		// The bar itself is only interactive with canControl.
		m.barrinha(g, volX0, cy, volX1 - volX0, mudo ? 0 : s.volume() / 100f,
				s.canControl, noVolume || arrastandoVolume);
	}

	/** Botões de aleatório e de repetição. */
	void modos(GuiGraphics g, int x, int cy) {
		MediaProgram prog = s.rt.program();
		boolean mistura = prog != null && prog.shuffle();
		RepeatMode rep = prog != null ? prog.repeat() : RepeatMode.TODOS;
		// Shuffle is enabled only for people who can edit the queue, with more than one queued
		// item, and not on a fita.
		boolean varias = !s.fita() && s.queue.size() > 1;
		boolean pode = s.canEditQueue();
		m.botaoGlifo(g, "shuffle", Glifo.ALEATORIO, x, cy - 4,
				() -> s.send(ControlAction.SHUFFLE, 0),
				Component.m_237115_(mistura ? "braberix.player.shuffle_on" : "braberix.player.shuffle_off"),
				pode && varias, mistura, BRANCO);
		m.botaoGlifo(g, "repeat", Glifo.REPETIR, x + 16, cy - 4,
				() -> s.send(ControlAction.REPEAT, 0),
				Component.m_237115_("braberix.player.repeat_" + rep.name().toLowerCase(Locale.ROOT)),
				pode && !s.fita(), rep != RepeatMode.NENHUM, BRANCO);
		if (rep == RepeatMode.UM) {
			// Marca de "repetir uma só" sobre o ícone.
			Mesa.disco(g, x + 26, cy - 4, 2, realce);
			// For repeat-one, a highlight dot and a 1 px white tick are drawn on the icon's upper
			// right.
			g.m_280509_(x + 26, cy - 6, x + 27, cy - 2, BRANCO);
		}
	}

	//  O miolo: campo, lista, vazios, rolagem

	/**
	 * Zonas vazias nos vãos entre as partes do painel: engolem o clique e não
	 * fazem nada.
	 */
	void fundoDoPainel(int x, int y, int w, int h, int cx0, int cy0, int cx1, int cy1) {
		// The list's columns are read from s. The tab strip starts at the lower of cy1 and the
		// list top plus 15, and the bottom gap is capped at the panel bottom.
		int listaX0 = s.listX, listaX1 = s.listX + s.listW;
		int abasY = Math.max(cy1, s.listY + 15), listaY1 = Math.min(y + h, s.listY + s.listH);
		vao("painel_cima", x, y, w, cy0 - y);
		vao("painel_esq", x, cy0, cx0 - x, cy1 - cy0);
		vao("painel_dir", cx1, cy0, x + w - cx1, cy1 - cy0);
		vao("painel_abas", x, cy1, w, abasY - cy1);
		vao("painel_lista_esq", x, abasY, listaX0 - x, listaY1 - abasY);
		vao("painel_lista_dir", listaX1, abasY, x + w - listaX1, listaY1 - abasY);
		vao("painel_baixo", x, listaY1, w, y + h - listaY1);
	}

	private void vao(String id, int x, int y, int w, int h) {
		// Empty or negative rectangles are skipped, for example when the list already reaches the
		// panel edge.
		if (w > 0 && h > 0) {
			s.zone(id, x, y, w, h, () -> {
			}, null, true);
		}
	}

	/**
	 * Campo de busca ou link, com os botões de tocar e de pôr na fila. Um link
	 * ganha uma bolinha com a cor da fonte.
	 */
	void campo(GuiGraphics g, Font font, int x, int y, int w, boolean vivo) {
		// 36 px are kept to the right for the play and queue buttons, which are 15 px each with 3
		// px and 2 px gaps.
		int fw = w - 36;
		boolean foco = s.field.m_93696_();
		Mesa.caixa(g, x, y, fw, 13, 5, foco ? 0xF0101218 : 0xD0101218, foco ? realce : 0x50FFFFFF);

		String texto = s.field.m_94155_().strip();
		if (s.importBusy() || s.searchBusy()) {
			// Three dots light in turn, switching every 120 ms of frame time. At agora 360 the
			// first dot is lit.
			int vez = (int) (agora / 120 % 3);
			for (int i = 0; i < 3; i++) {
				g.m_280509_(x + 4 + i * 3, y + 6, x + 6 + i * 3, y + 8, i == vez ? realce : APAGADO);
			}
		} else if (!texto.isEmpty() && PlayerScreen.looksLikeUrl(texto)) {
			// A link shows a dot in its detected source's brand colour, with the alpha forced to
			// opaque.
			Mesa.disco(g, x + 8, y + 6, 3, 0xff000000 | UiTheme.brandColor(MusicSource.detect(texto)) & 0xffffff);
		} else {
			Mesa.glifo(g, Glifo.BUSCA, x + 4, y + 2, FRACO);
		}

		campoX = x + 15;
		campoY = y + 3;
		// The text starts 15 px in, past the icon, and ends 14 px early, leaving room for the
		// paste glyph at fw-12.
		campoW = fw - 15 - 14;
		campoDeTexto(g, s.field, campoX, campoY, campoW, tm("campo"), BRANCO, FRACO);

		boolean edit = s.canEditQueue();
		// Play needs no fita, and either edit rights or plain search text. A non-editor can run a
		// search but cannot play a link.
		boolean podeTocar = !s.fita() && (edit || !texto.isEmpty() && !PlayerScreen.looksLikeUrl(texto));
		int bx = x + fw + 3;
		// Without vivo only the box, the icon and the text are drawn, with no buttons or zones.
		if (!vivo) {
			return;
		}
		m.botaoGlifo(g, "paste", Glifo.COLAR, x + fw - 12, y + 2, s::pasteClipboard,
				Component.m_237115_("braberix.gui.paste"), !s.fita(), false, CLARO);

		// Submit mode 1 is play and 2 is queue, the same codes the import card uses.
		float a1 = m.zona("bar_play", bx, y, bx + 15, y + 13, () -> s.submit(1),
				Component.m_237115_("braberix.pc.tocar_dica"), podeTocar);
		Mesa.redondo(g, bx, y, 15, 13, 5, podeTocar ? Draw.mix(realce, BRANCO, 0.18f * a1) : 0xff2a2b33);
		Mesa.glifo(g, Glifo.PLAY, bx + 4, y + 2, podeTocar ? TINTA : APAGADO);

		float a2 = m.zona("bar_queue", bx + 17, y, bx + 32, y + 13, () -> s.submit(2),
				Component.m_237115_("braberix.pc.fila_dica"), edit);
		Mesa.caixa(g, bx + 17, y, 15, 13, 5, Draw.mix(0xD0101218, 0xff34363f, a2), 0x50FFFFFF);
		Mesa.glifo(g, Glifo.MAIS, bx + 20, y + 2, edit ? BRANCO : APAGADO);
	}

	@Override
	int alturaDaLinha() {
		// Rows are spaced 22 px apart and drawn 21 px tall, leaving a 1 px gap.
		return 22;
	}

	/**
	 * Cada aba ocupa a largura do nome mais uma folga igual entre todas; se não
	 * couberem, as que não estão abertas viram só um ícone (com o nome na dica),
	 * e a aberta fica com o resto da largura.
	 */
	@Override
	int abas(GuiGraphics g, PlayerList lista, int x, int y, int w) {
		Font font = font();
		List<PlayerList.Tab> abas = lista.tabs();
		int n = abas.size(), larg = abasLarg;
		Mesa.redondo(g, x, y, larg, 12, 4, 0xff1a1b22);
		int total = 0;
		// Each tab's natural width is its text plus 8. If the sum exceeds the strip, tabs that are
		// not open shrink to icons.
		for (PlayerList.Tab aba : abas) {
			total += font.m_92895_(lista.nomeDaAba(aba)) + 8;
		}
		boolean curtas = total > larg;
		int[] ws = new int[n];
		int sobra = larg, livres = 0;
		for (int i = 0; i < n; i++) {
			boolean esta = abas.get(i) == lista.tab();
			// Inactive tabs in short mode are fixed at 17 px. The open tab is marked -1, meaning
			// it shares what remains.
			ws[i] = curtas && !esta ? 17 : -1;
			if (ws[i] > 0) {
				sobra -= ws[i];
			} else {
				livres++;
			}
		}
		if (!curtas) {
			// Cabe: cada aba reclama o espaço do texto, e a folga divide entre todas.
			int folga = (larg - total) / n;
			for (int i = 0; i < n; i++) {
				ws[i] = font.m_92895_(lista.nomeDaAba(abas.get(i))) + 8 + folga;
			}
		}
		int tx = x;
		for (int i = 0; i < n; i++) {
			PlayerList.Tab aba = abas.get(i);
			boolean esta = aba == lista.tab();
			// The last tab always runs to the strip's end, and a flexible tab gets sobra/livres.
			// In short mode with 4 tabs, the open one gets 140-51=89 px.
			int tw = i == n - 1 ? x + larg - tx : ws[i] > 0 ? ws[i] : sobra / Math.max(1, livres);
			String nome = lista.nomeDaAba(aba);
			boolean sinal = curtas && !esta;
			// The tab name becomes a tooltip only when the tab is reduced to an icon.
			float hover = m.zona("tab_" + aba, tx, y, tx + tw, y + 12, () -> lista.switchTo(aba),
					sinal ? Component.m_237113_(nome) : null, true);
			if (esta) {
				Mesa.redondo(g, tx + 1, y + 1, tw - 2, 10, 3, realce);
			} else if (hover > 0.01f) {
				Mesa.redondo(g, tx + 1, y + 1, tw - 2, 10, 3, Draw.alpha(BRANCO, 0.1f * hover));
			}
			if (sinal) {
				Glifo glifo = switch (aba) {
					case SEARCH -> Glifo.BUSCA;
					case QUEUE -> Glifo.FILA;
					case HISTORY -> Glifo.RELOGIO;
					case FAVORITES -> Glifo.CORACAO;
				};
				Mesa.glifo(g, glifo, tx + 4, y + 1, FRACO);
			} else {
				int cor = esta ? TINTA : CLARO;
				Mesa.centro(g, font, Mesa.cortar(font, nome, tw - 4), tx + tw / 2, y + 2, cor);
			}
			tx += tw;
		}
		// The next content starts 15 px below, leaving 3 px under the 12 px strip.
		return y + 15;
	}

	@Override
	void linha(GuiGraphics g, PlayerList lista, PlayerList.Linha item, int i,
			int x, float yy, int w, boolean atual, boolean levantada, boolean mouse) {
		Font font = font();
		// The row's y arrives as a float and is rounded here.
		int y = Math.round(yy);
		// The order matters: a lifted row gets a shadow and a framed box, the current row a
		// highlight tint, and a hovered row a faint white tint.
		if (levantada) {
			Mesa.sombra(g, x, y, w, 21);
			Mesa.caixa(g, x, y, w, 21, 3, 0xff2a2b36, 0x60FFFFFF);
		} else if (atual) {
			Mesa.redondo(g, x, y, w, 21, 3, Draw.alpha(realce, 0.3f));
		} else if (mouse) {
			Mesa.redondo(g, x, y, w, 21, 3, Draw.alpha(BRANCO, 0.09f));
		}

		int tx = x + 3, ty = y + 3;
		// An empty thumbnail skips the cache. The fallback is a tile in the source's brand colour
		// with FILA for collections and PLAY for single items.
		ImageCache.Entry entry = item.thumb().isEmpty() ? null : s.covers.get(item.thumb(), 96);
		if (entry != null && entry.status() == ImageCache.Status.READY) {
			float[] uv = Draw.coverUv(entry.width(), entry.height(), 27, 15);
			Draw.texRound(g, entry.texture(), tx, ty, 27, 15, 0, uv[0], uv[1], uv[2], uv[3], BRANCO);
		} else {
			Mesa.redondo(g, tx, ty, 27, 15, 2, 0xff000000 | UiTheme.brandColor(item.src()) & 0xffffff);
			Mesa.glifo(g, item.collection() ? Glifo.FILA : Glifo.PLAY,
					tx + 9 + (item.collection() ? 0 : 1), ty + 3, BRANCO);
		}
		if (atual) {
			g.m_280509_(tx, ty, tx + 27, ty + 15, 0x99000000);
			for (int k = 0; k < 3; k++) {
				// The three bars move while playing. The height is 3 plus 3.5+3.5·sin(time/140 ms
				// + k·2.1), so it ranges from 3 to 10 px. While paused they stay at 3.
				int alto = s.playing()
						? 3 + (int) Math.round(3.5 + 3.5 * Math.sin(System.currentTimeMillis() / 140.0 + k * 2.1))
						: 3;
				g.m_280509_(tx + 9 + k * 4, ty + 12 - alto, tx + 11 + k * 4, ty + 12, BRANCO);
			}
		}

		int direita = x + w - 4;
		// Action buttons are laid out right to left in 13 px steps from 4 px inside the right
		// edge.
		List<PlayerList.Acao> acoes = lista.acoes(item, i, mouse);
		if (!acoes.isEmpty()) {
			for (PlayerList.Acao acao : acoes) {
				direita -= 13;
				Glifo glifo = switch (acao.tipo()) {
					case REMOVER, ESQUECER -> Glifo.FECHAR;
					case GUARDAR -> Glifo.MAIS;
					case FAVORITO -> Glifo.CORACAO;
				};
				// An active favourite is painted pink whatever its hover or enabled state.
				boolean fav = acao.tipo() == PlayerList.Acao.Tipo.FAVORITO && acao.ligada();
				boolean em = acao.pode() && dentro(s.mouseX, s.mouseY, direita - 2, y + 4, direita + 11, y + 17);
				if (em) {
					Mesa.redondo(g, direita - 2, y + 4, 13, 13, 3, Draw.alpha(BRANCO, 0.12f));
				}
				Mesa.glifo(g, glifo, direita, y + 6,
						fav ? 0xffff4f6d : !acao.pode() ? APAGADO : em ? BRANCO : FRACO);
				s.zone(acao.id(), direita - 2, y + 4, 13, 13, acao.acao(), acao.dica(), acao.pode());
			}
			// A further 4 px gap separates the actions from the title.
			direita -= 4;
		} else {
			// Sem botão a coluna fica livre, e o título passa a caber até a borda.
			String meta = item.collection() ? "" : item.meta();
			// Meta takes the right column only when there are no actions. Collections leave it
			// empty, and the 5 px gap is skipped then.
			Mesa.direita(g, font, meta, direita, y + 7, FRACO);
			direita -= font.m_92895_(meta) + (meta.isEmpty() ? 0 : 5);
		}
		int nx = x + 34;
		// Collections show their item count after the title.
		String nome = item.collection() ? item.title() + " (" + item.count() + ")" : item.title();
		Mesa.texto(g, font, Mesa.cortar(font, nome, direita - nx), nx, y + 2, BRANCO);
		// An empty subtitle falls back to the source's label.
		String sub = item.sub().isEmpty() ? item.src().label : item.sub();
		Mesa.texto(g, font, Mesa.cortar(font, sub, direita - nx), nx, y + 11, FRACO);
	}

	@Override
	void listaVazia(GuiGraphics g, PlayerList lista, int x, int y, int w, int h) {
		Font font = font();
		String chave = switch (lista.tab()) {
			// The search tab shows the searching text while a search runs.
			case SEARCH -> s.searchBusy() ? "braberix.retro.procurando" : "braberix.player.search_empty";
			case QUEUE -> "braberix.player.queue_empty";
			case HISTORY -> "braberix.player.history_empty";
			case FAVORITES -> "braberix.player.fav_empty";
		};
		// A search error replaces the search text, but only once the search is no longer busy.
		String texto = s.searchError != null && lista.tab() == PlayerList.Tab.SEARCH
				&& !s.searchBusy() ? s.searchError : Component.m_237115_(chave).getString();
		int cx = x + w / 2;
		int ly = y + h / 2 - 16;
		Glifo glifo = switch (lista.tab()) {
			case SEARCH -> Glifo.BUSCA;
			case QUEUE -> Glifo.FILA;
			case HISTORY -> Glifo.RELOGIO;
			case FAVORITES -> Glifo.CORACAO;
		};
		Mesa.glifo(g, glifo, cx - 4, ly, APAGADO);
		ly += 14;
		// Lines wrap at w-10 and have no bottom limit.
		for (FormattedCharSequence linha : font.m_92923_(Component.m_237113_(texto), w - 10)) {
			g.m_280649_(font, linha, cx - font.m_92724_(linha) / 2, ly, FRACO, false);
			ly += 10;
		}
	}

	@Override
	void rolagem(GuiGraphics g, int x, int y, int w, int h, float parte, float onde) {
		// The thumb length follows the visible fraction, with a minimum of 14. For h=100, parte
		// 0.3 and onde 0.5, it is 30 px tall and starts 35 px down, 3 px right of the list.
		int alto = Math.max(14, Math.round(h * Math.min(1f, parte)));
		Mesa.redondo(g, x + w + 3, y + Math.round((h - alto) * onde), 3, alto, 1, APAGADO);
	}

	@Override
	void limpar(GuiGraphics g, PlayerList lista, int x, float yy, int w) {
		int y = Math.round(yy);
		// While armed, the same button shows the confirmation text with style 2 instead of 0.
		boolean armado = lista.limparArmado();
		String texto = Component.m_237115_("braberix.pc." + (armado ? "certeza"
				: lista.tab() == PlayerList.Tab.HISTORY ? "limpar_historico" : "limpar_fila")).getString();
		int tw = font().m_92895_(texto) + 14;
		// Armado, o botão pede certeza no estilo de perigo.
		m.botao(g, font(), "l_clear", x + (w - tw) / 2, y + 4, tw, texto,
				armado ? 2 : 0, lista::limpar, null, true);
	}

	//  O que vem pintar por último

	/** Onde fica o cartão de importação (x, y, largura), ou null para nenhum. */
	abstract @Nullable int[] lugarDoCartao();

	/** Onde fica o aviso (centro x, y). */
	abstract int[] lugarDoAviso();

	/** Cartão de importação, aviso e a dica sob o mouse, por cima de tudo. */
	@Override
	void porCima(GuiGraphics g) {
		Font font = font();
		int[] lugarCartao = lugarDoCartao();
		// Without a card place, the list is still told there is no card area, so it does not keep
		// an old one.
		if (lugarCartao != null) {
			cartao(g, font, lugarCartao[0], lugarCartao[1], lugarCartao[2]);
		} else {
			s.list.areaDoCartao(false, 0, 0, 0, 0);
		}
		long agoraJa = System.currentTimeMillis();
		if (s.toast != null) {
			// Toasts are cleared here 3200 ms after toastAt.
			if (agoraJa - s.toastAt > 3200) {
				s.toast = null;
			} else {
				int[] lugarAviso = lugarDoAviso();
				aviso(g, font, s.toast, s.toastOk, agoraJa - s.toastAt, lugarAviso[0], lugarAviso[1]);
			}
		}
		// A dica aparece depois de o mouse ficar um tempo sobre a mesma zona.
		var zona = s.zoneAt(s.mouseX, s.mouseY);
		// No zone under the mouse counts as the empty id, so moving off every zone also restarts
		// the tip timer.
		String id = zona == null ? "" : zona.id();
		if (!id.equals(dicaDe)) {
			dicaDe = id;
			dicaDesde = agoraJa;
		}
		// A tip appears only for zones that have one, after 450 ms on the same zone. A disabled
		// zone shows motivo, or the deny text from s.denyKey.
		if (zona != null && zona.tip() != null && agoraJa - dicaDesde >= 450) {
			// Zona desligada: o motivo, ou a mensagem genérica de negação.
			Component dica = zona.enabled() ? zona.tip() : motivo(zona.id());
			// The tip is placed within the whole skin area, W by H.
			m.dica(g, font, (dica != null ? dica : Component.m_237115_(s.denyKey(zona.id()))).getString(),
					0, 0, W, H);
		}
	}

	/** Por que a zona está desligada; null usa a mensagem genérica. */
	@Nullable
	Component motivo(String zona) {
		// Always null here, so every disabled zone uses the deny message unless a subclass
		// overrides this.
		return null;
	}

	/** Aviso curto de até três linhas, que desce ao entrar. */
	static void aviso(GuiGraphics g, Font font, Component aviso, boolean ok, long desde, int cx, int y) {
		// Text wraps at 200 px and at most 3 lines are drawn.
		List<FormattedCharSequence> linhas = font.m_92923_(aviso, 200);
		int n = Math.min(3, linhas.size());
		// The width is at least 22, or the widest line plus 24. Two lines give a height of 28.
		int w = 22, h = 8 + n * 10;
		for (int i = 0; i < n; i++) {
			w = Math.max(w, font.m_92724_(linhas.get(i)) + 24);
		}
		// The toast slides in from 12 px above over 220 ms with easing.
		float entra = Draw.ease(Math.min(1f, desde / 220f));
		int x = cx - w / 2, yy = y - Math.round((1f - entra) * 12);

		g.m_280168_().m_85836_();
		// A depth of 300 puts the toast above the import card, which uses 200.
		g.m_280168_().m_252880_(0, 0, 300);
		painel(g, x, yy, w, h, 0.96f);
		// A green dot means success and a red dot means failure.
		Mesa.disco(g, x + 9, yy + h / 2, 2, ok ? 0xff3cd070 : 0xffff6b63);
		for (int i = 0; i < n; i++) {
			g.m_280649_(font, linhas.get(i), x + 16, yy + 4 + i * 10, BRANCO, false);
		}
		g.m_280168_().m_85849_();
	}

	/**
	 * Cartão do link lido: carregando, o erro, ou o título com os botões de
	 * tocar e de pôr na fila. Só aparece enquanto o campo tem texto.
	 */
	private void cartao(GuiGraphics g, Font font, int x, int y, int w) {
		boolean lendo = s.importBusy();
		ImportResult resultado = s.card;
		String erro = s.cardError;
		// The card shows while reading, even with an empty field, or with a result or error while
		// the field is not blank.
		boolean mostra = (lendo || resultado != null || erro != null)
				&& (!s.field.m_94155_().isBlank() || lendo);
		int h = 44, cabe = w - 14;
		// The list is told the card area on every call, and that it is hidden when mostra is
		// false.
		s.list.areaDoCartao(mostra, x, y, w, h);
		if (!mostra) {
			return;
		}
		g.m_280168_().m_85836_();
		// Depth 200 lifts the card above the list. The background zone keeps clicks from reaching
		// the rows beneath it.
		g.m_280168_().m_252880_(0, 0, 200);
		// O fundo do cartão é uma zona que engole o clique, para ele não
		// chegar ao que está embaixo.
		s.zone("card_bg", x, y, w, h, () -> {
		}, null, true);
		painel(g, x, y, w, h, 1f);

		if (lendo) {
			Mesa.esperando(g, x + 14, y + 22, FRACO);
			Mesa.texto(g, font,
					Mesa.cortar(font, Component.m_237110_("braberix.player.reading",
							MusicSource.detect(s.cardUrlPending()).label).getString(), cabe - 22),
					x + 28, y + 18, BRANCO);
		} else if (erro != null) {
			int ly = y + 5;
			for (FormattedCharSequence linha : font.m_92923_(
					Component.m_237110_("braberix.player.import_failed", erro), cabe - 12)) {
				// Error lines stop once one would pass 12 px above the card's bottom.
				if (ly > y + h - 12) {
					break;
				}
				g.m_280649_(font, linha, x + 7, ly, m.perigo, false);
				ly += 10;
			}
			// Closing clears the field. By the rule in mostra, that hides the card on the next
			// frame.
			m.botaoGlifo(g, "card_close", Glifo.FECHAR, x + w - 13, y + 4,
					() -> s.field.m_94144_(""), null, true, false, FRACO);
		} else {
			Mesa.negrito(g, font, Mesa.cortarNegrito(font, resultado.title(), cabe), x + 7, y + 5, BRANCO);
			String sub = resultado.subtitle();
			if (resultado.collection()) {
				// For collections the track count is the larger of the reported total and the
				// number of loaded items. A single item shows its first hint duration when it is
				// positive.
				String n = Component.m_237110_("braberix.player.tracks",
						Math.max(resultado.total(), resultado.items().size())).getString();
				sub = sub.isEmpty() ? n : sub + " · " + n;
			} else if (!resultado.items().isEmpty() && resultado.items().get(0).hintMs() > 0) {
				String d = PlayerScreen.fmt(resultado.items().get(0).hintMs());
				sub = sub.isEmpty() ? d : sub + " · " + d;
			}
			Mesa.texto(g, font, Mesa.cortar(font, sub, cabe), x + 7, y + 15, FRACO);

			boolean edit = s.canEditQueue();
			String tocar = Component.m_237115_("braberix.pc.tocar").getString();
			String guardar = Component.m_237115_("braberix.pc.guardar").getString();
			int bw = font.m_92895_(tocar) + 14;
			// Play uses style 1 and queue style 0, and both need edit rights on the queue.
			m.botao(g, font, "card_play", x + 7, y + 28, bw, tocar, 1,
					() -> s.submitCard(1), null, edit);
			m.botao(g, font, "card_queue", x + 7 + bw + 4, y + 28, font.m_92895_(guardar) + 14, guardar, 0,
					() -> s.submitCard(2), null, edit);
		}
		g.m_280168_().m_85849_();
	}

	//  Os botões do mouse

	void porVolume(int nivel) {
		s.setVolume(nivel);
		// Stamping the time makes porCimaDaImagem show the overlay for the next 1.4 s.
		volumeEm = System.currentTimeMillis();
	}

	@Override
	boolean mouseClicked(double mx, double my, int botao) {
		// O volume: clicou na barrinha, pega e já ajusta.
		if (botao == 0 && s.canControl && dentro(mx, my, volX0 - 4, volY - 6, volX1 + 4, volY + 7)) {
			arrastandoVolume = true;
			// The level comes from the bar fraction times 100, rounded, so a fraction of 0.42 sets
			// 42.
			porVolume(Math.round(Mesa.parteNaBarrinha(mx, volX0, volX1 - volX0) * 100));
			som();
			return true;
		}
		return false;
	}

	@Override
	boolean mouseDragged(double mx, double my, int botao) {
		if (!arrastandoVolume) {
			return false;
		}
		// While dragging, every movement sets the level from the current x, even outside the bar.
		porVolume(Math.round(Mesa.parteNaBarrinha(mx, volX0, volX1 - volX0) * 100));
		return true;
	}

	@Override
	boolean mouseReleased(double mx, double my, int botao) {
		if (!arrastandoVolume) {
			return false;
		}
		// Releasing only ends the drag. The level was already sent while dragging.
		arrastandoVolume = false;
		return true;
	}

	@Override
	boolean tecla(int tecla, int mods) {
		// Setas para cima e para baixo: mostra o volume sobre a imagem.
		if (tecla == GLFW.GLFW_KEY_UP || tecla == GLFW.GLFW_KEY_DOWN) {
			// Up and down only restart the overlay timer here.
			volumeEm = System.currentTimeMillis();
		}
		// Qualquer tecla conta como atividade.
		mouseMexeuEm = System.currentTimeMillis();
		// False leaves the key unhandled by this skin after counting it as activity.
		return false;
	}

}
