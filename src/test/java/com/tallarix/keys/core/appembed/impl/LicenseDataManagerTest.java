/*
 * Tests LicenseDataManager against a temporary folder, with a hardware ID source that always
 * returns the single ID H, so keys ending in H are bound to this machine. Each test installs or
 * appends keys, then reads the license back through the lookups by full feature ID, by descriptor
 * and by company and product. Installed licenses are stored as "000100020003.license", the
 * company, product and feature numbers 1, 2 and 3 zero-padded to four digits each, and the same
 * digits read as the number 100020003 form the full feature ID.
 */
package com.tallarix.keys.core.appembed.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tallarix.common.rossfiles.FileAccessUtilities;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.HardwareID;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.LicenseDataUnlocked;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RequestCode;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseDataManagerTest
{

  /**
   * The hardware ID that both the fake hardware source and every test key carry.
   */
  private static final String H = "02-FC-00-00-00-01";
  /**
   * The request code for company 1, product 2 and feature 3 on hardware H; install checks each key
   * against it.
   */
  private static final String REQUEST_CODE = "000100020003-" + H;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private LicenseDataManager manager;
  private File licenseFile;

  @Before
  public void setUp() {
    FileAccessUtilities fileAccess = new FileAccessUtilities(folder.getRoot());
    // The lambda ignores its argument and returns one fixed ID, so the results never depend on the
    // real machine.
    manager = new LicenseDataManager(ignore -> new HardwareID[] { new HardwareID(H.getBytes(), false) },
        new LicenseDescriptorManager(fileAccess), fileAccess);
    // The file an installed key for feature 1-2-3 is saved to; tests check whether it exists.
    licenseFile = new File(folder.getRoot(), "000100020003.license");
  }

  private String install(String key) throws RKException {
    return manager.installKey(new KeyData(key), new RequestCode(REQUEST_CODE)).getMessage();
  }

  private String checkout() throws RKException {
    // Reads the license again on every call, so each checkout sees the used count left by the one
    // before.
    return manager.checkout(manager.getLicenseData(1, 2, 3), false).getMessage();
  }

  @Test
  public void startWritesTheHardwareIDCache() throws Exception {
    // Nothing is installed here, so building the manager in setUp must be what writes the cache:
    // one ID per line, each ending with a newline.
    assertEquals(H + "\n", new String(Files.readAllBytes(new File(folder.getRoot(), "hw.idcache").toPath())));
  }

  @Test
  public void installedKeyIsSignedSavedAndReadBack() throws Exception {
    assertEquals("OK.", install("000100020003-1-0-2-" + H));
    Properties props = new Properties();
    try (FileInputStream is = new FileInputStream(licenseFile)) {
      props.load(is);
    }
    // The signature must be thirteen two-character groups joined by colons, using digits and
    // upper-case letters other than A, I, O and U.
    assertTrue(props.getProperty("signature").matches("([0-9B-HJ-NP-TV-Z]{2}:){12}[0-9B-HJ-NP-TV-Z]{2}"));
    LicenseData data = manager.getLicenseData(100020003L);
    assertEquals(0, data.getUsedCount());
    assertEquals(100020003L, manager.getLicenseData(new LicenseDescriptor(1, 2, 3, "Three")).getFullFeatureID());
    // With one key installed, the full list, the list for company 1 and product 2, and the list
    // for company 2 hold one, one and zero licenses.
    assertEquals(1, manager.getLicenseData(true).length);
    assertEquals(1, manager.getLicenseData(1, 2, false).length);
    assertEquals(0, manager.getLicenseData(2, false).length);
    // Validation succeeds for the installed license, and a null license gives a message instead of
    // an exception.
    assertTrue(manager.validate(data, false).booleanValue());
    assertEquals("No license.", manager.validate(null, false).getMessage());
  }

  @Test
  public void checkoutsStopAtTheUsesAndAnAppendedKeyAddsUses() throws RKException {
    install("000100020003-1-0-2-" + H);
    assertEquals("OK.", checkout());
    assertEquals("OK.", checkout());
    // The fourth key field is 2 here, and the third checkout is refused once two are used.
    assertEquals("No checkouts left.", checkout());
    assertEquals(2, manager.getLicenseData(1, 2, 3).getUsedCount());
    // Appending the key that is already installed adds no uses.
    assertEquals("Nothing changed.", manager.appendKey(new KeyData("000100020003-1-0-2-" + H)).getMessage());
    // This key allows 3 uses, so with 2 already used, three more checkouts succeed and the fourth
    // is refused.
    assertEquals("OK.", manager.appendKey(new KeyData("000100020003-1-0-3-" + H)).getMessage());
    assertEquals("OK.", checkout());
    assertEquals("OK.", checkout());
    assertEquals("OK.", checkout());
    assertEquals("No checkouts left.", checkout());
  }

  @Test
  public void keysThatCannotBeInstalledHereAreRefused() throws RKException {
    // Feature 4 in the key does not match feature 3 in the request code.
    assertEquals("The key does not match the request code.", install("000100020004-1-0-2-" + H));
    assertEquals("License type floating is not available here.", install("000100020003-2-0-2-" + H));
    // A key for another hardware ID finds nothing installed, and no refused key may leave a
    // license file behind.
    assertEquals("No license.", manager.appendKey(new KeyData("000100020003-1-0-2-02-FC-00-00-00-99")).getMessage());
    assertFalse(licenseFile.exists());
  }

  @Test
  public void temporaryLicenseIsKeptInMemoryFor24Hours() throws RKException {
    // In this test a key with 2 in its third field and 0 in its fourth is held in memory, not
    // written to a file.
    assertEquals("OK.", install("000100020003-1-2-0-" + H));
    assertFalse(licenseFile.exists());
    // uses 0: no limit
    assertEquals("OK.", checkout());
    assertEquals("OK.", checkout());
    assertEquals(2, manager.getLicenseData(1, 2, 3).getUsedCount());
    // Checks the 24-hour limit straight on the storage: a license activated 25 hours ago is not
    // returned.
    InMemoryLicenseStorage storage = new InMemoryLicenseStorage();
    LicenseDataUnlocked old = new LicenseDataUnlocked(new KeyData("000100020003-1-2-0-" + H));
    old.setUnlockedDateActivated(new Date(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
    storage.add(old);
    assertNull(storage.getLicense(100020003L));
  }

  @Test
  public void brokenLicenseFileIsNamed() throws Exception {
    // Content that cannot be read as a license makes the lookup throw, and the message names the
    // file.
    Files.write(licenseFile.toPath(), "garbage".getBytes());
    try {
      manager.getLicenseData(1, 2, 3);
      fail();
    } catch (RKException e) {
      assertTrue(e.getMessage().contains("000100020003.license"));
    }
  }

  @Test
  public void removingTwiceFindsNoLicenseTheSecondTime() throws RKException {
    install("000100020003-1-0-2-" + H);
    assertEquals("OK.", manager.removeLicense(100020003L).getMessage());
    // The second removal finds no license and reports that in a message instead of throwing.
    assertEquals("There is no license to remove.", manager.removeLicense(100020003L).getMessage());
  }

  @Test(expected = RKException.class)
  public void emptyKeyStringIsRefused() throws RKException {
    new KeyData("");
  }
}
