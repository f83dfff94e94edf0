// Stand-in for Forge's net.minecraftforge.client.settings.IKeyConflictContext: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
	boolean isActive();

	boolean conflicts(IKeyConflictContext other);
}
