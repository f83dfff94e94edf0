// Stand-in for Minecraft's net.minecraft.client.Options: holds only what BrabeRix calls; not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraftforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

/** The client settings at their defaults, with the vanilla key mappings the mod reads. */
public class Options {
	public boolean f_92062_;
	public boolean f_92063_;
	public String f_92075_ = "en_us";
	public final KeyMapping f_92085_ = key("key.forward", GLFW.GLFW_KEY_W);
	public final KeyMapping f_92086_ = key("key.left", GLFW.GLFW_KEY_A);
	public final KeyMapping f_92087_ = key("key.back", GLFW.GLFW_KEY_S);
	public final KeyMapping f_92088_ = key("key.right", GLFW.GLFW_KEY_D);
	public final KeyMapping f_92089_ = key("key.jump", GLFW.GLFW_KEY_SPACE);
	public final KeyMapping f_92090_ = key("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT);
	public final KeyMapping f_92091_ = key("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL);
	/**
	 * Filed under movement here; Minecraft puts the inventory key in the inventory category.
	 */
	public final KeyMapping f_92092_ = key("key.inventory", GLFW.GLFW_KEY_E);
	public final KeyMapping f_92095_ = new KeyMapping("key.use", KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
	public final KeyMapping f_92096_ = new KeyMapping("key.attack", KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
	/** Host: the change of perspective (first person, third from behind, third from the front), which the client tick reads. */
	public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F5, "key.categories.misc");
	/** All mappings, the mod's own appended as they are registered. */
	public KeyMapping[] keyMappings = {f_92085_, f_92086_, f_92087_, f_92088_, f_92089_, f_92090_, f_92091_, f_92092_, f_92095_, f_92096_, keyTogglePerspective};
	private final OptionInstance<Integer> fov = new OptionInstance<>(70);
	private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5);
	private final OptionInstance<Boolean> invertY = new OptionInstance<>(false), bobView = new OptionInstance<>(true), toggleCrouch = new OptionInstance<>(false);
	private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
	/**
	 * Fixed here; Minecraft derives this from the render-distance option, lowered to the server's
	 * view distance when that is set and smaller.
	 */
	private final int renderDistance = 12;
	private CameraType cameraType = CameraType.FIRST_PERSON;

	private static KeyMapping key(String name, int code) {
		return new KeyMapping(name, KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, code, "key.categories.movement");
	}

	public OptionInstance<Integer> m_231837_() { return fov; }

	public OptionInstance<Double> m_231964_() { return sensitivity; }

	public OptionInstance<Boolean> m_231820_() { return invertY; }

	public OptionInstance<Boolean> m_231830_() { return bobView; }

	public OptionInstance<Boolean> m_231831_() { return toggleCrouch; }

	public OptionInstance<ParticleStatus> m_231929_() { return particles; }

	public int m_193772_() { return renderDistance; }

	public CameraType m_92176_() { return cameraType; }

	public void m_92157_(CameraType type) { cameraType = type; }
}
