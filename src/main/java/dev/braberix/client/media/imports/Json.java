package dev.braberix.client.media.imports;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import javax.annotation.Nullable;

/** Leitura tolerante dos JSONs dos serviços: campo que falta ou vem com outro tipo vira vazio. */
final class Json {
	private Json() {}

	/** O texto do campo; "" quando falta ou é nulo. Números saem como texto. */
	static String str(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e instanceof JsonPrimitive p ? p.getAsString() : "";
	}

	/** O número do campo; 0 quando falta ou não é número. */
	static long num(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e instanceof JsonPrimitive p && p.isNumber() ? p.getAsLong() : 0L;
	}

	/** O objeto do campo; null quando falta ou não é objeto. */
	@Nullable
	static JsonObject obj(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
	}
}
