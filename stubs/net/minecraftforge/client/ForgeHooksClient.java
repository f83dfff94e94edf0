// Stand-in for Forge's net.minecraftforge.client.ForgeHooksClient: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client;

public class ForgeHooksClient {
	/** The far plane of the GUI's orthographic projection (one layer of screens open). */
	public static float getGuiFarPlane() {
		return 11000.0F;
	}
}
