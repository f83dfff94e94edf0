// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

/** A named block state property with a fixed list of values; compared by identity. */
public abstract class Property<T extends Comparable<T>> {
	private final String name;
	private final Class<T> type;
	private final List<T> values;

	protected Property(String name, Class<T> type, List<T> values) {
		this.name = name;
		this.type = type;
		this.values = List.copyOf(values);
	}

	public String getName() { return name; }

	public Class<T> getValueClass() { return type; }

	public Collection<T> getPossibleValues() { return values; }

	@Override
	public String toString() { return name; }
}
