/*
 * Adds two more threads to the alertshake relays of Conny; they copy raw octets between the peers'
 * data streams, one per direction. Each reads up to BUFFER_SIZE (16384) octets from one peer's
 * DataInputStream and sends exactly the octets read to the other peer. A relay stops at end of
 * stream, on any exception, or when it finds the instance inactive before its next read. It then
 * closes the instance if it is still active, which also stops the alertshake relays.
 */
package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import java.io.DataInputStream;
import java.util.Arrays;

/**
 * Conny with handling octet stream.
 *
 */
@SuppressWarnings("java:S1200")
public final class ConnyOctetString
        extends Conny {

    /**
     * Buffer size to use.
     */
    @VisibleForTesting
    static final int BUFFER_SIZE = 0x4000;

    /**
     * OctetStream Client -> Server.
     */
    private final Thread insOctetStringClient2Server = new Thread(() -> {
        final String name = "Thread OS Client -> Server:";

        getLogger().atTrace().log("{} begin", name);

        final byte[] buffer = new byte[BUFFER_SIZE];

        final DataInputStream dis = getClient().getDataInputStream();

        try {
            // isActive is checked only between reads. Close does not interrupt this thread, so a
            // blocked read ends only when data arrives, the stream ends or the read fails.
            while (isActive()) {
                getLogger().atTrace().log("{} wait for message", name);

                // read may return fewer octets than requested, e.g. 100 into the 16384-octet
                // buffer. A zero length still passes the check below and sends an empty array.
                final int length = dis.read(buffer, 0, buffer.length);

                if (0 <= length) {
                    // Copying gives send an array of exactly length octets, separate from the
                    // buffer that the next read overwrites.
                    final byte[] octets = Arrays.copyOfRange(buffer, 0, length);
                    getLogger().atDebug().log("{} transfer {} octet", name, octets.length);

                    getServer().send(octets);
                } else {
                    getLogger().atDebug().log("{} End-Of-File", name);
                    // A result of -1 means end of stream, and only this direction's relay stops
                    // here.
                    break;
                }

            }
        } catch (final Exception e) { // Defensive Programming
            getLogger().atError().log("UNEXPECTED", e);
        }

        getLogger().atTrace().log("{} going down", name);
        // Skipped once close has run, so a relay that ends after shutdown does not trigger a
        // second close.
        if (isActive()) {
            close();
        }

        getLogger().atTrace().log("{} end", name);
    });

    /**
     * OctetStream Server -> Client.
     */
    private final Thread insOctetStringServer2Client = new Thread(() -> {
        final String name = "Thread OS Server -> Client:";

        getLogger().atTrace().log("{} begin", name);

        final byte[] buffer = new byte[BUFFER_SIZE];

        final DataInputStream dis = getServer().getDataInputStream();

        try {
            while (isActive()) {
                getLogger().atTrace().log("{} wait for message", name);

                final int length = dis.read(buffer, 0, buffer.length);

                if (0 <= length) {
                    final byte[] octets = Arrays.copyOfRange(buffer, 0, length);
                    getLogger().atDebug().log("{} transfer {} octet", name, octets.length);

                    // Mirrors the client-to-server relay with the peers swapped.
                    getClient().send(octets);
                } else {
                    getLogger().atDebug().log("{} End-Of-File", name);
                    break;
                }
            }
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
    public ConnyOctetString(final TinTemPeer client, final TinTemPeer server) {
        // Field initializers run only after super returns, so these threads exist only now, when
        // the alertshake relays are already running.
        super(client, server);

        getOctetStringClient2Server().start();
        getOctetStringServer2Client().start();
    }

    private Thread getOctetStringClient2Server() {
        return insOctetStringClient2Server;
    }

    private Thread getOctetStringServer2Client() {
        return insOctetStringServer2Client;
    }

}
