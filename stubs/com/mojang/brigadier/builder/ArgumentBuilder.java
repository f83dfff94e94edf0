// Stand-in for Mojang's com.mojang.brigadier.builder.ArgumentBuilder: holds only what BrabeRix calls; not the real class.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** A node of the command tree: its children, who may use it and what it runs. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
	private final List<ArgumentBuilder<S, ?>> arguments = new ArrayList<>();
	private Predicate<S> requirement = s -> true;
	private Command<S> command;

	protected abstract T getThis();

	public T then(ArgumentBuilder<S, ?> child) {
		arguments.add(child);
		return getThis();
	}

	public T requires(Predicate<S> requirement) {
		this.requirement = requirement;
		return getThis();
	}

	public T executes(Command<S> command) {
		this.command = command;
		return getThis();
	}

	public List<ArgumentBuilder<S, ?>> getArguments() { return arguments; }

	public Predicate<S> getRequirement() { return requirement; }

	public Command<S> getCommand() { return command; }

	/** Reads this node's word at the cursor into args; false (cursor kept) when it does not match. */
	public abstract boolean parse(StringReader r, Map<String, Object> args);

	/** Adds what this node offers for the text from start on. */
	public abstract void suggest(CommandContext<S> context, String input, int start, List<String> out) throws CommandSyntaxException;
}
