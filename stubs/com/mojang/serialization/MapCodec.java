// Stand-in for Mojang's com.mojang.serialization.MapCodec: holds only what BrabeRix calls; not the real class.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

/** A codec read from one named field of a JSON object. */
public final class MapCodec<A> {
	private final String name;
	private final Codec<A> codec;

	MapCodec(String name, Codec<A> codec) {
		this.name = name;
		this.codec = codec;
	}

	/** The field as one part of a record codec of O. */
	public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
		return RecordCodecBuilder.field(json -> codec.decode(json.get(name)));
	}
}
