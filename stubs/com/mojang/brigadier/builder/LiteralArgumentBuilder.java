// Stand-in for Mojang's com.mojang.brigadier.builder.LiteralArgumentBuilder: holds only what BrabeRix calls; not the real class.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import java.util.List;
import java.util.Map;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
	private final String literal;

	protected LiteralArgumentBuilder(String literal) { this.literal = literal; }

	public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

	@Override
	protected LiteralArgumentBuilder<S> getThis() { return this; }

	@Override
	public boolean parse(StringReader r, Map<String, Object> args) {
		int start = r.getCursor();
		if (r.readUnquotedString().equals(literal)) return true;
		r.setCursor(start);
		return false;
	}

	@Override
	public void suggest(CommandContext<S> context, String input, int start, List<String> out) {
		String rest = input.substring(start);
		// Prefix matching here is case-sensitive; Brigadier's literal node lowercases both sides
		// before comparing.
		if (rest.indexOf(' ') < 0 && literal.startsWith(rest)) out.add(literal);
	}
}
