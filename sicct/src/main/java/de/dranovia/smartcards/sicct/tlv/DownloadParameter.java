package de.dranovia.smartcards.sicct.tlv;

import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.tlv.ConstructedBerTlv;
import de.dranovia.smartcards.utils.AfiUtils;

import edu.umd.cs.findbugs.annotations.Nullable;

/**
 * The tag length value object is introduced here for the first time and used for the following tags:
 * <ul>
 * <li>115 (download parameter).</li>
 * </ul>
 */
public final class DownloadParameter{

/**
 * Tag of the DO <I>download parameter</I>.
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
 * The maximum length expected in the ECT reply to the SICCT Update Command.
 */
private final SicctInteger insMaximumLength;


/**
 * Constructor.
 *
 * @param timeout       see {@link #getTimeout()}.
 * @param maximumLength see {@link #getMaximumLength()}.
 */
public DownloadParameter(final int timeout,final int maximumLength){
  insTimeout=new SicctInteger(timeout);
  insMaximumLength=new SicctInteger(maximumLength);
}


/**
 * Constructor.
 *
 * @param tlv  the download parameter.
 */
public DownloadParameter(final ConstructedBerTlv tlv){
  if(TAG!=tlv.getTag()){
    throw new IllegalArgumentException("wrong tag: '"+tlv.getTagField()+"'");
  }

  // The first and second octet strings inside the DO become timeout and maximum length; their
  // order in the TLV is fixed.
  insTimeout=new SicctInteger(tlv.getOctetString(0));
  insMaximumLength=new SicctInteger(tlv.getOctetString(1));
}


/**
 * Returns the download parameter DO.
 *
 * @return constructed encoded TLV, neither {@code null} nor empty.
 */
public ConstructedBerTlv toTlv(){
  // Lazy cache on a volatile field; a race only builds the identical TLV twice, which is harmless
  // since both fields are final.
  var result=insEncoded;

  if(null==result){
    result=(ConstructedBerTlv)BerTlv
      .getInstance(TAG
                  ,AfiUtils.concatenate(insTimeout.getEncoded()
                                       ,insMaximumLength.getEncoded()));
    insEncoded=result;
  }

  return result;
}


/**
 * Returns the maximum length.
 *
 * @return maximum length.
 */
public int getMaximumLength(){
  return insMaximumLength.getDecoded();
}


/**
 * Returns the timeout.
 *
 * @return timeout.
 */
public int getTimeout(){
  return insTimeout.getDecoded();
}


} // class DownloadParameter
