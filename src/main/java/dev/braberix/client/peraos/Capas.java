package dev.braberix.client.peraos;

import dev.braberix.client.ClientPolicy;
import dev.braberix.client.media.ImageCache;
import dev.braberix.client.media.YtDlp;
import dev.braberix.screen.MediaItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Capas de álbum para a tela do celular.
 *
 * <p>Cada arte tem sua entrada de cache e a hora do último uso; o que fica
 * alguns segundos sem uso é solto em {@link #tick()}.
 */
public final class Capas {

    /**
     * The timestamp sits in a one-slot array so pegar can refresh it in place, since record fields
     * cannot be reassigned.
     */
    private record Pega(ImageCache.Entry entrada, long[] uso) {
    }

    private final Map<String, Pega> pegas = new HashMap<>();
    private final Map<String, Boolean> pode = new HashMap<>();

    /** Capa a usar para o item: a dele, a conhecida do vídeo, ou "" (iniciais). */
    public static String de(@Nullable MediaItem it) {
        if (it == null) return "";
        if (!it.thumb().isEmpty()) return it.thumb();
        return YtDlp.knownThumb(it.url());
    }

    @Nullable
    private ImageCache.Entry pegar(String url, int lado) {
        if (url == null || url.isEmpty()) return null;
        // Teto para o cache de permissões.
        if (pode.size() > 2048) pode.clear();
        // Each URL's permission is computed once and cached; the whole cache is emptied past 2048
        // entries, so answers are then recomputed.
        if (!pode.computeIfAbsent(url, ClientPolicy::artAllowed)) return null;
        // Cada lado pedido tem sua própria entrada para a mesma arte.
        String k = lado + "|" + url;
        Pega p = pegas.get(k);
        if (p == null) {
            // Each key acquires its own entry, and each is later released once, by tick or
            // soltarTudo.
            p = new Pega(ImageCache.acquire(url, lado), new long[1]);
            pegas.put(k, p);
        }
        // Every lookup, including one from a draw that finds the art not ready, keeps the entry
        // alive for another tick window.
        p.uso[0] = System.currentTimeMillis();
        return p.entrada;
    }

    /**
     * Desenha a capa preenchendo {@code w×h} (o excedente é recortado nas pontas —
     * a arte nunca é esticada). Sem a capa pronta, um quadrado sólido com o glifo
     * centrado, do mesmo tamanho, no mesmo canto.
     */
    public void desenhar(Tela t, String url, int x, int y, int w, int h, int fundo, @Nullable Glifo glifo) {
        if (desenharSePronta(t, url, x, y, w, h)) return;
        t.ret(x, y, w, h, fundo);
        if (glifo != null) {
            // Integer division makes the scale a whole number of at least 1: a 22-pixel side gives
            // 1, a 40-pixel side gives 2.
            float k = Math.max(1, Math.min(w, h) / 18);
            glifo.desenhar(t, x + (w - 9f * k) / 2f, y + (h - 9f * k) / 2f, k, 0x99FFFFFF);
        }
    }

    /** Só desenha se a capa já estiver pronta; sem ela devolve falso sem desenhar nada. */
    public boolean desenharSePronta(Tela t, String url, int x, int y, int w, int h) {
        // Requests three times the larger drawn side, at least 64: a 22×22 cover asks for 66.
        ImageCache.Entry e = pegar(url, Math.max(64, Math.max(w, h) * 3));
        ResourceLocation tex = e != null && e.status() == ImageCache.Status.READY ? e.texture() : null;
        if (tex == null || e.width() <= 0 || e.height() <= 0) return false;
        // Região centrada da arte com a proporção do alvo.
        float iw = e.width(), ih = e.height(), alvo = w / (float) h, prop = iw / ih;
        float u = 0, v = 0, uw = iw, vh = ih;
        // For 300×200 art in a square target, uw = 200 and u = 50, cutting 50 pixels off each
        // side.
        if (prop > alvo) { uw = ih * alvo; u = (iw - uw) / 2f; }
        else { vh = iw / alvo; v = (ih - vh) / 2f; }
        t.imgParte(tex, x, y, w, h, u, v, Math.max(1, Math.round(uw)), Math.max(1, Math.round(vh)),
                (int) iw, (int) ih);
        return true;
    }

    /**
     * A janela de recorte da capa para um quadrado de proporção {@code alvo}
     * (largura÷altura): textura + as coordenadas uv que recortam a arte no miolo, sem
     * esticar.
     */
    public record Recorte(ResourceLocation tex, float u0, float v0, float u1, float v1) {}

    /**
     * Recorte da capa, ou {@code null} sem a capa pronta.
     *
     * @param lado lado de exibição da capa; a entrada é pedida com o triplo (mínimo 64).
     */
    @Nullable
    public Recorte recorte(String url, float alvo, int lado) {
        ImageCache.Entry e = pegar(url, Math.max(64, lado * 3));
        ResourceLocation tex = e != null && e.status() == ImageCache.Status.READY ? e.texture() : null;
        if (tex == null || e.width() <= 0 || e.height() <= 0) return null;
        float prop = e.width() / (float) e.height();
        float u0 = 0, v0 = 0, u1 = 1, v1 = 1;
        // The same crop in 0–1 uv: art at 1.5 in a square target gives uw ≈ 0.667, u0 ≈ 0.167, u1
        // ≈ 0.833.
        if (prop > alvo) { float uw = alvo / prop; u0 = (1f - uw) / 2f; u1 = u0 + uw; }
        else { float vh = prop / alvo; v0 = (1f - vh) / 2f; v1 = v0 + vh; }
        return new Recorte(tex, u0, v0, u1, v1);
    }

    /** Cor da capa pronta; 0 sem capa. */
    public int cor(String url) {
        ImageCache.Entry e = pegar(url, 192);
        return e != null && e.status() == ImageCache.Status.READY ? e.color() : 0;
    }

    /** Solta o que ficou órfão (~4 s sem uso). */
    public void tick() {
        long agora = System.currentTimeMillis();
        Iterator<Pega> it = pegas.values().iterator();
        while (it.hasNext()) {
            Pega p = it.next();
            // Anything not looked up for over 4000 ms is released; art drawn every frame never
            // expires.
            if (agora - p.uso[0] > 4000) {
                ImageCache.release(p.entrada);
                it.remove();
            }
        }
    }

    /** Solta todas as entradas. */
    public void soltarTudo() {
        for (Pega p : pegas.values()) ImageCache.release(p.entrada);
        // Emptied after releasing so that later lookups acquire fresh entries.
        pegas.clear();
    }
}
