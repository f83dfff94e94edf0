// Stand-in for Forge's net.minecraftforge.client.model.data.ModelData: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.model.data;

/** Extra data a block model may read when drawn; the mod passes none. */
public final class ModelData {
	public static final ModelData EMPTY = new ModelData();

	private ModelData() {}
}
