// Stand-in for Minecraft's net.minecraft.client.KeyMapping: holds only what BrabeRix calls; not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;

/** A named key binding with its held state and a count of presses not yet consumed. */
public class KeyMapping {
	private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

	private final String name, category;
	private final IKeyConflictContext context;
	private InputConstants.Key key;
	private boolean down;
	private int clicks;

	public KeyMapping(String name, IKeyConflictContext context, InputConstants.Key key, String category) {
		this.name = name;
		this.context = context;
		this.key = key;
		this.category = category;
		ALL.add(this);
	}

	public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int code, String category) {
		this(name, context, type.m_84895_(code), category);
	}

	/** The host's key or button press or release: every mapping bound to the key follows it. */
	public static void m_90837_(InputConstants.Key key, boolean down) {
		for (KeyMapping k : ALL) if (k.key == key) k.m_7249_(down);
	}

	public static void m_90835_(InputConstants.Key key) {
		for (KeyMapping k : ALL) if (k.key == key) k.clicks++;
	}

	/** A screen opened: every mapping is let go, its presses dropped. */
	public static void releaseAll() {
		for (KeyMapping k : ALL) {
			k.down = false;
			k.clicks = 0;
		}
	}

	/** The screen closed: keyboard mappings take the state of their keys again. */
	public static void setAll() {
		for (KeyMapping k : ALL)
			if (k.key.m_84868_() == InputConstants.Type.KEYSYM) k.down = InputConstants.m_84830_(0, k.key.m_84873_());
	}

	public boolean m_90857_() {
		return down && context.isActive();
	}

	public void m_7249_(boolean down) {
		this.down = down;
	}

	public boolean m_90859_() {
		if (clicks == 0) return false;
		clicks--;
		return true;
	}

	public boolean m_90862_() {
		return key == InputConstants.f_84822_;
	}

	/** The key's name as the controls screen shows it. */
	public Component m_90863_() {
		return Component.m_237113_(key.shown());
	}

	public boolean m_90832_(int keysym, int scancode) {
		return keysym == InputConstants.f_84822_.m_84873_()
				? key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scancode
				: key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keysym;
	}

	public boolean m_90830_(int button) {
		return key.m_84868_() == InputConstants.Type.MOUSE && key.m_84873_() == button;
	}

	public InputConstants.Key getKey() { return key; }

	/** Host: bound to another key, as the controls screen binds it. */
	public void setKey(InputConstants.Key key) { this.key = key; }

	public IKeyConflictContext getKeyConflictContext() { return context; }

	public String getName() { return name; }

	public String getCategory() { return category; }

	public boolean same(KeyMapping other) {
		return key == other.key;
	}
}
