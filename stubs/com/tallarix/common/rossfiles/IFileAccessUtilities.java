/*
 * Stand-in for the maker's file library com.tallarix.common.rossfiles, which is
 * not served anywhere: only the members the license managers call.
 */
package com.tallarix.common.rossfiles;

/**
 * Access to the files of one folder.
 */
public interface IFileAccessUtilities
{

  /**
   * @param name the file's name in the folder.
   * @return the file, whether it exists or not.
   */
  IRFile getFile(String name);

  /**
   * @param regex the pattern a whole file name must match.
   * @param ignoreCase whether the match ignores case.
   * @return the matching files directly in the folder, sorted by name.
   */
  IRFile[] listFiles(String regex, boolean ignoreCase);
}
