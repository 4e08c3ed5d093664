package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.util.RKUtils;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the application shows so that the vendor can issue a key:
 * &lt;padded feature ID&gt;-&lt;hardware ID&gt;.
 */
public class RequestCode
{

  private static final Pattern REQUEST_CODE_FORM = Pattern.compile("(\\d{12})-(.+)");

  private int[] ids;
  private HardwareID hardwareID;

  /**
   * @throws RKException when an ID is outside 0 to 9999 or the hardware ID is null.
   */
  public RequestCode(int company, int product, int feature, HardwareID id) throws RKException {
    // Each ID must fit in four digits so that the twelve-digit padded form splits back into the
    // same three IDs.
    if (company < 0 || company > 9999 || product < 0 || product > 9999 || feature < 0 || feature > 9999 || id == null)
      throw new RKException(RKConsts.getMessage("rkexception.request_code"));
    ids = new int[] { company, product, feature };
    hardwareID = id;
  }

  /**
   * @param requestCode a request code as getRequestCode() gives it.
   * @throws RKException when it is not of that form.
   */
  public RequestCode(String requestCode) throws RKException {
    Matcher m = REQUEST_CODE_FORM.matcher(requestCode);
    if (!m.matches())
      throw new RKException(RKConsts.getMessage("rkexception.request_code"));
    // The regex guarantees twelve digits, so each ID is 0 to 9999 and never -1.
    ids = RKUtils.splitSeparatedFeatureIDString(m.group(1));
    hardwareID = new HardwareID(m.group(2).getBytes(StandardCharsets.UTF_8), false);
  }

  /** @return the request code as the application shows it. */
  public String getRequestCode() {
    // Example: 1, 2, 3 and 02-FC-00-00-00-01 give 000100020003-02-FC-00-00-00-01.
    return RKUtils.padString(ids[0], ids[1], ids[2]) + "-" + hardwareID;
  }

  /**
   * @return true when the key is for the same three IDs and the same hardware ID.
   */
  public boolean isValidFor(KeyData key) {
    // Hardware IDs compare by bytes, so the text must match exactly, letter case included.
    return key.getCompanyID() == ids[0] && key.getProductID() == ids[1]
        && key.getProductFeatureID() == ids[2] && hardwareID.equals(key.getHardwareID());
  }
}
