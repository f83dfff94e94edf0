// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelResourceLocation: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** A model id: a resource location and a variant ("inventory" for items). */
public class ModelResourceLocation extends ResourceLocation {
	private final String variant;

	public ModelResourceLocation(ResourceLocation location, String variant) {
		super(location.m_135827_(), location.m_135815_());
		this.variant = variant;
	}

	/** Host: the variant. */
	public String variant() {
		return variant;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ModelResourceLocation m && super.equals(o) && variant.equals(m.variant);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + variant.hashCode();
	}

	@Override
	public String toString() {
		return super.toString() + "#" + variant;
	}
}
