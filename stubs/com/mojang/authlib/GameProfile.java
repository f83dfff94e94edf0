// Stand-in for Mojang's com.mojang.authlib.GameProfile: holds only what BrabeRix calls; not the real class.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account: id and name. */
public class GameProfile {
	private final UUID id;
	private final String name;

	public GameProfile(UUID id, String name) {
		this.id = id;
		this.name = name;
	}

	public UUID getId() { return id; }

	public String getName() { return name; }
}
