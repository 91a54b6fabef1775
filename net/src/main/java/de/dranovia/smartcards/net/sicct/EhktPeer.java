package de.dranovia.smartcards.net.sicct;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.crypto.EcPublicKeyImpl;
import de.dranovia.smartcards.crypto.RsaPublicKeyImpl;
import de.dranovia.smartcards.net.tls.TlsUtils;
import de.dranovia.smartcards.sdcom.apdu.CommandApdu;
import de.dranovia.smartcards.sdcom.apdu.ResponseApdu;
import de.dranovia.smartcards.sicct.SicctCommand;
import de.dranovia.smartcards.sicct.SicctMessage;
import de.dranovia.smartcards.sicct.SicctResponse;
import de.dranovia.smartcards.sicct.apdu.SicctCloseCtSession;
import de.dranovia.smartcards.sicct.apdu.SicctCommandApdu;
import de.dranovia.smartcards.sicct.apdu.SicctInitCtSession;
import de.dranovia.smartcards.sicct.apdu.SicctInitCtSessionResponse;
import de.dranovia.smartcards.sicct.tlv.ApplicationLabel;
import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.EafiHashAlgorithm;
import de.dranovia.smartcards.utils.Hex;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class offers the functionalities of an eHKT.
 */
@SuppressFBWarnings(value = {"EI_EXPOSE_REP", "EI_EXPOSE_REP2"},
    justification = "by intention")
@SuppressWarnings("PMD.MoreThanOneLogger")
public final class EhktPeer implements AutoCloseable {

  private static final String CLOSED = "CT SESSION not open";
  private volatile boolean insIsActive = true;
  private volatile boolean insIsOpen;
  private final Logger insLogger;
  private final String insName;
  private volatile String insSessionId = "";
  private final String insSharedSecret;
  private final SicctPeer insSicctPeer;
  private volatile int insSequenceNumber = 0;
  private final BlockingQueue<SicctReceiver> insReceiver = new LinkedBlockingQueue<>();

  /**
   * Creates an instance with eight receivers.
   *
   * @param name the name
   * @param sharedSecret the shared secret
   * @param sicctPeer the Peer communicating with the Server
   */
  public EhktPeer(final String name, final String sharedSecret, final SicctPeer sicctPeer) {
    this(name, sharedSecret, sicctPeer, 8);
  }

  /**
   * Creates an instance and fills the queue of receivers.
   *
   * @param name the name
   * @param sharedSecret the shared secret
   * @param sicctPeer the Peer communicating with the Server
   * @param noReceiver number of receivers, i.e. maximum number of Threads waiting for responses
   */
  public EhktPeer(
      final String name,
      final String sharedSecret,
      final SicctPeer sicctPeer,
      final int noReceiver) {
    insLogger = LoggerFactory.getLogger(EhktPeer.class + "." + name);
    insName = name;
    insSharedSecret = sharedSecret;
    insSicctPeer = sicctPeer;
    // The SicctPeer itself is the first receiver, so noReceiver values of 1 or less still leave
    // exactly one receiver and add no extra SicctReceiver.
    insReceiver.add(sicctPeer); // allow primary receiver
    int i = 1;
    // Each extra receiver is registered with the SicctPeer, so every incoming message is copied to
    // every receiver's queue; noReceiver = 8 gives the peer plus seven named name.1 to name.7.
    while (insReceiver.size() < noReceiver) {
      final var sr = new SicctReceiver(name + "." + i);
      sicctPeer.add(sr);
      insReceiver.add(sr);
      i++;
    }
    insLogger.atTrace().log("size of receiver queue = {}", insReceiver.size());
  }

  /**
   * open the CT session if not open.<br>
   * If the CT session is open, then a warning is issued.<br>
   * If the instance is closed, then a warning is issued.<br>
   * If the response is a SICCT_INIT_CT_SESSION_RESPONSE, then get the session id from it.
   *
   * @throws IOException on communication problems
   */
  public void openSession() throws IOException {
    if (isActive()) {
      if (isOpen()) {
        getLogger().atWarn().log("already open");
      } else {
        getLogger().atDebug().log("SICCT INIT CT SESSION");
        // sendInternal is used because send refuses to work before the session is open.
        final var rsp = sendInternal(SicctMessage.ADDRESS_KT, new SicctInitCtSession());
        // The session counts as open only on trailer 9000; any other trailer leaves it closed, and
        // the session id is still overwritten below.
        insIsOpen = 0x9000 == rsp.getTrailer();
        String sessionId = "";
        try {
          // A response that is not a SicctInitCtSessionResponse, or one without a session id,
          // leaves the id empty.
          if (rsp instanceof SicctInitCtSessionResponse initResponse) {
            sessionId = initResponse.getSessionId();
          }
        } catch (final NoSuchElementException nsee) {
          // ignore, sessionId will be empty
        }
        insSessionId = sessionId;
      }
    } else {
      getLogger().atWarn().log("instance closed");
    }
  }

  /**
   * close the CT session if open. If the CT session is closed, then a warning is issued.
   *
   * @throws IOException on communication problems
   */
  public void closeSession() throws IOException {
    if (isOpen()) {
      getLogger().atDebug().log("SICCT CLOSE CT SESSION");
      final var rsp = send(SicctMessage.ADDRESS_KT, new SicctCloseCtSession(getSessionId()));
      // The session stays marked open if the close command is not answered with 9000.
      insIsOpen = 0x9000 != rsp.getTrailer();
    } else {
      getLogger().atWarn().log("closeSession(): " + CLOSED);
    }
  }

  /**
   * Perform Pairing by authenticate terminal. Performs the following steps:
   *
   * <ol>
   * <li>Sends an EHEALTH TERMINAL AUTHENTICATE Command (Validate) APDU.
   * <li>If the APDU returns a trailer of '6900', then
   * <ol>
   * <li>Sends an EHEALTH TERMINAL AUTHENTICATE Command (Create) APDU.
   * <li>Gets the response in order to get the signature.
   * <li>Verify the signature.
   * <li>Display a message which depends on the result of the verification.
   * </ol>
   * </ol>
   *
   * @param x509 an X.509 certificate which contains the public key to verify the signature.
   * @return true if ETA-pairing successful false otherwise
   * @throws IOException on communication problems
   */
  public boolean pairing(final X509Certificate x509) throws IOException {
    // A fresh 16 byte random challenge is used for each pairing.
    final byte[] challenge = TlsUtils.RNG.nextBytes(16);
    return pairing(challenge, x509);
  }

  /**
   * Perform Pairing by authenticate terminal with a concrete challenge.
   *
   * @param challenge a concrete challenge
   * @param x509 an X.509 certificate which contains the public key to verify the signature.
   * @return true if ETA-pairing successful false otherwise
   * @throws IOException on communication problems
   */
  @VisibleForTesting
  boolean pairing(final byte[] challenge, final X509Certificate x509) throws IOException {
    // The shared secret is a hex string; it is converted to bytes and used both in the hash check
    // and as the signed data.
    final byte[] osSharedSecret = Hex.toByteArray(getSharedSecret());
    getLogger().atDebug().log("EHEALTH TERMINAL AUTHENTICATE validate");
    final BerTlv sscDo = BerTlv.getInstance(0xD5L, challenge);
    final var etaValidateRsp =
        send(
            SicctMessage.ADDRESS_KT,
            new CommandApdu(
                0x81, 0xAA, 0x00, 0x02, sscDo.getEncoded(), 32));
    // Trailer 9000 means an existing pairing; the terminal must return SHA-256(challenge || shared
    // secret), which is compared byte by byte.
    if (0x9000 == etaValidateRsp.getTrailer()) {
      // the following is normal case.
      final byte[] shaExpected =
          EafiHashAlgorithm.SHA_256.digest(AfiUtils.concatenate(challenge, osSharedSecret));
      final var result = Arrays.equals(shaExpected, etaValidateRsp.getData());
      if (result) {
        getLogger().atTrace().log("ETA-pairing: successful validation");
      } else {
        getLogger().atWarn().log("ETA-pairing: validation failed");
      }
      return result;
    } else if (0x6900 == etaValidateRsp.getTrailer()) { // 6900 means "new pairing"
      getLogger().atInfo().log("EHEALTH TERMINAL AUTHENTICATE create");
      getLogger().atInfo().log("For pairing press OK at eHKT");
      final byte[] displayMessage = "new pairing\npress OK".getBytes(StandardCharsets.UTF_8);
      final BerTlv ssDo = BerTlv.getInstance(0xD4L, osSharedSecret);
      final BerTlv applDo = BerTlv.getInstance(ApplicationLabel.TAG, displayMessage);
      final var etaCreateRsp =
          send(
              SicctMessage.ADDRESS_KT,
              new CommandApdu(
                  0x81,
                  0xAA,
                  0x00,
                  0x01,
                  AfiUtils.concatenate(ssDo.getEncoded(), applDo.getEncoded()),
                  0x20000));
      boolean isSignatureValid = false;
      final PublicKey puk = x509.getPublicKey();
      final byte[] signature = etaCreateRsp.getData();
      // Any key that is not RSA is cast to ECPublicKey, so other key types raise
      // ClassCastException.
      if (puk instanceof final RSAPublicKey rsaPublicKey) {
        final var rsaPuk = new RsaPublicKeyImpl(rsaPublicKey);
        try {
          rsaPuk.pkcs1RsaSsaPssVerify(osSharedSecret, signature, EafiHashAlgorithm.SHA_256);
          isSignatureValid = true;
          getLogger().atDebug().log("signature valid");
        } catch (final IllegalArgumentException iae) {
          getLogger().atError().log("signature invalid");
        }
      } else {
        final var elcPuk = new EcPublicKeyImpl((ECPublicKey) puk);
        isSignatureValid = elcPuk.verifyEcdsa(osSharedSecret, signature);
      }
      final String message;
      if (isSignatureValid) {
        message = "Successful\npairing.";
      } else {
        message = String.format("Pairing failed,%nSW1SW2='%04x'", etaCreateRsp.getTrailer());
      }

      // The display time is 01 on success and 0a (ten, hex) on failure, so a failure stays visible
      // longer.
      final String waitingTime = String.format("%02x", Integer.valueOf(isSignatureValid ? 1 : 10));
      getLogger().atDebug().log("SICCT OUTPUT: {}", message);
      // display the message on the card terminal
      send(
          SicctMessage.ADDRESS_KT,
          new CommandApdu(
              0x80,
              0x17,
              0x40,
              0x00,
              AfiUtils.concatenate(
                  BerTlv.getInstance(ApplicationLabel.TAG, message.getBytes(StandardCharsets.US_ASCII))
                      .getEncoded(),
                  BerTlv.getInstance(0x80L, waitingTime).getEncoded())));
      return isSignatureValid;
    } else {
      getLogger().atWarn().log("unexpected return code");
      return false;
    }
  }

  /**
   * Send the given command and return the response. Session must be open to use this method.
   *
   * @param address Receiver address
   * @param cmd a Command APDU
   * @return the response to the given command
   * @throws IOException on communication problems
   */
  public ResponseApdu send(final int address, final CommandApdu cmd) throws IOException {
    if (isOpen()) {
      return sendInternal(address, cmd);
    } else {
      getLogger().atWarn().log("send(int, CommandApdu): " + CLOSED);
      throw new IllegalStateException(CLOSED);
    }
  }

  @VisibleForTesting
  ResponseApdu sendInternal(final int address, final CommandApdu cmd) throws IOException {
    if (getSicctPeer().getPeer().isOpen()) {
      final var sequenceNumber = getSequenceNumber();
      final var sicctCommand = new SicctCommand(address, sequenceNumber, cmd);
      SicctReceiver receiver = null;
      try {
        // Taking a receiver limits concurrent callers to the queue size; extra callers block until
        // a receiver is returned.
        receiver = getReceiver().take();
        // Serialises writes so commands from concurrent threads do not interleave on the stream.
        synchronized (this) {
          getSicctPeer().send(sicctCommand);
        }
        SicctResponse sicctResponse;
        // Every receiver sees every response, so each caller skips responses whose sequence number
        // is not its own; a null from a closed or interrupted receiver ends the wait.
        do {
          sicctResponse = receiver.receiveResponse();
          if (null == sicctResponse) {
            throw new IOException("no response");
          }
        } while (sequenceNumber != sicctResponse.getSequenceNumber());

        final var rspApdu = sicctResponse.getApdu();
        final ResponseApdu result;
        if (cmd instanceof final SicctCommandApdu sicctCmd) {
          result = sicctCmd.specificResponse(rspApdu);
        } else {
          result = rspApdu;
        }

        return result;
      } catch (final InterruptedException e) {
        // Restores the interrupt flag before turning the interruption into an unchecked exception.
        Thread.currentThread().interrupt();
        throw new IllegalStateException("UNEXPECTED", e);
      } finally {
        // The receiver taken is returned on success and on failure alike.
        if (null != receiver) {
          getReceiver().add(receiver);
        }
      }
    } else {
      throw new IOException("peer closed");
    }
  }

  /**
   * Close this EhktPeer. If the session is open, then wait some time and send a
   * SICCT_CLOSE_CT_SESSION. If the instance is already closed, then a warning is issued.
   *
   * @throws IOException on communication problems
   */
  @Override
  public void close() throws IOException {
    synchronized (this) {
      if (isActive()) {
        getLogger().atTrace().log("closing");
        // Marked inactive before closing the session so that openSession refuses to reopen it.
        insIsActive = false;
        if (isOpen()) {
          // Short pause before closing the session, letting outstanding traffic finish first.
          AfiUtils.chill(5);
          closeSession();
        }
        getLogger().atTrace().log("closed");
      } else {
        getLogger().atWarn().log("already closed");
      }
    }
  }

  private Logger getLogger() {
    return insLogger;
  }

  /**
   * Gets the name.
   *
   * @return the name
   */
  public String getName() {
    return insName;
  }

  @VisibleForTesting
  synchronized int getSequenceNumber() {
    // Post-increment: the current value is used and the counter is advanced; after 0xFCFF is
    // handed out, the next value is 0.
    final var result = insSequenceNumber++;
    if (SicctMessage.SEQUENCE_NUMBER_APDU_SUPREMUM == result) {
      insSequenceNumber = SicctMessage.SEQUENCE_NUMBER_APDU_INFIMUM;
    }
    return result;
  }

  @VisibleForTesting
  String getSessionId() {
    return insSessionId;
  }

  private String getSharedSecret() {
    return insSharedSecret;
  }

  /**
   * Gets the SicctPeer.
   *
   * @return the SicctPeer
   */
  public SicctPeer getSicctPeer() {
    return insSicctPeer;
  }

  @VisibleForTesting
  boolean isActive() {
    return insIsActive;
  }

  /**
   * Returns true if the session is open.
   *
   * @return true if the session is open
   */
  public boolean isOpen() {
    return insIsOpen;
  }

  private BlockingQueue<SicctReceiver> getReceiver() {
    return insReceiver;
  }
} // class EhktPeer
