/*
 * Holds what a connection settled on: the cipher suite, which end of the connection it is, and a
 * private copy of the master secret. getInstance builds the CBC or GCM subclass for a supported
 * suite. The base class's two transform methods apply only the null cipher and null compression.
 * Inbound records are deciphered and then decompressed; outbound records go through the same steps
 * in reverse order.
 */
package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.EafiHashAlgorithm;

/**
 * <p>
 * <b>SecurityParameters</b>.
 * </p>
 * <p>
 * Parameters that are created upon successful negotiations between clients and servers.
 * </p>
 */
public class SecurityParameters {

	public static final String AES = "AES";

	public static final int BLOCK_LENGTH = 16;
	private final EafiCipherSuites insCipherSuite;
	private final EafiConnectionEnd insEntity;
	private final byte[] insMasterSecret;

	/**
	 * Uses the null suite, the client end and an empty master secret.
	 */
	SecurityParameters() {
		this(EafiCipherSuites.TLS_NULL_WITH_NULL_NULL, EafiConnectionEnd.CLIENT, AfiUtils.EMPTY_OS);
	}

	SecurityParameters(final EafiCipherSuites cipherSuite, final EafiConnectionEnd entity,
			final byte[] masterSecret) {
		insCipherSuite = cipherSuite;
		insEntity = entity;
		// Cloning means later changes to the caller's array cannot change the stored secret.
		insMasterSecret = masterSecret.clone();
	}

	static SecurityParameters getInstance(final EafiCipherSuites cipherSuite,
			final EafiConnectionEnd entity, final byte[] masterSecret,
			final byte[] clientRandom, final byte[] serverRandom, final boolean encryptThenMac) {
		final SecurityParameters parameters;
		// Only these six suites are accepted, and encryptThenMac reaches only the CBC variant. Any
		// other suite, including TLS_NULL_WITH_NULL_NULL, ends in the IllegalArgumentException
		// below.
		switch (cipherSuite) {
			case TLS_DHE_RSA_WITH_AES_128_CBC_SHA:
			case TLS_DHE_RSA_WITH_AES_256_CBC_SHA:
				parameters = new SecurityParametersCbc(cipherSuite, entity, masterSecret,
						clientRandom, serverRandom, encryptThenMac);
				break;
			case TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256:
			case TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384:
			case TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256:
			case TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384:
				parameters = new SecurityParametersGcm(cipherSuite, entity, masterSecret,
						clientRandom, serverRandom);
				break;
			default:
				throw new IllegalArgumentException("not (yet) implemented: " + cipherSuite);
		}
		return parameters;
	}

	public TlsPlaintext transform(final TlsCiphertext cipher) throws TlsException {
		// Deciphering runs first because decompression expects the TlsCompressed result of that
		// step.
		final var tlsCompressed = cipher.nullDecipher();
		return tlsCompressed.nullDecompress();
	}

	public TlsCiphertext transform(final TlsPlaintext plaintext) {
		final var tlsCompressed = TlsCompressed.nullCompress(plaintext);
		return TlsCiphertext.nullEncipher(tlsCompressed);
	}

	/**
	 *
	 * @return {@link SecurityParameters#insCipherSuite}
	 */
	@VisibleForTesting
	final EafiCipherSuites getCipherSuite() {
		return insCipherSuite;
	}

	/**
	 *
	 * @return {@link SecurityParameters#insEntity}
	 */
	final EafiConnectionEnd getEntity() {
		return insEntity;
	}

	/**
	 * Shortcut for the PRF algorithm of the cipher suite.
	 *
	 * @return PRF algorithm of {@link #getCipherSuite()}
	 * @see #getCipherSuite()
	 */
	final EafiHashAlgorithm getPrfAlgorithm() {
		return this.getCipherSuite().getPrfAlgorithm();
	}

	/**
	 *
	 * @return {@link SecurityParameters#insMasterSecret}
	 */
	final byte[] getMasterSecret() {
		// Returns a fresh copy on each call, so callers cannot alter the stored secret through it.
		return insMasterSecret.clone();
	}
}
