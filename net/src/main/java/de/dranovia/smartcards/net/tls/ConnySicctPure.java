/*
 * Relays SICCT messages unchanged in both directions between the client and server peers, for
 * testing the stream between them. Two threads, created as fields and started by the constructor,
 * each loop while the Conny is active. Each reads one SicctMessage from one peer's input stream
 * and sends its bytes to the other peer. A thread stops on any exception and closes the Conny if
 * it is still active.
 */
package de.dranovia.smartcards.net.tls;

import de.dranovia.smartcards.sicct.SicctMessage;

import java.io.DataInputStream;
import java.io.IOException;

/** Simulation to be used for testing the TLS-Stream between SicctClient and SicctServer. */
public final class ConnySicctPure extends Conny {

  /**
   * Carries messages from the client peer to the server peer.
   */
  private final Thread insSicctClient2Server =
      new Thread(
          () -> {
            final String NAME = "Thread S1 Client -> Server:";
            getLogger().atTrace().log("{} begin", NAME);

            final DataInputStream dis = getClient().getDataInputStream();
            // do not close, because this would close the underlying socket !
            try {
              while (isActive()) {
                getLogger().atTrace().log("{} wait for message", NAME);
                // Blocks until a whole message is parsed from the client stream.
                final SicctMessage sicctMessage = SicctMessage.getInstance(dis);
                getLogger().atDebug().log("{} transfer: {}", NAME, sicctMessage);
                getServer().send(sicctMessage.getBytes());
              }

            } catch (IOException e) {
              getLogger().atDebug().log("{} End-Of-File", NAME);
            } catch (Exception e) {
              getLogger().atError().log("UNEXPECTED", e);
            }
            getLogger().atTrace().log("{} going down", NAME);
            // Skipped once the Conny is no longer active, so a stop caused by closing does not
            // call close again.
            if (isActive()) {
              close();
            }
            getLogger().atTrace().log("{} end", NAME);
          });

  /**
   * The same relay as the field above, from the server peer to the client peer.
   */
  private final Thread insSicctServer2Client =
      new Thread(
          () -> {
            final String NAME = "Thread S1 Server -> Client:";
            getLogger().atTrace().log("{} begin", NAME);

            final DataInputStream dis = getServer().getDataInputStream();
            // do not close, because this would close the underlying socket !
            try {
              while (isActive()) {
                getLogger().atTrace().log("{} wait for message", NAME);
                final SicctMessage sicctMessage = SicctMessage.getInstance(dis);
                getLogger().atDebug().log("{} transfer: {}", NAME, sicctMessage);
                getClient().send(sicctMessage.getBytes());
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
  public ConnySicctPure(final TinTemPeer client, final TinTemPeer server) {
    super(client, server);
    // The threads are built by field initializers, which run after super returns, so they exist
    // and can read the peers by the time they are started here.
    getSicctClient2Server().start();
    getSicctServer2Client().start();
  }

  private Thread getSicctClient2Server() {
    return insSicctClient2Server;
  }

  private Thread getSicctServer2Client() {
    return insSicctServer2Client;
  }
}
