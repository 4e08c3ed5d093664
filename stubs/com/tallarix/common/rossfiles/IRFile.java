/*
 * Stand-in for the maker's file library com.tallarix.common.rossfiles, which is
 * not served anywhere: only the members the license managers call.
 */
package com.tallarix.common.rossfiles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file that the managers read, write and delete.
 */
public interface IRFile
{

  /**
   * @return true when the file is there.
   */
  boolean exists();

  /**
   * @return the file's name, without its folder.
   */
  String getName();

  /**
   * @return a stream that reads the file.
   * @throws IOException when the file cannot be read.
   */
  InputStream openRead() throws IOException;

  /**
   * @return a stream that writes the file anew.
   * @throws IOException when the file cannot be written.
   */
  OutputStream openWrite() throws IOException;

  /**
   * Deletes the file.
   * @throws IOException when the file is still there.
   */
  void delete() throws IOException;
}
