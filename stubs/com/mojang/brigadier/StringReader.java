// Stand-in for Mojang's com.mojang.brigadier.StringReader: holds only what BrabeRix calls; not the real class.
package com.mojang.brigadier;

/** A command line with a cursor. */
public class StringReader {
	private final String string;
	private int cursor;

	public StringReader(String string) { this.string = string; }

	public String getString() { return string; }

	public int getCursor() { return cursor; }

	public void setCursor(int cursor) { this.cursor = cursor; }

	public boolean canRead() { return cursor < string.length(); }

	public char peek() { return string.charAt(cursor); }

	public void skip() { cursor++; }

	public String getRemaining() { return string.substring(cursor); }

	/** Up to the next space. */
	public String readUnquotedString() {
		int start = cursor;
		while (canRead() && peek() != ' ') cursor++;
		return string.substring(start, cursor);
	}
}
