// Stand-in for Mojang's com.mojang.blaze3d.platform.InputConstants: holds only what BrabeRix calls; not the real class.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InputConstants {
	/** Keys held down now, by GLFW key code; the host sets them (there is no real window). */
	public static final Set<Integer> pressed = ConcurrentHashMap.newKeySet();
	public static final Key f_84822_ = Type.KEYSYM.m_84895_(-1);

	public static boolean m_84830_(long window, int key) {
		return pressed.contains(key);
	}

	public enum Type {
		KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

		private final String prefix;
		private final java.util.Map<Integer, Key> keys = new ConcurrentHashMap<>();

		Type(String prefix) {
			this.prefix = prefix;
		}

		public Key m_84895_(int value) {
			return keys.computeIfAbsent(value, v -> new Key(prefix + "." + (v < 0 ? "unknown" : v > 32 && v < 127 ? String.valueOf((char) (int) v).toLowerCase() : String.valueOf(v)), this, v));
		}
	}

	public static final class Key {
		private final String name;
		private final Type type;
		private final int value;

		private Key(String name, Type type, int value) {
			this.name = name;
			this.type = type;
			this.value = value;
		}

		public Type m_84868_() { return type; }

		public int m_84873_() { return value; }

		public String m_84874_() { return name; }

		@Override
		public String toString() { return name; }
	}
}
