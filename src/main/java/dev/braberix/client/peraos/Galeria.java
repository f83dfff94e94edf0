package dev.braberix.client.peraos;

import com.mojang.blaze3d.platform.NativeImage;

import dev.braberix.BrabeRix;
import dev.braberix.client.media.ImageCache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Galeria de fotos do braberix: a pasta {@code braberix/galeria/} do jogo. Entram aqui as fotos
 * tiradas no mundo e qualquer PNG colocado à mão na pasta.
 */
public final class Galeria {
    private Galeria() {
    }

    public static Path pasta() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("braberix").resolve("galeria");
    }

    /** Nomes de arquivo da pasta ({@code *.png}, raiz só), em ordem decrescente. Memoiza 5 s. */
    private static @Nullable List<String> fotos;
    private static long lidoEm;

    public static List<String> fotos() {
        // The list is rebuilt when it was cleared by mudou() or when it is more than 5000 ms old;
        // otherwise every caller gets the same cached list.
        if (fotos == null || Util.m_137550_() - lidoEm > 5000) {
            List<String> l = new ArrayList<>();
            Path p = pasta();
            // A missing folder is not an error: the result is an empty list, and that empty list
            // is cached like any other.
            if (Files.isDirectory(p)) {
                try (Stream<Path> s = Files.list(p)) {
                    s.map(x -> x.getFileName().toString())
                            .filter(n -> n.toLowerCase().endsWith(".png"))
                            .forEach(l::add);
                } catch (IOException e) {
                    BrabeRix.LOG.warn("[BrabeRix] não deu para ler a galeria: {}", e.toString());
                }
            }
            // Saved photos are named foto-yyyyMMdd-HHmmss-SSS-..., so the reverse text order puts
            // the newest photos first. PNGs added by hand sort among them by their own names.
            l.sort((a, b) -> b.compareTo(a)); // nomes com carimbo de data: mais novo primeiro
            fotos = l;
            lidoEm = Util.m_137550_();
        }
        return fotos;
    }

    /** Pasta mudou (apagou/salvou) — o próximo {@link #fotos()} relista na hora. */
    public static void mudou() {
        fotos = null;
    }

    // ---- imagens -------------------------------------------------------------------------
    // Entry por (lado, nome): mesma foto em lados diferentes são keys diferentes.

    /** Imagem adquirida no cache e o instante do último uso. */
    private record Pega(ImageCache.Entry e, long[] uso) {
    }
    private static final Map<String, Pega> PEGAS = new HashMap<>();

    public static @Nullable ImageCache.Entry imagem(String nome, int lado) {
        // Any name with a path separator is refused before anything is acquired from the cache.
        if (nome == null || nome.isBlank() || nome.contains("/") || nome.contains("\\")) {
            return null;
        }
        // Example key: "1024|foto-x.png". apagar() finds every size of a photo by the "|" + name
        // suffix, so the key format must stay like this.
        String k = lado + "|" + nome;
        Pega p = PEGAS.get(k);
        if (p == null) {
            // Each key acquires its image once. That entry is released exactly once, by tick(),
            // soltarTudo() or apagar().
            p = new Pega(ImageCache.acquire("local:galeria/" + nome, lado), new long[1]);
            PEGAS.put(k, p);
        }
        // Every lookup counts as a use. A caller has to keep asking each frame, or tick() releases
        // the image after 4 s.
        p.uso[0] = Util.m_137550_();
        return p.e;
    }

    public static @Nullable ResourceLocation textura(String nome, int lado) {
        ImageCache.Entry e = imagem(nome, lado);
        return e != null && e.status() == ImageCache.Status.READY ? e.texture() : null;
    }

    public static @Nullable int[] tamanho(String nome, int lado) {
        ImageCache.Entry e = imagem(nome, lado);
        return e != null && e.status() == ImageCache.Status.READY && e.width() > 0
                ? new int[]{e.width(), e.height()} : null;
    }

    // ---- versões em 1024 px, usadas pelo papel de parede -----------------------------------
    public static @Nullable ResourceLocation texturaPapel(String arquivo) {
        return textura(arquivo, 1024);
    }

    public static @Nullable int[] tamanho(String arquivo) {
        return tamanho(arquivo, 1024);
    }

    /** Desenha a foto no quadro {@code w×h} em (x,y) cortando o excesso (cover), centrada.
     *  Devolve {@code false} se a textura ainda não está pronta. */
    public static boolean desenhar(Tela t, String nome, int lado, int x, int y, int w, int h) {
        ResourceLocation tex = textura(nome, lado);
        int[] tam = tamanho(nome, lado);
        if (tex == null || tam == null) {
            return false;
        }
        float iw = tam[0];
        float ih = tam[1];
        // Worked example: a 160×90 frame gives alvo ≈ 1.778. A 1024×1024 image is narrower than
        // that, so vh = 1024 / 1.778 ≈ 576 and v = 224, which keeps the middle rows 224 to 800.
        float alvo = (float) w / h;
        float u = 0;
        float v = 0;
        float uw = iw;
        float vh = ih;
        if (iw / ih > alvo) {            // mais larga que o quadro → corta a largura
            uw = ih * alvo;
            u = (iw - uw) / 2;
        } else {                         // mais alta (ou igual) → corta a altura
            vh = iw / alvo;
            v = (ih - vh) / 2;
        }
        t.imgParte(tex, x, y, w, h, u, v,
                Math.max(1, Math.round(uw)), Math.max(1, Math.round(vh)), (int) iw, (int) ih);
        return true;
    }

    /** Solta as imagens que não foram usadas nos últimos 4 s. */
    public static void tick() {
        long agora = Util.m_137550_();
        Iterator<Pega> it = PEGAS.values().iterator();
        while (it.hasNext()) {
            Pega p = it.next();
            // Entries are removed through the iterator so the map can change while it is being
            // walked.
            if (agora - p.uso[0] > 4000) {
                ImageCache.release(p.e);
                it.remove();
            }
        }
    }

    /** Solta todas as imagens de uma vez. */
    public static void soltarTudo() {
        for (Pega p : PEGAS.values()) {
            ImageCache.release(p.e);
        }
        PEGAS.clear();
    }

    // ---- salvar: a foto tirada no mundo ----------------------------------------------------
    // O nome leva o carimbo do relógio e, depois, o dia e a hora do mundo.

    /**
     * Grava a imagem como PNG fora da thread do jogo e a fecha em seguida. De volta à thread do
     * jogo, a galeria é relistada e {@code pronto} é chamado.
     *
     * @param pronto recebe o nome do arquivo só se a gravação deu certo
     */
    public static void salvar(NativeImage img, @Nullable Consumer<String> pronto) {
        // The milliseconds in the name keep two photos from the same second apart. The part after
        // the stamp must look like -d<day>-<four digits>.png for quando() to read it back.
        String nome = "foto-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date())
                + "-d" + Relogio.dia()
                + "-" + Relogio.hora().replace(":", "") + ".png";
        Path p = pasta().resolve(nome);
        // The image is closed on the worker thread whatever happens, so the caller must not touch
        // img after calling salvar().
        Util.m_183992_().execute(() -> {
            boolean ok = false;
            try {
                Files.createDirectories(p.getParent());
                img.m_85066_(p);
                ok = true;
            } catch (IOException e) {
                BrabeRix.LOG.warn("[BrabeRix] não deu para guardar a foto: {}", e.toString());
            } finally {
                img.close();
            }
            boolean salvou = ok;
            // PEGAS and fotos are plain fields, so mudou() and the callback are sent back to the
            // game thread rather than run on the worker.
            Minecraft.m_91087_().execute(() -> {
                mudou();
                if (salvou && pronto != null) {
                    pronto.accept(nome);
                }
            });
        });
    }

    /** Apaga a foto e solta as imagens dela. Se a foto era o papel de parede, o papel volta
     *  para "noite".
     *  @return se havia arquivo para apagar */
    public static boolean apagar(String nome) {
        if (nome == null || nome.contains("/") || nome.contains("\\")) {
            return false;
        }
        try {
            // An absent file only makes the return value false. Cache entries and the wallpaper
            // choice are cleaned up anyway.
            boolean ok = Files.deleteIfExists(pasta().resolve(nome));
            for (Iterator<Map.Entry<String, Pega>> it = PEGAS.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, Pega> e = it.next();
                if (e.getKey().endsWith("|" + nome)) {
                    ImageCache.release(e.getValue().e);
                    it.remove();
                }
            }
            // The wallpaper setting refers to a gallery photo as "foto:" + file name.
            if (("foto:" + nome).equals(Preferencias.papel)) {
                Preferencias.papel = "noite";
                Preferencias.salvar();
            }
            mudou();
            return ok;
        } catch (IOException e) {
            BrabeRix.LOG.warn("[BrabeRix] não deu para apagar a foto: {}", e.toString());
            return false;
        }
    }

    /** Abre a pasta no gerenciador de arquivos do sistema, criando-a se preciso. */
    public static void abrirPasta() {
        // If the folder cannot be created, that is ignored and opening it is still attempted.
        try {
            Files.createDirectories(pasta());
        } catch (IOException ignored) {
        }
        Util.m_137581_().m_137644_(pasta().toFile());
    }

    private static final Pattern MUNDO = Pattern.compile("-d(\\d{1,9})-(\\d{4})\\.png$");

    /** Quando a foto foi tirada: dia e hora do mundo se o nome os traz, senão o carimbo do
     *  relógio; sem nenhum dos dois, o próprio nome. */
    public static String quando(String nome) {
        Matcher m = MUNDO.matcher(nome);
        if (m.find()) {
            long d = Long.parseLong(m.group(1));
            // "0630" becomes "06:30".
            String h = m.group(2).substring(0, 2) + ":" + m.group(2).substring(2);
            return Component.m_237110_("braberix.peraos.data",
                    Component.m_237115_(
                            "braberix.peraos.semana_curta." + Relogio.semana(d)),
                    d).getString() + " · " + h;
        }
        try {
            // Characters 5 to 20 follow "foto-" and hold "yyyyMMdd-HHmmss". A shorter name or any
            // other shape throws, and the raw name is returned instead.
            Date d = new SimpleDateFormat("yyyyMMdd-HHmmss").parse(nome.substring(5, 20));
            return new SimpleDateFormat("dd/MM HH:mm").format(d);
        } catch (Exception e) {
            return nome;
        }
    }
}
