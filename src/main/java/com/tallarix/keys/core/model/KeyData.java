package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.util.RKUtils;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One key as the vendor issues it:
 * &lt;padded feature ID&gt;-&lt;license type&gt;-&lt;expiry type&gt;-&lt;uses&gt;-&lt;hardware ID&gt;.
 * License types: 1 node-locked, 2 floating, 3 counted, 4 consumable.  Expiry
 * types: 0 permanent, 2 temporary.  Uses: the checkouts it allows, 0 for no limit.
 */
public class KeyData implements Comparable<KeyData>
{

  /**
   * Twelve digits, a license type of 1 to 4, expiry and uses of at most nine digits so they fit an
   * int, then a hardware ID that may itself hold hyphens.
   */
  private static final Pattern KEY_FORM = Pattern.compile("(\\d{12})-([1-4])-(\\d{1,9})-(\\d{1,9})-(.+)");

  private String keyString;
  private int[] ids;
  private int licenseType;
  private int expiryType;
  private int uses;
  private HardwareID hardwareID;

  /**
   * @param keyString the key as the vendor issues it.
   * @throws RKException when it is not of that form or the license type is not 1 to 4.
   */
  public KeyData(String keyString) throws RKException {
    Matcher m = KEY_FORM.matcher(keyString);
    if (!m.matches())
      throw new RKException(RKConsts.getFormattedMessage("rkexception.key_format", new Object[] { keyString }));
    // Group 1 is always twelve digits, so the split never gives -1 here.
    ids = RKUtils.splitSeparatedFeatureIDString(m.group(1));
    licenseType = Integer.parseInt(m.group(2));
    expiryType = Integer.parseInt(m.group(3));
    uses = Integer.parseInt(m.group(4));
    // The array comes fresh from getBytes, so it need not be copied.
    hardwareID = new HardwareID(m.group(5).getBytes(StandardCharsets.UTF_8), false);
    this.keyString = keyString;
  }

  /** @return the company ID. */
  public int getCompanyID() {
    return ids[0];
  }

  /** @return the product ID. */
  public int getProductID() {
    return ids[1];
  }

  /** @return the feature ID. */
  public int getProductFeatureID() {
    return ids[2];
  }

  /**
   * @return 1 node-locked, 2 floating, 3 counted, 4 consumable.
   */
  public int getLicenseType() {
    return licenseType;
  }

  /**
   * @return the license type's name.
   */
  public String getLicenseTypeStr() {
    return RKConsts.getMessage("licensetype." + licenseType);
  }

  /**
   * @return 0 permanent, 2 temporary.
   */
  public int getExpiryType() {
    return expiryType;
  }

  /**
   * @return the checkouts the key allows, 0 for no limit.
   */
  public int getUses() {
    return uses;
  }

  /** @return the hardware ID of the machine the key is for. */
  public HardwareID getHardwareID() {
    return hardwareID;
  }

  /** @return the key as the vendor issued it. */
  public String getKeyString() {
    return keyString;
  }

  /**
   * Orders by company, product, feature, then the hardware ID's text: 0 is
   * the same license on the same machine.
   */
  public int compareTo(KeyData other) {
    // Equal IDs fall through to the hardware ID's text, so keys for one feature on different
    // machines never compare as 0.
    for (int i = 0; i < ids.length; i++)
      if (ids[i] != other.ids[i])
        return Integer.compare(ids[i], other.ids[i]);
    return hardwareID.toString().compareTo(other.hardwareID.toString());
  }
}
