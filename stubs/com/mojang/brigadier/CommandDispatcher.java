// Stand-in for Mojang's com.mojang.brigadier.CommandDispatcher: holds only what BrabeRix calls; not the real class.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Holds the registered command trees; the host runs a command line (no leading slash) through execute. */
public class CommandDispatcher<S> {
	private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

	public void register(LiteralArgumentBuilder<S> command) { roots.add(command); }

	/** Parses the line word by word down the tree (literals before arguments) and runs the last node's command. */
	public int execute(String input, S source) throws CommandSyntaxException {
		StringReader r = new StringReader(input);
		Map<String, Object> args = new HashMap<>();
		List<ArgumentBuilder<S, ?>> children = roots;
		ArgumentBuilder<S, ?> node = null;
		while (true) {
			ArgumentBuilder<S, ?> next = null;
			for (int pass = 0; pass < 2 && next == null; pass++) {
				for (ArgumentBuilder<S, ?> c : children) {
					if ((c instanceof LiteralArgumentBuilder) == (pass == 0) && c.getRequirement().test(source)
							&& c.parse(r, args) && (!r.canRead() || r.peek() == ' ')) {
						next = c;
						break;
					}
				}
			}
			if (next == null) throw new CommandSyntaxException((node == null ? "Unknown command" : "Incorrect argument for command") + " at position " + r.getCursor() + ": " + input);
			node = next;
			if (!r.canRead()) break;
			r.skip();
			children = node.getArguments();
		}
		if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
		return node.getCommand().run(new CommandContext<>(source, args));
	}

	/** What may complete the last word of a partial line. */
	public List<String> suggest(String input, S source) throws CommandSyntaxException {
		List<String> out = new ArrayList<>();
		suggest(roots, new StringReader(input), new HashMap<>(), source, out);
		return out;
	}

	private void suggest(List<ArgumentBuilder<S, ?>> children, StringReader r, Map<String, Object> args, S source, List<String> out) throws CommandSyntaxException {
		int start = r.getCursor();
		for (ArgumentBuilder<S, ?> c : children) {
			if (!c.getRequirement().test(source)) continue;
			c.suggest(new CommandContext<>(source, new HashMap<>(args)), r.getString(), start, out);
			Map<String, Object> more = new HashMap<>(args);
			if (c.parse(r, more) && r.canRead() && r.peek() == ' ') {
				r.skip();
				suggest(c.getArguments(), r, more, source, out);
			}
			r.setCursor(start);
		}
	}
}
