package de.dranovia.smartcards.net.sicct;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.net.tcp.Peer;
import de.dranovia.smartcards.sicct.SicctMessage;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class encapsulates a Peer and adds a thread handling the data received on the Peer. It is
 * used as a singleton servant (thread) for instances of SicctReceiver.
 */
@SuppressFBWarnings(value = {"SC_START_IN_CTOR"},
    justification = "this is a thread running a singleton")
public final class SicctPeer extends SicctReceiver {

  private final Logger insSpLogger;
  private final Peer insPeer;
  private final Set<SicctReceiver> insSicctReceivers = ConcurrentHashMap.newKeySet();

  // Single reader thread: each message is first queued on this peer itself, then copied to every
  // active registered receiver.
  private final Thread insThread = new Thread(() -> {
    getSpLogger().atTrace().log("run: begin");
    try {
      final HashSet<SicctReceiver> closedReceivers = new HashSet<>();
      while (true) {
        getSpLogger().atTrace().log("wait for message");
        final SicctMessage sicctMessage = SicctMessage.getInstance(getPeer().getDataInputStream());
        getSpLogger().atDebug().log("received: {}", sicctMessage);
        add(sicctMessage);
        closedReceivers.clear();
        for (final SicctReceiver entry :getSicctReceivers()) {
          if (entry.isActive()) {
            entry.add(sicctMessage);
          } else {
            // Inactive receivers are collected and removed after the loop, so closed receivers are
            // dropped lazily on the next message.
            closedReceivers.add(entry);
          }
        }
        getSicctReceivers().removeAll(closedReceivers);
      }
    } catch (IOException | RuntimeException ioe) {
      if (isActive()) {
        getSpLogger().atError().log("unexpected problems", ioe);
      } else {
        getSpLogger().atTrace().log("DataInputStream is closed");
      }
      close();
    }
    getSpLogger().atTrace().log("run: end");
  });

  /**
   * Instantiates a new SicctPeer and starts the thread. The thread receives arriving
   * SicctMessage's and calls the method add(SicctMessage) of this instance, and then
   * calls the method add(SicctMessage) for all registered instances of SicctReceiver.
   *
   * @param name name of the thread
   * @param peer to be decorated
   * @param receiver initially registered instances of SicctReceiver
   */
  public SicctPeer(final String name, final Peer peer, final SicctReceiver... receiver) {
    super(name);
    insSpLogger = LoggerFactory.getLogger(SicctPeer.class + "." + name);
    insPeer = peer;
    insSicctReceivers.addAll(Arrays.asList(receiver));
    // Started last, after all fields are set, so the thread never sees an incompletely initialised
    // instance.
    insThread.start();
  }

  /**
   * Adds (registers) a SicctReceiver to this instance. The thread calls the method add(SicctMessage)
   * for all registered instances of SicctReceiver.
   * @param obj the to be registered SicctReceiver
   */
  public void add(SicctReceiver obj) {
    getSicctReceivers().add(obj);
  }

  @Override
  public void close() {
    // Locks on the peer while clearing the active flag.
    synchronized (insPeer) {
      super.close();
    }
  }

  /**
   * Sends a SicctMessage.
   *
   * @param sicctMessage the sicct message to send
   * @throws IOException on communication problems
   */
  public void send(final SicctMessage sicctMessage) throws IOException {
    getSpLogger().atDebug().log("sending : {}", sicctMessage);
    getPeer().send(sicctMessage.getBytes());
  }

  private Logger getSpLogger() {
    return insSpLogger;
  }

  /**
   * Gets the peer.
   *
   * @return the peer
   */
  Peer getPeer() {
    return insPeer;
  }

  @VisibleForTesting
  Set<SicctReceiver> getSicctReceivers() {
    return insSicctReceivers;
  }

} // SicctPeer
