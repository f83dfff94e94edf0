// Stand-in for Minecraft's net.minecraft.client.CameraType: holds only what BrabeRix calls; not the real class.
package net.minecraft.client;

public enum CameraType {
	/** In the order the change of perspective goes through them. */
	FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

	public boolean m_90612_() { return this == FIRST_PERSON; }
}
