package de.dranovia.smartcards.net.tls;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * <p>
 * <b>TLS ProtocolVersion</b> as (extended) {@link OctetString}.
 * </p>
 */
public enum EafiProtocolVersion implements OctetString {

	/**
	 * {@code TLS 1.0}.
	 */
	TLS_1("TLSv1", 3, 1),

	/**
	 * {@code TLS 1.1}.
	 */
	TLS_1_1("TLSv1.1", 3, 2),

	/**
	 * {@code TLS 1.2}.
	 */
	TLS_1_2("TLSv1.2", 3, 3),

	/**
	 * {@code TLS 1.3}.
	 */
	TLS_1_3("TLSv1.3", 3, 4);

	/**
	 * <b>Identifier</b>.
	 */
	private final String insName;

	/**
	 * <i>Protocol</i>'s <b>major version</b>.
	 */
	private final int insMajor;

	/**
	 * <i>Protocol</i>'s <b>minor version</b>.
	 */
	private final int insMinor;

	/**
	 * <p>
	 * Creates an instance of {@link EafiProtocolVersion}.
	 * </p>
	 *
	 * @param name
	 *            <b>identifier</b>.
	 * @param major
	 *            major <b>version</b>.
	 * @param minor
	 *            minor <b>version</b>.
	 */
	EafiProtocolVersion(final String name, final int major, final int minor) {
		// The name is only an identifier; lookup goes by major and minor alone, so each pair must
		// stay unique.
		insName = name;
		insMajor = major;
		insMinor = minor;
	}

	/**
	 * <p>
	 * Returns an instance of {@link EafiProtocolVersion}.
	 * </p>
	 *
	 * @param major
	 *            <i>protocol</i>'s <b>major version</b>.
	 * @param minor
	 *            <i>protocol</i>'s <b>minor version</b>.
	 *
	 * @return an instance of {@link EafiProtocolVersion}.
	 */
	public static EafiProtocolVersion getInstance(final int major, final int minor) {
		// Packs the two octets as major * 256 + minor, e.g. 3 and 3 give 0x0303, the same value
		// getVersion computes for TLS_1_2.
		final var version = (major << 8) + minor;
		return Arrays.stream(EafiProtocolVersion.values()) //
				.filter(i -> version == i.getVersion()).findFirst().orElseThrow();
	}

	/**
	 * <p>
	 * Returns an instance of {@link EafiProtocolVersion}.
	 * </p>
	 *
	 * @param version
	 *            <i>protocol</i>'s <b>version</b>.
	 *
	 * @return an instance of {@link EafiProtocolVersion}.
	 */
	public static EafiProtocolVersion getInstance(final int version) {
		// Splits a 16-bit value into its high and low octet, e.g. 0x0304 gives 3 and 4. Bits above
		// 16 stay in major, so such a value finds no constant and the lookup throws.
		return getInstance(version >> 8, (version & OctetString.MAX_UINT8));
	}

	/**
	 * <p>
	 * Returns an instance of {@link EafiProtocolVersion}.
	 * </p>
	 *
	 * @param buffer
	 *            <b>content</b> from which the <i>instance</i> is read.
	 *
	 * @return an instance of {@link EafiProtocolVersion}.
	 */
	public static EafiProtocolVersion getInstance(final ByteBuffer buffer) {
		// Java evaluates arguments from left to right, so the first octet read is major and the
		// second is minor. Needs two remaining octets, otherwise BufferUnderflowException.
		return getInstance(OctetString.getUint8(buffer), OctetString.getUint8(buffer));
	}

	/**
	 * <p>
	 * Returns the <b>major version</b>.
	 * </p>
	 *
	 * @return the <b>major version</b>.
	 */
	public int getMajor() {
		return insMajor;
	}

	/**
	 * <p>
	 * Returns the <b>minor version</b>.
	 * </p>
	 *
	 * @return the <b>minor version</b>.
	 */
	public int getMinor() {
		return insMinor;
	}

	/**
	 * <p>
	 * Returns the <b>identifier</b>.
	 * </p>
	 *
	 * @return the <b>identifier</b>.
	 */
	public String getName() {
		return insName;
	}

	/**
	 * <p>
	 * Returns the <i>protocol</i>'s <b>version</b>.
	 * </p>
	 * <p>
	 * Combined {@link EafiProtocolVersion#getMajor()} and {@link EafiProtocolVersion#getMinor()}.
	 * </p>
	 *
	 * @return the <i>protocol</i>'s <b>version</b>.
	 */
	public int getVersion() {
		return (this.getMajor() << 8) + this.getMinor();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int length() {
		// Two octets, matching the uint16 written by toOctet.
		return 2;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void toOctet(final ByteBuffer buffer) {
		OctetString.putUint16(buffer, this.getVersion());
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
		// Example: TLS_1_2 is printed as "TLSv1.2 (0x0303)".
		return String.format("%s (0x%02x%02x)", //
				this.getName(), //
				insMajor, //
				insMinor //
		);
	}
}
