package dev.braberix.client.peraos;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braberix.BrabeRix;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * Preferências do PeraOS que sobrevivem a fechar o jogo: papel de parede,
 * brilho, tempo até bloquear a tela, som do toque, alarmes e buscas recentes.
 * Ficam em {@code braberix/peraos.json} dentro da pasta do jogo.
 */
public final class Preferencias {

    private Preferencias() {}

    /** Papel de parede escolhido; {@code noite} é o padrão. */
    public static String papel = "noite";

    /** Brilho da tela, de 0.35 (escuro) a 1.0 (cheio). */
    public static float brilho = 1.0F;

    /** Tempo até bloquear a tela; nunca negativo. */
    public static int bloqueio = 120;

    /** Som ao tocar na tela. */
    public static boolean somToque = true;

    /** Modo automático, ligado por padrão. */
    public static boolean automatico = true;

    /** Alarmes do celular, em minutos do dia (0 a 1439), na ordem do relógio. */
    public static final List<Alarme> alarmes = new ArrayList<>();

    /** Quantos alarmes cabem na lista. */
    private static final int MAX_ALARMES = 24;

    /** Se o alarme da noite está ligado. */
    public static boolean alarmeNoite;

    /** Se o alarme do dia está ligado. */
    public static boolean alarmeDia;

    /** Um alarme: a hora em minutos do dia (0 a 1439) e se está ligado. */
    public static final class Alarme {
        public int minuto;
        public boolean ligado;

        public Alarme(int minuto, boolean ligado) {
            // Wraps any int into 0..1439, so 1500 becomes 60 and -1 becomes 1439.
            this.minuto = Math.floorMod(minuto, 1440);
            this.ligado = ligado;
        }
    }

    /**
     * Marca um alarme novo na hora {@code minuto}, ligado. Se já existe um na
     * mesma hora, só religa; se a lista está cheia, recusa.
     */
    public static boolean novoAlarme(int minuto) {
        for (Alarme a : alarmes) {
            // An alarm already at this minute is only switched back on and counts as success, even
            // when the list is full.
            if (a.minuto == minuto) {
                a.ligado = true;
                salvar();
                return true;
            }
        }
        // The cap is checked only for a new minute, so the list never grows past 24 through this
        // method.
        if (alarmes.size() >= MAX_ALARMES) return false;
        alarmes.add(new Alarme(minuto, true));
        // Appending and then sorting keeps the clock order the list promises.
        ordenarAlarmes();
        salvar();
        return true;
    }

    /** Coloca os alarmes na ordem do relógio. */
    public static void ordenarAlarmes() {
        // List.sort is stable, so alarms with the same minute keep their relative order.
        alarmes.sort((a, b) -> Integer.compare(a.minuto, b.minuto));
    }

    /** Buscas recentes, a mais nova primeiro. */
    public static final List<String> buscas = new ArrayList<>();

    /** Quantas buscas a gente lembra. */
    private static final int MAX_BUSCAS = 8;

    private static boolean carregado;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static Path arquivo() {
        return Minecraft.m_91087_().f_91069_.toPath()
                .resolve("braberix").resolve("peraos.json");
    }

    /** Lê as preferências; é idempotente (chamar de novo vira não-op). */
    public static void carregar() {
        // The flag is set before reading, so a missing or broken file is not tried again this
        // session.
        if (carregado) return;
        carregado = true;
        try {
            // With no file, every field keeps its default.
            Path p = arquivo();
            if (!Files.exists(p)) return;
            JsonObject o = JsonParser.parseString(
                    Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject();
            if (o.has("papel")) papel = o.get("papel").getAsString();
            // Clamped to the documented range, so a stored 0.2 loads as 0.35.
            if (o.has("brilho")) brilho = Math.max(0.35F, Math.min(1.0F, o.get("brilho").getAsFloat()));
            if (o.has("bloqueio")) bloqueio = Math.max(0, o.get("bloqueio").getAsInt());
            if (o.has("somToque")) somToque = o.get("somToque").getAsBoolean();
            if (o.has("automatico")) automatico = o.get("automatico").getAsBoolean();
            // Unlike the fields above, a missing key here resets the flag to false instead of
            // keeping its current value.
            alarmeNoite = o.has("alarmeNoite") && o.get("alarmeNoite").getAsBoolean();
            alarmeDia = o.has("alarmeDia") && o.get("alarmeDia").getAsBoolean();
            // Cleared only after the file has parsed as an object, so a broken file keeps the
            // alarms already in memory.
            alarmes.clear();
            if (o.has("alarmes")) {
                for (JsonElement e : o.getAsJsonArray("alarmes")) {
                    JsonObject a = e.getAsJsonObject();
                    // Entries past the 24th are dropped and entries without a minute are skipped.
                    // A non-object entry throws, and nothing after it in the file is read.
                    if (alarmes.size() >= MAX_ALARMES || !a.has("minuto")) continue;
                    // A missing "ligado" loads the alarm as on.
                    alarmes.add(new Alarme(a.get("minuto").getAsInt(),
                            !a.has("ligado") || a.get("ligado").getAsBoolean()));
                }
                ordenarAlarmes();
            }

            buscas.clear();
            if (o.has("buscas")) {
                for (JsonElement e : o.getAsJsonArray("buscas")) {
                    // Only the first 8 are kept, which matches the newest-first order that is
                    // saved.
                    if (buscas.size() < MAX_BUSCAS) buscas.add(e.getAsString());
                }
            }
        } catch (Exception e) {
            // Arquivo com defeito só vira aviso no log
            BrabeRix.LOG.warn("[BrabeRix] preferências do PeraOS com defeito: {}", e.toString());
        }
    }

    /** Guarda uma busca no topo da lista, tirando a repetida sem olhar maiúsculas. */
    public static void lembrarBusca(String q) {
        // Surrounding whitespace is not stored, and a blank query is ignored.
        String t = q.strip();
        if (t.isEmpty()) return;
        // Locale.ROOT keeps the case-insensitive match the same under any system language. The
        // newest spelling replaces the older one.
        buscas.removeIf(x -> x.toLowerCase(Locale.ROOT).equals(t.toLowerCase(Locale.ROOT)));
        buscas.add(0, t);
        while (buscas.size() > MAX_BUSCAS) buscas.remove(buscas.size() - 1);
        salvar();
    }

    /** Apaga uma busca da lista. */
    public static void esquecerBusca(String q) {
        if (buscas.remove(q)) salvar();
    }

    /**
     * Rewrites the whole file from the current fields. A failure only logs a warning, and the
     * fields stay as they are.
     */
    public static void salvar() {
        try {
            JsonObject o = new JsonObject();
            o.addProperty("papel", papel);
            o.addProperty("brilho", brilho);
            o.addProperty("bloqueio", bloqueio);
            o.addProperty("somToque", somToque);
            o.addProperty("automatico", automatico);
            o.addProperty("alarmeNoite", alarmeNoite);
            o.addProperty("alarmeDia", alarmeDia);
            JsonArray al = new JsonArray();
            for (Alarme a : alarmes) {
                JsonObject j = new JsonObject();
                j.addProperty("minuto", a.minuto);
                j.addProperty("ligado", a.ligado);
                al.add(j);
            }
            o.add("alarmes", al);
            JsonArray b = new JsonArray();
            for (String q : buscas) b.add(q);
            o.add("buscas", b);
            Path p = arquivo();
            // Creates the braberix folder on the first save.
            Files.createDirectories(p.getParent());
            // The whole file is replaced, so every field is written each time.
            Files.writeString(p, GSON.toJson(o), StandardCharsets.UTF_8);
        } catch (Exception e) {
            BrabeRix.LOG.warn("[BrabeRix] não deu para salvar as preferências do PeraOS: {}", e.toString());
        }
    }
}
