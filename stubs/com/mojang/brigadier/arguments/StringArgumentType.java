// Stand-in for Mojang's com.mojang.brigadier.arguments.StringArgumentType: holds only what BrabeRix calls; not the real class.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
	private final boolean greedy;

	private StringArgumentType(boolean greedy) { this.greedy = greedy; }

	/** One word, up to the next space. */
	public static StringArgumentType word() { return new StringArgumentType(false); }

	/** The rest of the line. */
	public static StringArgumentType greedyString() { return new StringArgumentType(true); }

	public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }

	@Override
	public String parse(StringReader r) throws CommandSyntaxException {
		String s = greedy ? r.getRemaining() : r.readUnquotedString();
		if (greedy) r.setCursor(r.getString().length());
		if (s.isEmpty()) throw new CommandSyntaxException("Expected string at position " + r.getCursor());
		return s;
	}
}
