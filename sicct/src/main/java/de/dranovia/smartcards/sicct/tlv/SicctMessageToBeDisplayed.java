package de.dranovia.smartcards.sicct.tlv;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.tlv.ConstructedBerTlv;
import de.dranovia.smartcards.tlv.DerOctetString;
import de.dranovia.smartcards.tlv.PrimitiveBerTlv;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Defines a text message and its respective character set coding.
 */
public final class SicctMessageToBeDisplayed {
    /** The tag of this message; its value is {@value #TAG}, i.e. {@code A0} in hexadecimal notation. */
    public static final int TAG = 0xA0;

    /**
     * The tag of the field that defines the character set; its value is {@value #TAG_CS_DO}, i.e. {@code 85} in hexadecimal notation.
     */
    @VisibleForTesting
    static final int TAG_CS_DO = 0x85;

    /**
     * Caches the TLV resulting of encoding.
     */
    @Nullable
    private volatile ConstructedBerTlv insEncoded;

    /** The character set that has been used to build a text. */
    private final EafiCharacterSet insCharacterSet;

    /** The decoded eafi text. */
    private final String insText;

    /**
     * Create an object of {@link SicctMessageToBeDisplayed} from a character set and a text.
     *
     * @param characterSet the character set that is used to code the octets {@code text}
     * @param text the text
     */
    public SicctMessageToBeDisplayed(final EafiCharacterSet characterSet, final String text) {
        super();

        insCharacterSet = characterSet;
        // The text is encoded and decoded once so that insText holds what will actually be sent;
        // with UTF-8 a lone surrogate becomes "?".
        insText = characterSet.octets2Text(characterSet.text2Octets(text));
    } // SicctMessageToBeDisplayed()

    /**
     * Create an object of {@link SicctMessageToBeDisplayed} from a TLV.
     *
     * @param smtbd an object of {@link ConstructedBerTlv} suitable for building an object of {@link SicctMessageToBeDisplayed}
     * @throws IllegalArgumentException if {@code smtbd} has not tag {@value #TAG}
     * @throws NoSuchElementException may occur if the character set is not supported
     */
    public SicctMessageToBeDisplayed(final ConstructedBerTlv smtbd) {
        super();

        // check prerequisite
        if (TAG != smtbd.getTag()) {
            throw new IllegalArgumentException("wrong tag: '" + smtbd.getTagField() + "'");
        }

        // set fields
        insCharacterSet = EafiCharacterSet.getInstance(smtbd.getPrimitive(TAG_CS_DO).orElseThrow());
        // The text comes from the octet string inside smtbd, and the character set chosen above
        // decodes it.
        insText = insCharacterSet.octets2Text(smtbd.getOctetString().getDecoded());
    } // SicctMessageToBeDisplayed()

    /**
     * Returns a TLV of this message.
     *
     * @return an object of {@link ConstructedBerTlv}
     */
    public ConstructedBerTlv toTlv() {
        // This is a lazy cache with no lock: two threads may each build a TLV, but both are equal,
        // and the volatile write publishes a complete object.
        ConstructedBerTlv result = insEncoded;
        if (null == result) {
            final EafiCharacterSet characterSet = getCharacterSet();
            // The character set TLV comes before the octet string in the children, the same layout
            // the TLV constructor reads.
            result = (ConstructedBerTlv) BerTlv.getInstance(TAG, List.of( //
                    characterSet.toTlv(), //
                    new DerOctetString(characterSet.text2Octets(getText())) //
            ));
            insEncoded = result;
        }

        return result;
    } // toTlv()

    /**
     * Returns the character set used to decode octets into a text.
     *
     * @return the basic character set used
     */
    public EafiCharacterSet getCharacterSet() {
        return insCharacterSet;
    } // getCharacterSet()

    /**
     * Returns the text string decoded according to {@link #getCharacterSet()}.
     *
     * @return the text
     */
    public String getText() {
        return insText;
    } // getText()

    /**
     * Decides which character sets are supported.
     */
    public enum EafiCharacterSet {
        //@formatter:off
        UTF8(0x20){
            @Override
            public String octets2Text(final byte[] octets) {
                return new String(octets, StandardCharsets.UTF_8);
            }

            @Override
            public byte[] text2Octets(final String text) {
                return text.getBytes(StandardCharsets.UTF_8);
            }
        },
        //@formatter:on

        ;

        /** Stores the code of the character set. */
        private final int insCode;

        /**
         * Create an instance of {@link EafiCharacterSet}.
         *
         * @param code the code of the character set
         */
        EafiCharacterSet(final int code) {
            insCode = code;
        } // EafiCharacterSet()

        /**
         * Converts an octet string depending to the enumeration constant into a Java string whose length may differ.
         *
         * <p>
         * If this does not work, a runtime exception may be thrown.
         *
         * @param octets the octet string to be converted, may have zero length
         * @return a non-null string
         */
        public abstract String octets2Text(byte[] octets);

        /**
         * Converts a Java string into an octet string depending to the enumeration constant.
         *
         * <p>
         * If this does not work, a runtime exception may be thrown.
         *
         * @param text the string to be converted, may have zero length
         * @return an octet string
         * @throws NullPointerException if {@code text} is {@code null}
         */
        public abstract byte[] text2Octets(String text);

        /**
         * Returns an instance of {@link EafiCharacterSet}.
         *
         * @param code the code to get the necessary instance for
         * @return an instance of {@link EafiCharacterSet}
         * @throws NoSuchElementException if that instance is not supported
         */
        public static EafiCharacterSet getInstance(final int code) {
            // Codes are compared against every constant; an unknown code ends in
            // NoSuchElementException from orElseThrow.
            return Arrays.stream(EafiCharacterSet.values()).filter(i -> code == i.getCode()).findFirst().orElseThrow();
        } // getInstance()

        /**
         * Returns an instance of {@link EafiCharacterSet}. Correspondence is checked by matching tags and codes.
         *
         * @param tlv the tlv to get the necessary instance for
         * @return an instance of {@link EafiCharacterSet}
         * @throws IllegalArgumentException if {@code tlv} has not tag {@value SicctMessageToBeDisplayed#TAG_CS_DO}
         * @throws NoSuchElementException if that instance is not supported
         */
        @VisibleForTesting
        static EafiCharacterSet getInstance(final PrimitiveBerTlv tlv) {
            if (TAG_CS_DO != tlv.getTag()) {
                throw new IllegalArgumentException("wrong tag, expecting '85'");
            }

            try {
                // The value is read as signed, so octet 0x20 gives 32, but 0xA0 gives -96 and
                // matches no constant; more than four octets overflow an int and are reported as
                // NoSuchElementException.
                final int code = new BigInteger(tlv.getValueField()).intValueExact();
                return getInstance(code);
            } catch (final ArithmeticException e) {
                throw new NoSuchElementException(e);
            }
        } // getInstance()

        /**
         * Returns the TLV used for character set identification resulting from {@link #insCode}.
         *
         * @return a tlv of length 1
         */
        public PrimitiveBerTlv toTlv() {
            // Only the low 8 bits of the code are written, giving a value field of exactly one
            // octet.
            return (PrimitiveBerTlv) BerTlv.getInstance(TAG_CS_DO, new byte[] { (byte) insCode });
        } // toTlv()

        /**
         * Returns the code of this character set.
         *
         * @return the code of this character set
         */
        public int getCode() {
            return insCode;
        } // getCode()
    } // enum EafiCharacterSet
} // class SicctMessageToBeDisplayed
