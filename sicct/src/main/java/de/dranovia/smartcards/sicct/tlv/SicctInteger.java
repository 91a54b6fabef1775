package de.dranovia.smartcards.sicct.tlv;

import de.dranovia.smartcards.tlv.DerOctetString;
import de.dranovia.smartcards.tlv.PrimitiveSpecific;
import de.dranovia.smartcards.utils.AfiBigInteger;

import java.math.BigInteger;

/**
 * The SICCT integer object is an octet string.
 *
 * <p>
 * I.e. the SICCT integer object only allows for a numeric range between 0 and 0xFFFF, although the octet string could be even greater.
 */
public final class SicctInteger extends PrimitiveSpecific<Integer> {
    /** SICCT infimum, i.e. lowest allowed numerical value; its value is <em>zero</em>. */
    public static final int INFIMUM = 0;

    /** SICCT supremum, i.e. highest allowed numerical value; its value is <code>0xFFFF</code>. */
    public static final int SUPREMUM = 0xFFFF;

    /** Caches results of decoding. */
    final private int insDecoded;

    /**
     * Create an object of {@link SicctInteger} holding the given argument as long as it fits into a sicct integer object.
     *
     * @param number a non-negative value less than {@code 65536}
     * @throws IllegalArgumentException if {@code number} is negative or greater than {@code 65535}
     */
    public SicctInteger(final int number) {
        // The octets are built before the range check, because super() must run first; for a bad
        // number the check still throws before the object can be used.
        super(4L, AfiBigInteger.i2os(BigInteger.valueOf(number)));

        if ((number < INFIMUM) || (SUPREMUM < number)) {
            throw new IllegalArgumentException("number out of range [0, 65535]: " + number);
        }
        insDecoded = number;
    } // SicctInteger()

    /**
     * Create an object of {@link SicctInteger} encapsulating the given TLV.
     *
     * @param sicctInteger a tag-length-value object
     */
    public SicctInteger(final DerOctetString sicctInteger) {
        super(sicctInteger.getTag(), sicctInteger.getValueField());

        // The value field is unsigned and may be longer than two octets; leading zero octets do
        // not count against the range.
        final BigInteger number = new BigInteger(1, sicctInteger.getValueField());
        // An oversized value does not throw; it is clamped to 65535 and reported in the findings,
        // so getComment() is the only sign of the overflow.
        if (BigInteger.valueOf(SUPREMUM).compareTo(number) < 0) {
            insDecoded = SUPREMUM;
            insFindings.add("number out of range: " + number);
        } else {
            // This fits in an int because the number is at most 65535 here.
            insDecoded = number.intValue();
        }
    } // SicctInteger()

    /**
     * Returns the findings collected while decoding.
     *
     * @return the findings
     */
    public String getComment() {
        return getFindings();
    } // getComment()

    @Override
    public Integer getDecoded() {
        return insDecoded;
    } // getDecoded()
} // class SicctInteger
