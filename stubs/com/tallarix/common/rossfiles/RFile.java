/*
 * Stand-in for the maker's file library com.tallarix.common.rossfiles, which is
 * not served anywhere: only the members the license managers call.
 */
package com.tallarix.common.rossfiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An IRFile over a java.io.File.
 */
public class RFile implements IRFile
{

  private File file;

  /**
   * @param file the file this one stands for.
   */
  public RFile(File file) {
    this.file = file;
  }

  public boolean exists() {
    return file.exists();
  }

  public String getName() {
    return file.getName();
  }

  public InputStream openRead() throws IOException {
    return new FileInputStream(file);
  }

  public OutputStream openWrite() throws IOException {
    file.getAbsoluteFile().getParentFile().mkdirs();
    return new FileOutputStream(file);
  }

  public void delete() throws IOException {
    if (!file.delete() && file.exists())
      throw new IOException("Cannot delete " + file);
  }
}
