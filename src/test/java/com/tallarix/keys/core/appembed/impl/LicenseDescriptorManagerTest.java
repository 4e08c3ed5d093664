/*
 * Tests LicenseDescriptorManager against a temporary folder, building descriptors from property
 * text so each test sets the company, product, feature, name, version and date. An installed
 * descriptor is stored as "000100020003.descriptor", the zero-padded company, product and feature,
 * and can be read back by its full feature ID or by its three numbers. The tests cover when a new
 * descriptor replaces an installed one, how a file that cannot be read is reported or removed,
 * filtering by company and product, and removal.
 */
package com.tallarix.keys.core.appembed.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tallarix.common.rossfiles.FileAccessUtilities;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.LicenseDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseDescriptorManagerTest
{

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private LicenseDescriptorManager manager;

  @Before
  public void setUp() {
    manager = new LicenseDescriptorManager(new FileAccessUtilities(folder.getRoot()));
  }

  /**
   * Company 1 and product 2 are fixed; the date is in milliseconds, as the read-back of 5000
   * shows.
   */
  private static LicenseDescriptor descriptor(int feature, String name, int version, long date) throws RKException {
    String text = "company=1\nproduct=2\nfeature=" + feature + "\nname=" + name + "\nversion=" + version + "\ndate=" + date + "\n";
    return new LicenseDescriptor(new ByteArrayInputStream(text.getBytes()));
  }

  @Test
  public void installedDescriptorReadsBack() throws RKException {
    assertTrue(manager.installDescriptor(descriptor(3, "Feature", 2, 5000)).booleanValue());
    assertTrue(new File(folder.getRoot(), "000100020003.descriptor").exists());
    LicenseDescriptor read = manager.getDescriptor(100020003L);
    assertEquals("Feature", read.getProductFeatureName());
    assertEquals(2, read.getDescriptorVersion());
    assertEquals(5000, read.getDescriptorDate().getTime());
    assertEquals("Feature", manager.getDescriptor(1, 2, 3).getProductFeatureName());
  }

  @Test
  public void installedDescriptorIsReplacedOnlyByANewerOne() throws RKException {
    manager.installDescriptor(descriptor(3, "Installed", 2, 5000));
    // An older version or an equal version and date changes nothing, and the installed name stays.
    assertEquals("Nothing changed.", manager.installDescriptor(descriptor(3, "Older", 1, 4000)).getMessage());
    assertEquals("Nothing changed.", manager.installDescriptor(descriptor(3, "Same", 2, 5000)).getMessage());
    assertEquals("Installed", manager.getDescriptor(1, 2, 3).getProductFeatureName());
    // With the version equal, a later date replaces the descriptor.
    assertEquals("OK.", manager.installDescriptor(descriptor(3, "Later", 2, 6000)).getMessage());
    assertEquals("Later", manager.getDescriptor(1, 2, 3).getProductFeatureName());
    // A higher version wins even with an earlier date, so the version is compared before the date.
    assertEquals("OK.", manager.installDescriptor(descriptor(3, "Newer", 3, 1000)).getMessage());
    assertEquals("Newer", manager.getDescriptor(1, 2, 3).getProductFeatureName());
  }

  @Test
  public void brokenDescriptorFileTakesItsSlotOrIsRemoved() throws Exception {
    manager.installDescriptor(descriptor(3, "Three", 0, 0));
    manager.installDescriptor(descriptor(5, "Five", 0, 0));
    File broken = new File(folder.getRoot(), "000100020009.descriptor");
    // Writes bytes that cannot be read as a descriptor under a name for feature 9.
    Files.write(broken.toPath(), new byte[] { 1, 2, 3, '=', 10, 'x' });
    LicenseDescriptor[] lds = manager.getDescriptors(true);
    assertEquals(3, lds.length);
    // With true the broken file still gives an entry with its full feature ID, sorted by file name
    // after features 3 and 5, and the file is kept.
    assertEquals(100020009L, lds[2].getFullFeatureID());
    assertTrue(broken.exists());
    try {
      // With false the same list throws, names the file and deletes it, so the next call lists
      // only the two readable descriptors.
      manager.getDescriptors(false);
      fail();
    } catch (RKException e) {
      assertTrue(e.getMessage().contains("000100020009.descriptor"));
    }
    assertFalse(broken.exists());
    assertEquals(2, manager.getDescriptors(false).length);
  }

  @Test
  public void listsByCompanyAndProductFindOnlyTheirs() throws RKException {
    manager.installDescriptor(descriptor(3, "Three", 0, 0));
    manager.installDescriptor(new LicenseDescriptor(1, 7, 3, "Other product"));
    manager.installDescriptor(new LicenseDescriptor(4, 2, 3, "Other company"));
    // Company 1 has products 2 and 7; company 4's descriptor is left out.
    assertEquals(2, manager.getDescriptors(1, false).length);
    LicenseDescriptor[] lds = manager.getDescriptors(1, 2, false);
    assertEquals(1, lds.length);
    assertEquals("Three", lds[0].getProductFeatureName());
  }

  @Test
  public void removingTwiceChangesNothingTheSecondTime() throws RKException {
    LicenseDescriptor ld = descriptor(3, "Three", 0, 0);
    manager.installDescriptor(ld);
    assertEquals("OK.", manager.removeDescriptor(ld).getMessage());
    assertNull(manager.getDescriptor(1, 2, 3));
    assertEquals("Nothing changed.", manager.removeDescriptor(ld).getMessage());
  }
}
