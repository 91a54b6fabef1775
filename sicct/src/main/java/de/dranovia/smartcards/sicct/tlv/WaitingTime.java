package de.dranovia.smartcards.sicct.tlv;

import de.dranovia.smartcards.tlv.PrimitiveSpecific;

/**
 * Waiting time with a value in range [0, 255].
 */
public final class WaitingTime extends PrimitiveSpecific<Integer> {
    /** Infimum of the allowed waiting time, i.e. zero. */
    public static final int INFIMUM = 0;

    /** Supremum of the allowed waiting time, i.e. {@value #SUPREMUM}. */
    public static final int SUPREMUM = 0xFF;

    /** Caches results of decoding. */
    final private int insDecoded;

    /**
     * Create an object of {@link WaitingTime} by taking over the given {@code waitingTime}.
     *
     * @param waitingTime a non-negative value less than 256
     * @throws IllegalArgumentException if {@code waitingTime} is negative or greater than 255
     */
    public WaitingTime(final int waitingTime) {
        // The tag 0x80 and one octet go to super() before the range check; a value such as 256
        // would encode as 0x00, but the check throws before the object can be used.
        super(0x80, new byte[] { (byte) waitingTime });

        if ((waitingTime < INFIMUM) || (SUPREMUM < waitingTime)) {
            throw new IllegalArgumentException("waitingTime out of range [0, 255]: " + waitingTime);
        }
        insDecoded = waitingTime;
    } // WaitingTime()

    @Override
    public Integer getDecoded() {
        return insDecoded;
    } // getDecoded()
} // class WaitingTime
