package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.utils.Hex;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * <b>Handshake</b> Message.
 * </p>
 */
public class Handshake implements Alertshake {

	/**
	 * <b>Supremum</b>.
	 */
	public static final int SUPREMUM_LENGTH = OctetString.MAX_UINT24;

	/**
	 * <i>Logger</i> for this <i>class</i>.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(Handshake.class);

	/**
	 * <p>
	 * <b>Handshake Message Body</b> Octets (TLS framing).
	 * </p>
	 */
	private final byte[] insBody;

	/**
	 * <p>
	 * <b>Handshake Message Type</b>.
	 * </p>
	 */
	private final int insMsgType;

	/**
	 * <p>
	 * <b>Hashcode</b>, lazily computed.
	 * </p>
	 */
	private volatile int insHashCode;

	/**
	 * <p>
	 * Creates an instance of {@link Handshake}.
	 * </p>
	 *
	 * @param msgType
	 *            <b>message type</b>.
	 * @param body
	 *            <b>content</b> of the <i>instance</i>.
	 * @throws IllegalArgumentException
	 *             if {@code body} is too long
	 */
	Handshake(final EafiHandshakeType msgType, final byte[] body) {
		this(msgType.getCode(), body);
	}

	/**
	 * <p>
	 * Creates an instance of {@link Handshake}.
	 * </p>
	 *
	 * @param msgType
	 *            <b>message type</b>.
	 * @param body
	 *            <b>content</b> of the <i>instance</i>.
	 * @throws IllegalArgumentException
	 *             if {@code body} is too long
	 */
	Handshake(final int msgType, final byte[] body) {
		// The body length goes into a 3-octet field on the wire, so it must not exceed MAX_UINT24
		// (16777215).
		if (body.length > SUPREMUM_LENGTH) {
			throw new IllegalArgumentException("body too long");
		}

		insMsgType = msgType;
		// The array is kept without copying, so getBody and the caller share it. Changing it
		// afterwards changes equals, and a hash code that was already cached goes stale.
		insBody = body;
	}

	/**
	 * <p>
	 * Returns an instance of {@link Handshake}.
	 * </p>
	 * <p>
	 * Meant always to return an instance of a {@link Handshake} <i>subclass</i> (except
	 * {@link Handshake} if the corresponding {@link EafiHandshakeType} is <i>strange</i>).
	 * </p>
	 *
	 * @param msgType
	 *            <b>message type</b>.
	 * @param body
	 *            <b>content</b> of the <i>message</i>.
	 * @return an instance of {@link Handshake}.
	 */
	static Handshake getInstance(final int msgType, final byte[] body) {
		// Subclass constructors that parse the body may throw. Those exceptions are caught, so a
		// malformed known type still yields a plain Handshake rather than failing.
		try {
			if (EafiHandshakeType.CERTIFICATE.getCode() == msgType) {
				return new TlsCertificate(body);
			}

			if (EafiHandshakeType.CERTIFICATE_REQUEST.getCode() == msgType) {
				return new CertificateRequest(body);
			}

			if (EafiHandshakeType.CERTIFICATE_VERIFY.getCode() == msgType) {
				return new CertificateVerify(body);
			}

			if (EafiHandshakeType.CLIENT_HELLO.getCode() == msgType) {
				return new ClientHello(body);
			}

			if (EafiHandshakeType.CLIENT_KEY_EXCHANGE.getCode() == msgType) {
				return new ClientKeyExchange(body);
			}

			if (EafiHandshakeType.FINISHED.getCode() == msgType) {
				return new Finished(body);
			}

			if (EafiHandshakeType.SERVER_HELLO.getCode() == msgType) {
				return new ServerHello(body);
			}

			if (EafiHandshakeType.SERVER_HELLO_DONE.getCode() == msgType) {
				// A ServerHelloDone with a non-empty body is not matched here and falls through to
				// a plain Handshake.
				if (0 == body.length) {
					return ServerHelloDone.SERVER_HELLO_DONE;
				}
			}

			if (EafiHandshakeType.SERVER_KEY_EXCHANGE.getCode() == msgType) {
				return new ServerKeyExchange(body);
			}
		} catch (BufferUnderflowException | IllegalArgumentException | NoSuchElementException e) {
			LOGGER.atWarn().log("UNEXPECTED", e);
			// return anyway
		}

		// Reached for unknown types, for failed parsing, and for a ServerHelloDone that has a
		// body.
		return new Handshake(msgType, body);
	}

	/**
	 * <p>
	 * Returns an instance of {@link Handshake}.
	 * </p>
	 * <p>
	 * Meant always to return an instance of a {@link Handshake} <i>subclass</i> (except
	 * {@link Handshake} if the corresponding {@link EafiHandshakeType} is <i>strange</i>).
	 * </p>
	 *
	 * @param data
	 *            <b>serialized content</b> of the <i>instance</i>.
	 * @return an instance of {@link Handshake}.
	 * @throws IllegalArgumentException
	 *             if {@code data} is <i>incorrect</i>
	 */
	@VisibleForTesting
	static Handshake getInstance(final String data) {
		final byte[] octets = Hex.toByteArray(data);

		// Big-endian uint24 from octets 1 to 3, e.g. 00 01 02 gives 258. Input shorter than four
		// octets throws ArrayIndexOutOfBoundsException before the length check.
		final var uint24Length = ((octets[1] & OctetString.MAX_UINT8) << 16)
				+ ((octets[2] & OctetString.MAX_UINT8) << 8) + (octets[3] & OctetString.MAX_UINT8);
		final byte[] body = Arrays.copyOfRange(octets, 4, octets.length);

		// The declared length must match exactly the number of octets that follow; trailing data
		// is rejected too.
		if (body.length != uint24Length) {
			throw new IllegalArgumentException("unexpected length");
		}

		final var msgType = octets[0] & OctetString.MAX_UINT8;

		return getInstance(msgType, body);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final byte[] encode() {
		final var length = insBody.length;
		// Four octets are the header: one octet of type plus three octets of length, followed by
		// the body.
		final var result = new byte[4 + length];

		final var buffer = ByteBuffer.wrap(result);
		OctetString.putUint8(buffer, this.getMsgType());
		OctetString.putVector3(buffer, insBody);

		return result;
	}

	/**
	 * <p>
	 * Compares {@code this} {@link Handshake} to the specified object.
	 * </p>
	 * <p>
	 * Hence, {@link Handshake} is <b>equal</b> to {@code obj} iff they contain the <i>same</i>
	 * {@link #getMsgType()} and {@link Handshake#getBody()}.
	 * </p>
	 *
	 * @param obj
	 *            <i>object</i> to be compared for equality with {@code this}.
	 * @return {@code true} iff {@link Handshake} is <b>equal</b> to {@code obj}.
	 */
	@Override
	public final boolean equals(@CheckForNull final Object obj) {
		if (this == obj) {
			return true;
		}

		if (null == obj) {
			return false;
		}

		// Comparing exact classes keeps equals symmetric between Handshake and its subclasses.
		if (this.getClass() != obj.getClass()) {
			return false;
		}

		final Handshake other = (Handshake) obj;

		return this.getMsgType() == other.getMsgType()
				&& Arrays.equals(insBody, other.insBody);
	}

	/**
	 * <p>
	 * Returns <i>hashcode</i> of {@link Handshake}.
	 * </p>
	 *
	 * @return <i>hashcode</i> of {@link Handshake}.
	 */
	@Override
	public final int hashCode() {
		var result = insHashCode;
		final int hashCodeMultiplier = 31;

		// Zero means "not yet computed". A hash that really is 0 is simply recomputed each time,
		// which gives the same result. The race on the volatile field is harmless because every
		// thread computes the same value.
		if (0 == result) {
			result = this.getMsgType();
			result = hashCodeMultiplier * result + Arrays.hashCode(insBody);
			insHashCode = result;
		}

		return result;
	}

	/**
	 * <p>
	 * <b>finalizer guardian</b> for {@link Handshake}.
	 * </p>
	 *
	 * @deprecated the finalization mechanism is inherently problematic.
	 */
	@Override
	@Deprecated(forRemoval = true)
	protected final void finalize() {
	}

	/**
	 * <p>
	 * Returns a <b>reference</b> to {@link Handshake}'s internal {@link #insBody}.
	 * </p>
	 *
	 * @return a <b>reference</b> to {@link Handshake}'s internal {@link #insBody}.
	 */
	final byte[] getBody() {
		return insBody;
	}

	/**
	 * <p>
	 * Returns {@link Handshake}'s {@link #insMsgType}.
	 * </p>
	 *
	 * @return {@link Handshake}'s {@link #insMsgType}.
	 */
	final int getMsgType() {
		return insMsgType;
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
		return String.format("Handshake (%d): '%s'", //
				this.getMsgType(), //
				Hex.toHexDigits(insBody) //
		);
	}
}
