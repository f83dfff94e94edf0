// Stand-in for Minecraft's net.minecraft.commands.SharedSuggestionProvider: holds only what BrabeRix calls; not the real class.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
	/** hasPermission */
	boolean m_6761_(int level);

	/** suggest: the candidates that start with what was typed (ignoring case) */
	static CompletableFuture<Suggestions> m_82981_(Stream<String> candidates, SuggestionsBuilder builder) {
		String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
		candidates.filter(c -> c.toLowerCase(Locale.ROOT).startsWith(typed)).forEach(builder::suggest);
		return builder.buildFuture();
	}
}
