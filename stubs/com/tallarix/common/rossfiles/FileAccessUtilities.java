/*
 * Stand-in for the maker's file library com.tallarix.common.rossfiles, which is
 * not served anywhere: only the members the license managers call.
 */
package com.tallarix.common.rossfiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An IFileAccessUtilities over a folder of the file system.
 */
public class FileAccessUtilities implements IFileAccessUtilities
{

  private File folder;

  /**
   * @param folder the folder whose files are accessed; it need not exist yet.
   */
  public FileAccessUtilities(File folder) {
    this.folder = folder;
  }

  public IRFile getFile(String name) {
    return new RFile(new File(folder, name));
  }

  public IRFile[] listFiles(String regex, boolean ignoreCase) {
    Pattern pattern = Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
    String[] names = folder.list();
    List<IRFile> files = new ArrayList<IRFile>();
    if (names != null) {
      Arrays.sort(names);
      for (int i = 0; i < names.length; i++) {
        File file = new File(folder, names[i]);
        if (file.isFile() && pattern.matcher(names[i]).matches())
          files.add(new RFile(file));
      }
    }
    return files.toArray(new IRFile[files.size()]);
  }
}
