package de.dranovia.smartcards.net.sicct;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.net.idp.MyRsaIdentity;
import de.dranovia.smartcards.net.tcp.Peer2;
import de.dranovia.smartcards.net.tls.TrlServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a SicctServer on an accepted socket in its own thread; the constructor returns only once
 * that server is ready or has failed.
 */
public final class ServerA {

  @VisibleForTesting
  static final int STATUS_WAIT = 0;
  @VisibleForTesting
  static final int STATUS_RUN = 1 + STATUS_WAIT;
  @VisibleForTesting
  static final int STATUS_EXCEPTION = 1 + STATUS_RUN;
  @VisibleForTesting
  static final int STATUS_DOWN = 1 + STATUS_EXCEPTION;

  private volatile boolean insIsActive = true;
  private final Logger insLogger;
  private volatile int insStatus = STATUS_WAIT;
  private final Thread insThread;

  private final SicctPeer insSicctPeer;

  public ServerA(final int counter, ServerSocket serverSocket) {
    final String name = Integer.toString(counter);
    // The map carries the SicctPeer created inside the thread back to the constructor, because a
    // local variable cannot be assigned from the lambda.
    final Map<Object, Object> map = new ConcurrentHashMap<>();
    insLogger = LoggerFactory.getLogger(ServerA.class + "." + name);
    insThread = new Thread(
        () -> {
          // Stays EXCEPTION unless the server ends normally, so a waiting constructor or close
          // always wakes with a final status.
          var status = STATUS_EXCEPTION;
          try (Peer2 peer = new Peer2(name, serverSocket);
              TrlServer tlsRecordLayer = new TrlServer(name, peer, MyRsaIdentity.MY_SERVER_RSA);
              SicctPeer sicctPeer = new SicctPeer(name, tlsRecordLayer)) {
            getLogger().atInfo().log("begin");
            // start server
            final SicctServer sicctServer = new SicctServer(name, sicctPeer);
            getLogger().atDebug().log("SicctServer constructed");

            // you can use a similar trick to pass other objects to the constructor
            map.put(SicctPeer.class, sicctPeer);
            // Inside the lambda this refers to the ServerA instance, so the constructor's wait on
            // this is woken.
            synchronized (this) {
              insStatus = STATUS_RUN;
              this.notifyAll();
            }
            getLogger().atDebug().log("thread ready to run");

            // wait until the server ends
            sicctServer.join();
            getLogger().atDebug().log("SicctServer joined");
            status = STATUS_DOWN;
          } catch (IOException | InterruptedException | RuntimeException ex) {
            getLogger().atError().log("UNEXPECTED", ex);
            Thread.currentThread().interrupt();
          }

          // Published after the resources are closed, so close returns only after the SicctPeer
          // and socket layers are shut down.
          synchronized (this) {
            insStatus = status;
            this.notifyAll();
          }
          getLogger().atInfo().log("end");
        }
    );

    // run thread and wait until it is ready to run
    getThread().start();
    getLogger().atDebug().log("thread started");
    synchronized (this) {
      try {
        // Loop guards against spurious wakeups; waiting ends once the thread leaves WAIT, either
        // running or failed.
        while (STATUS_WAIT == insStatus) {
          this.wait();
        }
      } catch (final InterruptedException ex) {
        getLogger().atError().log("UNEXPECTED", ex);
        Thread.currentThread().interrupt();
      }
    }
    final var status = insStatus;
    if (STATUS_RUN == status) {
      getLogger().atDebug().log("constructor ready to run");
      // Read after the status handshake; the synchronized blocks make the put in the thread
      // visible here.
      insSicctPeer = (SicctPeer) map.get(SicctPeer.class);
    } else {
      getLogger().atError().log("unexpected status: {}", Integer.valueOf(status));
      throw new IllegalStateException("not ready to run");
    }
  }

  /**
   * closes the SicctPeer and the ServerA.
   *
   * @throws IOException on communication problems.
   */
  public void close() throws IOException {
    synchronized (this) {
      if (isActive()) {
        getLogger().atTrace().log("closing");
        insIsActive = false;

        // close the SicctPeer
        getLogger().atTrace().log("close SicctPeer");
        // Closing the SicctPeer makes its receive return null, which ends the SicctServer loop and
        // lets the thread finish.
        getSicctPeer().close();
        getLogger().atTrace().log("SicctPeer closed");

        getLogger().atTrace().log("wait for SicctServer to join");
        try {
          // Waits until the thread reports EXCEPTION or DOWN; wait releases the lock so the thread
          // can publish its status.
          while (getStatus() <= STATUS_RUN) {
            this.wait();
          }
        } catch (final InterruptedException ex) {
          getLogger().atError().log("UNEXPECTED", ex);
          Thread.currentThread().interrupt();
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
   * Gets the SicctPeer.
   *
   * @return the SicctPeer
   */
  @VisibleForTesting
  SicctPeer getSicctPeer() {
    return insSicctPeer;
  }

  @VisibleForTesting
  int getStatus() {
    synchronized (this) {
      return insStatus;
    }
  }

  private Thread getThread() {
    return insThread;
  }

  private boolean isActive() {
    return insIsActive;
  }
} // class ServerA
