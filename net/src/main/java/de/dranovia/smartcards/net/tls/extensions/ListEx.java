package de.dranovia.smartcards.net.tls.extensions;

import de.dranovia.smartcards.net.tls.OctetString;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Base class of list typed extensions.
 *
 * @param <T> the inner data type
 */
@SuppressFBWarnings("EI_EXPOSE_REP") // expose via getter to items
public abstract class ListEx<T extends OctetString> extends TlsExtension {
  /**
   * The cached content as list.
   *
   * @see #getItems()
   */
  private final List<T> insItems;

  /**
   * Creator.
   *
   * <p>Duplicate items are removed, the order of the remaining items is kept.
   *
   * @param type the extension type
   * @param data the content of the extension, i.e. field {@code extension_data} of the structure
   *     {@link TlsExtension}
   * @param items the items
   * @throws IllegalArgumentException if any of the input parameter is not valid
   * @throws NullPointerException if any of the input parameter is {@code null}
   */
  ListEx(final EafiExtensionType type, final byte[] data, final List<? extends OctetString> items) {
    // The encoded data goes to super as given, so duplicates in received data stay there while
    // getItems() holds each item once.
    super(type, data);
    // Remove duplicates preserving order
    final Set<T> set =
        items.stream()
            .map(o -> (T) o)
            .collect(Collectors.toCollection(LinkedHashSet<T>::new));
    // LinkedHashSet keeps the first occurrence of each item, so [a, b, a, c] becomes [a, b, c].
    // toList() returns an unmodifiable list.
    insItems = set.stream().toList();
  }

  /**
   * Encodes the items to a byte sequence.
   *
   * <p>Removes items that appear multiple times.
   *
   * <p>The encoding uses a vector with a <b>one</b> octet <i>length indicator</i>.
   *
   * @param items the items to be encoded
   * @return the byte sequence encoding the items
   * @throws IllegalArgumentException if the encoded items are too long
   */
  static byte[] encode1(final OctetString... items) {
    // Duplicates are removed before encoding, so the length indicator counts each item only once.
    final Set<OctetString> set =
        Stream.of(items).collect(Collectors.toCollection(LinkedHashSet<OctetString>::new));
    return OctetString.vector1(set);
  }

  /**
   * Encodes the items to a byte sequence.
   *
   * <p>Removes items that appear multiple times.
   *
   * <p>The encoding uses a vector with a <b>two</b> octet <i>length indicator</i>.
   *
   * @param items the items to be encoded
   * @return the byte sequence encoding the items
   * @throws IllegalArgumentException if the encoded items are too long
   */
  static byte[] encode2(final OctetString... items) {
    // Same as encode1, but the length indicator takes two octets.
    final Set<OctetString> set =
        Stream.of(items).collect(Collectors.toCollection(LinkedHashSet<OctetString>::new));
    return OctetString.vector2(set);
  }

  /**
   * Getter.
   *
   * @return an immutable list of all contained items
   */
  public final List<T> getItems() {
    return insItems;
  }

  @Override
  public final String toString() {
    final List<T> items = getItems();
    final int size = items.size();
    // "item" is singular only for a size of exactly one. For example, "supported_groups (10): 1
    // item, [...]".
    return String.format(
        "%s: %d item%s, %s",
        EafiExtensionType.getInstance(getType()), size, (1 == size) ? "" : "s", items);
  }
}
