// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.storage;

/** A place inside the world folder. */
public class LevelResource {
	/** The world folder itself. */
	public static final LevelResource f_78182_ = new LevelResource(".");

	private final String id;

	private LevelResource(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
