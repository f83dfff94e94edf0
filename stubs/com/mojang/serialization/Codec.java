// Stand-in for Mojang's com.mojang.serialization.Codec: holds only what BrabeRix calls; not the real class.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** Reads a value from its JSON form, as data files give it. */
public interface Codec<A> {
	A decode(JsonElement json);
}
