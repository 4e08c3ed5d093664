package com.tallarix.keys.core.model;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One hardware ID of a machine, as the bytes of its text (02-FC-00-00-00-01).
 */
public class HardwareID
{

  private byte[] id;

  /**
   * @param id the bytes of the ID's text.
   * @param copy whether to keep a copy of the array rather than the array.
   */
  public HardwareID(byte[] id, boolean copy) {
    // Without copy the array is shared, so a later change to it changes this ID and its hash code.
    this.id = copy ? id.clone() : id;
  }

  /**
   * @return the ID's text.
   */
  public String toString() {
    return new String(id, StandardCharsets.UTF_8);
  }

  public boolean equals(Object o) {
    return o instanceof HardwareID && Arrays.equals(id, ((HardwareID)o).id);
  }

  public int hashCode() {
    return Arrays.hashCode(id);
  }
}
