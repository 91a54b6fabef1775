package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * <p>
 * <b>TLS Content Types</b> as (extended) {@link OctetString}.
 * </p>
 */
public enum EafiContentType implements OctetString {

	/**
	 * Change Cipher Spec Protocol.
	 */
	CHANGE_CIPHER_SPEC(0x14),

	/**
	 * Alert Protocol.
	 */
	ALERT(0x15),

	/**
	 * Handshake Protocol.
	 */
	HANDSHAKE(0x16), // decimal 22

	/**
	 * Application data Protocol.
	 */
	APPLICATION_DATA(0x17),

	/**
	 * Heartbeat Extension.
	 */
	HEARTBEAT(0x18);

	/**
	 * <b>Content type</b>.
	 */
	private final int insCode;

	/**
	 * <p>
	 * Creates an instance of {@link EafiContentType}.
	 * </p>
	 *
	 * @param code
	 *            <b>content type</b>.
	 */
	EafiContentType(final int code) {
		// Codes are expected to be unique, because getInstance returns the first constant whose
		// code matches.
		insCode = code;
	}

	/**
	 * <p>
	 * Returns an instance of {@link EafiContentType}.
	 * </p>
	 *
	 * @param code
	 *            <b>content type</b>.
	 *
	 * @return an instance of {@link EafiContentType}.
	 * @throws NoSuchElementException
	 *             if {@code code} unknown
	 *
	 */
	static EafiContentType getInstance(final int code) {
		// Linear search over the constants; an unknown code makes orElseThrow throw
		// NoSuchElementException, which callers such as OctetString.read catch and log.
		return Arrays.stream(EafiContentType.values())
				.filter(i -> code == i.getCode()).findFirst().orElseThrow();
	}

	/**
	 * <p>
	 * Returns <b>content type</b>.
	 * </p>
	 *
	 * @return <b>content type</b>.
	 */
	@VisibleForTesting
	int getCode() {
		return insCode;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int length() {
		// Always one octet on the wire, so every code must fit in uint8.
		return 1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void toOctet(final ByteBuffer buffer) {
		// putUint8 casts to byte, so only the low eight bits of the code are written.
		OctetString.putUint8(buffer, this.getCode());
	}

	/**
	 * <p>
	 * Returns <i>representative</i> {@link String}.
	 * </p>
	 * 
	 * @return <i>representative</i> {@link String}.
	 */
	@Override
	public String toString() {
		// Example: HANDSHAKE is printed as "handshake (22)"; Locale.ENGLISH keeps the lower-casing
		// independent of the default locale.
		return String.format("%s (%d)", //
				this.name().toLowerCase(Locale.ENGLISH), //
				insCode //
		);
	}
}
