package de.dranovia.smartcards.sicct.tlv;

import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.tlv.ConstructedBerTlv;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.Inet4Address;
import java.util.List;
import java.util.stream.Collectors;

/**
 * RFC's <I>service discovery packet</I> as defined in {@cite GEMRFC} and {@cite GEMeRC}.
 */
public final class ServiceDiscoveryPacket
extends ServicePacket{


/**
 * Tag of the DO <I>service discovery packet</I>.
 */
public static final int TAG_SERVICE_DISCOVERY_PACKET=0xa0;


/**
 * Constructor.
 *
 * @param protocolVersion  see {@link ServicePacket#getProtocolVersion()}.
 * @param ipv4             see {@link ServicePacket#getIpv4()}.
 * @param port             see {@link ServicePacket#getPort()}.
 */
public ServiceDiscoveryPacket(final List<Integer>protocolVersion
                             ,final Inet4Address ipv4
                             ,final int port){
  super(protocolVersion,ipv4,port);
}


/**
 * Constructor.
 *
 * @param tlv  TLV with tag 'a0' as defined in {@cite GEMeRC}/Table 1-2 EAFI Discovery Packet Structure.
 */
public ServiceDiscoveryPacket(final ConstructedBerTlv tlv){
  super(tlv);

  if(TAG_SERVICE_DISCOVERY_PACKET!=tlv.getTag()){
    throw new IllegalArgumentException("wrong tag, expecting 'A0'");
  }
}


/**
 * @inheritDoc
 */
@Override
public boolean equals(@CheckForNull final Object obj){
  // The override adds no fields, so equality is entirely that of ServicePacket.
  return super.equals(obj);
}


/**
 * @inheritDoc
 */
@Override
public int hashCode(){
  var result=insHashCode;

  if(0==result){
    // Zero marks "not yet computed", so a genuine zero hash is simply recomputed each time.
    insHashCode=result=super.hashCode();
  }

  return result;
}


/**
 * Encodes the service discovery packet to TLV according to {@cite GEMeRC}/Table 1-1 Common EAFI Packet
 * Structure.
 *
 * @return constructed TLV encoded packet, not {@code null}.
 */
public ConstructedBerTlv toTlv(){
  final var protocolVersion=BerTlv.getInstance(TAG_PROTOCOL_VERSION
                                              ,getProtocolVersion()
                                                  .stream()
                                                  .map(i -> String.format("%02x",Integer.valueOf(i.intValue()&0xff)))
                                                  .collect(Collectors.joining()));
  // Here IPv4 precedes the protocol version, the reverse of the description packet; parsing by tag
  // makes the order irrelevant for reading.
  return (ConstructedBerTlv)BerTlv.getInstance(TAG_SERVICE_DISCOVERY_PACKET
                           ,List.of(BerTlv.getInstance(TAG_IP_ADDRESS,getIpv4().getAddress())
                                   ,protocolVersion
                                   ,BerTlv.getInstance(TAG_PORT,String.format("%04x",Integer.valueOf(getPort())))));
}


} // class ServiceDiscoveryPacket
