// Stand-in for Mojang's com.mojang.brigadier.exceptions.CommandSyntaxException: holds only what BrabeRix calls; not the real class.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
	public CommandSyntaxException(String message) { super(message); }
}
