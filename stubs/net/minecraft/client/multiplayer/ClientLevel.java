// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The client's copy of a world; the host keeps it in step with the server's. */
public class ClientLevel extends Level {
	public ClientLevel(ResourceKey<Level> dimension) {
		super(true, dimension);
	}
}
