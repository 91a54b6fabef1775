/*
 * Runs a thread that serves SICCT commands arriving on a SicctPeer. The loop reads each message
 * from the peer's own queue and, for a SicctCommand, builds an IoChallenge from its APDU and sends
 * that challenge's response back through the same peer. Other messages are only logged. The loop
 * ends when the queue returns null or a send fails.
 */
package de.dranovia.smartcards.net.sicct;

import de.dranovia.smartcards.sdcom.apdu.isoiec7816apdu.IoChallenge;
import de.dranovia.smartcards.sicct.SicctCommand;
import de.dranovia.smartcards.sicct.SicctMessage;
import de.dranovia.smartcards.sicct.SicctResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a SICCT Server running in its own Thread. It answers each received
 * SicctCommand with the response of the corresponding IoChallenge and ignores other
 * SicctMessage's.
 */
@SuppressFBWarnings(value = {"EI_EXPOSE_REP2"},
    justification = "by intention")
public final class SicctServer extends Thread  {

  private final Logger insLogger;
  private final SicctPeer insSicctPeer;
  
  public SicctServer(final String name, final SicctPeer sicctPeer) {
    super(name);
    insLogger = LoggerFactory.getLogger(SicctServer.class + "." + name);
    insSicctPeer = sicctPeer;
    // The thread is started only after both fields are set, so run() never sees them unset.
    this.start();
  }

  /**
   * run this thread.
   */
  @Override
  public void run() {
    getLogger().atTrace().log("run: begin");
    try {
      while (true) {
        // Blocks until the peer's reader thread adds a message to this queue.
        final SicctMessage sicctMessage = getSicctPeer().receive();

        if (null == sicctMessage) {
          // receiver closed
          break;
        }

        if (sicctMessage instanceof final SicctCommand sicctCommand) {
          getLogger().atTrace().log("received  : {}", sicctCommand);

          final IoChallenge ioChallenge = IoChallenge.getInstance(sicctCommand.getApdu());
          // Reusing the command's address and sequence number lets a waiting sender match this
          // response to its own command.
          final var sicctResponse = new SicctResponse(
              sicctMessage.getAddress(),
              sicctMessage.getSequenceNumber(),
              ioChallenge.response()
          );

          getLogger().atTrace().log("responding: {}", sicctResponse);
          getSicctPeer().send(sicctResponse);
        } else {
          getLogger().atTrace().log("ignore    : {}", sicctMessage);
        }
      }
    } catch (final IOException ioe) {
      // A failed send ends the thread, so later commands get no answer.
      getLogger().atError().log("UNEXPECTED", ioe);
    }
    getLogger().atTrace().log("run: end");
  }

  private Logger getLogger() {
    return insLogger;
  }

  private SicctPeer getSicctPeer() {
    return insSicctPeer;
  }
} // SicctServer
