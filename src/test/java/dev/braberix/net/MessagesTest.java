/*
 * Round-trips every network message through its static encode and decode methods, using field
 * values set away from the obvious ones, and compares each record component of the decoded copy
 * with the original. It also checks that the sample list covers exactly the message types the
 * channel registers, so a new message without a sample here fails the test.
 */
package dev.braberix.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.TestMod;
import dev.braberix.screen.AccessMode;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.FitMode;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.RepeatMode;
import dev.braberix.screen.RetroFilter;
import dev.braberix.screen.ScreenSettings;

import java.lang.reflect.RecordComponent;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;

import org.junit.jupiter.api.Test;

class MessagesTest {
	@Test
	void everyMessageReadsBackWhatItsEncoderWrote() throws Exception {
		TestMod.load();
		// Negative and large coordinates make a sign or range slip in the position encoding show
		// up.
		BlockPos pos = new BlockPos(-120, 64, 3000);
		UUID who = UUID.fromString("3f1c2a9e-7b7d-4e0a-9a51-2d6f0c8b1e44");
		byte[] hash = new byte[32], data = new byte[3000];
		// The data gets a varied, repeating byte pattern and the hash is a slice of it, so any
		// byte lost or reordered in the chunk messages changes the comparison.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + 7);
		System.arraycopy(data, 100, hash, 0, 32);
		MediaItem clip = new MediaItem("https://youtu.be/abc", "Clipe", 65_000L, "https://i.ytimg.com/vi/abc/0.jpg", "yt");
		List<MediaItem> items = List.of(clip, MediaItem.of("https://archive.org/x.mp4"));
		// Many settings, nested zone ones included, are changed, so a field that the encoder drops
		// shows up in the saved-tag comparison.
		ScreenSettings settings = new ScreenSettings();
		settings.name = "Sala";
		settings.width = 3.5f;
		settings.rotation = 90f;
		settings.autoFoco = false;
		settings.fit = FitMode.PREENCHER;
		settings.flipY = true;
		settings.renderDistance = 40;
		settings.retroFilter = RetroFilter.VHS;
		settings.volume = 0.3f;
		settings.muted = true;
		settings.zone.custom = true;
		settings.zone.sx = 5f;
		settings.zone.yaw = 45f;
		CompoundTag tag = new CompoundTag();
		tag.m_128359_("nome", "Canal 1");
		tag.m_128405_("n", 7);

		List<Record> sent = List.of(
				new C2SEditScreen(pos, settings),
				new C2SControl(pos, ControlAction.SEEK, 90_000L),
				new C2SMediaInfo(pos, "yt", 3, 120_000L, true),
				new C2SAccessEdit(pos, C2SAccessEdit.Op.REMOVE_TRUSTED, AccessMode.PRIVADO, "Steve", who),
				new C2SPlaylistUpload(pos, "canal1", 77L, 1, 2, true, RepeatMode.UM, 8, 1, true, C2SPlaylistUpload.TARGET_MP3, items),
				new C2SChannelOp(pos, C2SChannelOp.Op.SET_MODE, "canal1", "Canal", 2, new MediaProgram.Edit(items, true, RepeatMode.NENHUM, 5, 1)),
				new C2SWallOp(pos, true),
				new C2STapeOp(pos, C2STapeOp.USB_PAGE, 3),
				new C2STapeRecord(InteractionHand.OFF_HAND, "Fita", "https://archive.org/y.mp4"),
				new C2SOpenPlayer(pos),
				new C2SMp3Control(ControlAction.VOLUME, 55L),
				new C2SMp3Mode(true, 16, 2),
				new C2SMp3Info(who, 4, 99_000L),
				new C2SFileOffer(hash, "webm", 123_456_789L, "ferias.webm"),
				new C2SFileChunk(hash, 30_720L, data),
				new C2SFileAck(hash, 61_440L),
				new C2SFileRequest(hash, "png", C2SFileRequest.STOP),
				new C2SPhoneCast(pos, clip, 5_000L),
				new C2SPendriveName(InteractionHand.OFF_HAND, "Meu pen"),
				new C2SInspecionar(true, 9),
				new C2SFoco(true, false),
				new C2SBotao(pos, 2, -1),
				new S2COpenEditor(pos, 0b10011, true),
				new S2CClockSync(1_700_000_000_123L),
				new S2CFeedback(false, "braberix.tape.recorded", "Fita"),
				new S2CPolicySync(true, List.of("youtube.com", "=cdn.example.org"), 3, 1L << 31),
				new S2CChannelSync(S2CChannelSync.Op.PUT, "canal1", tag),
				new S2CMp3Sync(42, tag),
				new S2CMp3Stop(42),
				new S2CFileStatus(hash, S2CFileStatus.Kind.ACK, 61_440L, "braberix.file.full"),
				new S2CFileChunk(hash, 30_720L, 90_000L, data),
				new S2CInspecionar(42, false, 15),
				new S2CFoco(42, true, true),
				new S2CFones(42, true, true, 2));

		// The table holds every message the channel registers.
		Set<Class<?>> registered = new HashSet<>();
		// Ids are probed from 0 upward until typeOf gives null, so only types registered under
		// consecutive ids are found.
		for (int id = 0; CBNetwork.CHANNEL.typeOf(id) != null; id++) registered.add(CBNetwork.CHANNEL.typeOf(id));
		// Set equality fails both for a registered message with no sample here and for a sample
		// whose type is not registered.
		assertEquals(registered, sent.stream().map(Object::getClass).collect(Collectors.toSet()));

		for (Record m : sent) {
			Class<?> type = m.getClass();
			FriendlyByteBuf buf = new FriendlyByteBuf();
			// encode and decode are looked up by name as static methods: encode takes the message
			// and the buffer, decode takes the buffer alone.
			type.getMethod("encode", type, FriendlyByteBuf.class).invoke(null, m, buf);
			Object back = type.getMethod("decode", FriendlyByteBuf.class).invoke(null, buf);
			// A decoder that reads fewer bytes than its encoder wrote leaves bytes behind and
			// fails here.
			assertEquals(0, buf.readableBytes(), type.getSimpleName() + " leaves bytes unread");
			for (RecordComponent c : type.getRecordComponents()) {
				if (c.getName().equals("arrivedAtMs")) continue; // stamped on arrival, never sent
				// deepEquals compares byte arrays such as the hash by content, not by reference.
				assertTrue(Objects.deepEquals(comparable(c.getAccessor().invoke(m)), comparable(c.getAccessor().invoke(back))),
						type.getSimpleName() + "." + c.getName());
			}
		}
	}

	/** ScreenSettings has no equals: it is compared by what it saves. */
	private static Object comparable(Object value) {
		// Each side is saved into a fresh tag, and CompoundTag equality then compares the written
		// keys and values.
		return value instanceof ScreenSettings s ? s.save(new CompoundTag()) : value;
	}
}
