package com.tallarix.keys.core.controller;

import com.tallarix.common.rossfiles.IRFile;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.HardwareID;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.LicenseDataUnlocked;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.keys.core.util.RKUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The part of a license data manager that validates licenses against this
 * machine's hardware IDs and the installed descriptors.
 */
public abstract class AbstractLicenseDataManager
{

  private IHardwareIDManager hardwareManager;
  private ILicenseDescriptorManager descriptorManager;
  private IRFile hardwareIDCache;

  /**
   * @param hardwareManager gives this machine's hardware IDs.
   * @param descriptorManager gives the installed descriptors.
   * @param hardwareIDCache the file init() writes the hardware IDs to.
   */
  public AbstractLicenseDataManager(IHardwareIDManager hardwareManager,
                                    ILicenseDescriptorManager descriptorManager,
                                    IRFile hardwareIDCache) {
    this.hardwareManager = hardwareManager;
    this.descriptorManager = descriptorManager;
    this.hardwareIDCache = hardwareIDCache;
  }

  /**
   * Writes this machine's hardware IDs to the cache file, one a line.
   * @return getDefaultOK(), or the failure.
   */
  protected RKResponse init() {
    try {
      // false: an unreadable hardware ID fails init rather than being left out of the cache.
      HardwareID[] ids = hardwareManager.getHardwareIDs(false);
      StringBuffer sb = new StringBuffer();
      // Every ID ends with a newline, the last one included; with no IDs the file is written
      // empty.
      for (int i = 0; i < ids.length; i++)
        sb.append(ids[i]).append("\n");
      OutputStream os = hardwareIDCache.openWrite();
      try {
        os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
      } finally {
        // Closed in finally so the file is released even when the write fails; an IOException from
        // close also comes back as an error response.
        os.close();
      }
    } catch (RKException e) {
      return new RKResponse(e);
    } catch (IOException e) {
      return new RKResponse(new RKException(e));
    }
    return RKResponse.getDefaultOK();
  }

  /**
   * Tells whether a feature is licensed on this machine.
   * @return no license for null data, else what its keys allow.
   * @throws RKException when the data or the hardware IDs cannot be read.
   */
  public RKResponse validate(LicenseData data, boolean ignoreHardwareIDExceptions) throws RKException {
    if (data == null)
      return RKResponse.getDefaultNoLicense();
    // Validation runs on a copy written by saveTo and read back, so data without an entry that
    // reading requires (such as activated) throws here.
    return LicenseDataUnlocked.getLicenseDataUnlocked(data).validateUnlockedLicense(hardwareManager.getHardwareIDs(ignoreHardwareIDExceptions));
  }

  /**
   * Drops the keys whose hardware ID is none of this machine's.
   * @return getDefaultOK(), or the failure.
   */
  protected RKResponse refreshLocalKeys(LicenseDataUnlocked data) {
    try {
      // true: IDs that cannot be read are skipped, so a key for such an ID is dropped as well.
      List<HardwareID> localIDs = Arrays.asList(hardwareManager.getHardwareIDs(true));
      Iterator<KeyData> keyIt = data.getUnlockedKeyData();
      // Removal goes through the iterator; removing from the list directly inside this loop would
      // throw ConcurrentModificationException.
      while (keyIt.hasNext())
        if (!localIDs.contains(keyIt.next().getHardwareID()))
          keyIt.remove();
    } catch (RKException e) {
      return new RKResponse(e);
    }
    return RKResponse.getDefaultOK();
  }

  /**
   * @return true when the key's license type is available here.
   */
  protected boolean isLicenseTypeAvailable(KeyData key) {
    int[] types = getAvailableLicenseTypes();
    for (int i = 0; i < types.length; i++)
      if (types[i] == key.getLicenseType())
        return true;
    return false;
  }

  /**
   * @return padded company, padded product, the installed descriptor's feature
   *         name (else the padded full ID) and padded full ID.
   */
  protected String[] getDescriptorStrings(long fullFeatureID) {
    int[] splitID = RKUtils.splitFullFeatureID(fullFeatureID);
    // Example: 100020003 splits to company 1, product 2 and feature 3.
    return getDescriptorStrings(splitID[0], splitID[1], splitID[2]);
  }

  /**
   * @return padded company, padded product, the installed descriptor's feature
   *         name (else the padded full ID) and padded full ID.
   */
  protected String[] getDescriptorStrings(int company, int product, int feature) {
    String fullID = RKUtils.padString(company, product, feature);
    String name = fullID;
    try {
      // Both a null descriptor and an unreadable one leave the name as the padded full ID.
      LicenseDescriptor descriptor = descriptorManager.getDescriptor(company, product, feature);
      if (descriptor != null)
        name = descriptor.getProductFeatureName();
    } catch (RKException e) {
      // an unreadable descriptor is named by its ID
    }
    // Company 12 and product 7 give 0012 and 0007; an ID longer than four digits is kept whole.
    return new String[] { RKUtils.padString(String.valueOf(company), 4, '0'), RKUtils.padString(String.valueOf(product), 4, '0'), name, fullID };
  }

  /**
   * @return the license types this manager can install.
   */
  public abstract int[] getAvailableLicenseTypes();
}
