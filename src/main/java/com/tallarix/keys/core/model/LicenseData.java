package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.util.RKUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * The installed license of one feature, read-only to callers: its keys,
 * request code, activation date, last checkout, used count and signature.
 * LicenseDataUnlocked is the form that can be edited.
 */
public class LicenseData
{

  protected long fullFeatureID;
  protected List<KeyData> keys = new ArrayList<KeyData>();
  protected RequestCode requestCode;
  protected Date dateActivated;
  protected Date lastCheckout;
  protected int usedCount;
  protected String signature;

  /** @return the full feature ID. */
  public long getFullFeatureID() {
    return fullFeatureID;
  }

  /** @return the keys, which cannot be removed through it. */
  public Iterator<KeyData> getKeyData() {
    // A read-only view: its remove() throws UnsupportedOperationException, but the KeyData objects
    // are the ones this license holds.
    return Collections.unmodifiableList(keys).iterator();
  }

  /** @return the date the license was activated. */
  public Date getDateActivated() {
    return dateActivated;
  }

  /** @return the checkouts made. */
  public int getUsedCount() {
    return usedCount;
  }

  /**
   * Writes the license as properties: feature, key.0, key.1, ..., requestcode,
   * activated, checkout, used and signature; an unset entry is left out.
   * @return getDefaultOK().
   * @throws RKException when it cannot be written.
   */
  public RKResponse saveTo(OutputStream os) throws RKException {
    Properties props = new Properties();
    // Always twelve digits; LicenseDataUnlocked reads it back with Long.parseLong.
    props.setProperty("feature", RKUtils.padString(fullFeatureID));
    // Keys are numbered from 0 with no gaps, because reading stops at the first missing number.
    for (int i = 0; i < keys.size(); i++)
      props.setProperty("key." + i, keys.get(i).getKeyString());
    if (requestCode != null)
      props.setProperty("requestcode", requestCode.getRequestCode());
    if (dateActivated != null)
      props.setProperty("activated", String.valueOf(dateActivated.getTime()));
    if (lastCheckout != null)
      props.setProperty("checkout", String.valueOf(lastCheckout.getTime()));
    // used is written even when 0, because reading requires it.
    props.setProperty("used", String.valueOf(usedCount));
    if (signature != null)
      props.setProperty("signature", signature);
    try {
      // No comment is given, but store still writes a date comment line before the entries.
      props.store(os, null);
    } catch (IOException e) {
      throw new RKException(e);
    }
    return RKResponse.getDefaultOK();
  }
}
