package dev.braberix.channel;

import static dev.braberix.TestGame.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.TestGame;
import dev.braberix.client.ClientChannels;
import dev.braberix.client.PlaylistUploader;
import dev.braberix.net.C2SChannelOp;
import dev.braberix.screen.AccessMode;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.RepeatMode;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Channels made from a screen's program, tuned, zapped, edited, closed to others and deleted; synced and saved. */
class ChannelsTest {
	@Test
	void channelsAreMadeTunedZappedEditedAndDeletedSyncedAndKeptWithTheWorld(@TempDir Path run) throws Exception {
		TestGame game = new TestGame(run, TestGame.FAST_EDITS);
		BlockPos tv = new BlockPos(0, 0, 4);
		game.act("place tv 0 0 4 north");
		PlaylistUploader.send(tv, "", new MediaProgram.Edit(List.of(MediaItem.of("https://archive.org/a.mp4")), false, RepeatMode.TODOS, 10));
		game.act("tick");
		// Made from what the TV plays, and the TV tuned to it; a taken id gets a number, a name without one is refused.
		String out = game.send(C2SChannelOp.create(tv, " Meu Canal! "));
		assertTrue(out.contains("packet to client: S2CChannelSync") && out.contains("action bar: Channel Meu Canal! created"), out);
		assertEquals("meu-canal", screen(0, 0, 4).channelId());
		assertEquals(1, ClientChannels.get("meu-canal").program.size());
		game.send(C2SChannelOp.create(tv, "Meu canal"));
		assertEquals("meu-canal-2", screen(0, 0, 4).channelId());
		assertTrue(game.send(C2SChannelOp.create(tv, "!?")).contains("action bar: Invalid channel name"));
		// Zapping goes round; untuned, then an unknown id.
		assertTrue(game.send(C2SChannelOp.zap(tv, 1)).contains("action bar: Tuned to Meu Canal!"));
		assertTrue(game.send(C2SChannelOp.untune(tv)).contains("action bar: Left the channel"));
		assertEquals("", screen(0, 0, 4).channelId());
		assertTrue(game.send(C2SChannelOp.tune(tv, "nada")).contains("action bar: No channel with that id"));
		game.send(C2SChannelOp.tune(tv, "meu-canal-2"));
		assertEquals("meu-canal-2", screen(0, 0, 4).tunedChannel().id);
		// Its list edited through any screen, its mode set, the other one deleted.
		PlaylistUploader.send(tv, "meu-canal", new MediaProgram.Edit(
				List.of(MediaItem.of("https://archive.org/a.mp4"), MediaItem.of("https://archive.org/b.mp4")), false, RepeatMode.TODOS, 10));
		game.act("tick");
		assertEquals(2, ClientChannels.get("meu-canal").program.size());
		assertTrue(game.send(C2SChannelOp.setMode(tv, "meu-canal", AccessMode.PRIVADO)).contains("action bar: Saved"));
		assertTrue(game.send(C2SChannelOp.delete(tv, "meu-canal-2")).contains("action bar: Channel Meu canal deleted"));
		assertNull(ClientChannels.get("meu-canal-2"));
		assertNull(screen(0, 0, 4).tunedChannel());
		game.act("quit");

		game = new TestGame(run);
		assertTrue(game.act("/braberix canal listar").contains("answer: meu-canal: Meu Canal! (owner Dev, PRIVADO, 2 items)"));
		assertEquals(List.of("meu-canal"), ClientChannels.all().stream().map(c -> c.id).toList());
		game.act("quit");
	}
}
