package de.dranovia.smartcards.tlv;

import de.dranovia.smartcards.utils.AfiBigInteger;
import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.Hex;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A BER-TLV data object: tag, length and value.
 *
 * <p>A tag is a {@code long} whose big-endian octets are the tag field, e.g. {@code 0x7f49L}. An object is constructed
 * if bit 0x20 of the first tag octet is set. Lengths are parsed in the forms '00'..'7f' and '81'..'84' and encoded in
 * the shortest form. Objects are immutable and equal when tag and value field are equal.
 */
public abstract class BerTlv {

  /** Tag, its octets right aligned. */
  private final long insTag;

  /** Value field. */
  private final byte[] insValue;

  /**
   * Creates an object after checking that the tag is well-formed and of the expected kind.
   *
   * @param tag the tag
   * @param value the value field, not copied
   * @param constructed whether the tag must be constructed or primitive
   */
  BerTlv(final long tag, final byte[] value, final boolean constructed) {
    // tagField throws for a malformed tag before the kind is compared, so every object holds a
    // well-formed tag whose constructed bit matches its class.
    if (isConstructed(tagField(tag)) != constructed) {
      throw new IllegalArgumentException(String.format("tag '%x' is not %s", tag, constructed ? "constructed" : "primitive"));
    }
    insTag = tag;
    // Kept as given; the callers shown pass fresh arrays (getInstance clones, PrimitiveSpecific
    // clones, ConstructedBerTlv encodes), which keeps objects immutable.
    insValue = value;
  }

  /**
   * Parses the first data object of {@code encoded}; trailing octets are ignored.
   *
   * @param encoded an encoded data object
   * @return the data object, e.g. a {@link ConstructedBerTlv} for a constructed tag
   * @throws IllegalArgumentException if {@code encoded} is empty, truncated or malformed
   */
  public static BerTlv getInstance(final byte[] encoded) {
    // Trailing octets are ignored, e.g. '0401aa 9000' gives the octet string 'aa'.
    return parse(ByteBuffer.wrap(encoded));
  }

  /**
   * Creates a data object from tag and value field; for a constructed tag the value field is parsed into children.
   *
   * @param tag the tag
   * @param valueField the value field
   * @return the data object
   * @throws IllegalArgumentException if the tag is malformed or the value field is not entirely consumed
   */
  public static BerTlv getInstance(final long tag, final byte[] valueField) {
    // Copied so that later changes to the caller's array reach neither this object nor its parsed
    // children.
    final byte[] value = valueField.clone();
    if (!isConstructed(tagField(tag))) {
      return primitive(tag, value);
    }
    final var buffer = ByteBuffer.wrap(value);
    final var children = new ArrayList<BerTlv>();
    // Every octet must belong to a child; a truncated last child throws, and an empty value field
    // gives no children.
    while (buffer.hasRemaining()) {
      children.add(parse(buffer));
    }
    return getInstance(tag, children);
  }

  /**
   * Creates a data object from tag and value field given as hex digits.
   *
   * @param tag the tag
   * @param hexValue the value field, see {@link Hex#toByteArray(String)}
   * @return the data object
   * @throws IllegalArgumentException as {@link #getInstance(long, byte[])} and {@link Hex#toByteArray(String)} do
   */
  public static BerTlv getInstance(final long tag, final String hexValue) {
    return getInstance(tag, Hex.toByteArray(hexValue));
  }

  /**
   * Creates a constructed data object from its children.
   *
   * @param tag a constructed tag
   * @param children the children, in order
   * @return the data object, a {@link DerSequence} for tag '30'
   * @throws IllegalArgumentException if the tag is malformed or primitive
   */
  public static BerTlv getInstance(final long tag, final List<? extends BerTlv> children) {
    // A primitive tag throws in the BerTlv constructor, not here.
    return (0x30 == tag) ? new DerSequence(children) : new ConstructedBerTlv(tag, children);
  }

  /**
   * Returns the tag.
   *
   * @return the tag, its octets right aligned
   */
  public long getTag() {
    return insTag;
  }

  /**
   * Returns the tag field as hex digits, e.g. "7f49".
   *
   * @return the tag field
   */
  public String getTagField() {
    return Hex.toHexDigits(tagField(insTag));
  }

  /**
   * Returns the value field.
   *
   * @return a copy of the value field
   */
  public byte[] getValueField() {
    return insValue.clone();
  }

  /**
   * Returns the encoding: tag field, length field in its shortest form, value field.
   *
   * @return the encoded data object
   */
  public byte[] getEncoded() {
    return AfiUtils.concatenate(tagField(insTag), lengthField(insValue.length), insValue);
  }

  /**
   * Returns tag, length and value as hex digits separated by {@code delimiter}, in one line.
   *
   * <p>The digits, read in order, are {@link #getEncoded()}.
   *
   * @param delimiter separator between the fields
   * @return the hex representation
   */
  public String toString(final String delimiter) {
    final var result = new StringBuilder(Hex.toHexDigits(tagField(insTag)));
    result.append(delimiter).append(Hex.toHexDigits(lengthField(insValue.length)));
    // Children print recursively; their encodings concatenated are the value field, so the digits
    // still read as getEncoded().
    if (this instanceof ConstructedBerTlv constructed) {
      constructed.getTemplate().forEach(child -> result.append(delimiter).append(child.toString(delimiter)));
    } else if (insValue.length > 0) {
      result.append(delimiter).append(Hex.toHexDigits(insValue));
    }
    return result.toString();
  }

  /**
   * Returns {@link #toString(String)} with a space as delimiter.
   */
  @Override
  public String toString() {
    return toString(" ");
  }

  @Override
  public boolean equals(final Object obj) {
    // The class is not compared: a PrimitiveBerTlv and a DerOctetString with tag '04' and equal
    // value are equal.
    return obj instanceof BerTlv other && insTag == other.insTag && Arrays.equals(insValue, other.insValue);
  }

  @Override
  public int hashCode() {
    return Long.hashCode(insTag) * 31 + Arrays.hashCode(insValue);
  }

  /** Returns the length field of the given length in its shortest form. */
  private static byte[] lengthField(final int length) {
    // Short form for 0..127; longer lengths get '8n' and n octets, e.g. 300 gives '82012c' and
    // 0x80 gives '8180'.
    if (length < 0x80) {
      return new byte[] {(byte) length};
    }
    final byte[] octets = AfiBigInteger.i2os(BigInteger.valueOf(length));
    return AfiUtils.concatenate(new byte[] {(byte) (0x80 + octets.length)}, octets);
  }

  /** Returns the tag field of a tag, checking that it is well-formed. */
  private static byte[] tagField(final long tag) {
    // The tag as eight big-endian octets; leading zero octets are dropped but one is always kept,
    // so tag 0 gives '00'.
    final byte[] octets = ByteBuffer.allocate(Long.BYTES).putLong(tag).array();
    int first = 0;
    while (first < Long.BYTES - 1 && 0 == octets[first]) {
      first++;
    }
    final byte[] result = Arrays.copyOfRange(octets, first, Long.BYTES);
    // one octet with tag number < 31, or a first octet with tag number 31, then octets with bit 8 set but the last
    boolean valid = (0x1f == (result[0] & 0x1f)) == (result.length > 1);
    for (int i = 1; i < result.length; i++) {
      valid &= (0 != (result[i] & 0x80)) == (i < result.length - 1);
    }
    // E.g. '1f' alone and '9f80', whose last octet has bit 8 set, are rejected.
    if (!valid) {
      throw new IllegalArgumentException(String.format("malformed tag: '%x'", tag));
    }
    return result;
  }

  /** Tells whether a tag field is that of a constructed object. */
  private static boolean isConstructed(final byte[] tagField) {
    return 0 != (tagField[0] & 0x20);
  }

  /** Creates a primitive object, using the universal types for their tags. */
  private static BerTlv primitive(final long tag, final byte[] value) {
    // DerBoolean and DerInteger check the length, so '0100' or '0200' throw here; tag '00' with a
    // non-empty value stays a PrimitiveBerTlv.
    return (0x01 == tag) ? new DerBoolean(value)
        : (0x02 == tag) ? new DerInteger(value)
        : (0x04 == tag) ? new DerOctetString(value)
        : (0x0c == tag) ? new DerUtf8String(value)
        : (0x00 == tag && 0 == value.length) ? DerEndOfContent.EOC
        : new PrimitiveBerTlv(tag, value);
  }

  /** Reads one data object from the buffer's position on. */
  private static BerTlv parse(final ByteBuffer buffer) {
    final int first = next(buffer);
    long tag = first;
    // Tag number 31 means further tag octets follow until one has bit 8 clear.
    if (0x1f == (first & 0x1f)) {
      int octet;
      int count = 1;
      do {
        // At most eight tag octets, so the tag fits in a long; a ninth octet throws.
        if (++count > Long.BYTES) {
          throw new IllegalArgumentException("tag field too long");
        }
        octet = next(buffer);
        tag = (tag << 8) | octet;
      } while (0 != (octet & 0x80));
    }
    long length = next(buffer);
    // '80' (indefinite form) and '85'..'ff' are rejected, so at most four length octets follow.
    if (length > 0x84 || 0x80 == length) {
      throw new IllegalArgumentException(String.format("unsupported length octet: '%02x'", length));
    }
    if (length > 0x80) {
      final long count = length - 0x80;
      // A long holds four length octets without turning negative, e.g. 'ffffffff' gives
      // 4294967295, which then fails the check below.
      length = 0;
      for (int i = 0; i < count; i++) {
        length = (length << 8) | next(buffer);
      }
    }
    // Checked before allocating, which also keeps the int cast below lossless.
    if (length > buffer.remaining()) {
      throw new IllegalArgumentException("value field truncated: " + length + " > " + buffer.remaining());
    }
    final byte[] value = new byte[(int) length];
    buffer.get(value);
    // For a constructed tag this parses the children recursively, one call level per nesting
    // level.
    return getInstance(tag, value);
  }

  /** Reads the next octet, unsigned. */
  private static int next(final ByteBuffer buffer) {
    if (!buffer.hasRemaining()) {
      throw new IllegalArgumentException("data object truncated");
    }
    // Masked so octets from '80' up read as 128..255, not negative.
    return buffer.get() & 0xff;
  }
}
