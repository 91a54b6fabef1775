package de.dranovia.smartcards.net.tls;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The unmodifiable list of cipher suites is handed out directly instead of copied.
 */
@SuppressFBWarnings("EI_EXPOSE_REP")
public final class CipherSuite implements OctetString {

  private static final Logger LOGGER = LoggerFactory.getLogger(CipherSuite.class);

  /**
   * Member variable, also used in [hashCode].
   *
   * @invariants Contains no duplicates.
   */
  private final List<EafiCipherSuites> insCipherSuites;

  /**
   * Caches the hash code.
   *
   * @invariants Value is either [0] or correct.
   */
  private volatile int insHashCode; // initial value

  /**
   * This block enumerates the cipher suites that are supported by the client.
   *
   * @param cipherSuites cipher suites supported by the client
   */
  public CipherSuite(final EafiCipherSuites... cipherSuites) {
    // An empty list is rejected only here; the parsing constructor accepts an empty vector.
    if (0 == cipherSuites.length) {
      throw new IllegalArgumentException("no cipher suite present");
    }

    // Duplicates are dropped in first-seen order, so equality and encoding depend on the order of
    // the given suites.
    Set<EafiCipherSuites> set = new LinkedHashSet<>(Arrays.asList(cipherSuites));
    insCipherSuites = set.stream().toList();
  }

  /**
   * Reads the list of cipher suites.
   *
   * @param buffer buffer
   */
  CipherSuite(final ByteBuffer buffer) {
    // Deserialize [cipher_suites]
    List<OctetString> input = OctetString.read2(LOGGER, buffer, EafiCipherSuites::getInstance);
    Set<EafiCipherSuites> set = input.stream() //
        .map(i -> (EafiCipherSuites) i) //
        .collect(Collectors.toCollection(LinkedHashSet::new));
    insCipherSuites = set.stream().toList();
  }

  // Object

  @Override
  public boolean equals(@CheckForNull final Object obj) {
    if (this == obj) {
      return true;
    }

    if (null == obj) {
      return false;
    }

    if (getClass() != obj.getClass()) {
      return false;
    }

    CipherSuite other = (CipherSuite) obj;

    return getCipherSuites().equals(other.getCipherSuites());
  }

  @Override
  public int hashCode() {
    int result = insHashCode;
    // Zero means "not computed"; a list whose hash is really zero is simply recomputed each time.
    if (0 == result) { // calculate value
      result = getCipherSuites().hashCode();
      insHashCode = result;
    }

    return result;
  }

  // OctetString

  @Override
  public int length() {
    // Two length octets plus two octets per suite, e.g. three suites give 2 + 3 * 2 = 8.
    return 2 + getCipherSuites().size() * 2;
  }

  @Override
  public void toOctet(final ByteBuffer buffer) {
    OctetString.putVector2(buffer, getCipherSuites());
  }

  /**
   * Returns a collection of cipher suites.
   *
   * @return the cipher suites
   */
  public List<EafiCipherSuites> getCipherSuites() {
    return insCipherSuites;
  }

  @Override
  public String toString() {
    return getCipherSuites().toString();
  }
}
