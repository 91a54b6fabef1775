package de.dranovia.smartcards.sicct.tlv;

import de.dranovia.smartcards.tlv.DerOctetString;
import de.dranovia.smartcards.tlv.PrimitiveSpecific;

import java.math.BigInteger;
import java.util.Arrays;

public final class FinalisationCondition
extends PrimitiveSpecific<Byte>{

/**
 * Cached decoding.
 */
private final byte insDecoded;

/**
 * See {@link #isSicctCloseCtSessionNeeded()}.
 */
private final boolean insIsSicctCloseCtSessionNeeded;

/**
 * See {@link #isSicctResetCtNeeded()}.
 */
private final boolean insIsSicctResetCtNeeded;

/**
 * See {@link #isRebooting()}.
 */
private final boolean insIsRebooting;

/**
 * See {@link #isManualAssistanceNeeded()}.
 */
private final boolean insIsManualAssistanceNeeded;


/**
 * Constructor.
 *
 * @param isSicctCloseCtSessionNeeded  SICCT Close CT Session command needed.
 * @param isSicctResetCtNeeded         SICCT Reset CT command needed.
 * @param isRebooting                  ECT needs to reboot.
 * @param isManualAssistanceNeeded     manual assistance at the ECT needed.
 */
public FinalisationCondition(final boolean isSicctCloseCtSessionNeeded
                            ,final boolean isSicctResetCtNeeded
                            ,final boolean isRebooting
                            ,final boolean isManualAssistanceNeeded){
  // The flags are packed as bits 0 to 3, e.g. reset and reboot give 2+4=6.
  this(new DerOctetString(new byte[]{ (byte)(  (isSicctCloseCtSessionNeeded?1:0)
                                              +(isSicctResetCtNeeded  ?2:0)
                                              +(isRebooting           ?4:0)
                                              +(isManualAssistanceNeeded?8:0))}));
}


/**
 * Constructor.
 *
 * @param tlv  the finalisation condition.
 */
public FinalisationCondition(final DerOctetString tlv){
  super(tlv.getTag(),tlv.getValueField());

  // Only the first octet of the value field is read; an empty value field yields zero, i.e.
  // regular operation.
  final var bits=new BigInteger(1,Arrays.copyOfRange(tlv.getValueField(),0,1));
  insIsSicctCloseCtSessionNeeded=bits.testBit(0);
  insIsSicctResetCtNeeded       =bits.testBit(1);
  insIsRebooting                =bits.testBit(2);
  insIsManualAssistanceNeeded   =bits.testBit(3);
  // Bits 4 to 7 are dropped from the decoded value, though the value field kept by the superclass
  // still holds them.
  insDecoded=(byte)(bits.byteValue()&0xf);
}


/**
 * @inheritDoc
 */
@SuppressWarnings("synthetic-access")
@Override
public Byte getDecoded(){
  return Byte.valueOf(insDecoded);
}


/**
 * @return {@code true} SICCT Close CT Session command needed.
 */
public boolean isSicctCloseCtSessionNeeded(){
  return insIsSicctCloseCtSessionNeeded;
}


/**
 * @return {@code true} SICCT Reset CT command needed.
 */
public boolean isSicctResetCtNeeded(){
  return insIsSicctResetCtNeeded;
}


/**
 * @return {@code true} ECT needs to reboot.
 */
public boolean isRebooting(){
  return insIsRebooting;
}


/**
 * @return {@code true} manual assistance at the ECT needed.
 */
public boolean isManualAssistanceNeeded(){
  return insIsManualAssistanceNeeded;
}


/**
 * @return {@code true} regular operation needed, none of {@link #isSicctCloseCtSessionNeeded()}, {@link
 * #isSicctResetCtNeeded()}, {@link #isRebooting()} and {@link #isManualAssistanceNeeded()} is set.
 */
public boolean isRegularOperating(){
  return    !insIsSicctCloseCtSessionNeeded
         && !insIsSicctResetCtNeeded
         && !insIsRebooting
         && !insIsManualAssistanceNeeded;
}


} // class FinalisationCondition
