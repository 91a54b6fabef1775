package de.dranovia.smartcards.net.tls;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * <p>
 * <b>OctetString</b> and <b>utility methods</b> for <b>reading</b> from and <b>writing</b> to
 * {@link ByteBuffer}s.
 * </p>
 */
public interface OctetString {

	/**
	 * <b>Supremum</b> for {@link OctetString#getUint8(ByteBuffer)} and
	 * {@link OctetString#putUint8(ByteBuffer, int)}.
	 */
	int MAX_UINT8 = 255;

	/**
	 * <b>Supremum</b> for {@link OctetString#getUint16(ByteBuffer)} and
	 * {@link OctetString#putUint16(ByteBuffer, int)}.
	 */
	int MAX_UINT16 = MAX_UINT8 + MAX_UINT8 * 256;

	/**
	 * <b>Supremum</b> for {@link OctetString#getUint24(ByteBuffer)} and
	 * {@link OctetString#putUint24(ByteBuffer, int)}.
	 */
	int MAX_UINT24 = MAX_UINT16 + MAX_UINT8 * 65536;

	/**
	 * <p>
	 * <b>Reads</b> an {@code uint8} from {@code buffer} and increments its {@code position}.
	 * </p>
	 *
	 * @param buffer
	 *            {@link ByteBuffer} from which the {@code uint8} is read.
	 * @return an {@code uint8}.
	 */
	static int getUint8(final ByteBuffer buffer) {
		// Masking turns the signed byte into 0..255, e.g. byte -1 becomes 255.
		return buffer.get() & MAX_UINT8; // get(): 1 byte
	}

	/**
	 * <p>
	 * <b>Reads</b> an {@code uint16} from {@code buffer} and increments its {@code position}.
	 * </p>
	 *
	 * @param buffer
	 *            {@link ByteBuffer} from which the {@code uint16} is read.
	 * @return an {@code uint16}.
	 */
	static int getUint16(final ByteBuffer buffer) {
		// getting a short integer from two signed bytes is not easy in Java
		return buffer.getShort() & MAX_UINT16; // getShort(): 2 bytes
	}

	/**
	 * <p>
	 * <b>Reads</b> an {@code uint24} from {@code buffer} and increments its {@code position}.
	 * </p>
	 *
	 * @param buffer
	 *            {@link ByteBuffer} from which the {@code uint24} is read.
	 * @return an {@code uint24}.
	 */
	static int getUint24(final ByteBuffer buffer) {
		// Big-endian: the high octet comes first, followed by the lower 16 bits.
		return (getUint8(buffer) << 16) + getUint16(buffer);
	}

	/**
	 * <p>
	 * <b>Reads</b> a {@code vector1} from {@code buffer} and increments its {@code position}.
	 * </p>
	 *
	 * @param buffer
	 *            {@link ByteBuffer} from which the {@code vector1} is read.
	 * @return a {@code vector1}.
	 */
	static byte[] getVector1(final ByteBuffer buffer) {
		// A length octet of 0 yields an empty array. A length larger than what remains in the
		// buffer throws BufferUnderflowException.
		final var result = new byte[getUint8(buffer)];
		buffer.get(result);
		return result;
	}

	/**
	 * <p>
	 * <b>Reads</b> a {@code vector2} from {@code buffer} and increments its {@code position}.
	 * </p>
	 *
	 * @param buffer
	 *            {@link ByteBuffer} from which the {@code vector2} is read.
	 * @return a {@code vector2}.
	 */
	static byte[] getVector2(final ByteBuffer buffer) {
		final var result = new byte[getUint16(buffer)];
		buffer.get(result);
		return result;
	}

	/**
	 * <p>
	 * <b>Reads</b> a {@code vector3} from {@code buffer} and increments its {@code position}.
	 * </p>
	 *
	 * @param buffer
	 *            {@link ByteBuffer} from which the {@code vector3} is read.
	 * @return a {@code vector3}.
	 */
	static byte[] getVector3(final ByteBuffer buffer) {
		// Allocates up to about 16 MiB based only on the length read, before checking whether the
		// buffer holds that much.
		final var result = new byte[getUint24(buffer)];
		buffer.get(result);
		return result;
	}

	/**
	 * <p>
	 * <b>Writes</b> an {@code uint8} to {@code buffer} and increments its {@code position}.
	 * </p>
	 *
	 * @param buffer
	 *            {@link ByteBuffer} to which the {@code uint8} is written.
	 * @param number
	 *            {@code uint8}.
	 */
	static void putUint8(final ByteBuffer buffer, final int number) {
		// Only the low eight bits are written; out-of-range values are truncated without any
		// check.
		buffer.put((byte) number); // put(): 1 byte
	}

	/**
	 * <p>
	 * <b>Writes</b> an {@code uint16} to {@code buffer} and increments its {@code position}.
	 * </p>
	 *
	 * @param buffer
	 *            {@link ByteBuffer} to which the {@code uint16} is written.
	 * @param number
	 *            {@code uint16}.
	 */
	static void putUint16(final ByteBuffer buffer, final int number) {
		buffer.putShort((short) number); // putShort(): 2 bytes
	}

	/**
	 * <p>
	 * <b>Writes</b> an {@code uint24} to {@code buffer} and increments its {@code position}.
	 * </p>
	 *
	 * @param buffer
	 *            {@link ByteBuffer} to which the {@code uint24} is written.
	 * @param number
	 *            {@code uint24}.
	 */
	static void putUint24(final ByteBuffer buffer, final int number) {
		// Writes the top octet and then the low 16 bits, big-endian; bits above 24 are dropped.
		buffer.put((byte) (number >> 16)).putShort((short) number); // put*(): 3 bytes
	}

	/**
	 * <p>
	 * <b>Writes</b> a {@code vector1} to {@code buffer} and increments its {@code position}.
	 * </p>
	 *
	 * @param buffer
	 *            {@link ByteBuffer} to which the {@code vector1} is written.
	 * @param content
	 *            content of {@code buffer}.
	 */
	static void putVector1(final ByteBuffer buffer, final byte[] content) {
		if (content.length > MAX_UINT8) {
			throw new IllegalArgumentException("content exceeds MAX_UINT8");
		}

		buffer.put((byte) content.length).put(content);
	}

	/**
	 * <p>
	 * <b>Writes</b> a {@code vector1} to {@code buffer} and increments its {@code position}.
	 * </p>
	 *
	 * @param buffer
	 *            {@link ByteBuffer} to which the {@code vector1} is written.
	 * @param items
	 *            {@link Collection} of {@link OctetString}s written to {@code buffer}.
	 */
	static void putVector1(final ByteBuffer buffer,
			final Collection<? extends OctetString> items) {
		// The length prefix counts octets (the sum of length()), not the number of items. Each
		// item's toOctet must write exactly length() octets or the prefix will not match.
		final var length = items.stream().mapToInt(OctetString::length).sum();

		if (length > MAX_UINT8) {
			throw new IllegalArgumentException("content exceeds MAX_UINT8");
		}

		buffer.put((byte) length);
		items.forEach(i -> i.toOctet(buffer));
	}

	/**
	 * <p>
	 * <b>Writes</b> a {@code vector2} to {@code buffer} and increments its {@code position}.
	 * </p>
	 *
	 * @param buffer
	 *            {@link ByteBuffer} to which the {@code vector2} is written.
	 * @param content
	 *            content of {@code buffer}.
	 */
	static void putVector2(final ByteBuffer buffer, final byte[] content) {
		if (content.length > MAX_UINT16) {
			throw new IllegalArgumentException("content exceeds MAX_UINT16");
		}

		buffer.putShort((short) content.length).put(content);
	}

	/**
	 * <p>
	 * <b>Writes</b> a {@code vector2} to {@code buffer} and increments its {@code position}.
	 * </p>
	 *
	 * @param buffer
	 *            {@link ByteBuffer} to which the {@code vector2} is written.
	 * @param items
	 *            {@link Collection} of {@link OctetString}s written to {@code buffer}.
	 */
	static void putVector2(final ByteBuffer buffer,
			final Collection<? extends OctetString> items) {
		final var length = items.stream().mapToInt(OctetString::length).sum();

		if (length > MAX_UINT16) {
			throw new IllegalArgumentException("content exceeds MAX_UINT16");
		}

		buffer.putShort((short) length);
		items.forEach(i -> i.toOctet(buffer));
	}

	/**
	 * <p>
	 * <b>Writes</b> a {@code vector3} to {@code buffer} and increments its {@code position}.
	 * </p>
	 *
	 * @param buffer
	 *            {@link ByteBuffer} to which the {@code vector3} is written.
	 * @param content
	 *            content of {@code buffer}.
	 */
	static void putVector3(final ByteBuffer buffer, final byte[] content) {
		if (content.length > MAX_UINT24) {
			throw new IllegalArgumentException("content exceeds MAX_UINT24");
		}

		// The length is checked above, so the three octets carry it in full.
		buffer.put((byte) (content.length >> 16)).putShort((short) content.length)
				.put(content);
	}

	/**
	 * <p>
	 * <b>Reads</b> {@code buffer} and increments its {@code position}.
	 * </p>
	 *
	 * @param logger
	 *            <b>logging</b> instance.
	 * @param buffer
	 *            {@link ByteBuffer} from which the {@link List} of {@link OctetString}s is read.
	 * @param function
	 *            how to read an {@link OctetString} from {@code buffer}.
	 * @return {@link List} of {@link OctetString}s read from {@code buffer}.
	 */
	static List<OctetString> read1(final Logger logger, final ByteBuffer buffer,
			final Function<ByteBuffer, OctetString> function) {
		return read(getUint8(buffer), buffer, logger, function);
	}

	/**
	 * <p>
	 * <b>Reads</b> {@code buffer} and increments its {@code position}.
	 * </p>
	 *
	 * @param logger
	 *            <b>logging</b> instance.
	 * @param buffer
	 *            {@link ByteBuffer} from which the {@link List} of {@link OctetString}s is read.
	 * @param function
	 *            how to read an {@link OctetString} from {@code buffer}.
	 * @return {@link List} of {@link OctetString}s read from {@code buffer}.
	 */
	static List<OctetString> read2(final Logger logger, final ByteBuffer buffer,
			final Function<ByteBuffer, OctetString> function) {
		return read(getUint16(buffer), buffer, logger, function);
	}

	/**
	 * <p>
	 * <b>Reads</b> {@code buffer} and increments its {@code position}.
	 * </p>
	 *
	 * @param length
	 *            of {@link ByteBuffer} from which the {@link List} of {@link OctetString}s is read.
	 * @param buffer
	 *            {@link ByteBuffer} from which the {@link List} of {@link OctetString}s is read.
	 * @param logger
	 *            <b>logging</b> instance.
	 * @param function
	 *            how to read an {@link OctetString} from {@code buffer}.
	 * @return {@link List} of {@link OctetString}s read from {@code buffer}.
	 */
	static List<OctetString> read(final int length, final ByteBuffer buffer,
			final Logger logger, final Function<ByteBuffer, OctetString> function) {
		final var result = new ArrayList<OctetString>();
		// The end is counted from the position after the length prefix has already been read.
		final var endPosition = buffer.position() + length;

		while (buffer.position() < endPosition) {
			try {
				// If an entry cannot be recognised, it is logged and skipped, so the returned list
				// may be shorter than the encoded one. The function must still advance the buffer
				// even when it throws, or this loop will not end.
				result.add(function.apply(buffer));
			} catch (final NoSuchElementException e) {
				logger.atWarn().log(e.getMessage());
			}
		}

		return result;
	}

	/**
	 * <p>
	 * Returns a {@code vector1} with the length of its {@code content}.
	 * </p>
	 * <p>
	 * Meant to be an efficient variant of the following <i>piped</i> operations:
	 * </p>
	 * 
	 * <pre>
	 * ByteBuffer buffer;
	 * buffer = ByteBuffer.allocate(content.length + 1);
	 * buffer.put((byte) content.length);
	 * byte[] result = buffer.put(content).array();
	 * </pre>
	 *
	 * @param content
	 *            of the {@code vector1}.
	 * @return a {@code vector1}.
	 */
	static byte[] vector1(final byte[] content) {
		final var length = content.length;

		if (length > MAX_UINT8) {
			throw new IllegalArgumentException("content exceeds MAX_UINT8");
		}

		final var result = new byte[1 + length];
		result[0] = (byte) length;
		// Example: content {0x0a, 0x0b} gives {0x02, 0x0a, 0x0b}.
		System.arraycopy(content, 0, result, 1, length);

		return result;
	}

	/**
	 * <p>
	 * Returns a {@code vector1} written from {@code items} to {@code buffer}.
	 * </p>
	 *
	 * @param items
	 *            {@link Collection} of {@link OctetString}s written to {@code buffer}.
	 * @return a {@code vector1}.
	 */
	static byte[] vector1(final Collection<? extends OctetString> items) {
		final var length = items.stream().mapToInt(OctetString::length).sum();

		if (length > MAX_UINT8) {
			throw new IllegalArgumentException("content exceeds MAX_UINT8");
		}

		final var result = new byte[1 + length];
		final var buffer = ByteBuffer.wrap(result);
		buffer.put((byte) length);
		// The array is sized from the items' length(), so an item writing more than it declares
		// causes BufferOverflowException.
		items.forEach(i -> i.toOctet(buffer));

		return result;
	}

	/**
	 * <p>
	 * Returns a {@code vector2} with the length of its {@code content}.
	 * </p>
	 * <p>
	 * Meant to be an efficient variant of the following <i>piped</i> operations:
	 * </p>
	 * 
	 * <pre>
	 * ByteBuffer buffer;
	 * buffer = ByteBuffer.allocate(content.length + 2);
	 * buffer.putShort((short) content.length);
	 * byte[] result = buffer.put(content).array();
	 * </pre>
	 *
	 * @param content
	 *            of the {@code vector2}.
	 * @return a {@code vector2}.
	 */
	static byte[] vector2(final byte[] content) {
		final var length = content.length;

		if (length > MAX_UINT16) {
			throw new IllegalArgumentException("content exceeds MAX_UINT16");
		}

		final var result = new byte[2 + length];
		// Big-endian length, e.g. 300 gives the octets 0x01 and 0x2c.
		result[0] = (byte) (length >> 8);
		result[1] = (byte) length;
		System.arraycopy(content, 0, result, 2, length);

		return result;
	}

	/**
	 * <p>
	 * Returns a {@code vector2} written from {@code items} to {@code buffer}.
	 * </p>
	 *
	 * @param items
	 *            {@link Collection} of {@link OctetString}s written to {@code buffer}.
	 * @return a {@code vector2}.
	 */
	static byte[] vector2(final Collection<? extends OctetString> items) {
		final var length = items.stream().mapToInt(OctetString::length).sum();

		if (length > MAX_UINT16) {
			throw new IllegalArgumentException("content exceeds MAX_UINT16");
		}

		final var result = new byte[2 + length];
		final var buffer = ByteBuffer.wrap(result);
		buffer.putShort((short) length);
		items.forEach(i -> i.toOctet(buffer));

		return result;
	}

	/**
	 * <p>
	 * Returns a {@code vector3} with the length of its {@code content}.
	 * </p>
	 * <p>
	 * Meant to be an efficient variant of the following <i>piped</i> operations:
	 * </p>
	 * 
	 * <pre>
	 * ByteBuffer buffer;
	 * buffer = ByteBuffer.allocate(content.length + 3);
	 * buffer.put((byte) (content.length >> 16)).putShort((short) content.length);
	 * byte[] result = buffer.put(content).array();
	 * </pre>
	 *
	 * @param content
	 *            of the {@code vector3}.
	 * @return a {@code vector3}.
	 */
	static byte[] vector3(final byte[] content) {
		final var length = content.length;

		if (length > MAX_UINT24) {
			throw new IllegalArgumentException("content exceeds MAX_UINT24");
		}

		final var result = new byte[3 + length];
		// Big-endian 3-octet length, e.g. 65536 gives 0x01 0x00 0x00.
		result[0] = (byte) (length >> 16);
		result[1] = (byte) (length >> 8);
		result[2] = (byte) length;
		System.arraycopy(content, 0, result, 3, length);

		return result;
	}

	/**
	 * <p>
	 * Returns the number of octets {@code this} {@link OctetString} occupies when written.
	 * </p>
	 *
	 * @return <b>{@code length}</b> of {@code this} {@link OctetString} in octets.
	 */
	int length();

	/**
	 * <p>
	 * Writes {@code this} hexadecimal {@link OctetString} to {@code buffer}.
	 * </p>
	 *
	 * @param buffer
	 *            to which <b>{@code this} hexadecimal OctetString</b> is written.
	 */
	void toOctet(final ByteBuffer buffer);
}
