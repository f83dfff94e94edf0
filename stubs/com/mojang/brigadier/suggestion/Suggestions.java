// Stand-in for Mojang's com.mojang.brigadier.suggestion.Suggestions: holds only what BrabeRix calls; not the real class.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The texts offered for the word being typed. */
public class Suggestions {
	private final List<String> list;

	Suggestions(List<String> list) { this.list = List.copyOf(list); }

	public List<String> getList() { return list; }
}
