/*
 * Unit checks for FileRef, whose url text must parse back to an equal reference and whose
 * malformed urls must give null. Also covers FlowWindow, which must stop sending once enough bytes
 * are unacknowledged and reopen on acknowledgement.
 */
package dev.braberix.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class FilesTest {
	@Test
	void fileRefParsesWhatItFormatsAndRefusesBadText() {
		byte[] hash = new byte[32];
		for (int i = 0; i < hash.length; i++) hash[i] = (byte) (i * 37 - 100);
		FileRef ref = FileRef.of(hash, "flac");
		String hex = HexFormat.of().formatHex(hash);
		assertEquals("braberix://arquivo/" + hex + ".flac", ref.url());
		FileRef back = FileRef.parse(ref.url());
		assertEquals(ref, back);
		assertEquals(FileRef.Kind.AUDIO, back.kind());

		for (String bad : new String[] {
				"braberix://outro/" + hex + ".flac", // wrong folder
				"braberix://arquivo/" + hex.substring(8) + ".mp3", // short hash
				"braberix://arquivo/" + hex.toUpperCase() + ".flac", // not the canonical lower-case hex
				"braberix://arquivo/" + hex.substring(1) + "g.flac", // not hex
				"braberix://arquivo/" + hex + ".exe", // format not accepted
				"braberix://arquivo/" + hex + "xflac"}) // no dot after the hash
			assertNull(FileRef.parse(bad), bad);
	}

	@Test
	void flowWindowClosesWhenFullAndOpensOnAck() {
		long chunk = 30_720L;
		FlowWindow w = new FlowWindow();
		// The window is fed running totals: 7 chunks sent and none acknowledged still allows
		// sending, but 8 does not.
		w.sent(7 * chunk);
		assertTrue(w.canSend());
		w.sent(8 * chunk);
		assertFalse(w.canSend());
		w.sent(chunk); // totals only grow
		assertFalse(w.canSend());
		// Acknowledging one chunk leaves 7 outstanding, so sending opens again; once the totals
		// reach 9 sent and 2 acknowledged, 7 are outstanding again.
		w.ack(chunk);
		assertTrue(w.canSend());
		w.sent(9 * chunk);
		assertFalse(w.canSend());
		w.ack(2 * chunk);
		assertTrue(w.canSend());
		w.ack(chunk); // a late, smaller ack changes nothing
		assertTrue(w.canSend());
	}
}
