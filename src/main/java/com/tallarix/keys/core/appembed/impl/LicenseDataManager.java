package com.tallarix.keys.core.appembed.impl;

import com.tallarix.common.rossfiles.IFileAccessUtilities;
import com.tallarix.common.rossfiles.IRFile;
import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.controller.AbstractLicenseDataManager;
import com.tallarix.keys.core.controller.IHardwareIDManager;
import com.tallarix.keys.core.controller.ILicenseDescriptorManager;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.LicenseDataUnlocked;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.keys.core.model.RequestCode;
import com.tallarix.keys.core.model.UserData;
import com.tallarix.keys.core.util.MiniByteAppender;
import com.tallarix.keys.core.util.RKUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The license data manager meant to be embedded in the client code.  This
 * implementation makes use of system independent files through the
 * IFileAccessUtilities interface to store its data.
 */
public class LicenseDataManager extends AbstractLicenseDataManager {

  private static Logger logger = LoggerFactory.getLogger(LicenseDataManager.class);

  /**
   * The name of the file passed to the AbstractLicenseDataManager instance's
   * constructor.
   */
  private static final String HW_ID_CACHE_FILE = "hw.idcache";

  private IHardwareIDManager hardwareManager;
  private IFileAccessUtilities fileAccess;
  
  //Map for holding the LicenseData objects for TEMPORARY licenses
  private InMemoryLicenseStorage inMemoryStorage = new InMemoryLicenseStorage();

  /**
   * The constructor for the class.
   * @param   hardwareManager 
   *          The hardware ID manager used to validate license data (also used
   *          by the super class to initialize the license data when it is called
   *          later in the constructor).
   * @param   descriptorManager 
   *          The descriptor manager used to determine whether or not a given
   *          LicenseDescriptor has a license.
   * @param   fileAccess 
   *          The file access upon which the manager's reading and writing
   *          transactions rely.
   */
  public LicenseDataManager(IHardwareIDManager hardwareManager,
                            ILicenseDescriptorManager descriptorManager,
                            IFileAccessUtilities fileAccess)
  {
    // The hardware ID cache file is resolved through the same file access used for the license
    // files.
    super(hardwareManager, descriptorManager, fileAccess.getFile(HW_ID_CACHE_FILE));
    this.hardwareManager = hardwareManager;
    this.fileAccess = fileAccess;
    // Called only after both fields are set, so any overridden method reached during init finds
    // them non-null.
    RKResponse response = super.init();
    // A failed init does not stop construction; the manager is still returned.
    if (response.getException() != null) {
    	//initialization errors are only logged
    	logger.error("Error while initializing license data manager", response.getException());
    }
  } // end constructor

  /**
   * Save the license data to the local filesystem, or to memory for timed
   * licenses.
   * @param   unlockedData
   * <br>&nbsp&nbsp&nbsp&nbsp The license data to save.
   * <br>&nbsp&nbsp&nbsp&nbsp IMPORTANT: it is assumed that this data has been
   * previously validated to prevent saving bad license data.
   * @return  An RKResponse object.
   */
  private RKResponse saveData(LicenseDataUnlocked unlockedData) {
    if (unlockedData == null) //technically shouldn't happen
      return RKResponse.getDefaultNoLicense();
    try {
      // Checked before signing, so license data with no keys is never locked or stored.
      if (unlockedData.getUnlockedKeyCount() == 0)
        return new RKResponse(new RKException(RKConsts.getMessage("rkexception.no_keys"))); // no data to save (nothing to sign with no keys)
      lockLicenseData(unlockedData);
    } catch (RKException e) {
      // Entries 2 and 3 of the descriptor strings fill the message.
      String[] strs = getDescriptorStrings(unlockedData.getUnlockedFullFeatureID());
      return new RKResponse(new RKException(RKConsts.getFormattedMessage("rkexception.license_data_edit_lock", new Object[] {strs[2], strs[3]}), e));
    }
    // Dropping the memory copy first means a license stored as a file after an earlier in-memory
    // save is not later read back from memory, since lookups try memory first.
    inMemoryStorage.remove(unlockedData.getFullFeatureID());
    // Only the first key's expiry type decides storage; type 2 licenses stay in memory and are
    // never written to a file.
    if (unlockedData.getKeyData().next().getExpiryType() == 2) {
      inMemoryStorage.add(unlockedData);
      return RKResponse.getDefaultOK();
    }
    OutputStream os = null;
    try {
      // The name must match the one built in getLicenseData from the company, product and feature
      // IDs, or the saved file is never found.
      IRFile file = fileAccess.getFile(RKUtils.padString(unlockedData.getFullFeatureID()) + ".license");
      os = file.openWrite();
      RKResponse resp = unlockedData.saveTo(os);
      os.close();
      // Clearing the stream after a successful close keeps the finally block from closing it
      // twice.
      os = null;
      return resp;
    } catch (RKException e) {
      if (os != null) {
        try {
          os.close();
          os = null;
        } catch (IOException e2) {
          // we don't care
        }
      }
      return new RKResponse(e);
    } catch (IOException e) {
      if (os != null) {
        try {
          os.close();
          os = null;
        } catch (IOException e2) {
          // we don't care
        }
      }
      return new RKResponse(new RKException(e));
    } finally {
      if (os != null) {
        try {
          os.close();
          os = null;
        } catch (IOException e2) {
          // we don't care
        }
      }
    }
  }

  /**
   * Append a key to an existing license
   * @param   key
   * <br>&nbsp&nbsp&nbsp&nbsp The key to add to the license data.
   * @return  An RKResponse object.
   */
  public RKResponse appendKey(KeyData key) {
    // Rejected before any stored data is read or changed.
    if (isLicenseTypeAvailable(key) == false)
      return new RKResponse(4, 15, new Object[] { key.getLicenseTypeStr() });
    LicenseData existingData = null;
    try {
      existingData = getLicenseData(key.getCompanyID(), key.getProductID(), key.getProductFeatureID());
    }
    catch (RKException e) {
      // Unreadable stored data leads to installKey, which replaces it with a license built from
      // this key.
      existingData = null;// unreadable license data is treated as missing
    }
    if (existingData != null) {
      Iterator<KeyData> keyIt = existingData.getKeyData();
      // If the new key does not compare equal to the first stored key, the license is reinstalled
      // from this key alone instead of being appended.
      if (key.compareTo(keyIt.next()) != 0)
        return installKey(key);
      
      LicenseDataUnlocked unlockedData = null;
      try {
        unlockedData = LicenseDataUnlocked.getLicenseDataUnlocked(existingData);
      } catch (RKException e) {
        String[] strs = getDescriptorStrings(existingData.getFullFeatureID());
        return new RKResponse(new RKException(RKConsts.getFormattedMessage("rkexception.license_data_edit_load", new Object[] {strs[2], strs[3]}), e));
      }
      // Taken before adding the key so a change in count can be detected afterwards.
      int keyCount = unlockedData.getUnlockedKeyCount();
      unlockedData.addUnlockedKeyData(key);
      RKResponse response = refreshLocalKeys(unlockedData);//removes local keys that cannot possibly work
      if (!response.booleanValue())
        return response;
      // An unchanged count means nothing new survived, so nothing is validated or saved.
      if (unlockedData.getUnlockedKeyCount() != keyCount) {
        try {
          RKResponse newResponse = unlockedData.validateUnlockedLicense(hardwareManager.getHardwareIDs(true));
          if (!newResponse.booleanValue())
            return newResponse; //keys are bad and shouldn't be saved
          // Keeps whichever response ranks higher by compareTo.
          if (response.compareTo(newResponse) < 0)
            response = newResponse;
        } catch (RKException e) {
          return new RKResponse(e);
        }
        RKResponse saveResponse = saveData(unlockedData);
        // The save result is returned unless it ranks below the earlier response.
        if (saveResponse.compareTo(response) < 0)
          return response;
        return saveResponse;
      }
      else
        return new RKResponse(1, 11);
    }
    else
      return installKey(key);
  }

  private RKResponse installKey(KeyData key)  {
    try {
      // The request code is built from the key's own company, product, feature and hardware IDs.
      return installKey(key, new RequestCode(key.getCompanyID(),
                                             key.getProductID(),
                                             key.getProductFeatureID(),
                                             key.getHardwareID()));
    } catch (RKException e) {
      return new RKResponse(e);
    }
  }
  
  /**
   * Add a license via a key and its request code.  This method is used when there
   * is no previous record of the key (nor any record of any of its previously
   * installed keys).  For that use see appendKey(KeyData key)
   * @param   key
   * <br>&nbsp&nbsp&nbsp&nbsp The key object generated by the Keys Core API.
   * @param   requestCode
   * <br>&nbsp&nbsp&nbsp&nbsp The request code from the module.
   * @return  An RKResponse object.
   */
  public RKResponse installKey(KeyData key, RequestCode requestCode) {
    if (requestCode.isValidFor(key) == false)
      return new RKResponse(4, 12); // key and request code don't match
    if (isLicenseTypeAvailable(key) == false)
      return new RKResponse(4, 15, new Object[] { key.getLicenseTypeStr() });
    LicenseDataUnlocked ldUnlocked = new LicenseDataUnlocked(key);
    ldUnlocked.setUnlockedRequestCode(requestCode);
    // For licenses kept in memory this date starts the 24 hour storage window.
    ldUnlocked.setUnlockedDateActivated(new Date(System.currentTimeMillis()));
    
    RKResponse response = refreshLocalKeys(ldUnlocked);//removes local keys that cannot possibly work
    try {//insert license key
      // Hardware ID errors are ignored here, so a machine whose interfaces cannot be read
      // validates against the IDs that could be read.
      RKResponse newResponse = ldUnlocked.validateUnlockedLicense(hardwareManager.getHardwareIDs(true));
      if (!newResponse.booleanValue())
        return newResponse; //keys are bad and shouldn't be saved
      if (response.compareTo(newResponse) < 0)
        response = newResponse;
    } catch (RKException e) {
      return new RKResponse(e);
    }
    RKResponse saveResponse = saveData(ldUnlocked);
    if (saveResponse.compareTo(response) < 0)
      return response;
    return saveResponse;
  }

  /**
   * Cache a floating/counted/consumable license onto local storage.  Not
   * implemented by this manager.
   * @param   data
   * <br>&nbsp&nbsp&nbsp&nbsp The license data passed by the module.
   * @return  An RKResponse object.
   */
  public RKResponse cacheLicense(LicenseData data) {
    return RKResponse.getNotImplemented();
  }

  public RKResponse checkout(LicenseData data, boolean ignoreHardwareIDExceptions) throws RKException {
    // Data that fails validation is neither counted nor saved.
    RKResponse response = validate(data, ignoreHardwareIDExceptions);
    if (!response.booleanValue())
      return response;
    try {
      LicenseDataUnlocked ldUnlocked = LicenseDataUnlocked.getLicenseDataUnlocked(data);
      // The used count rises by one and the checkout time is stamped before the data is re-signed
      // and saved.
      ldUnlocked.setUnlockedUsedCount(ldUnlocked.getUsedCount() + 1);
      ldUnlocked.setUnlockedLastCheckout(new Date(System.currentTimeMillis()));
      response = saveData(ldUnlocked);
      if (!response.booleanValue())
        return response;
    } catch (RKException e) {
      String[] strs = getDescriptorStrings(data.getFullFeatureID());
      return new RKResponse(new RKException(RKConsts.getFormattedMessage("rkexception.license_data_checkout_save", new Object[] {strs[2], strs[3]}), e));
    }
    // Validated again after saving, so the saved count is checked as well.
    RKResponse newResponse = validate(data, ignoreHardwareIDExceptions);
    if (!newResponse.booleanValue())
      return new RKResponse(2, 17); //something went wrong while saving this, assume too many checkouts
    return newResponse;
  }

  /**
   * Find and acquire the LicenseData object corresponding to the file passed.
   * If company, product, and feature ID are negative, the exception thrown
   * will NOT render information regarding the associated license's descriptor.
   * @param   file 
   *          The IRFile singular license data file associated with the all
   *          license data you would like the return.
   * @param   company 
   *          The company ID.
   * @param   product 
   *          The product ID.
   * @param   feature 
   *          The feature ID.
   * @return  A LicenseData object corresponding to the file passed.
   * @throws  RKException
   */
  private LicenseData getLicenseData(IRFile file, int company, int product, int feature) throws RKException {
    InputStream is = null;
    try {
      is = file.openRead();
      LicenseData ld = new LicenseDataUnlocked(is);
      is.close();
      is = null;
      return ld;
    } catch (IOException e) {
      if (is != null) {
        try {
          is.close();
          is = null;
        } catch (IOException e2) {
          // we don't care
        }
      }
      // A negative company ID, used by the listing methods, selects the shorter message that names
      // only the file.
      if (company >= 0) {
        String[] strs = getDescriptorStrings(company, product, feature);
        throw new RKException(RKConsts.getFormattedMessage("rkexception.license_data_load", new Object[] {strs[2], strs[3], RKConsts.getMessage("licensedetails.file") + file.getName() + "\n" + RKConsts.getMessage("licensedetails.exception") + e.getLocalizedMessage()}), e);
      } else {
        throw new RKException(RKConsts.getFormattedMessage("rkexception.license_data_load.simple", new Object[] {file.getName(), e.getLocalizedMessage()}), e);
      }
    } catch (RKException e) {
      if (is != null) {
        try {
          is.close();
          is = null;
        } catch (IOException e2) {
          // we don't care
        }
      }
      // Load failures from parsing are reported the same way as stream failures.
      if (company >= 0) {
        String[] strs = getDescriptorStrings(company, product, feature);
        throw new RKException(RKConsts.getFormattedMessage("rkexception.license_data_load", new Object[] {strs[2], strs[3], RKConsts.getMessage("licensedetails.file") + file.getName() + "\n" + RKConsts.getMessage("licensedetails.exception") + e.getLocalizedMessage()}), e);
      } else {
        throw new RKException(RKConsts.getFormattedMessage("rkexception.license_data_load.simple", new Object[] {file.getName(), e.getLocalizedMessage()}), e);
      }
    } finally {
      if (is != null) {
        try {
          is.close();
          is = null;
        } catch (IOException e2) {
          // we don't care
        }
      }
    }
  }
  
  /**
   * Return the LicenseData object associated with the company, product, and
   * feature ID numbers passed.
   * @param   company 
   *          The company ID.
   * @param   product 
   *          The product ID.
   * @param   feature 
   *          The feature ID.
   * @return  A LicenseData object, which is null if there is no record for a 
   *          license for the parameters passed.
   * @throws  RKException 
   *          If the license data for this set of IDs is corrupted or overwritten.
   */
  public LicenseData getLicenseData(int company, int product, int feature) throws RKException {
    long fullFeatureID = RKUtils.combineFullFeatureID(company, product, feature);
    // A stored in-memory license is returned without looking for a license file.
    LicenseData data = inMemoryStorage.getLicense(fullFeatureID);
    if (data != null)
      return data;
    IRFile file = fileAccess.getFile(RKUtils.padString(company, product, feature) + ".license");
    if (file != null && file.exists()) {
      return getLicenseData(file, company, product, feature);
    }
    // Null means neither memory nor a file holds a license for these IDs.
    return null;
  }
  
  /**
   * Return the LicenseData object associated with the all encompassing feature
   * ID.
   */
  public LicenseData getLicenseData(long fullFeatureID) throws RKException {
    // Entries 0, 1 and 2 are the company, product and feature IDs.
    int[] splitID = RKUtils.splitFullFeatureID(fullFeatureID);
    return getLicenseData(splitID[0], splitID[1], splitID[2]);
  }

  public LicenseData getLicenseData(LicenseDescriptor descriptor) throws RKException 
  {
    if (descriptor == null)
    {
      // A null descriptor yields null rather than an exception.
      return null;
    }
    
    return getLicenseData(descriptor.getCompanyID(), descriptor.getProductID(), descriptor.getProductFeatureID());
  } // end getLicenseData(...)
  
  /**
   * Returns all LicenseData objects present in the implementation associated with
   * this instance of the ILicenseDataManager.
   * @param   ignoreExceptions
   * <br>&nbsp&nbsp&nbsp&nbsp A boolean indicating whether or not to skip and ignore
   * some exceptions thrown while acquiring information (invalid or corrupt data
   * for instance).
   * @return  A set containing all LicenseData objects in the implementation.
   * @throws  RKException
   */
  public LicenseData[] getLicenseData(boolean ignoreExceptions) throws RKException
  {
    RKException combinedExceptions = null;
    // \Q and \E quote ".license" so its dot matches only a literal dot; in-memory licenses are
    // never listed.
    IRFile[] files = fileAccess.listFiles(".*" + "\\Q" + ".license" + "\\E", false);
    // With ignoreExceptions, a file that fails to load leaves a null slot in the returned array.
    LicenseData[] lds = new LicenseData[files.length];
    for (int i = 0; i < files.length; i++) {
      try {
        lds[i] = getLicenseData(files[i], -1, -1, -1);
      }
      catch (RKException e) {
        // Every file is still tried; all failures are joined into the first exception and thrown
        // after the loop.
        if (!ignoreExceptions) {
          if (combinedExceptions == null)
            combinedExceptions = e;
          else
            combinedExceptions.appendAdditionalException(e);
        }
      }
    }
    if (combinedExceptions != null)
      if (!ignoreExceptions)
        throw combinedExceptions;
    return lds;
  } // end getLicenseData(...)
  
  /**
   * Returns all LicenseData objects present in the implementation associated with
   * this instance of the ILicenseDataManager for a certain company ID.
   * @param   companyID
   *          The company ID.
   * @param   ignoreExceptions
   *          A boolean indicating whether or not to skip and ignore
   *          some exceptions thrown while acquiring information (invalid or 
   *          corrupt data for instance).
   * @return  A set containing all LicenseData objects in the implementation
   *          for a certain company ID
   * @throws  RKException
   */
  public LicenseData[] getLicenseData(int companyID, boolean ignoreExceptions) throws RKException
  {
    RKException combinedExceptions = null;
    // File names are matched by prefix on the company ID padded to four characters with '0'.
    String companyIDStr = RKUtils.padString(String.valueOf(companyID), 4, '0');
    IRFile[] files = fileAccess.listFiles("\\Q" + companyIDStr + "\\E" + ".*" + "\\Q" + ".license" + "\\E", false);
    LicenseData[] lds = new LicenseData[files.length];
    for (int i = 0; i < files.length; i++)
    {
      try
      {
        lds[i] = getLicenseData(files[i], -1, -1, -1);
      }
      catch (RKException e)
      {
        if (!ignoreExceptions)
        {
          if (combinedExceptions == null)
          {
            combinedExceptions = e;
          }
          else
          {
            combinedExceptions.appendAdditionalException(e);
          }
        }
      }
    }
    if (combinedExceptions != null)
    {
      if (!ignoreExceptions)
      {
        throw combinedExceptions;
      }
    }
    return lds;
  } // end getLicenseData(...)
  
  /**
   * Returns all LicenseData objects present in the implementation associated with
   * this instance of the ILicenseDataManager for a certain company ID and product
   * ID.
   * @param   companyID
   *          The company ID.
   * @param   productID
   *          The product ID.
   * @param   ignoreExceptions
   *          A boolean indicating whether or not to skip and ignore
   *          some exceptions thrown while acquiring information (invalid or 
   *          corrupt data for example).
   * @return  A set containing all LicenseData objects in the implementation
   *          for a certain company ID and product ID.
   * @throws  RKException
   */
  public LicenseData[] getLicenseData(int companyID, int productID, boolean ignoreExceptions) throws RKException
  {
    RKException combinedExceptions = null;
    String companyIDStr = RKUtils.padString(String.valueOf(companyID), 4, '0');
    String productIDStr = RKUtils.padString(String.valueOf(productID), 4, '0');
    // Matches names starting with the padded company ID directly followed by the padded product
    // ID.
    IRFile[] files = fileAccess.listFiles("\\Q" + companyIDStr + productIDStr + "\\E" + ".*" + "\\Q" + ".license" + "\\E", false);
    LicenseData[] lds = new LicenseData[files.length];
    for (int i = 0; i < files.length; i++)
    {
      try
      {
        lds[i] = getLicenseData(files[i], -1, -1, -1);
      }
      catch (RKException e)
      {
        if (!ignoreExceptions)
        {
          if (combinedExceptions == null)
          {
            combinedExceptions = e;
          }
          else
          {
            combinedExceptions.appendAdditionalException(e);
          }
        }
      }
    }
    if (combinedExceptions != null)
    {
      if (!ignoreExceptions)
      {
        throw combinedExceptions;
      }
    }
    return lds;
  } // end getLicenseData(...)
  
  /**
   * Return the usage details for the feature's license data.  This
   * implementation provides none and always returns null.
   * @param  data
   *         The LicenseData object corresponding to the feature in question.
   * @return null
   * @throws RKException
   */
  public UserData getUsage(LicenseData data) throws RKException {
    return null;
  }

  public RKResponse removeLicense(long featureID) {
    // The memory copy is dropped even when no file exists, and that case still returns (1, 13).
    inMemoryStorage.remove(featureID);
    IRFile file = fileAccess.getFile(RKUtils.padString(featureID) + ".license");
    try {
      if (file.exists()) {
        file.delete();
        return RKResponse.getDefaultOK();
      }
      return new RKResponse(1, 13);
    } catch (IOException e) {
      return new RKResponse(new RKException(RKConsts.getFormattedMessage("rkexception.license_data_remove", new Object[] {file.getName()}), e));
    }
  }

  /**
   * Adds an RKSignature (Ross Key Signature) to the LicenseData to prevent changing
   * certain aspects of the object.
   * @param   data
   * <br>&nbsp&nbsp&nbsp&nbsp A LicenseData object prepared via
   * getLicenseDataUnlocked(LicenseData data) for editing.
   * @throws  RKException
   */
  private void lockLicenseData(LicenseDataUnlocked data) throws RKException
  {
    // Any change to the fields, their order or the newline separators changes every signature, so
    // licenses saved earlier would no longer match.
    StringBuffer sb = new StringBuffer();
    sb.append(data.getUnlockedFullFeatureID());
    sb.append("\n");
    
    Iterator<KeyData> keyIt = data.getUnlockedKeyData();
    while (keyIt.hasNext())
    {
      sb.append(keyIt.next().getKeyString());
      sb.append("\n");
    }
    
    sb.append(data.getUnlockedRequestCode().getRequestCode());
    sb.append("\n");
    sb.append(data.getUnlockedDateActivatedSTR());
    sb.append("\n");
    if (data.getUnlockedLastCheckoutSTR() != null)
    {
      // Each checkout line is prefixed with its index, e.g. "0:".
      for (int i = 0; i < data.getUnlockedLastCheckoutSTR().length; i++)
      {
        sb.append(i + ":" + data.getUnlockedLastCheckoutSTR()[i]);
        sb.append("\n");
      }
    }
    sb.append(data.getUnlockedUsedCount());
    try
    {
      MessageDigest md = MessageDigest.getInstance("MD5");
      // theBytes is combined with the UTF-8 text before hashing, so it must stay identical between
      // saving and verifying.
      byte[] md5Bytes = md.digest(RKUtils.combineBytes(sb.toString().getBytes("UTF-8"), theBytes));
      MiniByteAppender miniByteAppender = new MiniByteAppender(4);
      // The 16-byte digest is passed as 128 bits.
      miniByteAppender.appendBytes(md5Bytes, md5Bytes.length * 8);
      // The alphabet has 32 symbols.
      data.setLockedWithSignature(RKUtils.encodeWhitespace(miniByteAppender.toAlphabet("0123456789BCDEFGHJKLMNPQRSTVWXYZ"), ':', 2));
    }
    catch (UnsupportedEncodingException e)
    {
      throw new RKException(e);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new RKException(e);
    }
  } // end lockLicenseData(...)

  /**
   * The bytes used to complete the signature to save the license data.  These bytes are
   * used in conjunction with all other license data sent to the LicenseStore.
   */
  private static final transient byte[] theBytes = new byte[128]; // SIGNATURE_SALT_PLACEHOLDER

  public int[] getAvailableLicenseTypes() {
    // Only license type 1 is reported as available by this manager.
    return new int[] { 1 };
  }

}
