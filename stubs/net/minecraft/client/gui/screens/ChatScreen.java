// Stand-in for Minecraft's net.minecraft.client.gui.screens.ChatScreen: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The chat input; the mod only asks whether it is the open screen. */
public class ChatScreen extends Screen {
	public ChatScreen() {
		super(Component.m_237115_("chat_screen.title"));
	}
}
