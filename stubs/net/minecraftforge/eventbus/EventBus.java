// Stand-in for Forge's net.minecraftforge.eventbus.EventBus: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** A bus: listeners run by priority, then in the order they were added. */
public class EventBus implements IEventBus {
	/** type is null for an addListener lambda: the erased Consumer does not tell its event type. */
	private record Listener(Class<?> type, EventPriority priority, Consumer<Event> call, Set<Class<?>> misses) {}

	private final List<Listener> listeners = new CopyOnWriteArrayList<>();

	@Override
	public void register(Object target) {
		boolean statics = target instanceof Class<?>;
		Class<?> owner = statics ? (Class<?>) target : target.getClass();
		for (Method m : owner.getDeclaredMethods()) {
			SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
			if (sub == null) continue;
			if (Modifier.isStatic(m.getModifiers()) != statics || m.getParameterCount() != 1
					|| !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
				throw new IllegalArgumentException("@SubscribeEvent " + m + " must be " + (statics ? "static" : "an instance method")
						+ " with one Event parameter");
			m.setAccessible(true);
			Object receiver = statics ? null : target;
			add(new Listener(m.getParameterTypes()[0], sub.priority(), e -> invoke(m, receiver, e), null));
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Event> void addListener(Consumer<T> listener) {
		// Forge reads the lambda's event type from its generic signature; here the lambda gets
		// every event, and an event class whose entry cast fails is skipped from then on.
		add(new Listener(null, EventPriority.NORMAL, (Consumer<Event>) listener, ConcurrentHashMap.newKeySet()));
	}

	@Override
	public boolean post(Event event) {
		for (Listener l : listeners) {
			// A cancelled event ends the loop, while Forge still runs listeners registered to
			// receive cancelled events.
			if (event.isCanceled()) break;
			if (l.type != null ? l.type.isInstance(event) : !l.misses.contains(event.getClass())) call(l, event);
		}
		return event.isCanceled();
	}

	private synchronized void add(Listener l) {
		int at = 0;
		while (at < listeners.size() && listeners.get(at).priority.compareTo(l.priority) <= 0) at++;
		listeners.add(at, l);
	}

	private static void call(Listener l, Event event) {
		try {
			l.call.accept(event);
		} catch (ClassCastException e) {
			// A lambda casts the event on entry; a cast failing right there means the event is not its type.
			if (l.type != null || !atEntry(e)) throw e;
			l.misses.add(event.getClass());
		}
	}

	private static boolean atEntry(ClassCastException e) {
		for (StackTraceElement f : e.getStackTrace())
			if (!f.getClassName().contains("$$Lambda"))
				return f.getClassName().equals(EventBus.class.getName()) && f.getMethodName().equals("call");
		return false;
	}

	private static void invoke(Method m, Object receiver, Event e) {
		try {
			m.invoke(receiver, e);
		} catch (InvocationTargetException x) {
			if (x.getCause() instanceof RuntimeException r) throw r;
			if (x.getCause() instanceof Error r) throw r;
			throw new IllegalStateException(x.getCause());
		} catch (IllegalAccessException x) {
			throw new IllegalStateException(x);
		}
	}
}
