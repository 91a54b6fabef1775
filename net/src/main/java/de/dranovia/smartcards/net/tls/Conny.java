/*
 * Relays alertshake messages between a client and a server TinTemPeer on two threads, one per
 * direction, and keeps a connection state whose changes wake threads waiting on this instance. The
 * constructor stores both peers, sets the state to STATE_NO_SICCT_TLS and then starts both relays.
 * The server-to-client relay also takes state information from the server and replaces it with a
 * state derived from the server certificate. Either relay calls close when it stops while the
 * instance is still active. Close clears the active flag, interrupts both relays and waits until
 * they have ended.
 */
package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.net.pairing.PairingBlocks;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for harness.
 *
 */
public abstract class Conny
        implements AutoCloseable {

    /**
     * Missing channel TLS with Konnektor.
     */
    static final int STATE_NO_SICCT_TLS = 1;

    /**
     * Invalid client (peer either unknown or unpaired).
     */
    static final int STATE_INVALID_CLIENT = 2;

    /**
     * Client without paring.
     */
    static final int STATE_CLIENT_WITHOUT_PAIRING = 3;

    /**
     * Paired client.
     */
    static final int STATE_CLIENT_WITH_PAIRING = 4;

    /**
     * Is the {@link Conny} is active.
     */
    private volatile boolean insIsActive = true;

    /**
     * The state of {@link Conny}.
     */
    private volatile int insState;

    /**
     * Logger instance.
     */
    private final Logger insLogger;

    /**
     * {@link TinTemPeer} of client.
     */
    private final TinTemPeer insClient;

    /**
     * {@link TinTemPeer} of server.
     */
    private final TinTemPeer insServer;

    /**
     * Alertshake Client -> Server.
     */
    private final Thread insAlertshakeClient2Server = new Thread(() -> {
        // Runs until interrupted. It blocks in getClient().out() for the next message and hands it
        // to the server unchanged; this direction filters nothing.
        final String name = "Thread AH Client -> Server";

        getLogger().atTrace().log("{} begin", name);

        try {
            while (true) {
                getLogger().atTrace().log("{} wait for message", name);

                final Alertshake message = getClient().out();

                getLogger().atDebug().log("{} transfer {}", name, message);

                getServer().in(message);
            }
        } catch (final InterruptedException e) {
            // An interrupt while still active means something other than close stopped the relay,
            // so it is logged as an error. After close has cleared the flag, an interrupt is the
            // normal way to end.
            if (isActive()) {
                getLogger().atError().log("{} interrupted", name, e);
            } else {
                getLogger().atTrace().log("{} terminating", name);
            }
            // set interruption state
            Thread.currentThread().interrupt();
        } catch (final Exception e) { // Defensive Programming
            // Any other failure also ends the loop, and the relay then shuts down the same way as
            // after an interrupt.
            getLogger().atError().log("UNEXPECTED", e);
        }

        getLogger().atTrace().log("{} going down", name);
        // A relay ends this way when close interrupted it, and then it does not call close again.
        // If both relays end on their own at once, the second one to enter close finds the
        // instance inactive and only logs a warning.
        if (isActive()) {
            close();
        }

        getLogger().atTrace().log("{} end", name);
    });

    /**
     * Alertshake Server -> Client.
     */
    private final Thread insAlertshakeServer2Client = new Thread(() -> {
        final String name = "Thread AH Server -> Client";

        getLogger().atTrace().log("{} begin", name);

        try {
            while (true) {
                getLogger().atTrace().log("{} wait for message", name);

                final Alertshake message = getServer().out();

                // An AlertConny carrying an Integer is consumed here as state information and is
                // not forwarded to the client. Every other message is passed on as is.
                if (message instanceof final AlertConny alertConny) {
                    final Object information = alertConny.getInformation();
                    if (information instanceof final Integer state) {
                        getLogger().atDebug().log("information: state = {}", state);

                        // The received value is published first and then replaced below by a state
                        // derived from the certificate, so waiters are woken for both changes.
                        setState(state);

                        final X509Certificate x509 = getServer().getCertificate();
                        final PublicKey publicKey = x509.getPublicKey();

                        // Only an RSA public key leads to the pairing check; any other key type
                        // marks the client invalid.
                        final var isKonnektor = publicKey instanceof RSAPublicKey;

                        if (isKonnektor) {
                            final String sharedSecret = PairingBlocks.getSharedSecret(publicKey);

                            // An empty shared secret selects STATE_CLIENT_WITHOUT_PAIRING (3), and
                            // any other value selects STATE_CLIENT_WITH_PAIRING (4).
                            setState("".equals(sharedSecret) ? STATE_CLIENT_WITHOUT_PAIRING : STATE_CLIENT_WITH_PAIRING);
                        } else {
                            setState(Conny.STATE_INVALID_CLIENT);
                        }
                    } else {
                        getLogger().atWarn().log("ignoring information: {}", information);
                    }
                } else {
                    getLogger().atDebug().log("{} transfer {}", name, message);

                    getClient().in(message);
                }
            }
        } catch (final InterruptedException e) {
            if (isActive()) {
                getLogger().atError().log("{} interrupted", name, e);
            } else {
                getLogger().atTrace().log("{} terminating", name);
            }
            // set interruption state
            Thread.currentThread().interrupt();
        } catch (final Exception e) { // Defensive Programming
            getLogger().atError().log("UNEXPECTED", e);
        }

        getLogger().atTrace().log("{} going down", name);
        if (isActive()) {
            close();
        }

        getLogger().atTrace().log("{} end", name);
    });

    /**
     * Create and start the threads.
     */
    Conny(final TinTemPeer client, final TinTemPeer server) {
        // getClass returns the concrete subclass, so log lines carry its name rather than Conny.
        insLogger = LoggerFactory.getLogger(getClass());

        insClient = client;
        insServer = server;

        // Set before the relays start. This first call logs a change from State_Unknown_0, because
        // insState still holds its default 0.
        setState(Conny.STATE_NO_SICCT_TLS);

        // The relay threads are created by field initializers and already exist here. Starting
        // them last means they see the logger and both peers already assigned.
        getAlertshakeClient2Server().start();
        getAlertshakeServer2Client().start();
    }

    /**
     * Close the Conny and clean up.
     */
    @Override
    public final void close() {
        // Holding the monitor means only the first caller runs the shutdown and clears
        // insIsActive; later callers take the else branch.
        synchronized (this) {
            if (isActive()) {
                getLogger().atTrace().log("closing");
                // Clearing the flag before interrupting lets each relay tell this shutdown apart
                // from an unexpected interrupt.
                insIsActive = false;

                getLogger().atTrace().log("join Thread AH Client -> Server");
                try {
                    final var thread = getAlertshakeClient2Server();
                    if (!thread.isInterrupted()) {
                        thread.interrupt();
                    }

                    // If close is called from one of these threads itself, its own interrupt ends
                    // the wait at once. Waiting on this, unlike join, gives up the monitor, so a
                    // thread entering setState can still end.
                    while (thread.isAlive()) {
                        wait(10L);
                    }
                    getLogger().atTrace().log("Thread AH Client -> Server joined");
                } catch (final InterruptedException e) {
                    // The interrupt flag is set again so the caller still sees it. When close runs
                    // on a relay thread, this also makes the next wait loop end at once.
                    getLogger().atError().log("UNEXPECTED", e);
                    // set interruption state
                    Thread.currentThread().interrupt();
                }

                getLogger().atTrace().log("join Thread AH Server -> Client");
                try {
                    final var thread = getAlertshakeServer2Client();
                    if (!thread.isInterrupted()) {
                        thread.interrupt();
                    }

                    while (thread.isAlive()) {
                        wait(10L);
                    }
                    getLogger().atTrace().log("Thread AH Server -> Client joined");
                } catch (final InterruptedException e) {
                    getLogger().atError().log("UNEXPECTED", e);
                    // set interruption state
                    Thread.currentThread().interrupt();
                }

                getLogger().atTrace().log("closed");
            } else {
                getLogger().atWarn().log("already closed");
            }

            getLogger().atTrace().log("notifyAll()");
            // Runs on both branches and wakes every thread waiting on this instance, whether or
            // not this call did the closing.
            notifyAll();
        }
    }

    /**
     * Getter for {@link #insState}.
     *
     * @return the current insState
     */
    @VisibleForTesting
    final int getState() {
        return insState;
    }

    /**
     * Setter for {@link #insState}.
     *
     * @param value the intended insState
     */
    final void setState(final int value) {
        // The old state is read outside the lock and only for the log line. The assignment and
        // notifyAll run under the monitor, so a waiter woken here sees the new value.
        getLogger().atInfo().log("change state from {} to {}", state2String(getState()), state2String(value));

        synchronized (this) {
            insState = value;
            notifyAll();
        }
    }

    /**
     * Maps a state to a readable name for logging. Unknown values keep their number, e.g. 0
     * becomes State_Unknown_0.
     */
    private static String state2String(final int state) {
        final String s;
        switch (state) {
            case STATE_NO_SICCT_TLS -> s = "State_NoSicctTls";
            case STATE_INVALID_CLIENT -> s = "State_InvalidClient";
            case STATE_CLIENT_WITHOUT_PAIRING -> s = "State_ClientWithoutPairing";
            case STATE_CLIENT_WITH_PAIRING -> s = "State_ClientWithPairing";
            default -> s = "State_Unknown_" + state;
        }
        return s;
    }

    final Logger getLogger() {
        return insLogger;
    }

    final TinTemPeer getClient() {
        return insClient;
    }

    final TinTemPeer getServer() {
        return insServer;
    }

    @VisibleForTesting
    final Thread getAlertshakeClient2Server() {
        return insAlertshakeClient2Server;
    }

    @VisibleForTesting
    final Thread getAlertshakeServer2Client() {
        return insAlertshakeServer2Client;
    }

    /**
     * @return true if the Conny is active
     */
    public final boolean isActive() {
        // Reads the volatile flag, so a relay sees the change made by close without taking the
        // monitor.
        return insIsActive;
    }

    /**
     * Empty and final, so no subclass can add finalization to a Conny.
     */
    @Deprecated(forRemoval = true)
    @SuppressWarnings({"java:S1113", "java:S1175"})
    @Override
    protected final void finalize() {

        /* NOP */
    }
}
