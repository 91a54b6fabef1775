package de.dranovia.smartcards.net.sicct;

import de.dranovia.smartcards.pcsc.Icc;
import de.dranovia.smartcards.sdcom.apdu.ApduLayer;
import de.dranovia.smartcards.sdcom.apdu.CommandApdu;
import de.dranovia.smartcards.sdcom.apdu.ResponseApdu;
import de.dranovia.smartcards.sdcom.isoiec7816objects.AnswerToReset;
import de.dranovia.smartcards.sicct.SicctMessage;
import de.dranovia.smartcards.sicct.tlv.ApplicationLabel;
import de.dranovia.smartcards.sicct.tlv.WaitingTime;
import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.Hex;

import java.io.IOException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of an APDU layer based on an instance of {@link EhktPeer}.
 */
public final class ApduLayerEhkt implements ApduLayer, AutoCloseable {
    /** Indentation for line output. */
    private static final String INDENTATION = "    ";

    /** The eHealth-Kartenterminal used to provide services. */
    private final EhktPeer insEhkt;

    /** The functional unit to use at {@link #insEhkt}. */
    private final int insFu;

    /** <ul>
     * <li>{@code true}, if channel has successfully been constructed but not
     * yet been closed
     * <li>{@code false}, otherwise
     * </ul>*/
    private volatile boolean insIsOpen;

    /** Logging facility. */
    private final Logger insLogger;

    /** How long (in seconds) EhktPeer waits upon ICC removal for a response. */
    private final int insWaitingTimeRemove;

    /** Per {@link #send(byte[])} calculated runtime of the last call. */
    private volatile double insTime;

    /**
     * @param ehkt the eHealth-Kartenterminal as a {@link EhktPeer}-object
     * @param functionalUnit an integer identifying a Kartenslot
     * @param displayMessage to present
     * @throws IOException if something goes wrong
     */
    public ApduLayerEhkt(EhktPeer ehkt, int functionalUnit, String displayMessage)
            throws IOException {
        // Both waiting times default to 60 seconds.
        this(ehkt, functionalUnit, displayMessage, 60, 60);
    }

    /**
     * @param ehkt the eHealth-Kartenterminal as a {@link EhktPeer}-object
     * @param functionalUnit an integer identifying a Kartenslot
     * @param displayMessage to present
     * @param waitingTimeInsert how long (in seconds) EhktPeer waits upon ICC
     * insertion for a response
     * @param waitingTimeRemove how long (in seconds) EhktPeer waits upon ICC removal
     * for a response
     * @throws IOException if something goes wrong
     */
    public ApduLayerEhkt(EhktPeer ehkt, int functionalUnit, String displayMessage,
            int waitingTimeInsert, int waitingTimeRemove)
            throws IOException {
        insEhkt = ehkt;
        insFu = functionalUnit;

        // limit waitingTime to interval [0, 255]
        int wi = Math.min(Math.max(waitingTimeInsert, WaitingTime.INFIMUM), WaitingTime.SUPREMUM);
        // Values are clamped to fit a single byte, e.g. -5 becomes 0 and 300 becomes 255.
        insWaitingTimeRemove = Math.min(Math.max(waitingTimeRemove, WaitingTime.INFIMUM), WaitingTime.SUPREMUM);

        // The logger name combines the card class, terminal name and functional unit, so each slot
        // logs separately.
        insLogger = LoggerFactory.getLogger(Icc.class.getName() + "." +
            ehkt.getName() + "." +
            functionalUnit);

        insLogger.atInfo().log("SICCT REQUEST ICC slot {}", insFu);
        // Sent to functional unit 0, addressing the terminal itself, with the display label and
        // insertion wait time; the card slot is given in P1.
        ResponseApdu rsp =
            insEhkt.send(SicctMessage.ADDRESS_KT, new CommandApdu(0x80, 0x12, insFu,
                0x09,
                AfiUtils.concatenate(new byte[][] {new ApplicationLabel(displayMessage)
                    .getEncoded(),
                    new WaitingTime(wi).getEncoded()}),
                0x20000));

        // Only trailer 9001 signals that a card was presented and an ATR is returned in the
        // response data.
        if (0x9001 == rsp.getTrailer()) {
            // successful, response carries ATR
            AnswerToReset atr =
                new AnswerToReset(BerTlv.getInstance(rsp.getData()).getValueField());

            insLogger.atDebug().log(
                "ATR:{}",
                atr.explain()
                    .stream()
                    .collect(Collectors.joining(
                        AfiUtils.LINE_SEPARATOR + INDENTATION,
                        AfiUtils.LINE_SEPARATOR + INDENTATION,
                        ""))
            );

            // Both branches send the same command class and instruction; here P2 is 01 without
            // data after success.
            insEhkt.send(SicctMessage.ADDRESS_KT, new CommandApdu(0x80, 0x17, 0x40, 0x01));
        } else {
            // something went wrong, response does not carry an ATR
            String s = String.format("trailer = '%04x'", rsp.getTrailer());

            // On failure P2 is 00 and the display shows the trailer in hex, e.g. "trailer =
            // '6200'", for 60 seconds.
            insEhkt.send(SicctMessage.ADDRESS_KT,
                new CommandApdu(0x80, 0x17, 0x40, 0x00,
                    AfiUtils.concatenate(new byte[][] {new ApplicationLabel(s)
                        .getEncoded(), new WaitingTime(60)
                        .getEncoded()})));
        }

        // Set only after both terminal commands succeed; an exception earlier leaves no open
        // object.
        insIsOpen = true;
    }

    @Override
    public void close() throws IOException {
        if (isOpen()) {
            // Cleared before sending, so a failing send below still leaves the object closed and a
            // second close does nothing.
            insIsOpen = false;
            getLogger().atInfo().log("closing");

            String displayText = String.format("remove ICC from FU=%d", getFu());
            // The removal request shows which slot to empty and uses the clamped removal wait
            // time.
            getEhkt().send(SicctMessage.ADDRESS_KT,
                new CommandApdu(0x80, 0x15, getFu(), 0x0a,
                    AfiUtils.concatenate(new byte[][] {new ApplicationLabel(displayText)
                        .getEncoded(), new WaitingTime(getWaitingTimeRemove())
                        .getEncoded()})));
        } else {
            getLogger().atDebug().log("already closed");
        }
    }

    /**
     * The methods returns the runtime in seconds of the last APDU
     * transmission to the ICC. This includes the overhead introduced
     * by this SDCOM implementation, the client-side SICCT layer as well
     * as the eHealth-Kartenterminal's SICCT-Layer and
     * PC/SC implementation. The last one is unknown for sure.
     *
     * @return how long in seconds the execution of
     *      {@link #send(byte[])} took on last call
     */
    public double getTime() {
        return insTime;
    }

    /**
     * This implementation closes the channel and throws an
     * {@link IllegalStateException} if any non-{@code null}
     * {@link IOException}-object is caught during the call.
     *
     * @param command C-APDU to send to the ICC
     * @return R-APDU received from the ICC
     * @throws IllegalStateException if channel is closed
     */
    @Override
    public byte[] send(byte[] command) {
        if (isOpen()) {
            try {
                getLogger().atTrace().log("cmd: '{}'", Hex.toHexDigits(command));
                long start = System.nanoTime();
                // Each APDU goes to this object's functional unit, unlike the setup commands sent
                // to unit 0.
                ResponseApdu rsp = getEhkt().send(getFu(), new CommandApdu(command));
                // Nanoseconds to seconds, e.g. 1 500 000 000 ns gives 1.5 s; includes the whole
                // terminal round trip.
                double runTime = 1e-9 * (System.nanoTime() - start);
                insTime = runTime;
                byte[] result = rsp.getBytes();
                getLogger().atTrace().log("rsp: {},  '{}'",
                    String.format("time=%7.3f s", runTime),
                    Hex.toHexDigits(result));
                return result;
            } catch (IOException e) {
                getLogger().atWarn().log("UNEXPECTED", e);
                // A transport failure closes the channel, so every later send fails with
                // IllegalStateException.
                try {
                    close();
                } catch (IOException e1) {
                    // just ignore exception thrown by close
                    getLogger().atWarn().log("UNEXPECTED", e1);
                }
            }
        }
        // Reached both when already closed and after an IOException, so callers see one exception
        // type.
        throw new IllegalStateException("channel closed");
    }

    /**
     * This implementation effectively constructs a new {@link ResponseApdu}
     * from transmitting {@code apdu} as an array of bytes
     * by invoking {@link #send(byte[])} and logs {@code apdu} and
     * the received {@link ResponseApdu}-object at debug level.
     *
     * @param apdu the C-APDU
     * @return the R-APDU
     */
    @Override
    public ResponseApdu send(CommandApdu apdu) {
        getLogger().atDebug().log("cmd: {}", apdu.toString());
        // Delegates to the byte-array send, so timing and error handling apply here as well.
        ResponseApdu result = new ResponseApdu(send(apdu.getBytes()));
        getLogger().atDebug().log("rsp: {}", result.toString());
        return result;
    }

    /**
     * Accessor.
     *
     * @return instance of logging facility
     */
    private Logger getLogger() {
        return insLogger;
    }

    /**
     * Accessor.
     *
     * @return EhktPeer utilized by this object
     */
    private EhktPeer getEhkt() {
        return insEhkt;
    }

    /**
     * Accessor.
     *
     * @return the Functional Unit which is assigned to this object
     */
    private int getFu() {
        return insFu;
    }

    /**
     * Accessor.
     *
     * @return how long (in seconds) the EhktPeer waits upon ICC removal for a response
     */
    private int getWaitingTimeRemove() {
        return insWaitingTimeRemove;
    }

    /**
     * The method return {@code true} if object is constructed but not yet closed.
     *
     * @return <ul>
     * <li>{@code true}, if channel has successfully been constructed but not
     * yet been closed
     * <li>{@code false}, otherwise
     * </ul>
     */
    public boolean isOpen() {
        return insIsOpen;
    }
}
