package de.dranovia.smartcards.stubs;

import de.dranovia.smartcards.net.idp.EafiSignatureScheme;
import de.dranovia.smartcards.net.idp.MyRsaIdentity;
import de.dranovia.smartcards.net.sicct.SicctPeer;
import de.dranovia.smartcards.net.tcp.Peer;
import de.dranovia.smartcards.net.tcp.Peer2;
import de.dranovia.smartcards.net.tls.TlsUtils;
import de.dranovia.smartcards.net.tls.TrlServer;
import de.dranovia.smartcards.net.udp.UdpMessage;
import de.dranovia.smartcards.net.udp.UdpProxy;
import de.dranovia.smartcards.net.utils.NetUtils;
import de.dranovia.smartcards.sdcom.apdu.CommandApdu;
import de.dranovia.smartcards.sdcom.apdu.ResponseApdu;
import de.dranovia.smartcards.sdcom.apdu.isoiec7816apdu.IoChallenge;
import de.dranovia.smartcards.sicct.SicctCommand;
import de.dranovia.smartcards.sicct.SicctMessage;
import de.dranovia.smartcards.sicct.SicctResponse;
import de.dranovia.smartcards.sicct.tlv.ApplicationLabel;
import de.dranovia.smartcards.sicct.tlv.ServiceDescriptionPacket;
import de.dranovia.smartcards.sicct.tlv.ServiceDiscoveryPacket;
import de.dranovia.smartcards.tlv.BerTlv;
import de.dranovia.smartcards.tlv.ConstructedBerTlv;
import de.dranovia.smartcards.tlv.DerInteger;
import de.dranovia.smartcards.tlv.DerOctetString;
import de.dranovia.smartcards.utils.AfiUtils;
import de.dranovia.smartcards.utils.EafiHashAlgorithm;
import de.dranovia.smartcards.utils.Hex;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stands in for an eHealth card terminal (eHKT), a device this machine lacks. It is built from the
 * project's own classes and answers, computed from each request:
 *
 * <ul>
 *   <li>TCP: SICCT over TLS (TrlServer, identity MY_SERVER_RSA). Address 0 is the terminal: INIT
 *       and CLOSE CT SESSION, REQUEST ICC (the simulated card's ATR), EJECT ICC, OUTPUT (logs the
 *       text) and EHEALTH TERMINAL AUTHENTICATE (create and validate a pairing, kept as one file
 *       per client key in the pairing folder). Every other address is a card that answers
 *       IoChallenge.
 *   <li>UDP (wildcard address): service discovery 'A0' and the FD requests of UdpProxy.
 * </ul>
 *
 * <p>Arguments: [IPv4 address to announce and bind TCP to [TCP port [UDP port [pairing folder]]]],
 * by default 127.0.0.1, 4742, 4742 and a new temporary folder. It runs until a UDP shutdown
 * request.
 */
public final class EhktStandIn implements AutoCloseable {

  private static final Logger LOGGER = LoggerFactory.getLogger(EhktStandIn.class);

  /** ATR of the simulated card: TD1 offers T=0, TD2 offers T=1, no historical bytes, TCK 01. */
  private static final byte[] ATR = Hex.toByteArray("3b 80 80 01 01");

  private static final ResponseApdu OK = new ResponseApdu("9000");

  private static final ResponseApdu NOT_SUPPORTED = new ResponseApdu("6d00");

  private final Inet4Address insAddress;

  private final Path insPairings;

  private final ServerSocket insServerSocket;

  /** The socket accepted last; Peer2 hides it, but its remote address names the connection. */
  private Socket insAccepted;

  private final UdpProxy insUdp;

  private final ServiceDescriptionPacket insDescription;

  /** Open connections by the client's address: the TCP peer, replaced by TLS after handshake. */
  private final Map<SocketAddress, Peer> insConnections = new ConcurrentHashMap<>();

  private final Thread insUdpThread = new Thread(this::serveUdp, "EhktStandIn.udp");

  /**
   * Starts the stand-in.
   *
   * @param address the IPv4 address it announces and binds TCP to
   * @param tcpPort the TCP port, 0 for any free one
   * @param udpPort the UDP port, usually {@link NetUtils#SICCT_PORT}
   * @param pairings the folder for its pairings, created if missing
   * @throws IOException if a socket or the folder cannot be created
   */
  public EhktStandIn(
      final Inet4Address address, final int tcpPort, final int udpPort, final Path pairings)
      throws IOException {
    insAddress = address;
    insPairings = Files.createDirectories(pairings);
    insServerSocket = new ServerSocket(tcpPort, 50, address) {
      @Override
      public Socket accept() throws IOException {
        insAccepted = super.accept();
        return insAccepted;
      }
    };
    insUdp = new UdpProxy("EhktStandIn", udpPort);
    final NetworkInterface nif = NetworkInterface.getByInetAddress(address);
    final byte[] mac = null == nif ? null : nif.getHardwareAddress();
    insDescription = new ServiceDescriptionPacket(List.of(1, 0x14), address,
        Hex.toHexDigits(null == mac ? new byte[6] : mac), "EhktStandIn",
        insServerSocket.getLocalPort(), ServiceDescriptionPacket.EafiSecurityProtocol.TLS_1_2);
    final Thread tcpThread = new Thread(this::acceptTcp, "EhktStandIn.tcp");
    tcpThread.setDaemon(true);
    tcpThread.start();
    insUdpThread.setDaemon(true);
    insUdpThread.start();
    LOGGER.atInfo().log("eHKT stand-in running, UDP port {}, pairings in {}{}{}",
        insUdp.getDatagramSocket().getLocalPort(), insPairings, AfiUtils.LINE_SEPARATOR,
        insDescription);
  }

  /**
   * Starts the stand-in and waits until it receives a UDP shutdown request.
   *
   * @param args [IPv4 address [TCP port [UDP port [pairing folder]]]]
   * @throws IOException if the stand-in cannot start
   * @throws InterruptedException if interrupted while waiting
   */
  public static void main(final String[] args) throws IOException, InterruptedException {
    final var address =
        (Inet4Address) InetAddress.getByName(0 < args.length ? args[0] : "127.0.0.1");
    final int tcpPort = 1 < args.length ? Integer.parseInt(args[1]) : NetUtils.SICCT_PORT;
    final int udpPort = 2 < args.length ? Integer.parseInt(args[2]) : NetUtils.SICCT_PORT;
    final Path pairings =
        3 < args.length ? Path.of(args[3]) : Files.createTempDirectory("ehkt-pairings");
    try (var standIn = new EhktStandIn(address, tcpPort, udpPort, pairings)) {
      standIn.insUdpThread.join();
    }
  }

  /**
   * Gets the address TCP is bound to.
   *
   * @return the announced address and the TCP port
   */
  public InetSocketAddress getTcpAddress() {
    return new InetSocketAddress(insAddress, insServerSocket.getLocalPort());
  }

  /** Stops listening and closes every open connection. */
  @Override
  public void close() throws IOException {
    insServerSocket.close();
    if (insUdpThread.isAlive()) {
      // a shutdown request to itself, as UdpProxy.requestShutdown sends it, stops the UDP side
      insUdp.send((ConstructedBerTlv) BerTlv.getInstance(UdpProxy.TAG_SHUTDOWN_REQUEST,
          AfiUtils.EMPTY_OS), new InetSocketAddress(InetAddress.getLoopbackAddress(),
          insUdp.getDatagramSocket().getLocalPort()));
      try {
        insUdpThread.join(1000L);
      } catch (final InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    for (final Peer peer : insConnections.values()) {
      if (peer.isOpen()) {
        peer.close();
      }
    }
  }

  private void acceptTcp() {
    int counter = 0;
    try {
      while (true) {
        final String name = "EhktStandIn." + ++counter;
        final var peer = new Peer2(name, insServerSocket);
        final SocketAddress client = insAccepted.getRemoteSocketAddress();
        insConnections.put(client, peer);
        final var thread = new Thread(() -> serveTcp(name, peer, client), name);
        thread.setDaemon(true);
        thread.start();
      }
    } catch (final IOException e) {
      LOGGER.atDebug().log("TCP closed: {}", e.getMessage());
    }
  }

  private void serveTcp(final String name, final Peer2 peer, final SocketAddress client) {
    try (peer;
        var tls = new TrlServer(name, peer, MyRsaIdentity.MY_SERVER_RSA);
        var sicct = new SicctPeer(name, tls)) {
      insConnections.put(client, tls);
      final PublicKey clientKey = tls.getCertificate().getPublicKey();
      for (SicctCommand cmd = sicct.receiveCommand(); null != cmd; cmd = sicct.receiveCommand()) {
        final var rsp = SicctMessage.ADDRESS_KT == cmd.getAddress()
            ? terminal(cmd.getApdu(), clientKey) : card(cmd.getApdu());
        synchronized (tls) {
          sicct.send(new SicctResponse(cmd.getAddress(), cmd.getSequenceNumber(), rsp));
        }
      }
    } catch (final IOException | RuntimeException e) {
      LOGGER.atDebug().log("connection {} ends: {}", client, e.toString());
    } finally {
      insConnections.remove(client);
    }
  }

  private static ResponseApdu card(final CommandApdu cmd) {
    try {
      return IoChallenge.getInstance(cmd).response();
    } catch (final IllegalArgumentException e) {
      return NOT_SUPPORTED;
    }
  }

  private ResponseApdu terminal(final CommandApdu cmd, final PublicKey clientKey) {
    try {
      final var dos = (ConstructedBerTlv) BerTlv.getInstance(0xe0L, cmd.getData());
      return switch (cmd.getCla() << 8 | cmd.getIns()) {
        case 0x8028 -> new ResponseApdu(BerTlv.getInstance(0x69L, List.of(
            printable("user"), printable("password"),
            printable(Hex.toHexDigits(TlsUtils.RNG.nextBytes(8))))).getEncoded(), 0x9000);
        case 0x8029, 0x8015 -> OK;
        // A card is always present here, so REQUEST ICC answers at once; a real eHKT waits for a
        // card to be inserted or times out.
        case 0x8012 -> new ResponseApdu(BerTlv.getInstance(0x80L, ATR).getEncoded(), 0x9001);
        case 0x8017 -> {
          // A real eHKT shows this text on its display; here it is only logged.
          LOGGER.atInfo().log("display: {}", text(dos));
          yield OK;
        }
        case 0x81aa -> authenticate(cmd.getP2(), dos, clientKey);
        default -> NOT_SUPPORTED;
      };
    } catch (final IOException | RuntimeException e) {
      LOGGER.atWarn().log("cannot process {}: {}", cmd, e.toString());
      return new ResponseApdu("6a80");
    }
  }

  /** EHEALTH TERMINAL AUTHENTICATE: P2 01 creates a pairing, P2 02 validates it. */
  private ResponseApdu authenticate(final int p2, final ConstructedBerTlv dos, final PublicKey key)
      throws IOException {
    final Path pairing =
        insPairings.resolve(Hex.toHexDigits(EafiHashAlgorithm.SHA_256.digest(key.getEncoded())));
    if (1 == p2) {
      // Nobody confirms here, so every create request succeeds; a real eHKT creates a pairing only
      // after a user confirms it at the terminal.
      LOGGER.atInfo().log("display: {} (confirmed)", text(dos));
      final byte[] sharedSecret = dos.getPrimitive(0xd4L).orElseThrow().getValueField();
      Files.writeString(pairing, Hex.toHexDigits(sharedSecret));
      return new ResponseApdu(MyRsaIdentity.MY_SERVER_RSA.sign(sharedSecret,
          EafiSignatureScheme.RSA_PSS_PSS_SHA256), 0x9000);
    } else if (2 == p2) {
      if (!Files.isRegularFile(pairing)) {
        return new ResponseApdu("6900");
      }
      final byte[] challenge = dos.getPrimitive(0xd5L).orElseThrow().getValueField();
      return new ResponseApdu(EafiHashAlgorithm.SHA_256.digest(AfiUtils.concatenate(
          challenge, Hex.toByteArray(Files.readString(pairing)))), 0x9000);
    }
    return NOT_SUPPORTED;
  }

  private static BerTlv printable(final String text) {
    return BerTlv.getInstance(0x13L, text.getBytes(StandardCharsets.US_ASCII));
  }

  private static String text(final ConstructedBerTlv dos) {
    return dos.getPrimitive(ApplicationLabel.TAG)
        .map(tlv -> new String(tlv.getValueField(), StandardCharsets.UTF_8)).orElse("(no text)");
  }

  private void serveUdp() {
    boolean isRunning = true;
    while (isRunning) {
      final UdpMessage request = insUdp.receiveFromClient();
      try {
        isRunning = answer(request.getMessage(), request.getAddress());
      } catch (final IOException | RuntimeException e) {
        LOGGER.atWarn().log("cannot answer {}: {}", request, e.toString());
      }
    }
    insUdp.close();
  }

  /** Answers one UDP request; returns false after a shutdown request. */
  private boolean answer(final ConstructedBerTlv request, final InetSocketAddress sender)
      throws IOException {
    final var template = request.getTemplate();
    var receiver = sender;
    final BerTlv response;
    switch ((int) request.getTag()) {
      case ServiceDiscoveryPacket.TAG_SERVICE_DISCOVERY_PACKET -> {
        final var discovery = new ServiceDiscoveryPacket(request);
        receiver = new InetSocketAddress(discovery.getIpv4(), discovery.getPort());
        response = insDescription.toTlv();
      }
      case UdpProxy.TAG_IP_REQUEST -> response = BerTlv.getInstance(UdpProxy.TAG_IP_RESPONSE,
          List.of(new DerOctetString(insAddress.getAddress()),
              integer(insServerSocket.getLocalPort())));
      case UdpProxy.TAG_PORT_REQUEST -> {
        final var client = new InetSocketAddress(
            InetAddress.getByAddress(((DerOctetString) template.get(0)).getDecoded()),
            ((DerInteger) template.get(1)).getDecoded().intValueExact());
        response = BerTlv.getInstance(UdpProxy.TAG_PORT_RESPONSE,
            insConnections.containsKey(client)
                ? List.of(integer(insUdp.getDatagramSocket().getLocalPort())) : List.of());
      }
      case UdpProxy.TAG_SERVER_CLASS_NAME_REQUEST -> {
        final var name = new String(template.getFirst().getValueField(), StandardCharsets.UTF_8);
        final var isKnown = EhktStandIn.class.getCanonicalName().equals(name);
        response = BerTlv.getInstance(UdpProxy.TAG_SERVER_CLASS_NAME_RESPONSE,
            List.of(BerTlv.getInstance(1L, isKnown ? "ff" : "00")));
      }
      case UdpProxy.TAG_SEND_DATA -> {
        final byte[] data = ((DerOctetString) template.getFirst()).getDecoded();
        for (final Peer peer : insConnections.values()) {
          if (peer instanceof TrlServer tls) {
            synchronized (tls) {
              tls.send(data);
            }
          }
        }
        return true;
      }
      case UdpProxy.TAG_SHUTDOWN_REQUEST ->
          response = BerTlv.getInstance(UdpProxy.TAG_SHUTDOWN_RESPONSE, AfiUtils.EMPTY_OS);
      default -> {
        LOGGER.atDebug().log("ignore {}", request.toString(" "));
        return true;
      }
    }
    insUdp.send((ConstructedBerTlv) response, receiver);
    return UdpProxy.TAG_SHUTDOWN_REQUEST != request.getTag();
  }

  private static DerInteger integer(final int value) {
    return new DerInteger(BigInteger.valueOf(value));
  }
}
