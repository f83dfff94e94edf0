package dev.braberix.client.peraos;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** Zonas tocáveis da tela atual. */
public final class Zonas {
	private record Zona(int x0, int y0, int x1, int y1, Runnable acao) {}

	private final List<Zona> lista = new ArrayList<>(); // a última adicionada fica por cima
	/**
	 * Each cut is the intersection with the enclosing one. Every cortar must pair with a soltar.
	 */
	private final Deque<int[]> cortes = new ArrayDeque<>(); // pilha de cortes: nada sai da borda

	public void limpar() {
		lista.clear();
		cortes.clear();
	}

	public void cortar(int x, int y, int w, int h) {
		int[] r = { x, y, x + w, y + h };
		int[] fora = cortes.peek();
		if (fora != null) {
			r = new int[] { Math.max(r[0], fora[0]), Math.max(r[1], fora[1]),
					Math.min(r[2], fora[2]), Math.min(r[3], fora[3]) };
		}
		cortes.push(r);
	}

	public void soltar() {
		cortes.poll();
	}

	public void zona(int x, int y, int w, int h, Runnable acao) {
		int x0 = x, y0 = y, x1 = x + w, y1 = y + h;
		int[] c = cortes.peek(); // a zona nasce já cortada pelo corte atual
		if (c != null) {
			x0 = Math.max(x0, c[0]); y0 = Math.max(y0, c[1]);
			x1 = Math.min(x1, c[2]); y1 = Math.min(y1, c[3]);
		}
		// Zones clipped to nothing, or given zero or negative size, are never registered.
		if (x1 > x0 && y1 > y0) lista.add(new Zona(x0, y0, x1, y1, acao));
	}

	public boolean tocar(int x, int y) {
		// Edges x1 and y1 are exclusive. The last zone added is checked first, and only its action
		// runs.
		for (int i = lista.size() - 1; i >= 0; i--) { // o de cima ganha
			Zona z = lista.get(i);
			if (x >= z.x0 && x < z.x1 && y >= z.y0 && y < z.y1) {
				z.acao.run();
				return true;
			}
		}
		return false;
	}
}
