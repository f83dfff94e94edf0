// Stand-in for Mojang's com.mojang.serialization.codecs.RecordCodecBuilder: holds only what BrabeRix calls; not the real class.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.function.Function;

/** One part F of a record O, read from a JSON object. */
public final class RecordCodecBuilder<O, F> {
	private final Function<JsonObject, F> read;

	private RecordCodecBuilder(Function<JsonObject, F> read) { this.read = read; }

	public static <O, F> RecordCodecBuilder<O, F> field(Function<JsonObject, F> read) { return new RecordCodecBuilder<>(read); }

	public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
		RecordCodecBuilder<O, O> b = builder.apply(new Instance<>());
		return json -> b.read.apply(json.getAsJsonObject());
	}

	public static final class Instance<O> {
		public <A> Group<O, A> group(RecordCodecBuilder<O, A> a) { return new Group<>(a); }
	}

	/** The fields grouped so far (one here), turned into the record by apply. */
	public static final class Group<O, A> {
		private final RecordCodecBuilder<O, A> a;

		Group(RecordCodecBuilder<O, A> a) { this.a = a; }

		public RecordCodecBuilder<O, O> apply(Instance<O> inst, Function<A, O> f) {
			return new RecordCodecBuilder<>(json -> f.apply(a.read.apply(json)));
		}
	}
}
