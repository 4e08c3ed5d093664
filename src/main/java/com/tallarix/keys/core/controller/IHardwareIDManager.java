package com.tallarix.keys.core.controller;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.HardwareID;

/**
 * Gives the hardware IDs of this machine.
 */
public interface IHardwareIDManager
{

  /**
   * @param ignoreExceptions whether to skip IDs that cannot be read rather than throw.
   * @return this machine's hardware IDs.
   * @throws RKException when an ID cannot be read and exceptions are not ignored.
   */
  HardwareID[] getHardwareIDs(boolean ignoreExceptions) throws RKException;
}
