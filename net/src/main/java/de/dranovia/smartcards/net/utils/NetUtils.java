package de.dranovia.smartcards.net.utils;

import de.dranovia.smartcards.sicct.tlv.ServiceDescriptionPacket;
import de.dranovia.smartcards.sicct.tlv.ServiceDiscoveryPacket;
import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.tlv.ConstructedBerTlv;
import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.Hex;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Utilities concerning networks. */
public final class NetUtils {

  /** UDP-Port of SICCT-NET. */
  public static final int SICCT_PORT = 4742;

  /** Time-out in milliseconds. */
  public static final int TIME_OUT = 1_000;

  private static final Logger LOGGER = LoggerFactory.getLogger(NetUtils.class);

  private NetUtils() {
    // static only
  }

  /**
   * Returns the broadcast address corresponding to the first three bytes of {@code ipAddress}.
   *
   * @param ipAddress the IPv4-address, e.g. {@code 203.0.113.47}
   * @return the broadcast address, e.g. {@code 203.0.113.255}
   * @throws UnknownHostException thrown by {@link InetAddress#getByAddress(byte[])}
   */
  public static Inet4Address getBroadcastAddress(final Inet4Address ipAddress)
      throws UnknownHostException {
    final byte[] o = ipAddress.getAddress();
    o[3] = (byte) 0b11111111;
    return (Inet4Address) InetAddress.getByAddress(o);
  }

  /**
   * Returns a snapshot of the local IP-addresses.
   *
   * <p><em>internal use only</em>
   *
   * @return a mapping from the interface's display-name to the list of corresponding IP-addresses
   */
  public static Map<String, List<InetAddress>> getIpAddresses() {
    // Display names are used as map keys; toMap throws IllegalStateException if two interfaces
    // report the same display name.
    return getNetworkInterfaces().stream()
        .map(i -> Map.entry(i.getDisplayName(), Collections.unmodifiableList(Collections.list(i.getInetAddresses()))))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * Returns a snapshot of the local IPv4-addresses, e.g:
   *
   * <ul>
   *   <li>docker0 → 172.17.0.1</li>
   *   <li>eno12399 → not-reported</li>
   *   <li>eth4 → 203.0.113.47</li>
   *   <li>dummy0 → not-reported</li>
   *   <li>wlo1 → 192.168.1.222</li>
   * </ul>
   *
   * <p>If the interface has no IPv4 address, then it is not reported.</p>
   *
   * <p><em>internal use only</em>
   *
   * @return a mapping from the interface's display-name to the corresponding IPv4-address
   */
  public static Map<String, Inet4Address> getIp4Addresses() {
    // The loopback address serves as a marker for "no IPv4 address"; an interface whose only IPv4
    // address is the loopback one is dropped as well.
    final InetAddress notReportedAddress = InetAddress.getLoopbackAddress();
    return getNetworkInterfaces().stream()
        .map(nif -> Map.entry(nif.getDisplayName(),
            Collections.list(nif.getInetAddresses()).stream()
                .filter(Inet4Address.class::isInstance).findAny().orElse(notReportedAddress)))
        .filter(entry -> !notReportedAddress.equals(entry.getValue()))
        .map(entry -> Map.entry(entry.getKey(), (Inet4Address) entry.getValue()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * Returns the first IPv4-address corresponding to the given network interface.
   *
   * <p><em>internal use only</em>
   *
   * @param networkInterface a key in the map returned by {@link #getIpAddresses()}
   * @return an IPv4-address
   */
  public static Inet4Address getIp4Address(final String networkInterface) {
    final Map<String, List<InetAddress>> ipAddresses = getIpAddresses();
    final List<InetAddress> list = ipAddresses.get(networkInterface);
    // An unknown interface name yields an exception listing all known interfaces and their
    // addresses.
    if (null == list)
      throw new NoSuchElementException(ipAddresses.toString());
    // An interface with no IPv4 address throws NoSuchElementException from orElseThrow.
    return list.stream()
        .filter(Inet4Address.class::isInstance)
        .map(i -> (Inet4Address) i)
        .findFirst()
        .orElseThrow();
  }

  /**
   * Returns the local address “near” to {@code remoteAddress}.
   *
   * <p><em>internal use only</em>
   *
   * @param remoteAddress IP-address of the remote-service
   * @return the local address
   */
  public static Inet4Address getLocalAddress(final Inet4Address remoteAddress) {
    // best effort: a local IPv4-address sharing the first three octets, i.e. a /24 network
    final byte[] remoteIpv4 = remoteAddress.getAddress();
    final byte add0 = remoteIpv4[0];
    final byte add1 = remoteIpv4[1];
    final byte add2 = remoteIpv4[2];
    LOGGER.atDebug().log("getLocalAddress({})", remoteAddress);
    // The map has no defined order, so with several matching local addresses any one of them may
    // be returned.
    for (final List<InetAddress> list : NetUtils.getIpAddresses().values()) {
      for (final InetAddress i : list)
        if (i instanceof Inet4Address) {
          final Inet4Address ipv4 = (Inet4Address) i;
          final byte[] localIpv4 = ipv4.getAddress();
          if (add0 == localIpv4[0] && add1 == localIpv4[1] && add2 == localIpv4[2]) {
            LOGGER.atDebug().log("result: {}", ipv4);
            return ipv4;
          }
        }
    }
    // No local address shares the remote /24 prefix.
    throw new IllegalArgumentException("no local address for remoteAddress: " + remoteAddress);
  }

  /**
   * Returns a snapshot of the MAC-addresses.
   *
   * <p><em>internal use only</em>
   *
   * @return a mapping from the interface's display-name to the corresponding MAC-Address,
   * e.g.
   * <ul>
   *   <li>dummy0 → "02:00:00:00:00:01"</li>
   *   <li>wlo1 → "02:00:00:00:00:02"</li>
   * </ul>
   */
  public static Map<String, String> getMacAddresses() {
    return getNetworkInterfaces().stream()
        .map(i -> {
          try {
            final String key = i.getDisplayName();
            final byte[] macAddress = i.getHardwareAddress();
            if (null != macAddress) {
              final var list = new ArrayList<String>();
              for (final byte b : macAddress)
                list.add(String.format("%02x", b & 0xFF));
              final String value = String.join(":", list);
              return Map.entry(key, value);
            }
          } catch (final SocketException e) { // NOPMD exception not used
            // nothing to do
          }
          // An empty entry marks interfaces without a hardware address or whose query failed; the
          // filter below drops it, so the empty key never reaches toMap.
          return Map.entry("", ""); // NOPMD immutable object
        })
        /* effect: interfaces without MAC-address are filtered */
        .filter(i -> !i.getValue().isEmpty())
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * Returns the MAC-address assigned to {@code networkInterface}.
   *
   * <p><em>internal use only</em>
   *
   * @param networkInterface a key in the map returned by {@link #getMacAddresses()}
   * @return a MAC-address, e.g. {@code 02:00:00:00:00:01}
   */
  public static String getMacAddress(final String networkInterface) {
    // An interface without a MAC-address is absent from the map and so raises
    // NoSuchElementException like an unknown name.
    final String result = getMacAddresses().get(networkInterface);
    if (null == result)
      throw new NoSuchElementException();
    return result;
  }

  /**
   * Sends a service-discovery request (SDP) via broadcast from all local IPv4-addresses,
   * and awaits corresponding service-description packets (SD).
   *
   * @param rsPort the port on the receiving side, usually {@link de.dranovia.smartcards.net.utils.NetUtils#SICCT_PORT}
   * @return a set of received SD-packets, possibly empty
   * @see #findEhkt(int, boolean)
   */
  public static Set<ServiceDescriptionPacket> findEhkt(final int rsPort) {
    return findEhkt(rsPort, true);
  }

  /**
   * Sends a service-discovery request (SDP) from local IPv4-addresses,
   * and awaits corresponding service-description packets (SD).
   *
   * <p><em>internal use only</em>
   *
   * <p><strong>warning</strong>
   * <ul>
   *   <li>this is an active operation, it sends SDP-packets</li>
   *   <li>for each local IPv4-address this operation waits for responses
   *       until no packet arrives within {@code TIME_OUT / 5 * 4} milliseconds</li>
   * </ul>
   *
   * @param rsPort    the port on the receiving side, usually {@link #SICCT_PORT}
   * @param broadcast {@code true} selects broadcasting,
   *                  {@code false} selects sending to all addresses
   * @return a set of received SD-packets, possibly empty
   */
  public static Set<ServiceDescriptionPacket> findEhkt(final int rsPort, final boolean broadcast) {
    // Insertion order is kept, so responses are listed in the order received; duplicate packets
    // are collapsed by equals.
    final var result = new LinkedHashSet<ServiceDescriptionPacket>();
    for (final Inet4Address ipv4 : getIp4Addresses().values()) {
      LOGGER.atTrace().log("find eHKT with client's IPv4 address = {}", ipv4.getHostAddress());
      // Port 0 binds an ephemeral port; that port is announced in the SDP so responses come back
      // to this socket.
      try (final DatagramSocket datagramSocket = new DatagramSocket(0)) {
        final ConstructedBerTlv sdp
            = new ServiceDiscoveryPacket(List.of(0x01, 0x14), ipv4, datagramSocket.getLocalPort()).toTlv();
        final byte[] message = sdp.getEncoded();
        final byte[] o = ipv4.getAddress();
        final int clientsIpv4 = 0xFF & o[3];
        // Broadcast sends once to the .255 address; otherwise every host address .0 to .254 of the
        // /24 is addressed, skipping the client's own.
        final int infimum = broadcast ? 0b11111111 : 0b00000000;
        final int supremum = broadcast ? 0b11111111 : 0b11111110;
        for (int i = infimum; i <= supremum; i++)
          if (clientsIpv4 != i) {
            // o is a copy from getAddress, so overwriting its last octet for each destination
            // leaves ipv4 unchanged.
            o[3] = (byte) i;
            final InetAddress destination = InetAddress.getByAddress(o);
            final var rsAddress = new InetSocketAddress(destination, rsPort);
            LOGGER.atTrace().log("sending to address {}: {}", destination, sdp.toString(" "));
            datagramSocket.send(new DatagramPacket(message, message.length, rsAddress));
          }
        // Receiving happens only after all sends, on the same socket, so replies arriving
        // meanwhile are buffered by the socket.
        receiveUdp(datagramSocket, result);
      } catch (final IOException | RuntimeException e) {
        // A failure on one local address is logged and the search continues with the next one;
        // packets gathered before the failure are kept.
        LOGGER.atWarn().log("UNEXPECTED", e);
      }
    }
    logSdp(result);
    return result;
  }

  private static void receiveUdp(final DatagramSocket datagramSocket,
                                 final LinkedHashSet<ServiceDescriptionPacket> set)
      throws IOException {
    // 65536 bytes covers the largest possible UDP payload, so no datagram is truncated.
    final byte[] buffer = new byte[0b1_00000000_00000000];
    final var pac = new DatagramPacket(buffer, buffer.length);
    // 1000 / 5 * 4 = 800 ms; the timeout applies to each receive, so the loop runs as long as
    // packets keep arriving within 800 ms.
    datagramSocket.setSoTimeout(TIME_OUT / 5 * 4);
    boolean runFlag = true;
    while (runFlag)
      try {
        datagramSocket.receive(pac);
        final byte[] data = pac.getData();
        // The range ends at getLength; this is correct only because the offset is 0 for a packet
        // built over the whole buffer.
        final byte[] raw = Arrays.copyOfRange(data, pac.getOffset(), pac.getLength());
        try {
          final BerTlv tlv = BerTlv.getInstance(raw);
          // Tag 0xA1 marks a service-description packet; other well-formed TLV objects are
          // ignored.
          if (ServiceDescriptionPacket.TAG_SERVICE_DESCRIPTION_PACKET == tlv.getTag())
            set.add(new ServiceDescriptionPacket((ConstructedBerTlv) tlv));
          else
            LOGGER.atTrace().log("ignore TLV-packet: '{}'", tlv.toString(" "));
        } catch (final IllegalArgumentException e) {
          LOGGER.atTrace().log("ignore packet: '{}'", Hex.toHexDigits(raw));
        }
      } catch (final SocketTimeoutException e) { //NOPMD exception not used
        runFlag = false;
      }
  }

  private static void logSdp(final LinkedHashSet<ServiceDescriptionPacket> sdps) {
    final String delimiter = AfiUtils.LINE_SEPARATOR + "----------------" + AfiUtils.LINE_SEPARATOR;
    LOGGER.atTrace().log("list of available eHKT:{}", sdps.stream()
        .map(ServiceDescriptionPacket::toString)
        .collect(Collectors.joining(delimiter, AfiUtils.LINE_SEPARATOR, "")));
  }

  private static List<NetworkInterface> getNetworkInterfaces() {
    try {
      // A failure to enumerate interfaces is reported as an empty list, so callers then see empty
      // maps and findEhkt sends nothing.
      return Collections.unmodifiableList(Collections.list(NetworkInterface.getNetworkInterfaces()));
    } catch (final SocketException e) {
      return Collections.emptyList();
    }
  }
}
