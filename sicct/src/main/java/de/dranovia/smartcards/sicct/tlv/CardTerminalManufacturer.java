/*
 * Decodes the value field of a card terminal manufacturer DO (tag 0x46) into an insertion-ordered
 * map of named strings, built once in the constructor and returned unchanged by getDecoded. The
 * value has a fixed ASCII layout: a 2-octet country code, a 3-octet acronym, then the CTT and CTSV
 * versions of 5 octets each. Any octets after position 15 may hold one nested TLV with tag 0xd7,
 * whose fixed-width fields add the DD.* entries.
 */
package de.dranovia.smartcards.sicct.tlv;

import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.tlv.PrimitiveBerTlv;
import de.dranovia.smartcards.tlv.PrimitiveSpecific;
import de.dranovia.smartcards.utils.Hex;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Representation of <I>card terminal manufacturer, CTM</I>.
 */
public final class CardTerminalManufacturer
extends PrimitiveSpecific<Map<String,String>>{


public static final int TAG_CTM_DO=0x46;

public static final int TAG_DISCRETIONARY_DATA=0xd7;


/**
 * Cached decoding.
 */
private final Map<String,String>insDecoded;


/**
 * @param primitiveTlv  primitive tag length value.
 */
public CardTerminalManufacturer(final PrimitiveBerTlv primitiveTlv){
  // Java requires the super call first, so a wrong tag is rejected only after the superclass has
  // been built.
  super(primitiveTlv.getTag(),primitiveTlv.getValueField());
  if(TAG_CTM_DO!=primitiveTlv.getTag()){
    throw new IllegalArgumentException("wrong tag");
  }

  final String format2="%d.%d";
  final String format3="%d.%d.%d";
  final byte[]ctmValue=primitiveTlv.getValueField();
  final Charset ascii=StandardCharsets.US_ASCII;

  final var map=new LinkedHashMap<String,String>();

  map.put("CountryCode",new String(ctmValue,0,2,ascii));
  map.put("ManufacturerAcronym",new String(ctmValue,2,3,ascii));

  // This parsing is outside the try block, so a value shorter than 15 octets or non-digit text
  // throws out of the constructor.
  int major=Integer.parseInt(new String(ctmValue,5,2,ascii));
  int minor=Integer.parseInt(new String(ctmValue,7,2,ascii));
  // A blank release octet gives a two-part version, e.g. "0102 " gives "1.2", while "01023" gives
  // "1.2.3".
  String release=new String(ctmValue,9,1,ascii).trim();
  if(release.isEmpty()){
    map.put("CTT",String.format(format2,Integer.valueOf(major),Integer.valueOf(minor)));
  }else{
    map.put("CTT",String.format(
      format3,
      Integer.valueOf(major),
      Integer.valueOf(minor),
      Integer.valueOf(Integer.parseInt(release))));
  }

  major=Integer.parseInt(new String(ctmValue,10,2,ascii));
  minor=Integer.parseInt(new String(ctmValue,12,2,ascii));
  release=new String(ctmValue,14,1,ascii).trim();
  if(release.isEmpty()){
    map.put("CTSV",String.format(format2,Integer.valueOf(major),Integer.valueOf(minor)));
  }else{
    map.put("CTSV",String.format(
      format3,
      Integer.valueOf(major),
      Integer.valueOf(minor),
      Integer.valueOf(Integer.parseInt(release))));
  }

  // If parsing fails partway, the DD.* entries already put stay in the map. A
  // NumberFormatException is an IllegalArgumentException, so it is caught here as well.
  try{
    // The octets from 15 on must form exactly one TLV; any tag other than 0xd7 adds no DD.*
    // entries.
    final var discretionaryDataDo=BerTlv.getInstance(Arrays.copyOfRange(ctmValue,15,ctmValue.length));
    if(TAG_DISCRETIONARY_DATA==discretionaryDataDo.getTag()){
      final var discretionaryData=discretionaryDataDo.getValueField();

      // The three-digit fields may be space-padded, so they are trimmed before parsing, e.g. " 10"
      // gives 10.
      major=Integer.parseInt(new String(discretionaryData,0,3,ascii).trim());
      minor=Integer.parseInt(new String(discretionaryData,3,3,ascii).trim());
      // The round trip through int drops leading zeros, e.g. "007" becomes "7", which is parsed
      // again for the %d format.
      release=Integer.toString(Integer.parseInt(new String(discretionaryData,6,3,ascii).trim()));
      map.put("DD.VER",String.format(format3,
                                     Integer.valueOf(major),
                                     Integer.valueOf(minor),
                                     Integer.valueOf(release)));

      map.put("DD.PT",new String(discretionaryData,9,2,ascii));

      major=Integer.parseInt(new String(discretionaryData,11,3,ascii).trim());
      minor=Integer.parseInt(new String(discretionaryData,14,3,ascii).trim());
      release=Integer.toString(Integer.parseInt(new String(discretionaryData,17,3,ascii).trim()));
      map.put("DD.PTV",String.format(
        format3,
        Integer.valueOf(major),
        Integer.valueOf(minor),
        Integer.valueOf(release)));

      map.put("DD.MODN",new String(discretionaryData,20,8,ascii).trim());

      major=Integer.parseInt(new String(discretionaryData,28,3,ascii).trim());
      minor=Integer.parseInt(new String(discretionaryData,31,3,ascii).trim());
      release=Integer.toString(Integer.parseInt(new String(discretionaryData,34,3,ascii).trim()));
      map.put("DD.FWV",String.format(
        format3,
        Integer.valueOf(major),
        Integer.valueOf(minor),
        Integer.valueOf(release)));

      major=Integer.parseInt(new String(discretionaryData,37,3,ascii).trim());
      minor=Integer.parseInt(new String(discretionaryData,40,3,ascii).trim());
      release=Integer.toString(Integer.parseInt(new String(discretionaryData,43,3,ascii).trim()));
      map.put("DD.HWV",String.format(
        format3,
        Integer.valueOf(major),
        Integer.valueOf(minor),
        Integer.valueOf(release)));

      map.put("DD.FWG",new String(discretionaryData,46,5,ascii));

      // All octets after the first 51 are rendered as hex digits in single quotes. This is empty
      // quotes when exactly 51 octets are present.
      map.put("DD.VEN","'"+Hex.toHexDigits(discretionaryData,51,discretionaryData.length-51)+"'");
    } // discretionary data

  }catch(final IllegalArgumentException|IndexOutOfBoundsException e){
    // no or malformed discretionary data, e.g. shorter than its fixed layout of 51 octets
  }

  // The map is wrapped as unmodifiable, so callers of getDecoded cannot change the cached
  // decoding.
  insDecoded=Collections.unmodifiableMap(map);
} // ctor()


/**
 * @inheritDoc
 */
@SuppressWarnings("synthetic-access")
@Override
public Map<String,String>getDecoded(){
  return insDecoded;
}


} // class CardTerminalManufacturer
