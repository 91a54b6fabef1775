package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.net.idp.EafiSignatureScheme;
import de.dranovia.smartcards.net.idp.MyIdentity;
import de.dranovia.smartcards.net.pairing.PairingBlocks;
import de.dranovia.smartcards.net.sicct.SicctDump;
import de.dranovia.smartcards.sdcom.apdu.CommandApdu;
import de.dranovia.smartcards.sdcom.apdu.ResponseApdu;
import de.dranovia.smartcards.sicct.SicctCommand;
import de.dranovia.smartcards.sicct.SicctMessage;
import de.dranovia.smartcards.sicct.SicctResponse;
import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.tlv.ConstructedBerTlv;
import de.dranovia.smartcards.tlv.DerOctetString;
import de.dranovia.smartcards.tlv.PrimitiveBerTlv;
import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.EafiHashAlgorithm;
import de.dranovia.smartcards.utils.Hex;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.NoSuchElementException;
import java.util.Optional;

/** Simulation of the pairing procedure performed by a gSMC-K. */
@SuppressFBWarnings(value = {"AT_UNSAFE_RESOURCE_ACCESS_IN_THREAD", "REC_CATCH_EXCEPTION"})
public final class ConnyPairing extends Conny {
  // Relays every message from the client peer to the server peer unchanged, recording each one in
  // the dump file with direction code 8.
  private final Thread insSicctClient2Server =
      new Thread(
          () -> {
            final String NAME = "Thread S1 Client -> Server:";
            getLogger().atTrace().log("{} begin", NAME);

            // The stream belongs to the client peer's socket; only the dump file streams are
            // closed by the try-with-resources.
            final DataInputStream dis = getClient().getDataInputStream();
            // do not close, because this would close the underlying socket !
            final String FILE_NAME = "SicctDump_8_client";
            final Path PATH = SicctDump.SICCT_DUMP.createPath(FILE_NAME);
            try (OutputStream fos = Files.newOutputStream(PATH);
                final BufferedOutputStream bos = new BufferedOutputStream(fos);
                final DataOutputStream dos = new DataOutputStream(bos)) {
              SicctDump.SICCT_DUMP.writeHeader(dos);

              // Each loop pass blocks in getInstance until a whole message arrives; end of stream
              // surfaces as an IOException and ends the loop.
              while (isActive()) {
                getLogger().atTrace().log("{} wait for message", NAME);
                final SicctMessage sicctMessage = SicctMessage.getInstance(dis);
                final byte[] sicctOctets = sicctMessage.getBytes();
                SicctDump.SICCT_DUMP.dump(dos, 8, sicctOctets);
                getLogger().atInfo().log("SicctMessage : {}", sicctMessage);

                // The message is dumped before forwarding, so the dump holds it even if sending
                // fails.
                getServer().send(sicctOctets);
              }

            } catch (IOException e) {
              getLogger().atDebug().log("{} End-Of-File", NAME);
            } catch (Exception e) {
              getLogger().atError().log("UNEXPECTED", e);
            }
            getLogger().atTrace().log("{} going down", NAME);
            // Whichever relay thread stops first closes the relay; the isActive check keeps the
            // second thread from closing it again.
            if (isActive()) {
              close();
            }
            getLogger().atTrace().log("{} end", NAME);
          });

  // Relays commands from the server peer to the client peer, except the
  // eHealthTerminalAuthenticate command, which is answered here without reaching the card.
  private final Thread insSicctServer2Client =
      new Thread(
          () -> {
            final String NAME = "Thread S1 Server -> Client:";
            getLogger().atTrace().log("{} begin", NAME);

            final DataInputStream dis = getServer().getDataInputStream();
            // do not close, because this would close the underlying socket !
            final String FILE_NAME = "SicctDump_1_client";
            final Path PATH = SicctDump.SICCT_DUMP.createPath(FILE_NAME);
            try (OutputStream fos = Files.newOutputStream(PATH);
                final BufferedOutputStream bos = new BufferedOutputStream(fos);
                final DataOutputStream dos = new DataOutputStream(bos)) {
              SicctDump.SICCT_DUMP.writeHeader(dos);

              while (isActive()) {
                getLogger().atTrace().log("{} wait for message", NAME);

                final SicctMessage message = SicctMessage.getInstance(dis);
                // Only commands are expected from this side; anything else is logged and dropped,
                // and the peer gets no answer.
                if (!(message instanceof SicctCommand)) {
                  getLogger()
                      .atWarn()
                      .log("ignoring non-SicctCommand from SICCT-client: {}", message);
                  continue;
                }
                final SicctCommand sicctCommand = (SicctCommand) message;
                final byte[] sicctOctets = sicctCommand.getBytes();
                SicctDump.SICCT_DUMP.dump(dos, 1, sicctOctets);
                getLogger().atInfo().log("SicctCommand : {}", sicctCommand);

                final int address = sicctCommand.getAddress();
                final int seqNo = sicctCommand.getSequenceNumber();
                // Only address 0 is inspected for the intercepted command; every other address is
                // passed through untouched.
                if (0 == address) {
                  // card has a logical address
                  /*
                   * A SICCT-command to the logical card has to be inspected for the INS of the
                   * AP-command. If it is equal to the INS of the eHealthTerminalAuthenticate-method,
                   * then the method is performed. Otherwise, Conny sends the received
                   * SicctCommand to the IcCard.
                   */
                  final CommandApdu cmd = sicctCommand.getApdu();
                  final int cla = cmd.getCla();
                  final int ins = cmd.getIns();
                  // Exactly CLA 0x81 with INS 0xaa is intercepted; any other CLA/INS combination
                  // goes to the card.
                  if ((0x81 == cla) && (0xaa == ins)) {
                    /*
                     * Conny performs the eHealthTerminalAuthenticate-method herself. The ResponseApdu
                     * is wrapped in a SicctResponse and sent to the SICCT-client.
                     */
                    getLogger().atDebug().log("{} handle  : {}", NAME, sicctCommand);

                    getLogger().atDebug().log("performETA : cmd = {}", cmd);
                    final ResponseApdu rsp = performEhealthTerminalAuthenticate(cmd);
                    getLogger().atDebug().log("performETA: rsp = {}", rsp);

                    // The response reuses the command's address and sequence number, so the client
                    // can match it to its request.
                    final SicctResponse sicctResponse =
                        new SicctResponse(address, seqNo, rsp);
                    final byte[] rspOctets = sicctResponse.getBytes();
                    // Dumped with code 8, the same code used for traffic towards the server,
                    // because this response goes to the server peer.
                    SicctDump.SICCT_DUMP.dump(dos, 8, rspOctets);
                    getLogger().atInfo().log("SicctResponse: {}", sicctResponse);

                    // The response goes back to the peer that sent the command, not to the card.
                    getServer().send(rspOctets);
                  } else {
                    /* transfer the received SicctCommand to the IcCard */
                    getLogger().atDebug().log("{} transfer: {}", NAME, sicctCommand);
                    getClient().send(sicctOctets);
                  }
                } else {
                  // card has a physical address
                  /* transfer the received SicctCommand to the IcCard */
                  getLogger().atDebug().log("{} transfer: {}", NAME, message);
                  getClient().send(message.getBytes());
                }
              }

            } catch (IOException e) {
              getLogger().atDebug().log("{} End-Of-File", NAME);
            } catch (Exception e) {
              getLogger().atError().log("UNEXPECTED", e);
            }
            getLogger().atTrace().log("{} going down", NAME);
            if (isActive()) {
              close();
            }
            getLogger().atTrace().log("{} end", NAME);
          });

  /**
   * Constructor.
   *
   * @param client TinTemPeer on the client side.
   * @param server TinTemPeer on the server side.
   */
  public ConnyPairing(final TinTemPeer client, final TinTemPeer server) {
    // Both relay threads start only after super has run, because their lambdas call getClient and
    // getServer.
    super(client, server);
    getSicctClient2Server().start();
    getSicctServer2Client().start();
  }

  /**
   * Simulates the eHealthTerminalAuthenticate-method given by <i>cmd</i>.
   *
   * <p>The {@link #setState(int)} uses integers values between 0 and 4 to model the states of
   * the IcCard with the intermediate states 1, 2, 3. State 4 is reached as the final step of
   * pairing.
   *
   * <p>
   *
   * <ol>
   *   <li>eHealthTerminalAuthenticate-Create
   *   <li>eHealthTerminalAuthenticate-Validate
   *   <li>any other command (indicating wrong order)
   * </ol>
   *
   * @param cmd A CommandApdu that specifies the kind of method to be simulated.
   * @return A ResponseApdu that represent the outcome of executing the {@code cmd}.
   */
  @VisibleForTesting ResponseApdu performEhealthTerminalAuthenticate(final CommandApdu cmd) {
    /* perform check of state */
    if (getState() <= STATE_INVALID_CLIENT) {
      // States 0, 1 and 2 are refused; only state 3 or later accepts the method, and the Create
      // variant moves the state to 4.
      return new ResponseApdu("6901"); // State equal or before Intermediate2
    }

    /* perform check of CLA */
    if (0x81 != cmd.getCla()) {
      return new ResponseApdu("6e00"); // ChannelId not supported by IcCard
    }

    /* perform check of INS */
    if (0xaa != cmd.getIns()) {
      return new ResponseApdu("6d00"); // Command not recognized/supported
    }

    /* perform check of P1 */
    if (0x00 != cmd.getP1()) {
      return new ResponseApdu("6a00"); // P1 not recognized/supported
    }

    /* perform now real checks */
    final PublicKey puk = getServer().getCertificate().getPublicKey();
    final int p2 = cmd.getP2();
    if (0x01 == p2) {
      return performEhealthTerminalAuthenticateCreate(cmd, puk);

    } else if (0x02 == p2) {
      return performEhealthTerminalAuthenticateValidate(cmd, puk);

    } else {
      return new ResponseApdu("6a00"); // P2 not recognized/supported
    }
  }

  // Handles P2 = 01: checks the 16-octet shared secret from DO 'd4, rejects one that is already
  // stored, shows the display message, stores the secret, sets state 4 and returns the signed
  // secret.
  private ResponseApdu performEhealthTerminalAuthenticateCreate(
      final CommandApdu cmd, final PublicKey puk) {
    try {
      // The data field is parsed as the value of a constructed tag 'e0; a malformed field ends in
      // the 6a88 catch below.
      final ConstructedBerTlv dataField = (ConstructedBerTlv) BerTlv.getInstance(0xe0, cmd.getData());
      final byte[] osSharedSecret = dataField.get(0xd4).orElseThrow().getValueField();
      if (16 != osSharedSecret.length) {
        return new ResponseApdu("6a80");
      }
      final String sharedSecret = Hex.toHexDigits(osSharedSecret);
      // A shared secret that is already stored is refused with 6900, so the same value can never
      // be paired twice.
      if (PairingBlocks.contains(sharedSecret)) {
        return new ResponseApdu("6900");
      }

      /* Need to display something */
      final Optional<PrimitiveBerTlv> applDo = dataField.getPrimitive(0x50);
      String displayMessage;
      if (applDo.isPresent()) {
        displayMessage = new String(applDo.get().getValueField(), StandardCharsets.US_ASCII);
      } else {
        final ConstructedBerTlv smtbdDo =
            dataField.getConstructed(0xa0).orElseThrow();
        final PrimitiveBerTlv charSetDo = smtbdDo.getPrimitive(0x85).orElseThrow();
        // intValueExact throws ArithmeticException on a value that does not fit an int; that
        // exception is outside the catch list, so it is not turned into 6a88.
        final int charSetIndex = new BigInteger(1, charSetDo.getValueField()).intValueExact();
        final Charset smtbdCharset =
            switch (charSetIndex) {
              case 0 -> StandardCharsets.US_ASCII;
              case 1 -> StandardCharsets.ISO_8859_1;
              // Index 2 and any higher value both decode as UTF-8.
              default -> StandardCharsets.UTF_8; // UTF-8 & UNSPECIFIED
            };

        displayMessage =
            new String(
                ((DerOctetString) smtbdDo.getPrimitive(0x04).orElseThrow()).getDecoded(),
                smtbdCharset);
      }
      getLogger().atInfo().log("Display Message: {}", displayMessage);

      // here everything needed is defined
      /* step 2: */
      PairingBlocks.add(sharedSecret, puk);
      /* step 3: */
      setState(STATE_CLIENT_WITH_PAIRING);

      /*
       * step 4: At this point, the SicctCommand has been verified completely and
       * setState(STATE_CLIENT_WITH_PAIRING) has been called. Only in this case, the IcCard has the
       * permission to sign the SharedSecret (the DO 'd4) and return it as the ResponseApdu.
       */
      final MyIdentity identity = getServer().getIdentity();
      final byte[] rspDataField = identity.sign(osSharedSecret, EafiSignatureScheme.RSA_PSS_PSS_SHA256);

      // Do NOT ignore Le
      if (cmd.getMaxNr() >= rspDataField.length) {
        return new ResponseApdu(rspDataField, 0x9000);
      } else {
        return new ResponseApdu("6c00");
      }

    } catch (IllegalArgumentException | NoSuchElementException e) {
      /* clearly the command's data field shall cause an error */
      getLogger().atError().log("missing DO: ", e);
      return new ResponseApdu("6a88"); // Referenced data not found
    }
  }

  // Handles P2 = 02: returns SHA-256 over the 16-octet SecretChallenge from DO 'd5 followed by the
  // shared secret stored for the server key.
  private ResponseApdu performEhealthTerminalAuthenticateValidate(
      final CommandApdu cmd, final PublicKey puk) {
    try {
      final ConstructedBerTlv dataField = (ConstructedBerTlv) BerTlv.getInstance(0xe0, cmd.getData());
      final byte[] osSecretChallenge = dataField.get(0xd5).orElseThrow().getValueField();
      if (16 != osSecretChallenge.length) {
        return new ResponseApdu("6a80");
      }
      final byte[] sharedSecret = Hex.toByteArray(PairingBlocks.getSharedSecret(puk));
      // An empty stored secret means no pairing exists for this key; the answer is then 6900.
      if (0 == sharedSecret.length) {
        return new ResponseApdu("6900");
      }

      // here everything needed is defined
      /*
       * step 6b: At this point, the SicctCommand has been verified completely. Only
       * in this case, the IcCard has a valid secret (SecretChallenge || SharedSecret). Hence, the
       * IcCard has the permission to build a hash (SHA-256) of this concatenated secret and return it
       * as ResponseApdu.
       */
      final byte[] hashInput = AfiUtils.concatenate(osSecretChallenge, sharedSecret);
      final byte[] rspDataField = EafiHashAlgorithm.SHA_256.digest(hashInput);

      // Do NOT ignore Le
      if (cmd.getMaxNr() >= rspDataField.length) {
        return new ResponseApdu(rspDataField, 0x9000);
      } else {
        return new ResponseApdu("6c00");
      }

    } catch (IllegalArgumentException | NoSuchElementException e) {
      /* clearly the command's data field shall cause an error */
      return new ResponseApdu("6a88"); // Referenced data not found
    }
  }

  private Thread getSicctClient2Server() {
    return insSicctClient2Server;
  }

  private Thread getSicctServer2Client() {
    return insSicctServer2Client;
  }
}
