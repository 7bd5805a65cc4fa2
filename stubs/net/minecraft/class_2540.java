// Stand-in for Minecraft 1.21.1 (host): PacketByteBuf (class_2540), a growable byte buffer read back in write order (big-endian, like Netty's ByteBuf).
package net.minecraft;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class class_2540 {
	private byte[] bytes;
	private int writerIndex;
	private int readerIndex;

	public class_2540() {
		this(new byte[0]);
	}

	/** Stand-in helper: a buffer to read the given bytes from. */
	public class_2540(byte[] content) {
		this.bytes = content.clone();
		this.writerIndex = content.length;
	}

	private ByteBuffer reserve(int size) {
		if (writerIndex + size > bytes.length) {
			bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + size));
		}
		ByteBuffer view = ByteBuffer.wrap(bytes, writerIndex, size);
		writerIndex += size;
		return view;
	}

	private ByteBuffer take(int size) {
		if (readerIndex + size > writerIndex) {
			throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + size
					+ ") exceeds writerIndex(" + writerIndex + ")");
		}
		ByteBuffer view = ByteBuffer.wrap(bytes, readerIndex, size);
		readerIndex += size;
		return view;
	}

	public class_2540 writeBoolean(boolean value) {
		reserve(1).put((byte) (value ? 1 : 0));
		return this;
	}

	public boolean readBoolean() {
		return take(1).get() != 0;
	}

	public class_2540 writeFloat(float value) {
		reserve(4).putFloat(value);
		return this;
	}

	public float readFloat() {
		return take(4).getFloat();
	}

	/** Stand-in helper: everything written so far. */
	public byte[] toByteArray() {
		return Arrays.copyOf(bytes, writerIndex);
	}
}
