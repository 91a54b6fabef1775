package de.dranovia.smartcards.sicct.tlv;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.tlv.ConstructedBerTlv;
import de.dranovia.smartcards.utils.Hex;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * <I>service description packet</I> as specified in {@cite GEMRFC}/<I>4 EAFI (Extended Accessory Finder
 * Interface)</I> and {@cite GEMeRC}, {@cite EMVeRC}/<I>4 EAFI (Extended Accessory Finder Interface)</I> and
 * {@cite ISO24727-3_2E}.
 */
public final class ServiceDescriptionPacket
extends ServicePacket{


public static final Charset CHARSET=StandardCharsets.US_ASCII;


/**
 * Tag of the DO <I>service description packet</I>.
 */
public static final int TAG_SERVICE_DESCRIPTION_PACKET=0xa1;


/**
 * Tag of the DO <I>MAC address</I>.
 */
public static final int TAG_MAC_ADDRESS=0x83;


/**
 * Tag of the DO <I>name</I>, also called <I>terminal name</I>.
 */
public static final int TAG_TERMINAL_NAME=0x84;





/**
 * Tag of the DO <I>security protocol</I>, also called <I>TLS protocol</I>.
 */
public static final int TAG_SECURITY_PROTOCOL=0xa3;


/**
 * Tag of the DO <I>security protocol version</I>, also called <I>TLS protocol version</I>.
 */
public static final int TAG_TLS_VERSION=0x8a;





/**
 * MAC address as defined in {@cite GEMeRC}/Table 1-3 EAFI Discovery Protocol Message Fields.
 */
private final String insMacAddress;

/**
 * Name, also called terminal/ECT/WT name, as defined in {@cite GEMeRC}/Table 1-3 EAFI Discovery Protocol
 * Message Fields.
 */
private final String insName;

/**
 * EAFI security protocol, also called TLS protocol as defined in {@cite GEMeRC}/Table 2 New data objects from
 * table 1-3.
 */
private final EafiSecurityProtocol insSecurityProtocol;


/**
 * Constructor.
 *
 * @param protocolVersion  see {@link ServicePacket#getProtocolVersion()}.
 * @param ipv4             see {@link ServicePacket#getIpv4()}.
 * @param macAddress       see {@link #getMacAddress()}, hex digits.
 * @param name             see {@link #getName()}.
 * @param port             see {@link ServicePacket#getPort()}.
 * @param securityProtocol see {@link #getSecurityProtocol()}.
 */
public ServiceDescriptionPacket(final List<Integer>protocolVersion
                               ,final Inet4Address ipv4
                               ,final String macAddress
                               ,final String name
                               ,final int port
                               ,final EafiSecurityProtocol securityProtocol){
  super(protocolVersion,ipv4,port);

  // Any hex string is accepted, e.g. "A0B1C2D3E4F5" becomes "a0:b1:c2:d3:e4:f5"; the length is not
  // checked.
  var octetMacAddress=Hex.toByteArray(macAddress);

  // colon-separated pairs of lower-case hex digits
  var listMacAddress=new ArrayList<String>();
  for(byte octet:octetMacAddress){
    listMacAddress.add(String.format("%02x",Integer.valueOf(octet&0xff)));
  }
  insMacAddress=String.join(":",listMacAddress);
  insName=name;
  insSecurityProtocol=securityProtocol;
}


/**
 * Constructor.
 *
 * @param tlv  TLV with tag 'a1' as defined in {@cite GEMeRC}/Table 1-2 EAFI Discovery Packet Structure.
 */
public ServiceDescriptionPacket(final ConstructedBerTlv tlv){
  super(tlv);

  if(TAG_SERVICE_DESCRIPTION_PACKET!=tlv.getTag()){
    throw new IllegalArgumentException("wrong tag, expecting 'A1'");
  }

  // The MAC, name and security protocol DOs are mandatory; a missing one makes orElseThrow throw
  // NoSuchElementException.
  var octetMacAddress=tlv
    .getPrimitive(TAG_MAC_ADDRESS)
      .orElseThrow().getValueField();
  var listMacAddress=new ArrayList<String>();
  for(byte octet:octetMacAddress){
    listMacAddress.add(String.format("%02x",Integer.valueOf(octet&0xff)));
  }
  insMacAddress=String.join(":",listMacAddress);

  var octetName=tlv.getPrimitive(TAG_TERMINAL_NAME).orElseThrow().getValueField();
  // The name is read as US-ASCII, so octets above 0x7f become replacement characters.
  insName=new String(octetName,CHARSET);

  insSecurityProtocol=EafiSecurityProtocol.getInstance(tlv
    .getConstructed(TAG_SECURITY_PROTOCOL).orElseThrow());

}


/**
 * @inheritDoc
 */
@Override
public boolean equals(@CheckForNull final Object obj){
  if(!super.equals(obj)){
    return false;
  }

  // The cast relies on super.equals having already rejected null and objects of another class.
  final var other=(ServiceDescriptionPacket)obj;
  return    getMacAddress().equals(other.getMacAddress())
         && getName()      .equals(other.getName())
         && getSecurityProtocol().equals(other.getSecurityProtocol());
}


/**
 * @inheritDoc
 */
@Override
public int hashCode(){
  // Zero marks "not yet computed"; a hash that really is zero is recomputed on every call, which
  // gives the same value.
  var result=insHashCode;

  if(0==result){
    result=super.hashCode();
    result=31*result+getMacAddress().hashCode();
    result=31*result+getName()      .hashCode();
    // The encoded value is used instead of the enum hash so the result is stable across runs.
    result=31*result+getSecurityProtocol().getEncoded();
    insHashCode=result;
  }

  return result;
}


/**
 * @inheritDoc
 */
@Override
public String toString(){
  return String.format("%s%n"
                         + "MAC  address    : %s%n"
                         + "Terminal name   : %s%n"
                         + "TLS protocol    : %s"
                      ,super.toString()
                      ,getMacAddress()
                      ,getName()
                      ,getSecurityProtocol().getName());
}


/**
 * Encodes the service description packet to TLV according to {@cite GEMeRC}/Table 1-1 Common EAFI Packet
 * Structure.
 *
 * @return constructed TLV encoded packet, not {@code null}.
 */
public ConstructedBerTlv toTlv(){
  // Each version number becomes two hex digits, e.g. [1, 2] gives "0102"; values above 255 are
  // truncated to their low byte.
  final var protocolVersion=BerTlv.getInstance(TAG_PROTOCOL_VERSION
                                              ,getProtocolVersion()
                                                  .stream()
                                                  .map(i -> String.format("%02x",Integer.valueOf(i.intValue()&0xff)))
                                                  .collect(Collectors.joining()));
  // Element order here is version, IPv4, MAC, name, port, protocol, unlike the discovery packet
  // which puts IPv4 first.
  return (ConstructedBerTlv)BerTlv.getInstance(TAG_SERVICE_DESCRIPTION_PACKET
                           ,List.of(protocolVersion
                                   ,BerTlv.getInstance(TAG_IP_ADDRESS,getIpv4()   .getAddress())
                                   ,BerTlv.getInstance(TAG_MAC_ADDRESS,getMacAddress())
                                   ,BerTlv.getInstance(TAG_TERMINAL_NAME,getName().getBytes(CHARSET))
                                   ,BerTlv.getInstance(TAG_PORT,String.format("%04x",Integer.valueOf(getPort())))
                                   ,getSecurityProtocol().toTlv()));
}


/**
 * Returns the MAC address as defined in {@cite GEMeRC}/Table 1-3 EAFI Discovery Protocol Message Fields.
 *
 * @return MAC address, colon-separated pairs of hex digits.
 */
public String getMacAddress(){
  return insMacAddress;
}


/**
 * Returns the name, also called terminal/ECT/WT name, as defined in {@cite GEMeRC}/Table 1-3 EAFI Discovery
 * Protocol Message Fields.
 *
 * @return name.
 */
public String getName(){
  return insName;
}


/**
 * Returns the EAFI security protocol, also called TLS protocol as defined in {@cite GEMeRC}/Table 2 New data
 * objects from table 1-3.
 *
 * @return EAFI security protocol, reference.
 */
public EafiSecurityProtocol getSecurityProtocol(){
  return insSecurityProtocol;
}


/**
 * The EAFI security protocol as specified in {@cite GEMRFC}/<I>4 EAFI (Extended Accessory Finder Interface)</I>
 * and {@cite GEMeRC}, {@cite EMVeRC}/<I>4 EAFI (Extended Accessory Finder Interface)</I> and {@cite
 * ISO24727-3_2E}.
 */
@SuppressWarnings("squid:S115")
public enum EafiSecurityProtocol{
  /**
   * As specified in {@cite GEMeRC}.
   */
  TLS_1("TLSv1",0b0001_0001),

  /**
   * As specified in {@cite GEMeRC}.
   */
  TLS_1_1("TLSv1.1",0b0010_0000),

  /**
   * As specified in {@cite GEMeRC}.
   */
  TLS_1_2("TLSv1.2",0b0011_0000),

  /**
   * As specified in {@cite EMVeRC}.
   */
  TLS_1_3("TLSv1.3",0b0100_0000);


  /**
   * See {@link #getName()}.
   */
  private final String insName;

  /**
   * See {@link #getEncoded()}.
   */
  private final int insEncoded;


  /**
   * Constructor.
   *
   * @param name    see {@link #getName()}.
   * @param encoded see {@link #getEncoded()}.
   */
  EafiSecurityProtocol(final String name,final int encoded){
    insName=name;
    insEncoded=encoded;
  }


  /**
   * @param encoded  encoded defined security protocol.
   *
   * @return reference to defined security protocol, never {@code null}.
   */
  public static EafiSecurityProtocol getInstance(final int encoded){
    // An unknown code throws NoSuchElementException rather than returning null.
    return Arrays
      .stream(values())
        .filter(i -> encoded==i.getEncoded())
      .findFirst()
        .orElseThrow();
  } // getInstance()


  /**
   * Creates the EAFI security protocol from a TLV with tag 'A3' containing the TLS version.
   *
   * @param tlv  security protocol, tag {@code A3}
   *
   * @return instance of the variable object, never {@code null}.
   */
  @VisibleForTesting
  static EafiSecurityProtocol getInstance(final ConstructedBerTlv tlv){
    if(TAG_SECURITY_PROTOCOL!=tlv.getTag()){
      throw new IllegalArgumentException("wrong outer tag, expecting 'A3'");
    }

    // The value field is read as a signed big-endian number, so a single octet above 0x7f is
    // negative and matches no constant; intValueExact throws for values wider than an int.
    final int tlsVersion=new BigInteger(tlv
      .getPrimitive(TAG_TLS_VERSION)
        .orElseThrow()
          .getValueField())
      .intValueExact();

   return getInstance(tlsVersion);
  } // getInstance()


  /**
   * Encodes the EAFI security protocol to TLV according to {@cite GEMeRC}/Table 2 New data objects from table 1-3.
   *
   * @return constructed TLV encoded EAFI security protocol, not {@code null}.
   */
  @VisibleForTesting
  ConstructedBerTlv toTlv(){
    // The encoded value is written as a single octet, which fits since all defined codes lie
    // between 0x11 and 0x40.
    return (ConstructedBerTlv)BerTlv.getInstance(TAG_SECURITY_PROTOCOL
                             ,List.of(BerTlv.getInstance(TAG_TLS_VERSION,new byte[]{(byte)getEncoded()})));
  }


  /**
   * Returns the defined value, running from {@code 0x11} to {@code 0x40}.
   *
   * @return defined value.
   */
  public int getEncoded(){
    return insEncoded;
  }


  /**
   * Returns a human-readable string representation.
   *
   * @return human-readable string representation, never {@code null}.
   */
  public String getName(){
    return insName;
  }


} // enum EafiSecurityProtocol


} // class ServiceDescriptionPacket
