// Stand-in for Mojang's com.mojang.brigadier.arguments.ArgumentType: holds only what BrabeRix calls; not the real class.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
	T parse(StringReader reader) throws CommandSyntaxException;
}
