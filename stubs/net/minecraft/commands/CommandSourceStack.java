// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: holds only what BrabeRix calls; not the real class.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Who runs a command: a player (null for the console), the server and a permission level; replies are kept. */
public class CommandSourceStack implements SharedSuggestionProvider {
	@Nullable private final ServerPlayer player;
	private final MinecraftServer server;
	private final int permission;
	/** Success replies, in order (the broadcast flag is not kept). */
	public final List<Component> successes = new ArrayList<>();
	/** Failure replies, in order. */
	public final List<Component> failures = new ArrayList<>();

	public CommandSourceStack(@Nullable ServerPlayer player, MinecraftServer server, int permission) {
		this.player = player;
		this.server = server;
		this.permission = permission;
	}

	@Override
	public boolean m_6761_(int level) { return permission >= level; }

	/** getPlayerOrException */
	public ServerPlayer m_81375_() throws CommandSyntaxException {
		if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
		return player;
	}

	/** getServer */
	public MinecraftServer m_81377_() { return server; }

	/** sendSuccess */
	public void m_288197_(Supplier<Component> message, boolean broadcast) { successes.add(message.get()); }

	/** sendFailure */
	public void m_81352_(Component message) { failures.add(message); }
}
