package de.dranovia.smartcards.net.sicct;

import de.dranovia.smartcards.net.idp.MyIdentity;
import de.dranovia.smartcards.net.tcp.Peer;
import de.dranovia.smartcards.net.tcp.Peer2;
import de.dranovia.smartcards.net.tls.TlsRecordLayer;
import de.dranovia.smartcards.net.tls.TrlClient;
import de.dranovia.smartcards.sicct.SicctMessage;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Peer for the "{@code C.A}".
 *
 * Properly initialized objects of this class can send and
 * receive SICCT messages.
 */
public final class ClientA implements AutoCloseable {
    /** {@code true} designates a usable object, {@code false} otherwise. */
    private volatile boolean insIsActive;

    /** The logging facility. */
    private final Logger insLogger;

    /** The {@link de.dranovia.smartcards.net.tcp.Peer} object used by this class. */
    private final Peer insPeer;

    /** The SICCT peer on top of {@link #insTlsRecordLayer}. */
    private final SicctPeer insSicctPeer;

    /** The TLS-Record-Layer on top of {@link #insPeer}. */
    private final TlsRecordLayer insTlsRecordLayer;

    /**
     * Constructor.
     *
     * @param name for logger and peer
     * @param identity the identity used by the client (C.A)
     * @param srvrAddr address of SICCT-Server
     * @throws IOException if something goes wrong
     */
    public ClientA(String name, MyIdentity identity, InetSocketAddress srvrAddr)
            throws IOException {
        // Marked active before the layers are built; if a constructor throws, no object exists to
        // close, so the TCP peer already opened is closed here.
        insIsActive = true;
        insLogger = LoggerFactory.getLogger(ClientA.class + "." + name);
        insPeer = new Peer2(name, srvrAddr);
        // Layers are stacked bottom-up: TCP peer, then TLS record layer over it, then the SICCT
        // peer on top.
        try {
            insTlsRecordLayer = new TrlClient(name, insPeer, identity);
            insSicctPeer = new SicctPeer(name, insTlsRecordLayer);
        } catch (IOException | RuntimeException e) {
            insPeer.close();
            throw e;
        }
    }

    /**
     * Implementation of {@link AutoCloseable}. First, the SICCT peer
     * will be closed, then the TLS-Record-Layer and finally the TCP peer.
     *
     * @throws IOException if something goes wrong
     */
    @Override
    public void close() throws IOException {
        // The lock makes the check and the flag update one step, so two concurrent calls cannot
        // both close the layers.
        synchronized (this) {
            if (isActive()) {
                getLogger().atTrace().log("close(): closing");
                // Cleared before closing the layers, so an exception from any layer still leaves
                // the object inactive and later close calls do nothing.
                insIsActive = false;

                getLogger().atTrace().log("close(): close SicctPeer");
                // Closed top-down, the reverse of construction, so each layer shuts down while the
                // one beneath is still open.
                getSicctPeer().close();
                getLogger().atTrace().log("close(): SicctPeer closed");

                getLogger().atTrace().log("close(): close TLS-Record-Layer");
                try {
                    getTlsRecordLayer().close();
                    getLogger().atTrace().log("close(): TLS-Record-Layer closed");
                } finally {
                    // The TCP peer is closed even if closing the TLS-Record-Layer fails.
                    getLogger().atTrace().log("close(): close peer");
                    getPeer().close();
                    getLogger().atTrace().log("close(): peer closed");
                }

                getLogger().atTrace().log("close(): closed");
            } else {
                // already closed
                getLogger().atWarn().log("close(): already closed");
            }
        }
    }

    /**
     * Receives incoming message.
     *
     * @return an incoming message, or {@code null} in case of failure
     */
    @Nullable
    public SicctMessage receive() {
        // No active check here; after close the call goes straight to the closed SICCT peer.
        return getSicctPeer().receive();
    }

    /**
     * Sends a message as-is.
     *
     * @param msg to send
     * @throws IOException if sending this message failed.
     */
    public void send(SicctMessage msg) throws IOException {
        getSicctPeer().send(msg);
    }

    /**
     * Accessor.
     *
     * @return logging facility
     */
    private Logger getLogger() {
        return insLogger;
    }

    /**
     * Accessor.
     *
     * @return peer a.k.a. TCP peer
     */
    private Peer getPeer() {
        return insPeer;
    }

    /**
     * Accessor.
     *
     * @return peer for eHealth-Kartenterminal and the "{@code C.A}"
     */
    private SicctPeer getSicctPeer() {
        return insSicctPeer;
    }

    /**
     * Accessor.
     *
     * @return TLS-Record-Layer transmitting and receiving TLS-Messages
     */
    private TlsRecordLayer getTlsRecordLayer() {
        return insTlsRecordLayer;
    }

    /**
     * Accessor.
     *
     * @return {@code true} if all peers are in an operational state
     */
    private boolean isActive() {
        return insIsActive;
    }
}
