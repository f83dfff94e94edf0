// Stand-in for Minecraft's net.minecraft.client.OptionInstance: holds only what BrabeRix calls; not the real class.
package net.minecraft.client;

/** One option value of the client settings. */
public class OptionInstance<T> {
	private T value;

	public OptionInstance(T initial) {
		this.value = initial;
	}

	public T m_231551_() { return value; }

	public void m_231514_(T value) { this.value = value; }
}
