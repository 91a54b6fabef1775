/**
 * Keys, signatures, ciphers and MACs for TLS and pairing: RSA, AES-GCM and HMAC through the JDK,
 * elliptic curves (including brainpool) through BouncyCastle's low-level API.
 */
@ReturnValuesAreNonnullByDefault
@DefaultAnnotation(NonNull.class)
package de.dranovia.smartcards.crypto;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.ReturnValuesAreNonnullByDefault;
