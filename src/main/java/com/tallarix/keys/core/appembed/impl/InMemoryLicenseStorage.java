package com.tallarix.keys.core.appembed.impl;

import com.tallarix.keys.core.model.LicenseData;

import java.util.HashMap;
import java.util.Map;

/**
 * A class that stores and retrieves LicenseData objects associated with
 * temporary licenses in memory for a limited period.  The period is
 * twenty-four hours as noted in MEMORY_EXPIRY.
 */
public class InMemoryLicenseStorage 
{
  /**
   * How far the activation date of a temporary license may lie in the future
   * before the license is discarded.
   */
  public static final long TAMPER_TOLERANCE = 43200000; //12 hours in ms
  
  /**
   * The amount of time for a temporary license to be stored in memory
   */
  public static final long MEMORY_EXPIRY = 24 * 60 * 60 * 1000; // 24 hrs in ms

  /**
   * A Map of memory stored temporary licenses identified by their full feature id.
   */
  private Map<Long, LicenseData> tempLicenseMap = new HashMap<Long, LicenseData>();

  /**
   * The default constructor
   */
  public InMemoryLicenseStorage() {
    // do nothing
  }

  /**
   * A method to acquire a previously stored LicenseData object from memory.
   * <br><br>
   * If the license is not found there are two possible reasons: a) the temporary
   * license was never created or b) the temporary license was created however the
   * memory expiry period has passed and thus the record in the map has been removed.
   * 
   * @param   featureID 
   *          The full feature ID associated with the temporary license.
   * @return  The LicenseData object found in memory if it was found.
   * <br>&nbsp&nbsp&nbsp&nbsp null if it was not found.
   */
  public LicenseData getLicense(long featureID) {
    // Entries expire only when looked up here; nothing removes them in the background.
    LicenseData data = tempLicenseMap.get(featureID);
    if (data != null) {
      // A negative difference means the activation date lies in the future.
      long timeDifference = System.currentTimeMillis() - data.getDateActivated().getTime();
      // Kept only from 12 hours in the future to 24 hours in the past; e.g. activated 25 hours ago
      // gives 90,000,000 ms, above 86,400,000, so the entry is dropped and null returned.
      if ((timeDifference > MEMORY_EXPIRY) || (timeDifference < (- TAMPER_TOLERANCE))) {
        remove(featureID);
        return null;
      }
    }
    return data;
  }

  /**
   * A method to remove the temporary license from memory.
   * @param   featureID
   *          The full feature ID associated with the temporary license.
   */
  public void remove(long featureID) {
    tempLicenseMap.remove(featureID);
  }

  /**
   * Add a LicenseData object to the map.
   * @param   licenseData
   *          The LicenseData object to be added.
   */
  public void add(LicenseData licenseData) {
    // Keyed by full feature ID, so adding a license replaces any earlier one for the same feature.
    tempLicenseMap.put(licenseData.getFullFeatureID(), licenseData);
  }
}
