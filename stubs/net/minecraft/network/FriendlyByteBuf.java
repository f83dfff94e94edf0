// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: holds only what BrabeRix calls; not the real class.
package net.minecraft.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/** Real bytes in a growable array, big-endian, with separate reader and writer indices. */
public class FriendlyByteBuf {
	private byte[] data = new byte[64];
	private int reader, writer;

	public int readableBytes() { return writer - reader; }

	private void put(int b) {
		if (writer == data.length) data = Arrays.copyOf(data, data.length * 2);
		data[writer++] = (byte) b;
	}

	private int get() {
		if (reader >= writer) throw new IndexOutOfBoundsException("readerIndex(" + reader + ") exceeds writerIndex(" + writer + ")");
		return data[reader++] & 0xFF;
	}

	private void putN(long v, int n) {
		for (int i = n - 1; i >= 0; i--) put((int) (v >>> (i * 8)));
	}

	private long getN(int n) {
		long v = 0;
		for (int i = 0; i < n; i++) v = v << 8 | get();
		return v;
	}

	public FriendlyByteBuf writeBoolean(boolean v) { put(v ? 1 : 0); return this; }

	public boolean readBoolean() { return get() != 0; }

	public FriendlyByteBuf writeByte(int v) { put(v); return this; }

	public byte readByte() { return (byte) get(); }

	public FriendlyByteBuf writeLong(long v) { putN(v, 8); return this; }

	public long readLong() { return getN(8); }

	public FriendlyByteBuf writeFloat(float v) { putN(Float.floatToRawIntBits(v), 4); return this; }

	public float readFloat() { return Float.intBitsToFloat((int) getN(4)); }

	public FriendlyByteBuf writeBytes(byte[] b) {
		for (byte x : b) put(x);
		return this;
	}

	public FriendlyByteBuf readBytes(byte[] b) {
		if (b.length > readableBytes()) throw new IndexOutOfBoundsException("need " + b.length + " bytes, have " + readableBytes());
		System.arraycopy(data, reader, b, 0, b.length);
		reader += b.length;
		return this;
	}

	/** writeVarInt: as the unsigned 32-bit varlong */
	public FriendlyByteBuf m_130130_(int v) { return m_130103_(v & 0xFFFFFFFFL); }

	/** readVarInt */
	public int m_130242_() { return (int) readVar(35, "VarInt"); }

	/** writeVarLong */
	public FriendlyByteBuf m_130103_(long v) {
		while ((v & ~0x7FL) != 0) {
			put((int) (v & 0x7F) | 0x80);
			v >>>= 7;
		}
		put((int) v);
		return this;
	}

	/** readVarLong */
	public long m_130258_() { return readVar(70, "VarLong"); }

	private long readVar(int bits, String what) {
		long v = 0;
		for (int i = 0; ; i += 7) {
			if (i >= bits) throw new RuntimeException(what + " too big");
			int b = get();
			v |= (long) (b & 0x7F) << i;
			if ((b & 0x80) == 0) return v;
		}
	}

	/** writeUtf(s, max chars): throws over the limit */
	public FriendlyByteBuf m_130072_(String s, int max) {
		// Over either limit this stub throws IllegalArgumentException, where Minecraft's writeUtf
		// throws Netty's EncoderException with the same messages.
		if (s.length() > max) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + max + ")");
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		if (b.length > max * 3) throw new IllegalArgumentException("String too big (was " + b.length + " bytes encoded, max " + max * 3 + ")");
		return m_130087_(b);
	}

	/** readUtf(max chars): throws over the limit */
	public String m_130136_(int max) {
		int n = m_130242_();
		// Minecraft throws Netty's DecoderException for these length checks; this stub uses
		// IllegalStateException with the same messages.
		if (n > max * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + max * 3 + ")");
		if (n < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
		byte[] b = new byte[n];
		readBytes(b);
		String s = new String(b, StandardCharsets.UTF_8);
		if (s.length() > max) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + max + ")");
		return s;
	}

	/** writeUUID */
	public FriendlyByteBuf m_130077_(UUID id) {
		writeLong(id.getMostSignificantBits());
		return writeLong(id.getLeastSignificantBits());
	}

	/** readUUID */
	public UUID m_130259_() { return new UUID(readLong(), readLong()); }

	/** writeBlockPos */
	public FriendlyByteBuf m_130064_(BlockPos p) { return writeLong(p.m_121878_()); }

	/** readBlockPos */
	public BlockPos m_130135_() { return BlockPos.m_122022_(readLong()); }

	/** writeByteArray */
	public FriendlyByteBuf m_130087_(byte[] b) {
		m_130130_(b.length);
		return writeBytes(b);
	}

	/** readByteArray(max): throws over the limit */
	public byte[] m_130101_(int max) {
		int n = m_130242_();
		if (n > max || n < 0) throw new IllegalStateException("ByteArray with size " + n + " is bigger than allowed " + max);
		byte[] b = new byte[n];
		readBytes(b);
		return b;
	}

	/** writeEnum: the ordinal as a varint */
	public FriendlyByteBuf m_130068_(Enum<?> e) { return m_130130_(e.ordinal()); }

	/** readEnum */
	public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }

	/** writeNbt: null is written as a single end byte */
	public FriendlyByteBuf m_130079_(@Nullable CompoundTag tag) {
		if (tag == null) return writeByte(0);
		try {
			NbtIo.write(tag, new DataOutputStream(new OutputStream() {
				@Override
				public void write(int b) { put(b); }
			}));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return this;
	}

	/** readNbt: null when an end byte was written */
	@Nullable
	public CompoundTag m_130260_() {
		// Unlike Minecraft, which reads through an NbtAccounter capped at 2 MiB, this stub puts no
		// size limit on the tag, and a read failure surfaces as IllegalStateException rather than
		// Netty's EncoderException.
		if (readableBytes() > 0 && data[reader] == 0) {
			reader++;
			return null;
		}
		try {
			return NbtIo.read(new DataInputStream(new InputStream() {
				@Override
				public int read() { return reader < writer ? get() : -1; }
			}));
		} catch (IOException e) {
			throw new IllegalStateException("Bad NBT in buffer", e);
		}
	}
}
