// Stand-in for Mojang's com.mojang.brigadier.builder.RequiredArgumentBuilder: holds only what BrabeRix calls; not the real class.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.List;
import java.util.Map;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
	private final String name;
	private final ArgumentType<T> type;
	private SuggestionProvider<S> suggestions;

	private RequiredArgumentBuilder(String name, ArgumentType<T> type) {
		this.name = name;
		this.type = type;
	}

	public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
		return new RequiredArgumentBuilder<>(name, type);
	}

	public RequiredArgumentBuilder<S, T> suggests(SuggestionProvider<S> provider) {
		this.suggestions = provider;
		return this;
	}

	@Override
	protected RequiredArgumentBuilder<S, T> getThis() { return this; }

	@Override
	public boolean parse(StringReader r, Map<String, Object> args) {
		int start = r.getCursor();
		// Brigadier's argument node lets the type's exception propagate; here the cursor rewinds
		// and false is returned.
		try {
			args.put(name, type.parse(r));
			return true;
		} catch (CommandSyntaxException e) {
			r.setCursor(start);
			return false;
		}
	}

	@Override
	public void suggest(CommandContext<S> context, String input, int start, List<String> out) throws CommandSyntaxException {
		// With no provider this stub offers nothing; Brigadier falls back to the argument type's
		// own suggestions.
		if (suggestions != null) out.addAll(suggestions.getSuggestions(context, new SuggestionsBuilder(input, start)).join().getList());
	}
}
