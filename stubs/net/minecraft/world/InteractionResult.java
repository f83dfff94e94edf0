// Stand-in for Minecraft's net.minecraft.world.InteractionResult: holds only what BrabeRix calls; not the real class.
package net.minecraft.world;

public enum InteractionResult {
	SUCCESS, CONSUME, PASS, FAIL;

	/** Host use: the action was handled (success or consume). */
	public boolean consumesAction() {
		return this == SUCCESS || this == CONSUME;
	}
}
