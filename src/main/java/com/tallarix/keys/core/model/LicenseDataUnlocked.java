package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.util.RKUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * The editable form of LicenseData that the license data manager works on.
 */
public class LicenseDataUnlocked extends LicenseData
{

  /**
   * The license of the key's feature holding that key, used 0.
   */
  public LicenseDataUnlocked(KeyData key) {
    // Holds only this key; usedCount starts at 0, and the dates, request code and signature start
    // as null.
    fullFeatureID = RKUtils.combineFullFeatureID(key.getCompanyID(), key.getProductID(), key.getProductFeatureID());
    keys.add(key);
  }

  /**
   * Reads what saveTo writes.
   * @throws RKException when it cannot be read, or an entry is missing or malformed.
   */
  public LicenseDataUnlocked(InputStream is) throws RKException {
    Properties props = new Properties();
    try {
      props.load(is);
      // feature, activated and used are required: a missing one passes null to parseLong or
      // parseInt, and that NumberFormatException is caught as an IllegalArgumentException.
      fullFeatureID = Long.parseLong(props.getProperty("feature"));
      dateActivated = new Date(Long.parseLong(props.getProperty("activated")));
      if (props.getProperty("checkout") != null)
        lastCheckout = new Date(Long.parseLong(props.getProperty("checkout")));
      usedCount = Integer.parseInt(props.getProperty("used"));
    } catch (IOException | IllegalArgumentException e) {
      throw new RKException(RKConsts.getMessage("rkexception.license_data_format"), e);
    }
    // Reads key.0, key.1 and so on up to the first missing index; a malformed key throws from
    // KeyData.
    for (int i = 0; props.getProperty("key." + i) != null; i++)
      keys.add(new KeyData(props.getProperty("key." + i)));
    requestCode = new RequestCode(props.getProperty("requestcode", ""));
    signature = props.getProperty("signature");
  }

  /**
   * @return an editable copy of the data.
   * @throws RKException when the copy cannot be written or read back.
   */
  public static LicenseDataUnlocked getLicenseDataUnlocked(LicenseData data) throws RKException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    data.saveTo(bos);
    // The copy shares no objects with data, because its keys, dates and request code are parsed
    // anew.
    return new LicenseDataUnlocked(new ByteArrayInputStream(bos.toByteArray()));
  }

  /** @return the full feature ID. */
  public long getUnlockedFullFeatureID() {
    return fullFeatureID;
  }

  /** @return the number of keys held. */
  public int getUnlockedKeyCount() {
    return keys.size();
  }

  /** @return the keys; its remove() drops a key. */
  public Iterator<KeyData> getUnlockedKeyData() {
    // The live list's iterator: remove() drops the key from this license, and adding a key during
    // iteration makes the next call to next() throw.
    return keys.iterator();
  }

  /**
   * Adds the key, unless a key of the same key string is held.
   */
  public void addUnlockedKeyData(KeyData key) {
    // Duplicates are found by key string, not by compareTo, so two different strings for one
    // feature and machine are both kept.
    for (int i = 0; i < keys.size(); i++)
      if (keys.get(i).getKeyString().equals(key.getKeyString()))
        return;
    keys.add(key);
  }

  /** @return the request code the license was installed with. */
  public RequestCode getUnlockedRequestCode() {
    return requestCode;
  }

  /** @param requestCode the request code the license is installed with. */
  public void setUnlockedRequestCode(RequestCode requestCode) {
    this.requestCode = requestCode;
  }

  /** @param date the date the license is activated. */
  public void setUnlockedDateActivated(Date date) {
    dateActivated = date;
  }

  /** @return the activation date in milliseconds, as text. */
  public String getUnlockedDateActivatedSTR() {
    return String.valueOf(dateActivated.getTime());
  }

  /** @param date the date of the last checkout. */
  public void setUnlockedLastCheckout(Date date) {
    lastCheckout = date;
  }

  /** @return null before the first checkout, else the last checkout in milliseconds, as text. */
  public String[] getUnlockedLastCheckoutSTR() {
    if (lastCheckout == null)
      return null;
    return new String[] { String.valueOf(lastCheckout.getTime()) };
  }

  /** @return the checkouts made. */
  public int getUnlockedUsedCount() {
    return usedCount;
  }

  /** @param usedCount the checkouts made. */
  public void setUnlockedUsedCount(int usedCount) {
    this.usedCount = usedCount;
  }

  /** @param signature the signature that locks the data. */
  public void setLockedWithSignature(String signature) {
    this.signature = signature;
  }

  /**
   * @param ids this machine's hardware IDs.
   * @return no license without keys; licensed to another machine without a key
   *         of this feature for one of the ids; no checkouts left when the used
   *         count has reached the uses of those keys and none has uses 0; else OK.
   */
  public RKResponse validateUnlockedLicense(HardwareID[] ids) {
    if (keys.isEmpty())
      return RKResponse.getDefaultNoLicense();
    List<HardwareID> localIDs = Arrays.asList(ids);
    int localKeys = 0;
    // A long, so the summed uses of many keys of up to 999,999,999 each cannot overflow.
    long uses = 0;
    boolean unlimited = false;
    for (int i = 0; i < keys.size(); i++) {
      KeyData key = keys.get(i);
      // A key held for another feature is skipped just like a key for another machine.
      if (RKUtils.combineFullFeatureID(key.getCompanyID(), key.getProductID(), key.getProductFeatureID()) == fullFeatureID
          && localIDs.contains(key.getHardwareID())) {
        localKeys++;
        uses += key.getUses();
        // A single matching key with uses 0 makes the whole license unlimited, whatever the other
        // keys allow.
        unlimited |= key.getUses() == 0;
      }
    }
    if (localKeys == 0)
      return new RKResponse(2, 18);
    // Example: keys of 5 and 3 uses allow 8 checkouts, so a used count of 8 gives code 17.
    if (!unlimited && usedCount >= uses)
      return new RKResponse(2, 17);
    return RKResponse.getDefaultOK();
  }
}
