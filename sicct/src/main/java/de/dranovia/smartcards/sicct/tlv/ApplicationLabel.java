package de.dranovia.smartcards.sicct.tlv;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.tlv.PrimitiveSpecific;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Representation of tag '50' (application label), called <I>tag field AL</I> in {@cite ISO7816-4}/<I>Table 1
 * -- Coding of ISO/IEC 7816 tag fields</I> and <I>[a1] application label</I> in {@cite EMV-1}/<I>Annex A --
 * Terminology and Definitions</I>:
 *
 * <blockquote>
 *     Indicates the mnemonic associated with the AID according to ISO/IEC 7816- 5.
 *     It is recommended that applications intended to be supported in multiple countries use issuer code
 *     table index 1 (ISO/IEC 8859-1) for displayable characters.
 * </blockquote>
 *
 * in particular:
 * <ul>
 *    <li>ISO/IEC 7816-5 (system of application identifiers) acknowledged;</li>
 *    <li>character set ISO/IEC 8859-1 assumed.</li>
 * </ul>
 *
 * Therefore a subset of ISO/IEC 8859-1 is introduced according to Table 1:
 *
 * <p><CENTER><B>Table 1: Character mapping</B></CENTER>
 * <CENTER>
 * <TABLE SUMMARY="mapping of ISO/IEC 2011 characters into ISO/IEC 8859-1">
 *     <CAPTION id="LABELT"> </CAPTION>
 *     <TR> <TD ALIGN="center"><B>ISO/IEC 2011</B></TD>                          <TD ALIGN="center"><B>ISO/IEC:8859-1</B></TD></TR>
 *     <TR> <TD ALIGN="center">U&#43;0061 - U&#43;007A</TD>                      <TD ALIGN="center">U&#43;0061 - U&#43;007A</TD></TR>
 *     <TR> <TD ALIGN="center">U&#43;0041 - U&#43;005A</TD>                      <TD ALIGN="center">U&#43;0041 - U&#43;005A</TD></TR>
 *     <TR> <TD ALIGN="center">U&#43;0030 - U&#43;0039</TD>                      <TD ALIGN="center">U&#43;0030 - U&#43;0039</TD></TR>
 *     <TR> <TD ALIGN="center">U&#43;0020, U&#43;002B, U&#43;002C,...</TD>       <TD ALIGN="center">U&#43;0020, U&#43;002B, U&#43;002C,...</TD></TR>
 *     <TR> <TD ALIGN="center">U&#43;00C4,U&#43;00D6,U&#43;00DC, U&#43;00DF</TD> <TD ALIGN="center">U&#43;005B,U&#43;005C,U&#43;005D, U&#43;007E</TD></TR>
 *     <TR> <TD ALIGN="center">U&#43;00E4,U&#43;00F6,U&#43;00FC</TD>              <TD ALIGN="center">U&#43;007B,U&#43;007C,U&#43;007D</TD></TR>
 *     <TR> <TD ALIGN="center">U&#43;0007, U&#43;000A, U&#43;000B, U&#43;000D, U&#43;000F</TD> <TD ALIGN="center">U&#43;0007, U&#43;000A, U&#43;000B, U&#43;000D, U&#43;000F</TD></TR></TABLE></CENTER>
 *
 */
public final class ApplicationLabel
extends PrimitiveSpecific<String>{

/**
 * Application label TAG, named <I>tag field AL</I> in Table 1 from {@cite ISO7816-4}.
 */
public static final int TAG=0x50;


/**
 * Mapping of ISO/IEC 2011 characters (code points) to ISO/IEC 8859-1 octets, see {@link ApplicationLabel}.
 */
@VisibleForTesting
static final Map<Integer,Byte>CODEPOINT_OCTET=getCodepointOctet();


/**
 * Mapping of ISO/IEC 8859-1 octets to ISO/IEC 2011 characters (code points), see {@link ApplicationLabel}, the
 * inverse of {@link ApplicationLabel#CODEPOINT_OCTET}.
 */
@VisibleForTesting
static final Map<Byte,Integer>OCTET_CODEPOINT=CODEPOINT_OCTET
  .entrySet()
  .stream()
  .collect(Collectors.toMap(Map.Entry::getValue,Map.Entry::getKey));



/**
 * Cached decoding.
 */
private final String insDecoded;


/**
 * Constructs the application label according to Table 1: Character mapping from the {@code String s}.
 * <p>All characters without representation in Table 1 are mapped to U&#43;0020 (space).
 *
 * @param s  decoded application label.
 */
public ApplicationLabel(final String s){
  // The value field holds the mapped octets, so every code point absent from the table is already
  // stored as 0x20 and cannot be recovered later.
  super(TAG,text2octets(s));
  // Decoding the mapped octets rather than keeping s makes getDecoded return the normalised text,
  // e.g. "Café" decodes to "Caf " because 'é' has no entry.
  insDecoded=octets2text(text2octets(s));
}

/**
 * @inheritDoc
 */
@SuppressWarnings("synthetic-access")
@Override
public String getDecoded(){
  return insDecoded;
}


/**
 * Converts the ISO/IEC 8859-1 bytes to ISO/IEC 2011 character.
 *
 * @param octet  array of bytes, may be empty, never {@code null}.
 * @return characters, octets without mapping in Table 1 are skipped, may be empty, never {@code null}.
 */
@VisibleForTesting
static String octets2text(final byte[]octet){
  // Capacity equals the octet count because each octet yields at most one char; unmapped octets
  // make the result shorter.
  final var result=new StringBuilder(octet.length);
  for(final byte o:octet){
    if(OCTET_CODEPOINT.containsKey(o)){
      // Every mapped code point is below 0x100, so the narrowing cast to char loses nothing.
      result.append((char)(OCTET_CODEPOINT.get(o).intValue()));
    }
  }

  return result.toString();
}


/**
 * Converts the ISO/IEC 2011 characters to ISO/IEC 8859-1 octets.
 *
 * @param s  characters, may be empty, never {@code null}.
 * @return array of octets, one per code point, never {@code null}.
 */
@VisibleForTesting
static byte[]text2octets(final String s){
  // Code points rather than chars are used, so a surrogate pair becomes one 0x20 octet instead of
  // two.
  final var codepoint=s
    .codePoints()
    .map(i -> CODEPOINT_OCTET.getOrDefault(Integer.valueOf(i),Byte.valueOf((byte)(0x20)))
            .byteValue())
    .toArray();

  final var result=new byte[codepoint.length];
  // The loop runs from the last index down to zero; the order has no effect because each slot is
  // written independently.
  for(int ix=result.length;ix-->0;){
    result[ix]=(byte)(codepoint[ix]);
  }

  return result;
} // text2octets()


/**
 * Builds the mapping according to Table 1.
 */
private static Map<Integer,Byte>getCodepointOctet(){
  // Each code point is put once and all octets differ, which keeps OCTET_CODEPOINT inverse; a
  // duplicate octet would make Collectors.toMap throw during class initialisation.
  final var result=new ConcurrentHashMap<Integer,Byte>();

  IntStream
    .range(0x61,0x7b) // '[a,z]'
    .forEachOrdered(i -> result.put(Integer.valueOf(i),(byte)i));
  IntStream
    .range(0x41,0x5b) // '[A,Z]'
    .forEachOrdered(i -> result.put(Integer.valueOf(i),(byte)i));
  IntStream
    .range(0x30,0x3a) // '[0,9]'
    .forEachOrdered(i -> result.put(Integer.valueOf(i),(byte)i));

  result.put(Integer.valueOf(0x20),Byte.valueOf((byte)(0x20)));
  result.put(Integer.valueOf(0x2b),Byte.valueOf((byte)(0x2b))); // '+'
  result.put(Integer.valueOf(0x2c),Byte.valueOf((byte)(0x2c))); // ','
  result.put(Integer.valueOf(0x2d),Byte.valueOf((byte)(0x2d))); // '-'
  result.put(Integer.valueOf(0x2e),Byte.valueOf((byte)(0x2e))); // '.'
  result.put(Integer.valueOf(0x3a),Byte.valueOf((byte)(0x3a))); // ':'
  result.put(Integer.valueOf(0x3d),Byte.valueOf((byte)(0x3d))); // '='
  result.put(Integer.valueOf(0x3f),Byte.valueOf((byte)(0x3f))); // '?'

  // The umlauts and sharp s reuse the octets 0x5b to 0x5d and 0x7b to 0x7e, so those ASCII
  // brackets, braces, bar, backslash and tilde are never encodable themselves.
  result.put(Integer.valueOf(0xc4),Byte.valueOf((byte)(0x5b)));  // 'Ä'
  result.put(Integer.valueOf(0xd6),Byte.valueOf((byte)(0x5c)));  // 'Ö'
  result.put(Integer.valueOf(0xdc),Byte.valueOf((byte)(0x5d)));  // 'Ü'
  result.put(Integer.valueOf(0xe4),Byte.valueOf((byte)(0x7b)));  // 'ä'
  result.put(Integer.valueOf(0xf6),Byte.valueOf((byte)(0x7c)));  // 'ö'
  result.put(Integer.valueOf(0xfc),Byte.valueOf((byte)(0x7d)));  // 'ü'
  result.put(Integer.valueOf(0xdf),Byte.valueOf((byte)(0x7e)));  // 'ß'

  result.put(Integer.valueOf(0x7),Byte.valueOf((byte)(0x7))); // BELL
  result.put(Integer.valueOf(0xd),Byte.valueOf((byte)(0xd))); // CR
  result.put(Integer.valueOf(0xa),Byte.valueOf((byte)(0xa))); // LF
  result.put(Integer.valueOf(0xb),Byte.valueOf((byte)(0xb))); // VT
  result.put(Integer.valueOf(0xf),Byte.valueOf((byte)(0xf))); // SI

  // The wrapper keeps callers from altering the table after OCTET_CODEPOINT was derived from it.
  return Collections.unmodifiableMap(result);
} // getCodepointOctet()


} // class ApplicationLabel
