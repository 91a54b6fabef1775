package de.dranovia.smartcards.tlv;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

/**
 * A constructed data object: its value field is a sequence of data objects, its children.
 *
 * <p>The search methods look at direct children only.
 */
public class ConstructedBerTlv extends BerTlv {

  /** The children, unmodifiable. */
  private final List<BerTlv> insTemplate;

  /**
   * Creates a constructed data object.
   *
   * @param tag a constructed tag
   * @param children the children, in order
   * @throws IllegalArgumentException if the tag is malformed or primitive
   */
  ConstructedBerTlv(final long tag, final List<? extends BerTlv> children) {
    // The children's encoding becomes the value field, so equals and hashCode cover the children;
    // a primitive tag throws here.
    super(tag, encode(children), true);
    // Copied after the check, so later changes to the caller's list do not reach this object.
    insTemplate = List.copyOf(children);
  }

  /**
   * Returns the children.
   *
   * @return the children in order, unmodifiable
   */
  public List<BerTlv> getTemplate() {
    return insTemplate;
  }

  /**
   * Returns the first child with the given tag.
   *
   * @param tag the tag searched for
   * @return the child, or empty
   */
  public Optional<BerTlv> get(final long tag) {
    // Only direct children are searched; with duplicate tags the first in order wins.
    return insTemplate.stream().filter(child -> tag == child.getTag()).findFirst();
  }

  /**
   * Returns the first primitive child with the given tag.
   *
   * @param tag the tag searched for
   * @return the child, or empty
   */
  public Optional<PrimitiveBerTlv> getPrimitive(final long tag) {
    // A child's kind follows from its tag, so this is empty only when no child has the tag or the
    // tag is constructed.
    return get(tag).filter(PrimitiveBerTlv.class::isInstance).map(PrimitiveBerTlv.class::cast);
  }

  /**
   * Returns the first constructed child with the given tag.
   *
   * @param tag the tag searched for
   * @return the child, or empty
   */
  public Optional<ConstructedBerTlv> getConstructed(final long tag) {
    return get(tag).filter(ConstructedBerTlv.class::isInstance).map(ConstructedBerTlv.class::cast);
  }

  /**
   * Returns the first child with tag '04', see {@link #getOctetString(int)}.
   *
   * @return the octet string
   * @throws NoSuchElementException if there is none
   */
  public DerOctetString getOctetString() {
    return getOctetString(0);
  }

  /**
   * Returns the child with tag '04' at the given position among the children with tag '04'.
   *
   * @param index 0 for the first octet string, 1 for the second, ...
   * @return the octet string
   * @throws NoSuchElementException if there is no such child
   */
  public DerOctetString getOctetString(final int index) {
    // Positions count tag-'04' children only, e.g. in '8501 01 0401 aa 0401 bb' index 1 is 'bb'.
    final var octetStrings = insTemplate.stream().filter(child -> 0x04 == child.getTag()).toList();
    if (index < 0 || index >= octetStrings.size()) {
      throw new NoSuchElementException("no octet string number " + index);
    }
    final var result = octetStrings.get(index);
    // A tag-'04' child not built as DerOctetString is rewrapped into an equal object.
    return (result instanceof DerOctetString octetString) ? octetString : new DerOctetString(result.getValueField());
  }

  /** Returns the concatenated encodings of the children. */
  private static byte[] encode(final List<? extends BerTlv> children) {
    final var result = new ByteArrayOutputStream();
    children.forEach(child -> result.writeBytes(child.getEncoded()));
    return result.toByteArray();
  }
}
