// Stand-in for Forge's net.minecraftforge.fml.util.ObfuscationReflectionHelper: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Private members by name; the stand-in's members carry their SRG names, so no mapping is needed. */
public class ObfuscationReflectionHelper {
	@SuppressWarnings("unchecked")
	public static <T, E> T getPrivateValue(Class<? super E> classToAccess, E instance, String fieldName) {
		try {
			return (T) findField(classToAccess, fieldName).get(instance);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("Cannot read " + fieldName + " of " + classToAccess.getName(), e);
		}
	}

	public static <T> Field findField(Class<? super T> clazz, String fieldName) {
		try {
			Field f = clazz.getDeclaredField(fieldName);
			f.setAccessible(true);
			return f;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("No field " + fieldName + " in " + clazz.getName(), e);
		}
	}

	public static Method findMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
		try {
			Method m = clazz.getDeclaredMethod(methodName, parameterTypes);
			m.setAccessible(true);
			return m;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("No method " + methodName + " in " + clazz.getName(), e);
		}
	}
}
