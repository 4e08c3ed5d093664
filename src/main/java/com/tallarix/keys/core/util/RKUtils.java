package com.tallarix.keys.core.util;

/**
 * Helpers for feature IDs, their padded form, bytes and strings.
 */
public class RKUtils
{

  /**
   * @return the full feature ID: (company * 10000 + product) * 10000 + feature.
   */
  public static long combineFullFeatureID(int company, int product, int feature) {
    // Example: 1, 2, 3 give 100020003; the cast to long keeps company 9999 from overflowing an
    // int.
    return ((long)company * 10000 + product) * 10000 + feature;
  }

  /**
   * @return {company, product, feature} of a full feature ID.
   */
  public static int[] splitFullFeatureID(long fullFeatureID) {
    // This is the inverse of combineFullFeatureID only when product and feature are 0 to 9999.
    return new int[] { (int)(fullFeatureID / 100000000L), (int)(fullFeatureID / 10000 % 10000), (int)(fullFeatureID % 10000) };
  }

  /**
   * @return s with pad put before it up to length characters.
   */
  public static String padString(String s, int length, char pad) {
    StringBuffer sb = new StringBuffer();
    // A string already at the length or longer is returned unchanged and never cut.
    for (int i = s.length(); i < length; i++)
      sb.append(pad);
    return sb.append(s).toString();
  }

  /**
   * @return the twelve-digit padded form of the three IDs.
   */
  public static String padString(int company, int product, int feature) {
    return padString(combineFullFeatureID(company, product, feature));
  }

  /**
   * @return the twelve-digit padded form of a full feature ID.
   */
  public static String padString(long fullFeatureID) {
    return padString(String.valueOf(fullFeatureID), 12, '0');
  }

  /**
   * @return {company, product, feature} of a padded form, {-1, -1, -1} for any other string.
   */
  public static int[] splitSeparatedFeatureIDString(String s) {
    if (!s.matches("\\d{12}"))
      return new int[] { -1, -1, -1 };
    return splitFullFeatureID(Long.parseLong(s));
  }

  /**
   * @return the bytes of a, then those of b.
   */
  public static byte[] combineBytes(byte[] a, byte[] b) {
    byte[] bytes = new byte[a.length + b.length];
    System.arraycopy(a, 0, bytes, 0, a.length);
    System.arraycopy(b, 0, bytes, a.length, b.length);
    return bytes;
  }

  /**
   * @return s with the separator between its groups of group characters.
   */
  public static String encodeWhitespace(String s, char separator, int group) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      // Example: abcdefgh with '-' and 4 gives abcd-efgh, with no separator at the end.
      if (i > 0 && i % group == 0)
        sb.append(separator);
      sb.append(s.charAt(i));
    }
    return sb.toString();
  }
}
