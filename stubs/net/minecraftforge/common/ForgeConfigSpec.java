// Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** A config layout: values under dotted sections, read from a TOML file once ModConfig loads it. */
public class ForgeConfigSpec {
	private final List<ConfigValue<?>> values;
	private final Map<List<String>, String> sectionComments;
	private volatile CommentedFileConfig config;

	private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
		this.values = values;
		this.sectionComments = sectionComments;
	}

	/** Loads the file into this spec (null unloads it): missing or bad values take their defaults, then it is saved. */
	public synchronized void setConfig(CommentedFileConfig file) {
		// Unlike Forge, whose setConfig neither loads the file nor writes it back unless some
		// value needed correcting, this stub loads the file itself and always saves it, even when
		// every value was already valid.
		if (file != null) {
			file.load();
			sectionComments.forEach(file::setComment);
			for (ConfigValue<?> v : values) {
				file.set(v.path, v.correct.apply(file.get(v.path)));
				if (v.comment != null) file.setComment(v.path, v.comment);
			}
			file.save();
		}
		config = file;
	}

	public void save() { loaded().save(); }

	private CommentedFileConfig loaded() {
		CommentedFileConfig c = config;
		if (c == null) throw new IllegalStateException("Cannot use a config value before its config is loaded");
		return c;
	}

	public static class ConfigValue<T> implements Supplier<T> {
		private final List<String> path;
		private final String comment;
		private final UnaryOperator<Object> correct;
		private final Function<Object, T> read;
		private ForgeConfigSpec spec;

		ConfigValue(List<String> path, String comment, UnaryOperator<Object> correct, Function<Object, T> read) {
			this.path = path;
			this.comment = comment;
			this.correct = correct;
			this.read = read;
		}

		/** Throws IllegalStateException until the config is loaded. */
		@Override
		public T get() { return read.apply(spec().loaded().get(path)); }

		public void set(T value) { spec().loaded().set(path, value instanceof Enum<?> e ? e.name() : value); }

		public void save() { spec().save(); }

		private ForgeConfigSpec spec() {
			if (spec == null) throw new IllegalStateException("Config value " + String.join(".", path) + " is not built into a spec");
			return spec;
		}
	}

	public static class BooleanValue extends ConfigValue<Boolean> {
		BooleanValue(List<String> path, String comment, boolean def) {
			super(path, comment, o -> o instanceof Boolean ? o : def, o -> (Boolean) o);
		}
	}

	public static class IntValue extends ConfigValue<Integer> {
		IntValue(List<String> path, String comment, int def, int min, int max) {
			super(path, comment, o -> o instanceof Number n ? Math.max(min, Math.min(max, n.intValue())) : def, o -> ((Number) o).intValue());
		}
	}

	public static class DoubleValue extends ConfigValue<Double> {
		DoubleValue(List<String> path, String comment, double def, double min, double max) {
			super(path, comment, o -> o instanceof Number n ? Math.max(min, Math.min(max, n.doubleValue())) : def, o -> ((Number) o).doubleValue());
		}
	}

	/** Kept in the file as the constant's name. */
	public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
		EnumValue(List<String> path, String comment, T def) {
			super(path, comment, o -> byName(def, o) != null ? byName(def, o).name() : def.name(), o -> byName(def, o));
		}

		private static <T extends Enum<T>> T byName(T def, Object o) {
			for (T t : def.getDeclaringClass().getEnumConstants())
				if (t == o || t.name().equalsIgnoreCase(String.valueOf(o))) return t;
			return null;
		}
	}

	public static class Builder {
		private final List<String> path = new ArrayList<>();
		private final List<ConfigValue<?>> values = new ArrayList<>();
		private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
		private String comment;

		/** Comments the next value or section. */
		public Builder comment(String... lines) {
			comment = String.join("\n", lines);
			return this;
		}

		public Builder push(String section) {
			path.add(section);
			if (comment != null) sectionComments.put(List.copyOf(path), takeComment());
			return this;
		}

		public Builder pop() {
			if (path.isEmpty()) throw new IllegalArgumentException("pop() without push()");
			path.remove(path.size() - 1);
			return this;
		}

		/** Any other value type: the file must hold a value of the default's class. */
		@SuppressWarnings("unchecked")
		public <T> ConfigValue<T> define(String name, T def) {
			return add(new ConfigValue<>(at(name), takeComment(), o -> def.getClass().isInstance(o) ? o : def, o -> (T) o));
		}

		public BooleanValue define(String name, boolean def) { return add(new BooleanValue(at(name), takeComment(), def)); }

		public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V def) { return add(new EnumValue<>(at(name), takeComment(), def)); }

		/** Out-of-range values in the file are clamped into the range. */
		public IntValue defineInRange(String name, int def, int min, int max) { return add(new IntValue(at(name), takeComment(), def, min, max)); }

		public DoubleValue defineInRange(String name, double def, double min, double max) {
			return add(new DoubleValue(at(name), takeComment(), def, min, max));
		}

		/** Elements the validator refuses are dropped from the file's list; an empty list stays empty. */
		@SuppressWarnings("unchecked")
		public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> def, Predicate<Object> elementValidator) {
			return add(new ConfigValue<>(at(name), takeComment(),
					o -> o instanceof List<?> l ? new ArrayList<>(l.stream().filter(elementValidator).toList()) : new ArrayList<>(def),
					o -> (List<? extends T>) o));
		}

		public ForgeConfigSpec build() {
			ForgeConfigSpec spec = new ForgeConfigSpec(List.copyOf(values), new LinkedHashMap<>(sectionComments));
			values.forEach(v -> v.spec = spec);
			return spec;
		}

		private <V extends ConfigValue<?>> V add(V value) {
			values.add(value);
			return value;
		}

		private List<String> at(String name) {
			List<String> p = new ArrayList<>(path);
			p.add(name);
			return List.copyOf(p);
		}

		private String takeComment() {
			String c = comment;
			comment = null;
			return c;
		}
	}
}
