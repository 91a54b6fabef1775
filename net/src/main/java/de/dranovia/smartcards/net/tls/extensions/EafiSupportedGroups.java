package de.dranovia.smartcards.net.tls.extensions;

import de.dranovia.smartcards.crypto.AfiElcParameterSpec;
import de.dranovia.smartcards.net.tls.OctetString;

import edu.umd.cs.findbugs.annotations.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.NoSuchElementException;

/** Enumeration of all groups the client supports for ECDH or DHE key share. */
@SuppressWarnings("java:S115") // constant names as field names
@SuppressFBWarnings("EI_EXPOSE_REP")
public enum EafiSupportedGroups implements OctetString {
  /**
   * This entry has no domain parameter, so getDomainParameter() throws for it.
   */
  @Deprecated
  SECT283R1(0x000a, null),

  /**
   * Only entries with domain parameters can be found by getInstance(AfiElcParameterSpec).
   */
  SECP256R1(0x0017, AfiElcParameterSpec.ansix9p256r1),
  SECP384R1(0x0018, AfiElcParameterSpec.ansix9p384r1),
  SECP521R1(0x0019, AfiElcParameterSpec.ansix9p521r1),
  /**
   * The three-argument constructor is used because lowercasing the name would give
   * "brainpool_p256_r1", not "brainpoolP256r1".
   */
  BRAINPOOL_P256_R1(0x001a, AfiElcParameterSpec.brainpoolP256r1, "brainpoolP256r1"),
  BRAINPOOL_P384_R1(0x001b, AfiElcParameterSpec.brainpoolP384r1, "brainpoolP384r1"),
  BRAINPOOL_P512_R1(0x001c, AfiElcParameterSpec.brainpoolP512r1, "brainpoolP512r1"),
  X25519(0x001d, null),
  X448(0x001e, null),
  FFDHE2048(0x0100, null),
  FFDHE3072(0x0101, null),
  FFDHE4096(0x0102, null),
  FFDHE6144(0x0103, null),
  FFDHE8192(0x0104, null);

  /**
   * The code assigned by IANA.
   *
   * @see #getCode()
   * @see #getInstance(ByteBuffer)
   */
  private final int insCode;
  /**
   * The elliptic curve domain parameters.
   *
   * @see #getDomainParameter()
   * @see #getInstance(AfiElcParameterSpec)
   */
  @Nullable
  private final AfiElcParameterSpec insDomainParameter;

  /**
   * The cached name of the item, mostly different from {@code name()}.
   *
   * @see #getName()
   */
  private final String insName;

  /**
   * Creator.
   *
   * @param supportedGroup the code assigned by IANA
   * @param domainParameter the optional given elliptic curve domain parameters
   */
  EafiSupportedGroups(final int supportedGroup, @Nullable AfiElcParameterSpec domainParameter) {
    insCode = supportedGroup;
    insDomainParameter = domainParameter;
    // For example, SECP256R1 becomes "secp256r1". Locale.ENGLISH keeps the case mapping
    // independent of the default locale.
    insName = name().toLowerCase(Locale.ENGLISH); // most popular name
  }

  /**
   * Creator.
   *
   * @param supportedGroup the code assigned by IANA
   * @param domainParameter the optional given elliptic curve domain parameters
   * @param name the name of the item, mostly different from {@code name()}
   */
  EafiSupportedGroups(
      final int supportedGroup, @Nullable AfiElcParameterSpec domainParameter, final String name) {
    insCode = supportedGroup;
    insDomainParameter = domainParameter;
    insName = name;
  }

  /**
   * Getter.
   *
   * @param bytes the enumeration in the form of a {@link #getCode() code}
   * @return the object
   * @throws BufferUnderflowException if {@code bytes} contains not enough octets to read
   * @throws NoSuchElementException if the code given in {@code bytes} has no associated instance
   * @see #getCode()
   */
  public static EafiSupportedGroups getInstance(final ByteBuffer bytes) {
    // An unknown code throws NoSuchElementException. For example, code 0x001d yields X25519.
    final int code = OctetString.getUint16(bytes);
    return Arrays.stream(values()).filter(i -> code == i.getCode()).findFirst().orElseThrow();
  }

  /**
   * Getter.
   *
   * @param domainParameter the requested elliptic curve domain parameter
   * @return the object
   * @throws NoSuchElementException if no unique object can be found
   */
  public static EafiSupportedGroups getInstance(final AfiElcParameterSpec domainParameter) {
    // equals() is called on the argument, so a null argument throws NullPointerException. Entries
    // without a domain parameter never match.
    return Arrays.stream(values())
        .filter(i -> domainParameter.equals(i.insDomainParameter))
        .findFirst()
        .orElseThrow();
  }

  /**
   * Getter.
   *
   * @return the code assigned by IANA
   */
  public int getCode() {
    return insCode;
  }

  /**
   * Getter.
   *
   * @return the given domain parameter
   * @throws NoSuchElementException if no domain parameter is given
   */
  public AfiElcParameterSpec getDomainParameter() {
    // SECT283R1, X25519, X448 and all FFDHE groups end here.
    if (null == insDomainParameter) {
      final String message = "no domain parameter for " + getName();
      throw new NoSuchElementException(message);
    }

    return insDomainParameter;
  }

  /**
   * Getter.
   *
   * @return the cached name of the item, mostly different from {@code name()}
   * @see #insName
   */
  private String getName() {
    return insName;
  }

  @Override
  public int length() {
    return 2; // bytes
  }

  @Override
  public void toOctet(final ByteBuffer buffer) {
    OctetString.putUint16(buffer, getCode());
  }

  @Override
  public String toString() {
    // For example, "brainpoolP256r1 (0x001a)" or "secp384r1 (0x0018)".
    return String.format("%s (0x%04x)", getName(), insCode);
  }
}
