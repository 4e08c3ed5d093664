package com.tallarix.keys.core.appembed.impl;

import com.tallarix.common.rossfiles.IFileAccessUtilities;
import com.tallarix.common.rossfiles.IRFile;
import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.controller.ILicenseDescriptorManager;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.keys.core.model.TmpUtilExtension;
import com.tallarix.keys.core.util.RKUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Provides functions for working with license descriptors on the passed in
 * file system path, or any file system that the IFileAccessUtilities class
 * provides access to.
 */
public class LicenseDescriptorManager extends TmpUtilExtension implements
      ILicenseDescriptorManager
{
   /**
    * The internal file system utilities class.
    */
   private IFileAccessUtilities fileAccess = null;

   /**
    * Constructor
    *
    * @param fileAccess
    *
    */
   public LicenseDescriptorManager(IFileAccessUtilities fileAccess)
   {
      super();

      this.fileAccess = fileAccess;
   }

   /**
    * Returns the descriptor from the passed in file, or null if the file
    * does not exist.
    *
    * @param file
    * @return the descriptor for the file
    * @throws RKException if the file cannot be read or parsed
    */
   private LicenseDescriptor getDescriptor(IRFile file) throws RKException
   {
      InputStream is = null;

      // A missing file is not an error: callers get null rather than an exception.
      if((file == null) || (file.exists() == false)) return null;

      try
      {
         is = file.openRead();
         LicenseDescriptor ld = new LicenseDescriptor(is);

         is.close();

         is = null;

         return ld;
      }
      catch (IOException ioe)
      {
         //-- will get here if the file exists, but there's a problem with it
         if(is != null)
         {
            try
            {
               is.close();
               is = null;
            }
            catch (IOException ioex) {}
         }

         // Read failures are wrapped so callers only deal with RKException.
         throw new RKException(ioe);
      }
      catch (RKException rke)
      {
         //-- will get here if the file exists, but there's a problem with it
         if(is != null)
         {
            try
            {
               is.close();
               is = null;
            }
            catch (IOException ioex) {}
         }

         throw rke;
      }
      finally
      {
         // Covers the paths not handled above, such as a runtime exception from the constructor;
         // close errors are swallowed so they never hide the original failure.
         if(is != null)
         {
            try
            {
               is.close();
               is = null;
            }
            catch (IOException ioe) {}
         }
      }
   }

   /**
    * Gets the specific descriptor for the company/product/feature ID passed
    * in from the install location.  The descriptor may not be valid, even
    * if this function returns a LicenseDescriptor object.
    *
    * @param fullFeatureID
    * @return the descriptor for the product
    * @throws RKException
    * @see com.tallarix.keys.core.util.RKUtils#splitFullFeatureID(long)
    */
   public LicenseDescriptor getDescriptor(long fullFeatureID) throws RKException
   {
      int[] splitID = RKUtils.splitFullFeatureID(fullFeatureID);

      // The split array holds company, product and feature in that order.
      return getDescriptor(splitID[0],splitID[1],splitID[2]);
   }

   /**
    * Gets the specific descriptor for the company/product/feature ID passed
    * in from the install location.  The descriptor may not be valid, even
    * if this function returns a LicenseDescriptor object.
    *
    * @param company
    * @param product
    * @param feature
    * @return the descriptor for the product
    * @throws RKException
    */
   public LicenseDescriptor getDescriptor(int company, int product,
         int feature) throws RKException
   {
      IRFile file = fileAccess.getFile(
            RKUtils.padString(company, product, feature)+
            ".descriptor");

      // Returns null early when no descriptor file exists for these IDs.
      if((file == null) || (file.exists() == false)) return null;

      return getDescriptor(file);
   }

   /**
    * Gets an array of all the license descriptors that are on the passed in 
    * path.  The descriptors returned may not be valid.
    *
    * @return an array of all descriptors at the location
    * @throws RKException
    */
   public LicenseDescriptor[] getDescriptors(boolean ignoreExceptions) throws RKException
   {
      RKException combinedExceptions = null;
      ArrayList<LicenseDescriptor> descriptorsToCleanup = new ArrayList<LicenseDescriptor>();

      // The pattern is a regex matched against file names; \Q...\E quotes ".descriptor" so the dot
      // is literal, not "any character".
      IRFile[] files = fileAccess.listFiles(
            ".*\\Q.descriptor\\E",
            false);

      // One slot per listed file; a slot can stay null when loading fails and no fallback can be
      // derived.
      LicenseDescriptor[] lds = new LicenseDescriptor[files.length];

      for(int i=0;i<files.length;i++)
      {
         try
         {
            lds[i] = getDescriptor(files[i]);
         }
         catch(Exception e)
         {
            if (ignoreExceptions == false)
            {
               RKException newEx = new RKException(RKConsts.getFormattedMessage(
                     "rkexception.descriptor_load",
                     new Object[] {files[i].getName(),e.getLocalizedMessage()}),e);

               if (combinedExceptions == null)
               {
                  combinedExceptions = newEx;
               }
               else
               {
                  combinedExceptions.appendAdditionalException(newEx);
               }
            }

            //-- try to make a best-effort final creation of a descriptor
            String fileName = files[i].getName();
            // Strips the ".descriptor" suffix that the list pattern guarantees, leaving the padded
            // ID string, so the length is always at least the suffix length.
            fileName = fileName.substring(0,fileName.length()-".descriptor".length());
            int[] values = RKUtils.splitSeparatedFeatureIDString(fileName);
            // A first value of -1 means the name could not be split into company/product/feature
            // IDs; then no fallback descriptor is built and lds[i] stays null.
            if (values[0] != -1)
            {
               // Fallback descriptor built from the file name's IDs and the load error message, so
               // callers still see an entry for each listed file.
               lds[i] = new LicenseDescriptor(values[0],values[1],values[2],e.getLocalizedMessage());
               if (ignoreExceptions == false)
               {
                  // Only collected when errors will be thrown; in ignore mode the broken files are
                  // left in place.
                  descriptorsToCleanup.add(lds[i]);
               }
            }
         }
      }

      // When errors are not ignored, every failed file is reported together in one exception whose
      // first failure is the head and the rest are appended.
      if((combinedExceptions != null) && (ignoreExceptions == false))
      {
         //-- if there's a failure, remove the erroneous descriptor files/leave the valid descriptor files
         cleanupDescriptors(descriptorsToCleanup);

         throw combinedExceptions;
      }
      else
      {
         return lds;
      }
   }

   /**
    * Gets an array of all the license descriptors that match the company ID
    * passed in at that location.  The descriptors returned may not be valid.
    *
    * @param companyID
    * @return the matching descriptors
    * @throws RKException
    */
   public LicenseDescriptor[] getDescriptors(int companyID,boolean ignoreExceptions)
         throws RKException
   {
      RKException combinedExceptions = null;
      // Company IDs are left-padded to four digits so the literal prefix matches file names, e.g.
      // 12 becomes "0012".
      String companyIDStr = RKUtils.padString(String.valueOf(companyID),
            4, '0');

      IRFile[] files = fileAccess.listFiles(
            "\\Q"+companyIDStr+"\\E.*\\Q.descriptor\\E",
            false);

      LicenseDescriptor[] lds = new LicenseDescriptor[files.length];

      for(int i=0;i<files.length;i++)
      {
         try
         {
            // Unlike the unfiltered listing, failed files here get no fallback descriptor and are
            // never removed; their slots stay null.
            lds[i] = getDescriptor(files[i]);
         }
         catch(Exception e)
         {
            if (ignoreExceptions == false)
            {
               RKException newEx = new RKException(RKConsts.getFormattedMessage(
                     "rkexception.descriptor_load",
                     new Object[] {files[i].getName()}),e);

               if (combinedExceptions == null)
               {
                  combinedExceptions = newEx;
               }
               else
               {
                  combinedExceptions.appendAdditionalException(newEx);
               }
            }
         }
      }

      if((combinedExceptions != null) && (ignoreExceptions == false))
      {
         throw combinedExceptions;
      }
      else
      {
         return lds;
      }
   }

   /**
    * Gets an array of all the license descriptors that match the company ID
    * and product ID passed in at that location.  The descriptors returned
    * may not be valid.
    *
    * @param companyID
    * @param productID
    * @return the matching descriptors
    * @throws RKException
    */
   public LicenseDescriptor[] getDescriptors(int companyID,int productID,boolean ignoreExceptions)
         throws RKException
   {
      RKException combinedExceptions = null;
      String companyIDStr = RKUtils.padString(String.valueOf(companyID),
            4, '0');
      String productIDStr = RKUtils.padString(String.valueOf(productID),
            4, '0');

      IRFile[] files = fileAccess.listFiles(
            "\\Q"+companyIDStr+productIDStr+"\\E.*\\Q.descriptor\\E",
            false);

      LicenseDescriptor[] lds = new LicenseDescriptor[files.length];

      for(int i=0;i<files.length;i++)
      {
         try
         {
            lds[i] = getDescriptor(files[i]);
         }
         catch(Exception e)
         {
            if (ignoreExceptions == false)
            {
               RKException newEx = new RKException(RKConsts.getFormattedMessage(
                     "rkexception.descriptor_load",
                     new Object[] {files[i].getName()}),e);

               if (combinedExceptions == null)
               {
                  combinedExceptions = newEx;
               }
               else
               {
                  combinedExceptions.appendAdditionalException(newEx);
               }
            }
         }
      }

      if((combinedExceptions != null) && (ignoreExceptions == false))
      {
         throw combinedExceptions;
      }
      else
      {
         return lds;
      }
   }

   /**
    * Installs the descriptor passed in.  An already installed descriptor is
    * only overwritten if it is invalid, of an older descriptor version, or
    * issued earlier than the passed in one.
    *
    * @param descriptor
    * @return response - error = general system problem
    *                  - error = cannot write file
    */
   public RKResponse installDescriptor(LicenseDescriptor descriptor)
   {
      OutputStream os = null;
      IRFile file = fileAccess.getFile(
            RKUtils.padString(descriptor.getFullFeatureID())+
            ".descriptor");

      try
      {
         // A new file is always written; an existing one is kept unless one of the checks below
         // prefers the new descriptor.
         boolean replaceFile = true;

         if (file.exists() == true)
         {
            //-- assume the existing descriptor is better until proven otherwise
            replaceFile = false;

            try
            {
               LicenseDescriptor temp = getDescriptor(file);

               // Descriptor version is checked first; an older version on disk is replaced even if
               // its date is newer.
               if (temp.getDescriptorVersion() < descriptor.getDescriptorVersion())
               {
                  //-- the original descriptor is an older descriptor version
                  replaceFile = true;
               }
               else if (temp.getDescriptorDate().compareTo(descriptor.getDescriptorDate()) < 0)
               {
                              //-- the original descriptor was issued prior to the other one
                  replaceFile = true;
               }
            }
            catch(Exception e)
            {
               //-- the original descriptor is an invalid file, overwrite it
               replaceFile = true;
            }
         }

         if (replaceFile == true)
         {
            os = file.openWrite();

            RKResponse resp = descriptor.saveTo(os);

            // Closed before returning so the written file is complete; the response from saveTo is
            // returned as is, even if it reports an error.
            os.close();

            os = null;

            return resp;
         }
         else
         {
            // Returned when the existing descriptor is kept; removeDescriptor returns the same
            // response when there is no file.
            return new RKResponse(1, 11);
         }
      }
      catch (RKException rke)
      {
         if(os != null)
         {
            try
            {
               os.close();
               os = null;
            }
            catch (IOException ioe) {}
         }

         return new RKResponse(rke);
      }
      catch (IOException e)
      {
         if(os != null)
         {
            try
            {
               os.close();
               os = null;
            }
            catch (IOException ioe) {}
         }

         // Write failures reuse the load message key with the file name.
         return new RKResponse(new RKException(RKConsts.getFormattedMessage(
               "rkexception.descriptor_load",
               new Object[] {file.getName()}),e));
      }
      finally
      {
         if(os != null)
         {
            try
            {
               os.close();
               os = null;
            }
            catch (IOException e) {}
         }
      }
   }

   /**
    * Removes the passed in descriptor from the passed in location.
    *
    * @param descriptor
    * @return response - error = cannot remove file
    */
   public RKResponse removeDescriptor(LicenseDescriptor descriptor)
   {
      IRFile file = fileAccess.getFile(
            RKUtils.padString(descriptor.getFullFeatureID())+
            ".descriptor");

      // A missing file produces the same 1/11 response that installDescriptor gives when it keeps
      // the existing file.
      if((file == null) || (file.exists() == false)) return new RKResponse(1, 11);

      try
      {
         // Deletion failures are returned as a response, never thrown.
         file.delete();
      }
      catch (IOException ioe)
      {
         return new RKResponse(new RKException(RKConsts.getFormattedMessage(
               "rkexception.descriptor_remove",
               new Object[] {(descriptor.getProductFeatureName()+"("+
                     descriptor.getFullFeatureIDString()+")")}),ioe));
      }

      return RKResponse.getDefaultOK();
   }

   /**
    * Cleans up the given descriptors to prevent them from loading again.
    * @param descriptorsToCleanup 
    */
   private void cleanupDescriptors(ArrayList<LicenseDescriptor> descriptorsToCleanup) 
   {
      // A null list is treated as nothing to remove.
      if(descriptorsToCleanup == null)
      {
         return;
      }
      
      for (LicenseDescriptor licenseDescriptor : descriptorsToCleanup)
      {
         // Results are ignored; a failure to remove one file does not stop the others.
         removeDescriptor(licenseDescriptor);
      }
   }
}
