package de.dranovia.smartcards.net.tls;

import de.dranovia.smartcards.utils.Hex;

/**
 * <p>
 * <b>Finished</b> Message.
 * </p>
 */
public final class Finished extends Handshake {

	/**
	 * <p>
	 * Creates an instance of {@link Finished}.
	 * </p>
	 *
	 * @param data
	 *            <b>content</b> of the <i>instance</i>.
	 */
	Finished(final byte[] data) {
		// The body is verify_data as received; its length is not checked here beyond the uint24
		// limit in Handshake.
		super(EafiHandshakeType.FINISHED, data);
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
		return String.format("Finished: verify_data = '%s'", //
				Hex.toHexDigits(this.getBody()) //
		);
	}
}
