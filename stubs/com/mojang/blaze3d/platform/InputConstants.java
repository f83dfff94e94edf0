// Stand-in for Mojang's com.mojang.blaze3d.platform.InputConstants: holds only what BrabeRix calls; not the real class.
package com.mojang.blaze3d.platform;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.glfw.GLFW;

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

		/** A key's name as the game shows it: a mouse button's side, a keyboard key's GLFW name in words (Left Control). */
		private String shown(int v) {
			if (this == MOUSE) return v < 3 ? new String[] {"Left", "Right", "Middle"}[v] + " Button" : "Button " + (v + 1);
			for (Field f : GLFW.class.getFields()) {
				try {
					if (!f.getName().startsWith("GLFW_KEY_") || f.getName().equals("GLFW_KEY_LAST") || f.getInt(null) != v) continue;
				} catch (IllegalAccessException e) {
					continue;
				}
				StringBuilder words = new StringBuilder();
				for (String word : f.getName().substring(9).split("_"))
					words.append(' ').append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT));
				return words.substring(1);
			}
			return "Key " + v;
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

		/** Host: the name the controls screen shows. */
		public String shown() { return type.shown(value); }

		@Override
		public String toString() { return name; }
	}
}
