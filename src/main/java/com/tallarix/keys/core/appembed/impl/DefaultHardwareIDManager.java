package com.tallarix.keys.core.appembed.impl;

import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.controller.IHardwareIDManager;
import com.tallarix.keys.core.model.HardwareID;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;

/**
 * The default implementation of the interface used to retrieve the hardware IDs
 * of a system.  This implementation retrieves the IDs of all network interfaces
 * potentially returning many or more than one HardwareID object.
 */
public class DefaultHardwareIDManager implements IHardwareIDManager {

  private HardwareID[] cache = null;

  /**
   * Returns the cached IDs only when a previous call found at least one, so a call that found none
   * scans the interfaces again.
   */
  public HardwareID[] getHardwareIDs(boolean ignoreExceptions) throws RKException {
    if (cache != null && cache.length > 0)
      return cache;
    Collection<HardwareID> hardwareIDCol = new LinkedList<HardwareID>();
    try {
      Enumeration<NetworkInterface> networkEnum = NetworkInterface.getNetworkInterfaces();
      while (networkEnum.hasMoreElements()) {
        try {
          NetworkInterface netFace = networkEnum.nextElement();
          // Interfaces without a hardware address are skipped and add no entry.
          if (netFace.getHardwareAddress() != null) {
            byte [] defaultBytes = netFace.getHardwareAddress();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < defaultBytes.length; i++) {
              if (i > 0)
                sb.append("-");
              // Integer.toHexString sign-extends a negative byte, e.g. byte -1 gives "ffffffff",
              // cut below to "FF"; byte 10 gives "a", padded to "0A".
              String byteStr = Integer.toHexString(defaultBytes[i]);
              if (byteStr.length() == 1)
                sb.append("0");//MAC address strings require the use of two digits per byte in their hex representation
              else if (byteStr.length() > 2)// sign-extended ffffff.. prefix on negative bytes
                byteStr = byteStr.substring(byteStr.length() - 2, byteStr.length());
              // Bytes 0x00, 0x1A and 0xFF give the ID string "00-1A-FF".
              sb.append(byteStr.toUpperCase());
            }
            // The ID is stored as the UTF-8 bytes of the formatted string, not the raw address
            // bytes.
            hardwareIDCol.add(new HardwareID(sb.toString().getBytes("UTF-8"), false));
          }
        } catch (SocketException e) {
          // With ignoreExceptions, a failing interface is skipped and the remaining interfaces are
          // still read.
          if (!ignoreExceptions)
            throw new RKException(RKConsts.getMessage("rkexception.loadhardwareidentifier"), e);
        } catch (UnsupportedEncodingException e) {
          if (!ignoreExceptions)
            throw new RKException(RKConsts.getMessage("rkexception.loadhardwareidentifier"), e);
        }
      }
    } catch (SocketException e) {
      // When the interface list cannot be read and exceptions are ignored, an empty array is
      // returned.
      if (!ignoreExceptions)
        throw new RKException(RKConsts.getMessage("rkexception.nohardwareidentifiers"), e);
    }
    cache = hardwareIDCol.toArray(new HardwareID[hardwareIDCol.size()]);
    return cache;
  }

}
