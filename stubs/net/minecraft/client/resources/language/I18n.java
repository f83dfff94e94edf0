// Stand-in for Minecraft's net.minecraft.client.resources.language.I18n: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Translations of the client's language, read from the lang files (assets/<namespace>/lang/<code>.json)
 * over those of en_us, and loaded again when the language changes.
 */
public class I18n {
	private static String code;
	private static Map<String, String> lang = Map.of();

	private static synchronized Map<String, String> lang() {
		Minecraft mc = Minecraft.m_91087_();
		String now = mc == null ? "en_us" : mc.f_91066_.f_92075_;
		if (!now.equals(code)) {
			Map<String, String> m = new HashMap<>();
			read("en_us", m);
			if (!now.equals("en_us")) read(now, m);
			lang = m;
			code = now;
		}
		return lang;
	}

	private static void read(String code, Map<String, String> into) {
		String file = "lang/" + code + ".json";
		for (Resource r : ResourceManager.CLASSPATH.m_214159_("lang", id -> id.m_135815_().equals(file)).values()) {
			try (Reader in = r.m_215508_()) {
				for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(in).getAsJsonObject().entrySet())
					into.put(e.getKey(), e.getValue().getAsString());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public static boolean m_118936_(String key) {
		return lang().containsKey(key);
	}

	/** The translation of key with its arguments put in (%s, %1$s...); the key itself when there is none. */
	public static String m_118938_(String key, Object... args) {
		String s = lang().getOrDefault(key, key);
		try {
			return String.format(s, args);
		} catch (IllegalFormatException e) {
			return s;
		}
	}
}
