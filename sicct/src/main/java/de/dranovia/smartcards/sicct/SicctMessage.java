package de.dranovia.smartcards.sicct;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.sdcom.Message;
import de.dranovia.smartcards.sdcom.apdu.CommandApdu;
import de.dranovia.smartcards.sdcom.apdu.ResponseApdu;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * This class is the base of all messages of the transport-layer protocol SICCT.
 * <p>
 * A SICCT message consists of an envelope (type, address, sequence number, RFU octet and length)
 * followed by the message body.
 */
public abstract class SicctMessage implements Message {


  /**
   * The receiver address representing the card terminal (KT) is {@value #ADDRESS_KT}.
   */
  public static final int ADDRESS_KT = 0x0000;

  /**
   * This constant represents the interval infimum of valid receiver addresses for commands to an ISO/IEC-7816 contact
   * or contactless ICC.
   *
   * @see #ADDRESS_7816_SUPREMUM
   * @see #getAddress()
   */
  public static final int ADDRESS_7816_INFIMUM = 0x0001;

  /**
   * This constant represents the interval supremum of valid receiver addresses for commands to an ISO/IEC-7816 contact
   * or contactless ICC.
   *
   * @see #ADDRESS_7816_INFIMUM
   * @see #getAddress()
   */
  public static final int ADDRESS_7816_SUPREMUM = 0x00ff;

  /**
   * This is the base of receiver addresses of contact ICCs.
   *
   * @see #ADDRESS_ICC_CONTACTLESS
   * @see #ADDRESS_KT
   */
  public static final int ADDRESS_ICC_CONTACT = 0x0000;

  /**
   * This is the base of receiver addresses of contactless ICCs.
   *
   * @see #ADDRESS_ICC_CONTACT
   * @see #ADDRESS_KT
   */
  public static final int ADDRESS_ICC_CONTACTLESS = 0x1000;

  /**
   * This constant represents the interval infimum of valid SICCT sequence numbers for SICCT APDUs.
   * <ul>
   * <li>For sequence numbers {@code x < }{@link #SEQUENCE_NUMBER_EVENT_INFIMUM} a SICCT message represents one APDU
   * message.</li>
   * <li>For sequence numbers {@code x >= }{@link #SEQUENCE_NUMBER_EVENT_INFIMUM} a SICCT message represents a SICCT
   * event.</li>
   * </ul>
   *
   * @see #SEQUENCE_NUMBER_APDU_SUPREMUM
   * @see #SEQUENCE_NUMBER_EVENT_INFIMUM
   * @see #SEQUENCE_NUMBER_EVENT_SUPREMUM
   * @see #getSequenceNumber()
   */
  public static final int SEQUENCE_NUMBER_APDU_INFIMUM = 0x0000;

  /**
   * This constant represents the interval supremum of valid SICCT sequence numbers for SICCT APDUs.
   *
   * @see #SEQUENCE_NUMBER_APDU_INFIMUM
   * @see #SEQUENCE_NUMBER_EVENT_INFIMUM
   * @see #SEQUENCE_NUMBER_EVENT_SUPREMUM
   * @see #getSequenceNumber()
   */
  public static final int SEQUENCE_NUMBER_APDU_SUPREMUM = 0xfcff;

  /**
   * This constant represents the interval infimum of valid SICCT sequence numbers for SICCT events.
   * <ul>
   * <li>For sequence numbers {@code x < }{@link #SEQUENCE_NUMBER_EVENT_INFIMUM} a SICCT message represents one APDU
   * message.</li>
   * <li>for sequence numbers {@code x >= }{@link #SEQUENCE_NUMBER_EVENT_INFIMUM} a SICCT message represents a SICCT
   * event.</li>
   * </ul>
   *
   * @see #SEQUENCE_NUMBER_APDU_INFIMUM
   * @see #SEQUENCE_NUMBER_APDU_SUPREMUM
   * @see #SEQUENCE_NUMBER_EVENT_SUPREMUM
   * @see #getSequenceNumber()
   */
  public static final int SEQUENCE_NUMBER_EVENT_INFIMUM = 0xfd00;

  /**
   * This constant represents the interval supremum of valid SICCT sequence numbers for SICCT events.
   *
   * @see #SEQUENCE_NUMBER_APDU_INFIMUM
   * @see #SEQUENCE_NUMBER_APDU_SUPREMUM
   * @see #SEQUENCE_NUMBER_EVENT_INFIMUM
   * @see #getSequenceNumber()
   */
  public static final int SEQUENCE_NUMBER_EVENT_SUPREMUM = 0xffff;


  /**
   * This 16-bit attribute stores the destination of this message.
   *
   * @see #getAddress()
   */
  private final int insAddress;

  /**
   * This attribute stores the hash-code of this object.
   * A volatile variable is used to avoid locking.
   * <p>
   * When it is zero, the hash-code of this object has not yet been computed,
   * i.e., this variable is initialized lazily by subclasses.
   */
  protected volatile int insHashCode;

  /**
   * This 16-bit attribute stores the sequence number of this message.
   *
   * @see #getSequenceNumber()
   */
  private final int insSequenceNumber;

  /**
   * This 8-bit attribute stores the RFU octet.
   * <p>
   * <table>
   * <tr><td>Invariant:</td></tr>
   * <tr><td colspan="2">1.</td><td>{@code 0 ≤ rfu < }256</td></tr>
   * </table>
   *
   * @see #getRfu()
   */
  private final int insRfu;

  /**
   * This 8-bit variable stores the SICCT type of the current object.
   * This value is used by {@link #equals(Object) equals} and {@link #hashCode() hashCode}.
   * <p>
   * <table>
   * <tr><td>Invariant:</td></tr>
   * <tr><td colspan="2">1.</td><td>{@code 0 ≤ insType < }256</td></tr>
   * </table>
   */
  private final int insType;


  /**
   * This constructor create a local {@link de.dranovia.smartcards.sicct.SicctMessage} instance with the given arguments.
   *
   * @param type the type of the message
   * @param address the address of the sender/receiver
   * @param sequenceNumber the sequence number
   * @param rfu the RFU octet
   */
  SicctMessage(final int type, final int address, final int sequenceNumber, final int rfu) {
    // Every field is masked to its wire width, so out-of-range inputs wrap around instead of
    // failing here; e.g. an address of 0x11000 becomes 0x1000.
    this.insType = type & 0xff;
    this.insAddress = address & 0xffff;
    this.insSequenceNumber = sequenceNumber & 0xffff;
    this.insRfu = rfu & 0xff;
  }


  /**
   * This factory method constructs a SICCT message from the given envelope fields and body.
   * <p>
   * If the type indicates a command, response or event but the other arguments are not valid for that kind of
   * message, then a {@link SicctBullshit} will be returned.
   * A {@link SicctBullshit} is also returned for unknown types.
   *
   * @param type the type of the message
   * @param address the address of the sender/receiver
   * @param sequenceNumber the sequence number
   * @param rfu the RFU octet
   * @param message the body of the message
   * @return a new SICCT message
   */
  @VisibleForTesting
  static SicctMessage getInstance(final int type, final int address, final int sequenceNumber, final int rfu,
      final byte[] message) {
    final SicctMessage result;
    try {
      // Invalid fields make the subclass constructors throw IllegalArgumentException; the catch
      // turns that into SicctBullshit, so parsing never fails on content.
      switch (type & 0xff) {
        case SicctCommand.MESSAGE_TYPE:
          result = new SicctCommand(address, sequenceNumber, rfu, new CommandApdu(message));
          break;

        case SicctResponse.MESSAGE_TYPE:
          result = new SicctResponse(address, sequenceNumber, rfu, new ResponseApdu(message));
          break;

        case SicctEvent.MESSAGE_TYPE:
          result = new SicctEvent(address, sequenceNumber, rfu, message);
          break;

        default:
          result = new SicctBullshit(type, address, sequenceNumber, rfu, message);
          break;
      }
    } catch (final IllegalArgumentException exp) {
      return new SicctBullshit(type, address, sequenceNumber, rfu, message);
    }
    return result;

  }


  /**
   * This factory method constructs a {@link de.dranovia.smartcards.sicct.SicctMessage} instance from the remaining
   * octets in the given buffer.
   * <p>
   * If there are not enough octets, the position of {@code buffer} is restored.
   *
   * @param buffer a {@link ByteBuffer} containing the envelope and its body
   * @return an instance of {@link SicctMessage} constructed on base of the remaining bytes in {@code buffer}
   * @throws BufferUnderflowException if there are not enough octets remaining in {@link ByteBuffer buffer}
   *            to parse the {@link de.dranovia.smartcards.sicct.SicctMessage SICCT message} contained
   *            in the {@code buffer}
   * @see #getBytes()
   */
  public static SicctMessage getInstance(final ByteBuffer buffer) {
    final var position = buffer.position();
    try {
      final var type = buffer.get() & 0xff;
      final var address = buffer.getShort() & 0xffff;
      final var sequenceNumber = buffer.getShort() & 0xffff;
      final var rfu = buffer.get() & 0xff;
      // The top bit is cleared so the length is never negative; an overlong length throws
      // underflow, not NegativeArraySizeException.
      final var length = buffer.getInt() & 0x7fffffff;
      if (length > buffer.remaining()) {
        throw new BufferUnderflowException();
      }
      final var message = new byte[length];
      buffer.get(message);
      return SicctMessage.getInstance(type, address, sequenceNumber, rfu, message);
    } catch (final BufferUnderflowException exp) {
      // Restores the position so that the caller can retry once more octets have arrived.
      buffer.position(position);
      throw exp;
    }
  }


  /**
   * This factory method constructs a {@link de.dranovia.smartcards.sicct.SicctMessage} instance from the octets
   * read from the given input-stream.
   *
   * @param inputStream the input-stream to be read
   * @return an instance of {@link SicctMessage} constructed on base of the bytes in {@code inputStream}
   * @throws EOFException if there are not enough octets remaining in {@link InputStream inputStream}
   *            to parse a complete {@link de.dranovia.smartcards.sicct.SicctMessage SICCT message}
   * @throws IOException re-thrown from read access
   * @see #getBytes()
   */
  public static SicctMessage getInstance(final InputStream inputStream) throws IOException {
    // Envelope layout: type(1) address(2) sequence(2) RFU(1) length(4), 10 octets, big-endian.
    final var envelope = new byte[1 + 2 + 2 + 1 + 4]; // SICCT envelope
    var len = inputStream.readNBytes(envelope, 0, envelope.length);
    if (len < envelope.length) {
      throw new EOFException("too few octets for SICCT envelope");
    }
    final var dis = new DataInputStream(new ByteArrayInputStream(envelope));
    final var type = dis.readUnsignedByte();
    final var address = dis.readUnsignedShort();
    final var sequenceNumber = dis.readUnsignedShort();
    final var rfu = dis.readUnsignedByte();
    // The signed length is passed on as it is; a negative value makes readNBytes throw
    // IllegalArgumentException.
    final var length = dis.readInt();
    final var message = inputStream.readNBytes(length);
    if (message.length < length) {
      throw new EOFException("too few octets for SICCT message");
    }
    return SicctMessage.getInstance(type, address, sequenceNumber, rfu, message);
  }


  /**
   * This factory method constructs a {@link de.dranovia.smartcards.sicct.SicctMessage} instance from the given
   * {@link java.nio.channels.ReadableByteChannel channel}.
   * <p>
   * This method reads from the channel until the envelope and the complete message body are received.
   *
   * @param channel the {@link java.nio.channels.ReadableByteChannel channel} to be read
   * @return an instance of {@link SicctMessage} constructed on base of the bytes read from {@code channel}
   * @throws EOFException if the channel reaches end-of-stream before a complete SICCT message is read
   * @throws IOException re-thrown from {@link java.nio.channels.ReadableByteChannel#read(ByteBuffer)}
   * @see #getInstance(ByteBuffer)
   */
  public static SicctMessage getInstance(final ReadableByteChannel channel) throws IOException {
    var header = ByteBuffer.allocate(1 + 2 + 2 + 1 + 4); // SICCT envelope
    // A channel may return fewer octets than asked for, so reading loops until the envelope is
    // complete.
    while (header.hasRemaining()) {
      if (channel.read(header) < 0) {
        throw new EOFException("too few octets for SICCT envelope");
      }
    }
    header.flip();
    final var type = header.get();
    final var address = header.getShort();
    final var sequenceNumber = header.getShort();
    final var rfu = header.get();
    final var length = header.getInt();

    // The body is read in chunks of at most 4096 octets, so a large announced length does not
    // allocate all of it before the data arrives.
    final var chunk = ByteBuffer.allocate(Math.min(length, 4096));
    final var message = new ByteArrayOutputStream(chunk.capacity());
    var remaining = length;
    while (remaining > 0) {
      chunk.clear();
      // The limit stops reading at the body end, so octets of the next message stay in the
      // channel.
      chunk.limit(Math.min(remaining, chunk.capacity()));
      if (channel.read(chunk) < 0) {
        throw new EOFException("too few octets for SICCT message");
      }
      message.write(chunk.array(), 0, chunk.position());
      remaining -= chunk.position();
    }

    return SicctMessage.getInstance(type, address, sequenceNumber, rfu, message.toByteArray());
  }


  /**
   * This function returns the SICCT message type.
   *
   * @return the SICCT message type
   * @see #type()
   * @see SicctCommand#MESSAGE_TYPE
   * @see SicctEvent#MESSAGE_TYPE
   * @see SicctResponse#MESSAGE_TYPE
   */
  @VisibleForTesting
  final int getType() {
    return insType;
  }


  /**
   * This function returns the destination address of the message.
   *
   * @return the receiver address
   */
  public final int getAddress() {
    return insAddress;
  }


  /**
   * This function returns the SICCT sequence number.
   * <ul>
   * <li>{@link #getSequenceNumber()} {@code < }{@value #SEQUENCE_NUMBER_EVENT_INFIMUM}: the message contains
   * an APDU.</li>
   * <li>{@link #getSequenceNumber()} {@code ≥ }{@value #SEQUENCE_NUMBER_EVENT_INFIMUM}: the message is an
   * event.</li>
   * </ul>
   *
   * @return the SICCT sequence number
   */
  public final int getSequenceNumber() {
    return insSequenceNumber;
  }


  /**
   * This function returns RFU octet.
   *
   * @return the RFU octet
   */
  public final int getRfu() {
    return insRfu;
  }


  /* inherit JavaDoc */
  @Override
  public boolean equals(final @CheckForNull Object obj) {
    if (this == obj) {
      return true;
    }
    if (null == obj) {
      return false;
    }
    // Matching on the exact class means a command never equals a response with the same fields,
    // and it keeps the subclass casts in equals valid.
    if (this.getClass() != obj.getClass()) {
      return false;
    }

    final var other = (SicctMessage) obj;
    return this.insType == other.insType && this.insAddress == other.insAddress && this.insSequenceNumber ==
        other.insSequenceNumber && this.insRfu == other.insRfu;
  }


  /* inherit JavaDoc */
  @Override
  public int hashCode() {
    var result = this.insType;
    result = 31 * result + this.insAddress;
    result = 31 * result + this.insSequenceNumber;
    result = 31 * result + this.insRfu;
    return result;
  }


  /**
   * This function returns the bytes of this message, i.e., the SICCT envelope followed by the message body.
   *
   * @return the bytes of this message
   */
  public final byte[] getBytes() {
    final var message = getMessage();
    // The envelope is written big-endian, matching what the getInstance methods read.
    return ByteBuffer.allocate(1 + 2 + 2 + 1 + 4 + message.length).put((byte) getType()).putShort((short) getAddress())
        .putShort(((short) getSequenceNumber())).put((byte) getRfu()).putInt(message.length).put(message)
        .array();
  }


  /**
   * This function returns the message body, i.e., the octets following the SICCT envelope.
   *
   * @return the message body
   */
  abstract byte[] getMessage();


  /* inheritdoc */
  @Override
  public final String toString() {
    return String.format("SICCT-%-8s: wAddr='%04x', wSeq='%04x', RFU='%02x': %s", type(), getAddress(),
        getSequenceNumber(), getRfu(), message());
  }


  /**
   * This accessor function returns a <em>short</em> explanation for the type of this message.
   *
   * @return the type of this message
   */
  public abstract String type();


  /**
   * This accessor function returns a <em>short</em> explanation for the message body of this message.
   *
   * @return the message body of this message
   */
  public abstract String message();


  /**
   * This method does nothing and cannot be overridden.
   *
   * @deprecated do not use this finalize method!
   */
  @Deprecated(forRemoval = true)
  @SuppressWarnings({ "deprecation", "RedundantSuppression" })
  @Override
  protected final void finalize() {
  }


}
