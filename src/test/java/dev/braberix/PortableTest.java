package dev.braberix;

import static dev.braberix.TestGame.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.client.ClientFones;
import dev.braberix.client.ClientMp3s;
import dev.braberix.client.PlaylistUploader;
import dev.braberix.item.Mp3Item;
import dev.braberix.net.C2SMp3Control;
import dev.braberix.net.C2SMp3Mode;
import dev.braberix.portable.Mp3State;
import dev.braberix.portable.PortableManager;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.RepeatMode;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The portable MP3, its state kept by the item's id on the server, controls and mode, headphones shown to others. */
class PortableTest {
	@Test
	void theMp3PlaysByItsIdPausesWhenItLeavesAndACopyOfItsIdGetsAPausedState(@TempDir Path run) throws Exception {
		TestGame game = new TestGame(run);
		assertTrue(game.act("join Bob", "give mp3", "hold 0", "tick 10").contains("packet to client: S2CMp3Sync"));
		UUID id = Mp3Item.id(player("Dev").m_21205_());
		assertNotNull(id);
		assertEquals(id, ClientMp3s.mine().state().id);
		// A list from the pod's screen, then play: the headphones show to those who see the player and to the player.
		MediaItem song = MediaItem.of("https://www.youtube.com/watch?v=aqz-KE-bpKQ");
		PlaylistUploader.sendMp3(new MediaProgram.Edit(List.of(song), false, RepeatMode.TODOS, 10), true);
		String out = game.send(new C2SMp3Control(ControlAction.PLAY, 0));
		assertTrue(out.contains("packet to Bob: S2CFones") && out.contains("packet to client: S2CMp3Sync"), out);
		assertTrue(state(id).program.clock().playing() && ClientMp3s.mine().state().program.clock().playing());
		assertNotNull(ClientFones.de(Minecraft.m_91087_().f_91074_.m_19879_()));
		// As a speaker, its state goes to Bob too; back on headphones, Bob is told to stop.
		out = game.send(new C2SMp3Mode(true, 99));
		assertTrue(out.contains("packet to Bob: S2CMp3Sync") && state(id).speaker && state(id).range == Mp3State.MAX_RANGE, out);
		assertTrue(game.send(new C2SMp3Mode(false, 12)).contains("packet to Bob: S2CMp3Stop"));
		// Out of the inventory it pauses by itself, and plays again once it is back.
		ItemStack mp3 = player("Dev").m_21205_();
		player("Dev").m_150109_().setItem(0, ItemStack.f_41583_);
		out = game.act("tick 10");
		assertTrue(out.contains("packet to Bob: S2CMp3Stop") && !state(id).program.clock().playing() && state(id).autoPaused, out);
		player("Dev").m_150109_().setItem(0, mp3);
		game.act("tick 10");
		assertTrue(state(id).program.clock().playing());
		// Bob carries a copy of the same id: his gets a new id and a paused copy; Dev's plays on.
		ServerPlayer bob = player("Bob");
		bob.m_150109_().m_36054_(mp3.m_41777_());
		game.act("tick 10");
		UUID copy = Mp3Item.id(bob.m_150109_().m_8020_(0));
		assertNotEquals(id, copy);
		assertFalse(state(copy).program.clock().playing());
		assertEquals(1, state(copy).program.size());
		assertTrue(state(id).program.clock().playing());
		// A control without an MP3 is refused.
		player("Dev").m_150109_().setItem(0, ItemStack.f_41583_);
		game.act("tick 10");
		assertTrue(game.send(new C2SMp3Control(ControlAction.PLAY, 0)).contains("No MP3 player in hand"));
		// Kept with the world: after a restart the same MP3 (the launcher keeps no inventory: handed back) plays on.
		game.act("quit");
		game = new TestGame(run);
		player("Dev").m_150109_().setItem(0, mp3);
		game.act("tick 10");
		assertTrue(state(id).program.clock().playing() && state(id).program.size() == 1);
		game.act("quit");
	}

	private static Mp3State state(UUID id) {
		return PortableManager.get(ServerLifecycleHooks.getCurrentServer()).get(id);
	}
}
