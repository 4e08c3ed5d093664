package com.tallarix.keys.core.util;

import java.util.Arrays;

/**
 * Collects bits and writes them out in an alphabet of 2^k characters.
 */
public class MiniByteAppender
{

  private byte[] bytes;
  private int bitCount = 0;

  /**
   * @param initialBytes the room it starts with; it grows as needed.
   */
  public MiniByteAppender(int initialBytes) {
    bytes = new byte[initialBytes];
  }

  /**
   * Appends the first bitCount bits of the bytes, most significant first.
   */
  public void appendBytes(byte[] newBytes, int newBitCount) {
    for (int i = 0; i < newBitCount; i++) {
      if (bitCount / 8 == bytes.length)
        bytes = Arrays.copyOf(bytes, bytes.length * 2 + 1);
      if (getBit(newBytes, i) == 1)
        bytes[bitCount / 8] |= 0x80 >> (bitCount % 8);
      bitCount++;
    }
  }

  /**
   * @param alphabet 2^k characters.
   * @return a character for each k bits, the last group filled with zero bits.
   */
  public String toAlphabet(String alphabet) {
    // A 32-character alphabet gives k = 5 bits per character.
    int k = Integer.numberOfTrailingZeros(alphabet.length());
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < bitCount; i += k) {
      int value = 0;
      for (int j = i; j < i + k; j++)
        value = value << 1 | (j < bitCount ? getBit(bytes, j) : 0);
      sb.append(alphabet.charAt(value));
    }
    return sb.toString();
  }

  private static int getBit(byte[] b, int index) {
    return b[index / 8] >> (7 - index % 8) & 1;
  }
}
