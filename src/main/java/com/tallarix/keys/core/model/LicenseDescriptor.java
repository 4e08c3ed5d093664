package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.util.RKUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

/**
 * Names a feature that can be licensed; the vendor ships it as a file of
 * properties: company, product, feature, name, version and date (milliseconds
 * since 1970).
 */
public class LicenseDescriptor
{

  private int companyID;
  private int productID;
  private int productFeatureID;
  private String productFeatureName;
  private int descriptorVersion;
  private Date descriptorDate;

  /**
   * @param is the descriptor's file.
   * @throws RKException when it cannot be read, an entry is missing or not a number.
   */
  public LicenseDescriptor(InputStream is) throws RKException {
    Properties props = new Properties();
    try {
      props.load(is);
      // Every entry except name must be a number; a missing entry and a non-number both end in the
      // descriptor_format message.
      companyID = Integer.parseInt(props.getProperty("company"));
      productID = Integer.parseInt(props.getProperty("product"));
      productFeatureID = Integer.parseInt(props.getProperty("feature"));
      descriptorVersion = Integer.parseInt(props.getProperty("version"));
      descriptorDate = new Date(Long.parseLong(props.getProperty("date")));
    } catch (IOException | IllegalArgumentException e) {
      throw new RKException(RKConsts.getMessage("rkexception.descriptor_format"), e);
    }
    // name is checked outside the try because getProperty does not throw; any text is accepted.
    productFeatureName = props.getProperty("name");
    if (productFeatureName == null)
      throw new RKException(RKConsts.getMessage("rkexception.descriptor_format"));
  }

  /**
   * A descriptor of version 0 and date 0.
   */
  public LicenseDescriptor(int company, int product, int feature, String productFeatureName) {
    this.companyID = company;
    this.productID = product;
    this.productFeatureID = feature;
    this.productFeatureName = productFeatureName;
    // The date is set so that saveTo can call getTime(); the version stays at the field's default
    // of 0.
    this.descriptorDate = new Date(0);
  }

  /**
   * Writes the descriptor's file.
   * @return getDefaultOK().
   * @throws RKException when it cannot be written.
   */
  public RKResponse saveTo(OutputStream os) throws RKException {
    Properties props = new Properties();
    props.setProperty("company", String.valueOf(companyID));
    props.setProperty("product", String.valueOf(productID));
    props.setProperty("feature", String.valueOf(productFeatureID));
    // A null name makes setProperty throw NullPointerException; the stream constructor never
    // leaves the name null.
    props.setProperty("name", productFeatureName);
    props.setProperty("version", String.valueOf(descriptorVersion));
    props.setProperty("date", String.valueOf(descriptorDate.getTime()));
    try {
      props.store(os, null);
    } catch (IOException e) {
      throw new RKException(e);
    }
    return RKResponse.getDefaultOK();
  }

  /** @return the company ID. */
  public int getCompanyID() {
    return companyID;
  }

  /** @return the product ID. */
  public int getProductID() {
    return productID;
  }

  /** @return the feature ID. */
  public int getProductFeatureID() {
    return productFeatureID;
  }

  /** @return the full feature ID. */
  public long getFullFeatureID() {
    // Computed each time from the three IDs; for example 1, 2 and 3 give 100020003, padded to
    // 000100020003.
    return RKUtils.combineFullFeatureID(companyID, productID, productFeatureID);
  }

  /** @return the padded full feature ID. */
  public String getFullFeatureIDString() {
    return RKUtils.padString(getFullFeatureID());
  }

  /** @return the feature's name. */
  public String getProductFeatureName() {
    return productFeatureName;
  }

  /** @return the descriptor's version. */
  public int getDescriptorVersion() {
    return descriptorVersion;
  }

  /** @return the date the descriptor was issued. */
  public Date getDescriptorDate() {
    return descriptorDate;
  }
}
