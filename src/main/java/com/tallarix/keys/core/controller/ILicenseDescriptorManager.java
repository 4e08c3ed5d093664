package com.tallarix.keys.core.controller;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;

/**
 * Installs, reads, lists and removes license descriptors.
 */
public interface ILicenseDescriptorManager
{

  /** @return the installed descriptor of the full feature ID, or null. */
  LicenseDescriptor getDescriptor(long fullFeatureID) throws RKException;

  /** @return the installed descriptor of the three IDs, or null. */
  LicenseDescriptor getDescriptor(int company, int product, int feature) throws RKException;

  /** @return all installed descriptors. */
  LicenseDescriptor[] getDescriptors(boolean ignoreExceptions) throws RKException;

  /** @return the installed descriptors of a company. */
  LicenseDescriptor[] getDescriptors(int companyID, boolean ignoreExceptions) throws RKException;

  /** @return the installed descriptors of a company's product. */
  LicenseDescriptor[] getDescriptors(int companyID, int productID, boolean ignoreExceptions) throws RKException;

  /** Installs a descriptor, replacing an invalid, older or earlier one. */
  RKResponse installDescriptor(LicenseDescriptor descriptor);

  /** Removes an installed descriptor. */
  RKResponse removeDescriptor(LicenseDescriptor descriptor);
}
