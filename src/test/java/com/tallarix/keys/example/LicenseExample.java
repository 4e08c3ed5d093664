/*
 * Wires the hardware ID manager, descriptor manager and data manager to one license folder, then
 * goes through what an application does at each start. It installs the descriptor, prints the
 * hardware IDs and the request code made from the first one, and appends a key when one is given.
 * It then checks the license out once and prints the used count.
 */
package com.tallarix.keys.example;

import com.tallarix.common.rossfiles.FileAccessUtilities;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.appembed.impl.DefaultHardwareIDManager;
import com.tallarix.keys.core.appembed.impl.LicenseDataManager;
import com.tallarix.keys.core.appembed.impl.LicenseDescriptorManager;
import com.tallarix.keys.core.model.HardwareID;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RequestCode;

import java.io.File;

/**
 * What an application does at each start: args are the license folder and,
 * once, the key the vendor issued for the printed request code.
 */
public class LicenseExample
{

  public static void main(String[] args) throws RKException {
    FileAccessUtilities fileAccess = new FileAccessUtilities(new File(args[0]));
    DefaultHardwareIDManager hardwareManager = new DefaultHardwareIDManager();
    LicenseDescriptorManager descriptorManager = new LicenseDescriptorManager(fileAccess);
    // The data manager shares the folder and the descriptor manager, so licenses and descriptors
    // are stored side by side.
    LicenseDataManager dataManager = new LicenseDataManager(hardwareManager, descriptorManager, fileAccess);
    System.out.println("Descriptor: " + descriptorManager.installDescriptor(new LicenseDescriptor(1, 2, 3, "Example feature")).getMessage());
    HardwareID[] ids = hardwareManager.getHardwareIDs(false);
    for (int i = 0; i < ids.length; i++)
      System.out.println("Hardware ID: " + ids[i]);
    System.out.println("Request code: " + new RequestCode(1, 2, 3, ids[0]).getRequestCode());
    if (args.length > 1)
      System.out.println("Key: " + dataManager.appendKey(new KeyData(args[1])).getMessage());
    LicenseData data = dataManager.getLicenseData(1, 2, 3);
    System.out.println("Checkout: " + dataManager.checkout(data, false).getMessage());
    // Reads the license again so the used count includes the checkout just made; it is null when
    // no license was ever installed.
    data = dataManager.getLicenseData(1, 2, 3);
    System.out.println("Used count: " + (data == null ? 0 : data.getUsedCount()));
  }
}
