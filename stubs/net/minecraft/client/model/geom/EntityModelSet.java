// Stand-in for Minecraft's net.minecraft.client.model.geom.EntityModelSet: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.model.geom;

/** The baked entity model layers; only handed to item renderers here. */
public class EntityModelSet {
}
