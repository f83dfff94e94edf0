package dev.braberix.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braberix.BrabeRix;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nullable;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Contadores de dicas de UI ja vistas, guardados num arquivo local
 * (braberix/dicas.json): cada dica some sozinha depois de algumas vezes.
 */
public final class UiHints {
    private static final int WHEEL_LEARNED = 3;
    /** Quantas vezes o aviso de conflito das teclas de volume aparece. */
    private static final int VOLUME_CONFLICT_MAX = 3;
    private static final int BUTTONS_LEARNED = 3;

    @Nullable
    private static JsonObject data;

    private UiHints() {}

    /** A dica da roda ainda deve aparecer? */
    public static boolean showWheelHint() {
        // Reading does not count a showing; only wheelOpened increments.
        return count("rodaAberta") < WHEEL_LEARNED;
    }

    /** Chamar quando a roda abre. */
    public static void wheelOpened() {
        int n = count("rodaAberta");
        if (n < WHEEL_LEARNED) put("rodaAberta", n + 1);
    }

    /** A dica dos botoes da tela ainda deve aparecer? */
    public static boolean showScreenButtonsHint() {
        return count("botoesTela") < BUTTONS_LEARNED;
    }

    /** Chamar quando um botao da tela e usado. */
    public static void screenButtonsUsed() {
        int n = count("botoesTela");
        if (n < BUTTONS_LEARNED) put("botoesTela", n + 1);
    }

    /**
     * Diz se o aviso de conflito das teclas de volume deve aparecer, ja
     * contando esta vez.
     */
    public static boolean volumeConflictHint() {
        // Unlike the other hints, asking counts as a showing: each true result uses up one of the
        // three.
        int n = count("avisoTeclasVolume");
        if (n >= VOLUME_CONFLICT_MAX) return false;
        put("avisoTeclasVolume", n + 1);
        return true;
    }

    private static int count(String key) {
        JsonObject o = load();
        try {
            // Missing, negative or non-integer values read as 0, so a hand-edited file can only
            // bring hints back.
            return o.has(key) ? Math.max(0, o.get(key).getAsInt()) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static void put(String key, int value) {
        JsonObject o = load();
        // The cache is updated first; if the write fails it is only logged at debug, and the count
        // still holds for this session.
        o.addProperty(key, value);
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), o.toString(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            dev.braberix.BrabeRix.LOG.debug("[BrabeRix] dicas.json: {}", ex.getMessage());
        }
    }

    private static JsonObject load() {
        // data is set before the try, so a missing, unreadable or non-object file leaves an empty
        // cached object; it is not retried, and the next put overwrites the bad file.
        if (data != null) return data;
        data = new JsonObject();
        try {
            if (Files.isRegularFile(file())) {
                data = JsonParser.parseString(Files.readString(file(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
            }
        } catch (Exception ignored) {}
        return data;
    }

    private static Path file() {
        // Stored under the game directory, so each game instance has its own counters.
        return FMLPaths.GAMEDIR.get().resolve("braberix").resolve("dicas.json");
    }
}
