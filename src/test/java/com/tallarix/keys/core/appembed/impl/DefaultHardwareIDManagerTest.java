/*
 * Builds the expected hardware IDs straight from the machine's network interfaces and checks that
 * DefaultHardwareIDManager returns exactly those IDs, in the same order.
 */
package com.tallarix.keys.core.appembed.impl;

import static org.junit.Assert.assertEquals;

import com.tallarix.keys.core.model.HardwareID;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DefaultHardwareIDManagerTest
{

  @Test
  public void hardwareIDsAreTheMacAddressesOfTheNetworkInterfaces() throws Exception {
    List<String> expected = new ArrayList<String>();
    for (NetworkInterface netFace : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      byte[] mac = netFace.getHardwareAddress();
      // Interfaces without a hardware address are skipped.
      if (mac != null) {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two uppercase hex digits joined by hyphens, so the bytes 02 FC 00 00
        // 00 01 give 02-FC-00-00-00-01.
        for (int i = 0; i < mac.length; i++)
          sb.append(i > 0 ? "-" : "").append(String.format("%02X", mac[i]));
        expected.add(sb.toString());
      }
    }
    List<String> actual = new ArrayList<String>();
    for (HardwareID id : new DefaultHardwareIDManager().getHardwareIDs(false))
      actual.add(id.toString());
    // Lists are equal only in the same order.
    assertEquals(expected, actual);
  }
}
