// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * Every combination of an owner's property values, built once; each combination is one state
 * instance, so setting a value hands back the cached state (identity tells "no change").
 */
public class StateDefinition<O, S> {
	private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();
	private S first;

	private StateDefinition(List<Property<?>> properties, O owner, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
		List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
		combos.add(new LinkedHashMap<>());
		for (Property<?> p : properties) {
			List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
			for (Map<Property<?>, Comparable<?>> c : combos) {
				for (Comparable<?> v : p.getPossibleValues()) {
					Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
					m.put(p, v);
					next.add(m);
				}
			}
			combos = next;
		}
		for (Map<Property<?>, Comparable<?>> c : combos) {
			Map<Property<?>, Comparable<?>> values = java.util.Collections.unmodifiableMap(c);
			S s = factory.apply(owner, values);
			states.put(values, s);
			if (first == null) first = s;
		}
	}

	/** The first state: every property at its first value. */
	public S m_61090_() {
		return first;
	}

	S lookup(Map<Property<?>, Comparable<?>> values) {
		return states.get(values);
	}

	public static class Builder<O, S> {
		private final O owner;
		private final Map<String, Property<?>> properties = new LinkedHashMap<>();

		public Builder(O owner) {
			this.owner = owner;
		}

		public Builder<O, S> m_61104_(Property<?>... props) {
			for (Property<?> p : props) {
				if (properties.containsKey(p.getName())) throw new IllegalArgumentException(owner + " has property " + p + " twice");
				properties.put(p.getName(), p);
			}
			return this;
		}

		public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
			return new StateDefinition<>(new ArrayList<>(properties.values()), owner, factory);
		}
	}
}
