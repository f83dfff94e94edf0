// Stand-in for Forge's net.minecraftforge.client.settings.KeyConflictContext: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.settings;

import net.minecraft.client.Minecraft;

/** Where a key mapping is live: anywhere, while a screen is open, or in the world with no screen. */
public enum KeyConflictContext implements IKeyConflictContext {
	UNIVERSAL, GUI, IN_GAME;

	@Override
	public boolean isActive() {
		return switch (this) {
			case UNIVERSAL -> true;
			case GUI -> Minecraft.m_91087_().f_91080_ != null;
			case IN_GAME -> Minecraft.m_91087_().f_91080_ == null;
		};
	}

	@Override
	public boolean conflicts(IKeyConflictContext other) {
		return this == UNIVERSAL || other == UNIVERSAL || this == other;
	}
}
