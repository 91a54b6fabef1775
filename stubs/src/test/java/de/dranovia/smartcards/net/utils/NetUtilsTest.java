package de.dranovia.smartcards.net.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import org.junit.jupiter.api.Test;

/** NetUtils without network traffic (findEhkt is never called by tests). */
class NetUtilsTest {

  @Test
  void broadcastAddress() throws UnknownHostException {
    assertEquals(InetAddress.getByName("192.0.2.255"),
        NetUtils.getBroadcastAddress((Inet4Address) InetAddress.getByName("192.0.2.17")));
  }
}
