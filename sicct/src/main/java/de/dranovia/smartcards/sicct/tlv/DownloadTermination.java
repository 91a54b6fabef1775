package de.dranovia.smartcards.sicct.tlv;

import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.tlv.ConstructedBerTlv;
import de.dranovia.smartcards.utils.AfiUtils;

import edu.umd.cs.findbugs.annotations.Nullable;

/**
 * The tag length value object is introduced here for the first time and used for the following tags:
 * <ul>
 * <li>115 (download termination).</li>
 * </ul>
 */
public final class DownloadTermination{

/**
 * Tag of the DO <I>download termination</I>.
 */
public static final int TAG=0x73;


/**
 * Cached encoding.
 */
@Nullable
private volatile ConstructedBerTlv insEncoded;

/**
 * UCT will wait for this duration before treating silence as communication timeout and terminating the SICCT
 * session.
 */
private final SicctInteger insTimeout;

/**
 * The termination condition expected in the ECT reply to the SICCT Update Command.
 */
private final FinalisationCondition insFinalisationCondition;


/**
 * Constructor.
 *
 * @param timeout                see {@link #getTimeout()}.
 * @param finalisationCondition  see {@link #getFinalisationCondition()}.
 */
public DownloadTermination(final int timeout,final FinalisationCondition finalisationCondition){
  insTimeout=new SicctInteger(timeout);
  insFinalisationCondition=finalisationCondition;
}


/**
 * Constructor.
 *
 * @param tlv  the download termination.
 */
public DownloadTermination(final ConstructedBerTlv tlv){
  // This tag equals DownloadParameter.TAG, so the tag alone cannot tell the two objects apart.
  if(TAG!=tlv.getTag()){
    throw new IllegalArgumentException("wrong tag: '"+tlv.getTagField()+"'");
  }

  // The first octet string is the timeout, the second the finalisation condition, matching the
  // order toTlv writes.
  insTimeout=new SicctInteger(tlv.getOctetString(0));
  insFinalisationCondition=new FinalisationCondition(tlv.getOctetString(1));
}


/**
 * Returns the download termination DO.
 *
 * @return constructed encoded TLV, neither {@code null} nor empty.
 */
public ConstructedBerTlv toTlv(){
  // Lazy cache on a volatile field; concurrent first calls may each build an equal TLV, and either
  // result is fine.
  var result=insEncoded;

  if(null==result){
    result=(ConstructedBerTlv)BerTlv
      .getInstance(TAG
                  ,AfiUtils.concatenate(insTimeout.getEncoded()
                                       ,insFinalisationCondition.getEncoded()));
    insEncoded=result;
  }

  return result;
}


/**
 * Returns the finalisation condition.
 *
 * @return finalisation condition, reference.
 */
public FinalisationCondition getFinalisationCondition(){
  return insFinalisationCondition;
}


/**
 * Returns the timeout.
 *
 * @return timeout.
 */
public int getTimeout(){
  return insTimeout.getDecoded();
}


} // class DownloadTermination
