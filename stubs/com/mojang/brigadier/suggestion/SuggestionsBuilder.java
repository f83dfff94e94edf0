// Stand-in for Mojang's com.mojang.brigadier.suggestion.SuggestionsBuilder: holds only what BrabeRix calls; not the real class.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
	private final String remaining;
	private final List<String> list = new ArrayList<>();

	/** Suggestions for input from start on. */
	public SuggestionsBuilder(String input, int start) { this.remaining = input.substring(start); }

	public String getRemaining() { return remaining; }

	public SuggestionsBuilder suggest(String text) {
		if (!text.equals(remaining)) list.add(text);
		return this;
	}

	public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(new Suggestions(list)); }
}
