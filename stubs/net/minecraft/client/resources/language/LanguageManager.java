// Stand-in for Minecraft's net.minecraft.client.resources.language.LanguageManager: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.resources.language;

import net.minecraft.client.Options;

public class LanguageManager {
	private final Options options;

	public LanguageManager(Options options) {
		this.options = options;
	}

	/** The code of the language chosen in the options, such as en_us. */
	public String m_264236_() { return options.f_92075_; }
}
