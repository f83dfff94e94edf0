package dev.braberix.client.gui.player;

import dev.braberix.client.gui.Anim;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.gui.UiTheme;
import dev.braberix.client.library.MediaLibrary;
import dev.braberix.client.media.MediaUrls;
import dev.braberix.client.media.YtDlp;
import dev.braberix.client.media.imports.MusicSource;
import dev.braberix.screen.MediaItem;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * A aba e a lista do player: as linhas, a rolagem, o arrastar (reordenar a fila) e o cartão de importação.
 *
 * A lista mostra a fila, o histórico, os favoritos e — ao buscar — os resultados. O lugar da lista vem do
 * {@link PlayerScreen}; com pele, é ela quem desenha abas, linhas e rolagem.
 */
final class PlayerList {

	/** Altura da faixa das abas. */
	private static final int TABS_H = 20;

	enum Tab {SEARCH, QUEUE, HISTORY, FAVORITES}

	private final PlayerScreen s;
	/**
	 * Without a pele, rows are 26 px tall.
	 */
	private final int ROW; // altura da linha — da pele quando a há

	private Tab tab = Tab.QUEUE;
	private boolean searchTab; // a aba de busca, depois da primeira busca

	// rolagem
	private float scrollTarget;
	private final Anim scroll = new Anim(16, 0);
	private final Anim tabX = new Anim(14), tabW = new Anim(14);

	// lugar
	private int x, y, w, h;  // a página
	private int rowsY, rowsH;// a área rolável — rowsY abaixo das abas

	// arrastar
	private int pressIndex = -1; private double pressY; private double dragY; private boolean dragging; private int dropIndex = -1;

	// cartão de importação
	private float cardX, cardY, cardW, cardH; private boolean cardShown;

	private long clearArmedUntil; // até quando um segundo clique na lixeira esvazia de fato

	private int libVersion = -1;            // o que a biblioteca tinha da última vez
	private List<MediaLibrary.Entry> history = List.of();
	private List<MediaLibrary.Entry> favorites = List.of();

	PlayerList(PlayerScreen s) {
		this.s = s;
		this.ROW = s.pele != null ? s.pele.alturaDaLinha() : 26;
	}

	/** O lugar da lista, conferido a cada quadro: a página e a área rolável sob as abas. */
	void layout() {
		this.x = s.listX;
		this.y = s.listY;
		this.w = s.listW;
		this.h = s.listH;

		// The rows start 4 px below the tab strip, unless a pele returns another start in render.
		this.rowsY = y + TABS_H + 4;
		this.rowsH = y + h - rowsY;
	}

	/** Volta à aba da fila, se não estiver nela. */
	void showQueue() {
		if (tab != Tab.QUEUE) switchTo(Tab.QUEUE);
	}

	/** A busca ganha a sua aba e vai para a frente. */
	void showSearch() {
		searchTab = true;
		switchTo(Tab.SEARCH);
	}

	/** Troca de aba: volta ao topo e, na fila, já rola até perto da que toca. */
	void switchTo(Tab tab) {
		this.tab = tab;
		this.scrollTarget = 0;
		this.scroll.snap(0);

		if (tab == Tab.QUEUE) {
			var cur = s.currentIndex();
			// The current track is placed one row below the top: cur 5 with ROW 26 gives 104. This
			// is not clamped here; render clamps it on the next frame.
			if (cur > 2) this.scrollTarget = (cur - 1) * ROW;
		}
	}

	/** Troca para a aba dada. */
	void nextTabTo(Tab tab) {
		switchTo(tab);
	}

	/** Navega pelas abas com o teclado: anda {@code direction} passo(s), circular. */
	void nextTab(int direction) {
		var all = tabs();
		int i = all.indexOf(tab);
		// floorMod wraps around, so stepping −1 from the first tab goes to the last.
		switchTo(all.get(Math.floorMod(i + direction, all.size())));
	}

	List<Tab> tabs() {
		var l = new ArrayList<Tab>();
		if (searchTab) l.add(Tab.SEARCH);
		l.add(Tab.QUEUE);
		l.add(Tab.HISTORY);
		l.add(Tab.FAVORITES);
		return l;
	}

	void tick() {
		// The lists are reloaded only when the library version changes. Starting at −1 makes the
		// first tick normally load them.
		if (libVersion != MediaLibrary.version()) {
			libVersion = MediaLibrary.version();
			this.history = MediaLibrary.history();
			this.favorites = MediaLibrary.favorites();
		}
	}

	int count() {
		return switch (tab) {
			// In fita mode the queue tab shows only the current item, as one row or none.
			case QUEUE -> s.fita() ? (s.currentItem() != null ? 1 : 0) : s.queue.size();
			case HISTORY -> history.size();
			case FAVORITES -> favorites.size();
			case SEARCH -> s.searchHits == null ? 0 : s.searchHits.size();
		};
	}

	/** Até onde a página rola — com a lixeira no fim, para ela nunca morar por cima da última pista. */
	private float maxScroll() {
		// This is the content height minus the visible height, plus 4 px of slack, and the footer
		// counts as one more row. With ROW 26, 10 rows, the footer and rowsH 200, that is 11 × 26
		// − 200 + 4 = 90.
		return Math.max(0, (count() + (rodape() ? 1 : 0)) * ROW - rowsH + 4);
	}

	/** A lixeira mora no rodapé da página, depois da última pista. */
	private boolean rodape() {
		return s.pele != null && podeLimpar();
	}

	/** Se a aba atual tem o que esvaziar. */
	boolean podeLimpar() {
		return (tab == Tab.QUEUE && !s.queue.isEmpty() && s.canEditQueue() && !s.fita())
				|| (tab == Tab.HISTORY && !history.isEmpty());
	}

	boolean limparArmado() {
		return System.currentTimeMillis() < clearArmedUntil;
	}

	/** Esvaziar apaga trabalho feito: o primeiro toque arma o ícone, o segundo (em três segundos) apaga. */
	void limpar() {
		// The second click clears only if it comes within 3000 ms of the first. After clearing,
		// the trash is disarmed again.
		if (System.currentTimeMillis() < clearArmedUntil) {
			clearArmedUntil = 0;
			if (tab == Tab.QUEUE) s.clearQueue();
			else MediaLibrary.clearHistory();
		} else {
			clearArmedUntil = System.currentTimeMillis() + 3000;
			s.showToast(false, Component.m_237115_("braberix.player.clear_confirm"));
		}
	}

	String nomeDaAba(Tab tab) {
		return Component.m_237115_(switch (tab) {
			case QUEUE -> "braberix.player.tab_queue";
			case HISTORY -> "braberix.player.tab_history";
			case FAVORITES -> "braberix.player.tab_favorites";
			case SEARCH -> "braberix.player.tab_search";
		}).getString();
	}

	void render(GuiGraphics g) {
		var font = s.getMinecraft().f_91062_;
		var pele = s.pele;

		if (pele != null) {
			// With a pele, the tabs decide where the rows begin, replacing the default from
			// layout().
			this.rowsY = pele.abas(g, this, x, y, w);
			this.rowsH = y + h - rowsY;
		} else drawTabs(g, font);

		// The wheel, Page keys, autoscroll and tab switches all move scrollTarget without bounds.
		// It is clamped here every frame, which also covers a list that has shrunk.
		scrollTarget = Math.max(0, Math.min(maxScroll(), scrollTarget));
		float sc = scroll.to(scrollTarget);

		if (pele != null) pele.recortar(g, x - 6, rowsY, x + w + 2, rowsY + rowsH);
		else g.m_280588_(x - 2, rowsY, x + w + 2, rowsY + rowsH);

		int n = count();

		if (n == 0) {
			if (pele != null) pele.listaVazia(g, this, x, rowsY, w, rowsH);
			else drawEmpty(g, font);
		}

		// Only the visible rows are drawn, plus one extra for a partly shown row. With sc 60, ROW
		// 26 and rowsH 200, rows 2 to 11 are drawn. With n = 0, last is −1 and the loop is
		// skipped.
		int first = Math.max(0, (int) (sc / ROW));
		int last = Math.min(n - 1, (int) ((sc + rowsH) / ROW) + 1);
		// In fita mode the single row at index 0 is the current one.
		int cur = tab == Tab.QUEUE ? (s.fita() ? 0 : s.currentIndex()) : -1;

		for (int i = first; i <= last; i++) {
			// The lifted row is skipped here and drawn last, at the cursor, so it sits above the
			// others.
			if (dragging && i == pressIndex) continue;
			float ry = rowsY + i * ROW - sc + shiftFor(i);

			if (pele != null) linhaDaPele(g, pele, i, ry, i == cur, false);
			else drawRow(g, font, i, ry, i == cur, false);
		}

		if (rodape() && !dragging) {
			float ry = rowsY + n * ROW - sc;
			// rodape() requires a pele, so pele is not null here. The trash is drawn only if its
			// row starts inside the visible area.
			if (ry < rowsY + rowsH) pele.limpar(g, this, x, ry, w);
		}

		// The list may have shrunk while dragging, so pressIndex is checked against the current
		// count before its row is drawn.
		if (dragging && pressIndex >= 0 && pressIndex < n) {
			// The lifted row is centred on the cursor and may stick out at most half a row past
			// either edge of the area.
			float ry = (float) Math.max(rowsY - ROW / 2f, Math.min(rowsY + rowsH - ROW / 2f, dragY - ROW / 2f));

			if (pele != null) linhaDaPele(g, pele, pressIndex, ry, pressIndex == cur, true);
			else {
				Draw.shadow(g, x, ry, w, ROW - 2, 6, 5, 24);
				Draw.round(g, x, ry, w, ROW - 2, 6, 0xFF262B33);
				drawRow(g, font, pressIndex, ry, pressIndex == cur, true);
			}
		}

		g.m_280618_();

		if (pele != null) {
			// The pele receives the visible fraction rowsH / total and the position sc /
			// maxScroll. When maxScroll > 0, total is above zero.
			float total = (n + (rodape() ? 1 : 0)) * (float) ROW;

			if (maxScroll() > 0) pele.rolagem(g, x, rowsY, w, rowsH, rowsH / total, sc / maxScroll());
			return;
		}

		if (maxScroll() > 0) {
			float trackH = rowsH - 4;
			// The bar is proportional to the visible share, with a minimum of 14 px. With trackH
			// 196, rowsH 200 and 20 rows of 26, it is about 75 px. Without a pele, maxScroll > 0
			// means n > 0, so the division is not by zero.
			float barH = Math.max(14, trackH * rowsH / (n * (float) ROW));
			float barY = rowsY + 2 + (trackH - barH) * (sc / maxScroll());
			Draw.round(g, x + w + 3, barY, 2.5f, barH, 1.25f, 0x40FFFFFF);
		}

		// The top shading appears once the list is scrolled more than 1 px.
		if (sc > 1) g.m_280024_(x, rowsY, x + w, rowsY + 8, 0x50000000, 0x00000000);
	}

	private void drawTabs(GuiGraphics g, Font font) {
		var all = tabs();
		int tx = x;
		float activeX = 0, activeW = 0;

		for (var t : all) {
			var label = Component.m_237115_(switch (t) {
				case QUEUE -> "braberix.player.tab_queue";
				case HISTORY -> "braberix.player.tab_history";
				case FAVORITES -> "braberix.player.tab_favorites";
				case SEARCH -> "braberix.player.tab_search";
			}).getString();

			var icon = switch (t) {
				case QUEUE -> UiTheme.Icon.QUEUE;
				case HISTORY -> UiTheme.Icon.HISTORY;
				case FAVORITES -> UiTheme.Icon.HEART;
				case SEARCH -> UiTheme.Icon.SEARCH;
			};

			boolean active = t == tab;
			var badge = t == Tab.QUEUE && !s.queue.isEmpty() && !s.fita() ? String.valueOf(s.queue.size()) : "";
			int bw = badge.isEmpty() ? 0 : font.m_92895_(badge) + 8;
			// estreito, a aba inativa fica só com o ícone; o nome vira dica
			boolean compact = w < 250 && !active;
			// The width is 12 for the icon, 4 plus the label unless compact, the badge plus 3, and
			// 12 of padding. A 40 px label with no badge gives 68.
			int tw = 12 + (compact ? 0 : 4 + font.m_92895_(label)) + (bw > 0 ? bw + 3 : 0) + 12;
			boolean hv = s.mouseX >= tx && s.mouseX < tx + tw && s.mouseY >= y && s.mouseY < y + TABS_H;
			float a = s.hover("tab_" + t).to(hv ? 1 : 0);

			if (a > 0.01f && !active) Draw.round(g, tx, y + 1, tw, TABS_H - 2, 6, Draw.alpha(0x14FFFFFF, a));

			int color = active ? 0xFFF1F3F5 : Draw.mix(0xFF646B75, 0xFFA3A9B2, a);
			UiTheme.icon(g, icon, tx + 6, y + (TABS_H - 12) / 2, 12, active ? UiTheme.accent : color);
			int lx = tx + 12 + 9;

			if (!compact) {
				g.m_280056_(font, label, lx, y + 6, color, false);
				lx += font.m_92895_(label) + 3;
			}

			if (bw > 0) {
				Draw.round(g, lx, y + 4.5f, bw, 11, 5.5f, active ? Draw.alpha(UiTheme.accent, 0.3f) : 0x1FFFFFFF);
				g.m_280056_(font, badge, lx + 4, y + 6, active ? 0xFFF1F3F5 : 0xFFA3A9B2, false);
			}

			var target = t;
			s.zone("tab_" + t, tx, y, tw, TABS_H, () -> switchTo(target),
					compact ? Component.m_237113_(label) : null, true);
			if (active) {
				activeX = tx;
				activeW = tw;
			}
			tx += tw + 2;
		}

		// lâmina embaixo da aba ativa (desliza ao trocar) e o filete sob as abas
		float ax = tabX.to(activeX), aw = tabW.to(activeW);
		// The underline is inset 8 px on each side of the animated active tab, and its width never
		// goes below zero.
		Draw.round(g, ax + 8, y + TABS_H - 2, Math.max(0, aw - 16), 2, 1, UiTheme.accent);
		g.m_280509_(x, y + TABS_H, x + w, y + TABS_H + 1, 0x22FFFFFF);

		// esvaziar — a lixeira no canto das abas, se ainda sobra lugar
		boolean canClear = podeLimpar();

		// The trash appears only if the tabs end more than 20 px before the right edge, so it
		// never covers a tab.
		if (canClear && tx < x + w - 20) {
			boolean armed = limparArmado();
			s.iconButton(g, "l_clear", x + w - 18, y + 1, 18, 18, UiTheme.Icon.TRASH, 11, this::limpar,
					Component.m_237115_(tab == Tab.QUEUE ? "braberix.player.clear_queue" : "braberix.player.clear_history"),
					true, armed);
		}
	}

	/** Desvio visual para abrir espaço enquanto reordena. */
	private float shiftFor(int i) {
		// Rows between the lifted row and the drop slot move one row to fill the gap. Lifting row
		// 2 and hovering slot 5 moves rows 3 to 5 up. Lifting row 5 over slot 2 moves rows 2 to 4
		// down.
		if (!dragging || dropIndex < 0) return 0;
		if (pressIndex < dropIndex && i > pressIndex && i <= dropIndex) return -ROW;
		if (pressIndex > dropIndex && i >= dropIndex && i < pressIndex) return ROW;
		return 0;
	}

	/** A linha {@code i} da aba atual, com o que a pinta; {@code null} fora do alcance. */
	@Nullable
	Linha linha(int i) {
		switch (tab) {
			case QUEUE -> {
				// In fita mode the index is ignored, and the row is always the current item.
				var item = s.fita() ? s.currentItem() : (i >= 0 && i < s.queue.size() ? s.queue.get(i) : null);
				if (item == null) return null;
				var url = item.url();
				var p = s.splitTitle(item);
				// An item with no recorded source has its source detected from the URL.
				return new Linha(item, null, null, url, Covers.thumbOf(item), p[0], p[1], item.hintMs(),
						item.source().isEmpty() ? MusicSource.detect(url) : MusicSource.byId(item.source()),
						MediaLibrary.isFavorite(url), false, 0);
			}

			case HISTORY, FAVORITES -> {
				var de = tab == Tab.HISTORY ? history : favorites;
				if (i < 0 || i >= de.size()) return null;
				var entry = de.get(i);
				boolean collection = entry.kind == MediaLibrary.Kind.COLLECTION;
				// Collections show their own subtitle instead of the second part of the split
				// title.
				var p = s.splitTitle(entry.toItem());
				return new Linha(null, entry, null, entry.url,
						entry.thumb.isEmpty() ? YtDlp.knownThumb(entry.url) : entry.thumb, p[0],
						collection ? entry.subtitle : p[1], entry.durationMs, entry.musicSource(),
						MediaLibrary.isFavorite(entry.url), collection, entry.count);
			}

			default -> {
				if (s.searchHits == null || i < 0 || i >= s.searchHits.size()) return null;
				var hit = s.searchHits.get(i);
				return new Linha(null, null, hit, hit.url(), YtDlp.knownThumb(hit.url()), hit.title(),
						hit.channel(), hit.durationMs(), MusicSource.YOUTUBE, MediaLibrary.isFavorite(hit.url()),
						false, 0);
			}
		}
	}

	private void drawEmpty(GuiGraphics g, Font font) {
		var icon = switch (tab) {
			case QUEUE -> UiTheme.Icon.QUEUE;
			case HISTORY -> UiTheme.Icon.HISTORY;
			case FAVORITES -> UiTheme.Icon.HEART;
			case SEARCH -> UiTheme.Icon.SEARCH;
		};

		String a, b;

		switch (tab) {
			case QUEUE -> {
				a = Component.m_237115_("braberix.player.queue_empty").getString();
				b = Component.m_237115_(s.canEditQueue() ? "braberix.player.queue_empty_hint"
						: "braberix.player.empty_ro").getString();
			}
			case HISTORY -> {
				a = Component.m_237115_("braberix.player.history_empty").getString();
				b = Component.m_237115_("braberix.player.history_empty_hint").getString();
			}
			case FAVORITES -> {
				a = Component.m_237115_("braberix.player.fav_empty").getString();
				b = Component.m_237115_("braberix.player.fav_empty_hint").getString();
			}
			default -> {
				if (s.searchBusy()) {
					// buscando: o anel no meio da lista e o texto do pedido embaixo
					float cx = x + w / 2f, cy = rowsY + rowsH / 2f - 10;
					Draw.spinner(g, cx, cy, 11, 2.5f, UiTheme.accent);
					var t = Component.m_237110_("braberix.player.searching", s.searchQuery).getString();
					t = Draw.ellipsize(font, t, w - 10);
					g.m_280056_(font, t, (int) (cx - font.m_92895_(t) / 2f), (int) cy + 18, 0xFFA3A9B2, false);
					return;
				}

				a = s.searchError != null ? s.searchError : Component.m_237115_("braberix.player.search_empty").getString();
				b = Component.m_237115_("braberix.player.search_hint").getString();
			}
		}

		float cx = x + w / 2f, cy = rowsY + rowsH / 2f - 16;
		Draw.disc(g, cx, cy, 18, 0x14FFFFFF);
		UiTheme.icon(g, icon, cx - 10, cy - 10, 20, 0xFFA3A9B2);
		var at = Draw.ellipsize(font, a, w - 8);
		g.m_280056_(font, at, (int) (cx - font.m_92895_(at) / 2f), (int) cy + 24, 0xFFF1F3F5, false);
		int ly = (int) cy + 36;

		for (var line : font.m_92923_(Component.m_237113_(b), w - 16)) {
			g.m_280649_(font, line, (int) (cx - font.m_92724_(line) / 2f), ly, 0xFF646B75, false);
			ly += 10;
		}
	}

	// ------------------------------------------------------------------ cartão de importação

	/** Se o ponto cai sobre o cartão mostrado. */
	boolean overCard(double mx, double my) {
		return cardShown && mx >= cardX && mx < cardX + cardW && my >= cardY && my < cardY + cardH;
	}

	void areaDoCartao(boolean mostra, float cx, float cy, float cw, float ch) {
		cardShown = mostra;
		cardX = cx;
		cardY = cy;
		cardW = cw;
		cardH = ch;
	}

	void renderCard(GuiGraphics g) {
		// With a pele, cardShown and the card rectangle are set through areaDoCartao instead.
		if (s.pele != null) return; // com pele, a área do cartão chega por areaDoCartao

		var font = s.getMinecraft().f_91062_;
		var importBusy = s.importBusy();
		var r = s.card;
		var err = s.cardError;
		// The card needs something to show (busy, a result or an error) and text in the field.
		// While busy it shows even with an empty field.
		cardShown = (importBusy || r != null || err != null) && (!s.field.m_94155_().isBlank() || importBusy);
		if (!cardShown) return;

		// logo acima da barra de baixo
		cardW = s.W - 20;
		cardH = 44;
		cardX = s.left + 10;
		cardY = s.barY - cardH - 4;

		// o fundo do cartão é uma zona: cliques nele não atravessam
		s.zone("card_bg", cardX, cardY, cardW, cardH, () -> {}, null, true);
		Draw.shadow(g, cardX, cardY, cardW, cardH, 8, 6, 22);
		Draw.round(g, cardX, cardY, cardW, cardH, 8, 0xFA1A1E24);
		Draw.outline(g, cardX, cardY, cardW, cardH, 8, 1, 0x1FFFFFFF);

		float px = cardX + 7, py = cardY + 7;

		if (importBusy) {
			var src = MusicSource.detect(s.cardUrlPending());
			Draw.spinner(g, px + 16, py + 16, 10, 2.5f, UiTheme.brandColor(src));
			UiTheme.icon(g, UiTheme.brand(src), px + 11, py + 11, 10, 0xFFFFFFFF);
			var t = Component.m_237110_("braberix.player.reading", src.label).getString();
			g.m_280056_(font, Draw.ellipsize(font, t, (int) (cardW - 50)), (int) px + 40, (int) py + 6, 0xFFF1F3F5, false);
			Draw.dots(g, px + 41, py + 24, 1.6f, 0xFFA3A9B2);
			return;
		}

		if (err != null) {
			UiTheme.icon(g, UiTheme.Icon.WARNING, px + 6, py + 7, 18, 0xFFFFB547);
			int ly = (int) py + 4;

			for (var line : font.m_92923_(Component.m_237110_("braberix.player.import_failed", err), (int) cardW - 60)) {
				// Error lines stop before they would spill past the bottom of the 44 px card.
				if (ly > cardY + cardH - 10) break;
				g.m_280649_(font, line, (int) px + 32, ly, 0xFFF1F3F5, false);
				ly += 10;
			}

			s.iconButton(g, "card_close", cardX + cardW - 20, cardY + 4, 16, 16, UiTheme.Icon.CLOSE, 10,
					() -> s.field.m_94144_(""), null, true, false);
			return;
		}

		// resultado OK — a prévia do que vem, e os botões; num cartão estreito eles viram discos
		int cs = 32;
		s.covers.draw(g, r.thumb(), px, py, cs, cs, 5, 0xA0, 0xFF, r.collection() ? UiTheme.Icon.PLAYLIST : UiTheme.Icon.MUSIC, 0xFF23272E);
		UiTheme.icon(g, UiTheme.brand(r.source()), px + cs - 9, py + cs - 9, 11, 0xFFFFFFFF);

		float tx = px + cs + 7;
		boolean narrow = cardW < 300;
		int btnW = narrow ? 44 : 124;
		int maxT = (int) (cardX + cardW - btnW - 10 - tx);
		g.m_280056_(font, Draw.ellipsize(font, r.title(), maxT), (int) tx, (int) py + 4, 0xFFF1F3F5, false);

		var sub = r.subtitle();

		if (r.collection()) {
			// The count is the larger of the reported total and the loaded items. A total above
			// the loaded items adds the "first n" note.
			var n = Component.m_237110_("braberix.player.tracks", Math.max(r.total(), r.items().size())).getString();
			sub = sub.isEmpty() ? n : sub + " · " + n;

			// a playlist veio só com os primeiros itens — avisa quantos
			if (r.total() > r.items().size())
				sub += " " + Component.m_237110_("braberix.player.first_n", r.items().size()).getString();
		} else if (!r.items().isEmpty() && r.items().get(0).hintMs() > 0) {
			var d = PlayerScreen.fmt(r.items().get(0).hintMs());
			sub = sub.isEmpty() ? d : sub + " · " + d;
		}

		g.m_280056_(font, Draw.ellipsize(font, sub, maxT), (int) tx, (int) py + 16, 0xFFA3A9B2, false);

		float bx = cardX + cardW - btnW - 6;

		if (narrow) {
			s.playDisc(g, "card_play", bx + 2, py + 7, 18, () -> s.submitCard(1),
					Component.m_237115_("braberix.player.play_now"), s.canEditQueue());
			s.iconButton(g, "card_queue", bx + 23, py + 7, 18, 18, UiTheme.Icon.PLUS, 12,
					() -> s.submitCard(2), Component.m_237115_("braberix.player.queue_add_tip"), s.canEditQueue(), false);
		} else {
			s.pillButton(g, "card_play", bx, py + 7, 62, 18, UiTheme.Icon.PLAY,
					Component.m_237115_("braberix.player.play_short"), true, () -> s.submitCard(1), s.canEditQueue());
			s.pillButton(g, "card_queue", bx + 66, py + 7, 56, 18, UiTheme.Icon.PLUS,
					Component.m_237115_("braberix.player.queue_add"), false, () -> s.submitCard(2), s.canEditQueue());
		}
	}

	// ------------------------------------------------------------------ interação com linhas

	private int rowAt(double my) {
		if (my < rowsY || my >= rowsY + rowsH) return -1;
		// This reads scroll rather than scrollTarget, so hit testing follows the position the rows
		// are drawn at.
		int i = (int) ((my - rowsY + scroll.get()) / ROW);
		return i >= 0 && i < count() ? i : -1;
	}

	boolean mouseClicked(double mx, double my, int button) {
		// zonas (botões, abas) e cartão ficam acima/à parte da lista
		if (s.zoneAt(mx, my) != null || overCard(mx, my)) return false;

		// fora da área das linhas não é com a lista
		if (mx < x || mx >= x + w || my < rowsY || my >= rowsY + rowsH) return false;
		int i = rowAt(my);
		// A click in the empty space below the last row is consumed without action.
		if (i < 0) return true;

		// clique direito em uma linha é consumido sem ação
		if (button == 1) return true;

		pressIndex = i;
		pressY = my;
		dragY = my;
		dragging = false;
		dropIndex = i;

		return true;
	}

	boolean mouseDragged(double mx, double my, int button) {
		if (pressIndex < 0) return false;
		dragY = my;

		boolean canDrag = tab == Tab.QUEUE && s.canEditQueue() && !s.tape();
		// A press turns into a drag only after moving more than 4 px, and only where reordering is
		// allowed. Otherwise the release counts as a click.
		if (!dragging && canDrag && Math.abs(my - pressY) > 4) dragging = true;

		if (dragging) {
			int n = count();
			// floor keeps positions above the first row negative so they clamp to 0. Positions
			// past the end clamp to the last row.
			int to = (int) Math.floor((my - rowsY + scroll.get()) / (double) ROW);
			dropIndex = Math.max(0, Math.min(n - 1, to));

			// autorrolar perto das bordas
			if (my < rowsY + 12) scrollTarget -= 6;
			else if (my > rowsY + rowsH - 12) scrollTarget += 6;
		}
		return true;
	}

	boolean mouseReleased(double mx, double my, int button) {
		if (pressIndex < 0) return false;
		int i = pressIndex;
		pressIndex = -1;

		if (dragging) {
			dragging = false;
			// Dropping back on the same slot neither moves anything nor plays the click.
			if (dropIndex >= 0 && dropIndex != i) {
				s.move(i, dropIndex);
				s.click();
			}
			dropIndex = -1;
			return true;
		}

		// soltou fora da linha pressionada: não ativa
		if (rowAt(my) != i) return true;

		s.click();
		activate(i, 1);

		return true;
	}

	/**
	 * Executa a ação padrão da linha {@code i}. O intent dita o destino: {@code 1} toca, {@code 2} enfileira
	 * (ou abre a entrada da biblioteca com esse intent).
	 */
	private void activate(int i, int intent) {
		switch (tab) {
			case QUEUE -> {
				// na fita ou sem permissão, clicar na pista não faz nada
				if (s.fita()) return;
				// Playing a queue row needs either playback control or queue editing rights.
				if (!s.canControlPlayback() && !s.canEditQueue()) return;
				s.playAt(i);
			}

			case HISTORY -> s.openEntry(history.get(i), intent);
			case FAVORITES -> s.openEntry(favorites.get(i), intent);

			case SEARCH -> {
				var h = s.searchHits.get(i);
				// o resultado da busca não traz capa; usa a miniatura conhecida pela URL
				var it = new MediaItem(h.url(), h.title(), h.durationMs(), YtDlp.knownThumb(h.url()), "youtube");
				if (intent == 2) s.enqueue(List.of(it));
				else s.playNow(List.of(it), false);
			}
		}
	}

	boolean mouseScrolled(double mx, double my, double delta) {
		if (mx < x || mx >= x + w + 6 || my < y || my >= y + h) return false;
		// Each wheel step moves two rows. The extra 6 px to the right lets the wheel work over the
		// scrollbar too.
		scrollTarget -= (float) delta * ROW * 2;
		return true;
	}

	/** Page Up/Page Down pulam uma página. */
	boolean keyPressed(int key) {
		if (key == GLFW.GLFW_KEY_PAGE_DOWN) {
			scrollTarget += rowsH;
			return true;
		}

		if (key == GLFW.GLFW_KEY_PAGE_UP) {
			scrollTarget -= rowsH;
			return true;
		}

		return false;
	}

	@Nullable
	Tab tab() {
		return tab;
	}

	// ------------------------------------------------------------------ ações por linha

	/** Uma linha pronta para pintar: de onde vem (fila, biblioteca ou busca) e o que dela aparece. */
	record Linha(@Nullable MediaItem item, @Nullable MediaLibrary.Entry entry, @Nullable YtDlp.SearchHit hit,
				 String url, String thumb, String title, String sub, long dur, MusicSource src, boolean fav,
				 boolean collection, int count) {
		/** A contagem da coleção, ou a duração quando conhecida. */
		String meta() {
			// A collection always shows its count, even 0. A duration shows only when it is
			// positive.
			return collection ? String.valueOf(count) : dur > 0 ? PlayerScreen.fmt(dur) : "";
		}
	}

	/**
	 * Uma ação que cabe numa linha: o ícone que ela assume, o que manda fazer, a dica e se pode agir agora
	 * ({@code pode}) e se está ligada.
	 */
	record Acao(String id, Tipo tipo, Runnable acao, Component dica, boolean pode, boolean ligada) {
		enum Tipo {REMOVER, ESQUECER, GUARDAR, FAVORITO}
	}

	/**
	 * O que cabe numa linha: {@code gaveta} traz as ações da aba (remover, esquecer, guardar) e o favorito; sem
	 * ela, só o favorito já ligado fica à vista.
	 */
	List<Acao> acoes(Linha l, int i, boolean gaveta) {
		var out = new ArrayList<Acao>(3);

		if (gaveta) switch (tab) {
			case QUEUE -> {
				// The removal is bound to index i, so it acts on whatever row holds that index
				// when clicked.
				if (!s.tape()) out.add(new Acao("q_rm_" + i, Acao.Tipo.REMOVER, () -> s.removeAt(i),
						Component.m_237115_("braberix.gui.remove"), s.canEditQueue(), false));
			}

			case HISTORY -> {
				out.add(new Acao("l_forget_" + i, Acao.Tipo.ESQUECER, () -> MediaLibrary.forget(l.entry()),
						Component.m_237115_("braberix.player.forget"), true, false));
				out.add(new Acao("q_add_" + i, Acao.Tipo.GUARDAR, () -> s.openEntry(l.entry(), 2),
						Component.m_237115_("braberix.player.queue_add_tip"), s.canEditQueue(), false));
			}

			case FAVORITES -> out.add(new Acao("q_add_" + i, Acao.Tipo.GUARDAR, () -> s.openEntry(l.entry(), 2),
					Component.m_237115_("braberix.player.queue_add_tip"), s.canEditQueue(), false));

			case SEARCH -> out.add(new Acao("q_add_" + i, Acao.Tipo.GUARDAR,
					() -> s.enqueue(List.of(new MediaItem(l.hit().url(), l.hit().title(), l.hit().durationMs(),
							YtDlp.knownThumb(l.hit().url()), "youtube"))),
					Component.m_237115_("braberix.player.queue_add_tip"), s.canEditQueue(), false));
		}

		// o favorito não aparece na fila da fita
		boolean favoritavel = !s.fita() || tab != Tab.QUEUE;

		if (favoritavel && (l.fav() || gaveta)) {
			// The favourite uses the queue item, then the library entry, and otherwise an item
			// built from the row, as for search hits.
			var favItem = l.item() != null ? l.item()
					: l.entry() != null ? l.entry().toItem()
					: new MediaItem(l.url(), l.title(), l.dur(), l.thumb(), l.src().id);

			out.add(new Acao("l_fav_" + i, Acao.Tipo.FAVORITO, () -> s.toggleFavorite(favItem),
					Component.m_237115_(l.fav() ? "braberix.player.unfav" : "braberix.player.fav"),
					true, l.fav()));
		}

		return out;
	}

	/** Se o cursor está sobre a linha que começa em {@code ry}, dentro da área visível e fora do cartão. */
	private boolean mouseNaLinha(float ry) {
		// Unlike drawRow, only the last pixel of the row is excluded here.
		return !dragging && s.mouseX >= x && s.mouseX < x + w
				&& s.mouseY >= ry && s.mouseY < ry + ROW - 1
				&& s.mouseY >= rowsY && s.mouseY < rowsY + rowsH
				&& !overCard(s.mouseX, s.mouseY);
	}

	private void linhaDaPele(GuiGraphics g, dev.braberix.client.gui.player.Pele pele, int i,
							 float ry, boolean current, boolean lifted) {
		var l = linha(i);
		if (l != null) pele.linha(g, this, l, i, x, ry, w, current, lifted, !lifted && mouseNaLinha(ry));
	}

	private void drawRow(GuiGraphics g, Font font, int i, float ry, boolean current, boolean lifted) {
		// The bottom 2 px of each row are left out of hover, so the gap between rows belongs to
		// neither.
		boolean hv = !dragging && s.mouseX >= x && s.mouseX < x + w && s.mouseY >= ry && s.mouseY < ry + ROW - 2
				&& s.mouseY >= rowsY && s.mouseY < rowsY + rowsH && !overCard(s.mouseX, s.mouseY);

		var rid = tab + ":" + i;
		float a = s.hover("row_" + rid).to(hv ? 1 : 0);

		if (current) {
			Draw.round(g, x, ry, w, ROW - 2, 6, Draw.alpha(UiTheme.accent, 0.16f));
			Draw.round(g, x, ry + 5, 2.5f, ROW - 12, 1.25f, UiTheme.accent); // a tocando ganha o filete à esquerda
		} else if (a > 0.01f && !lifted) {
			Draw.round(g, x, ry, w, ROW - 2, 6, Draw.alpha(0x12FFFFFF, a));
		}

		var l = linha(i);
		if (l == null) return;
		var url = l.url();
		var thumb = l.thumb();
		var title = l.title();
		var sub = l.sub();
		var src = l.src();
		var collection = l.collection();

		int cx = x + 4;

		// número / indicador tocando / arrasto
		if (tab == Tab.QUEUE) {
			if (current) {
				Draw.bars(g, cx + 1, ry + 17, 10, 10, 3, 1.5f, UiTheme.accent, null, s.playing());
			} else if (hv && s.canEditQueue() && !s.tape()) {
				UiTheme.icon(g, UiTheme.Icon.DRAG, cx - 1, ry + 6, 12, 0xFF646B75);
			} else {
				var n = String.valueOf(i + 1);
				g.m_280056_(font, n, cx + 6 - font.m_92895_(n) / 2, (int) ry + 9,
						0xFF646B75, false);
			}
			cx += 16;
		}

		// a altura da linha dita a miniatura
		int cover = ROW - 6;

		// capa, com o ícone do tipo enquanto a miniatura não chega
		s.covers.draw(g, thumb, cx, ry + 2, cover, cover, 4, 0x60, 0xFF, collection ? UiTheme.Icon.PLAYLIST
						: (MediaUrls.guess(url) == MediaUrls.Kind.IMAGE ? UiTheme.Icon.IMAGE : UiTheme.Icon.MUSIC),
				0xFF23272E);

		if (collection) {
			// selo de coleção no canto da capa
			Draw.round(g, cx + cover - 7, ry + cover - 5, 8, 8, 2, 0xE0101215);
			UiTheme.icon(g, UiTheme.Icon.PLAYLIST, cx + cover - 6.5f, ry + cover - 4.5f, 7, 0xFFFFFFFF);
		}

		int tx = cx + cover + 6;
		int right = x + w - 4;

		// ações — da direita para a esquerda; sob o cursor aparecem todas, fora dele só o favorito ligado
		boolean gaveta = hv && !lifted;
		int ax = right;

		for (var ac : acoes(l, i, gaveta)) {
			// Actions are laid out right to left, 16 px each. ax ends at the left edge of the last
			// one.
			ax -= 16;

			var ic = switch (ac.tipo()) {
				case REMOVER, ESQUECER -> UiTheme.Icon.CLOSE;
				case GUARDAR -> UiTheme.Icon.PLUS;
				case FAVORITO -> ac.ligada() ? UiTheme.Icon.HEART_FULL : UiTheme.Icon.HEART;
			};

			s.iconButton(g, ac.id(), ax, ry + 4, 16, 16, ic, ac.tipo() == Acao.Tipo.GUARDAR ? 11 : 10,
					ac.acao(), ac.dica(), ac.pode(), false);

			// o favorito ligado ganha o coração colorido por cima
			if (ac.tipo() == Acao.Tipo.FAVORITO && ac.ligada())
				UiTheme.icon(g, UiTheme.Icon.HEART_FULL, ax + 3, ry + 7, 10, 0xFFFF4D6D);
		}

		// duração / contagem fica na borda direita (some sob o hover, que ocupa o lugar com as ações)
		var meta = l.meta();

		// The duration or count is hidden while the actions are shown, since they take its place.
		if (!gaveta && !meta.isEmpty()) {
			int mw = font.m_92895_(meta) + (collection ? 10 : 0);
			int mx0 = ax - 4 - mw;
			g.m_280056_(font, meta, mx0, (int) ry + 9, 0xFF646B75, false);

			if (collection)
				UiTheme.icon(g, UiTheme.Icon.MUSIC, mx0 + font.m_92895_(meta) + 1, ry + 8, 9, 0xFF646B75);

			// This reserves the width of the meta text so the title stops before it.
			ax -= mw + 6;
		}

		// a coleção desta linha ainda está sendo importada
		if (collection && s.importBusy() && url.equals(s.cardUrlPending())) {
			Draw.spinner(g, ax - 8, ry + 12, 5, 1.6f, UiTheme.accent);
			ax -= 16;
		}

		// textos
		int maxT = ax - tx - 4;
		int tc = current ? 0xFFF1F3F5 : Draw.mix(0xFFD9DCE0, 0xFFF1F3F5, a);

		// título longo corre sob o cursor; fora dele, reticências
		if (hv && font.m_92895_(title) > maxT) Draw.marquee(g, font, title, tx, (int) ry + 3, maxT, tc, 1f);
		else g.m_280056_(font, Draw.ellipsize(font, title, maxT), tx, (int) ry + 3, tc, false);

		// 2ª linha: ícone de origem + subtítulo
		int sx = tx;
		UiTheme.icon(g, UiTheme.brand(src), sx, ry + 13, 8, 0xD0FFFFFF);
		sx += 10;
		g.m_280056_(font, Draw.ellipsize(font, sub, ax - sx - 4), sx, (int) ry + 14, 0xFFA3A9B2, false);
	}

}
