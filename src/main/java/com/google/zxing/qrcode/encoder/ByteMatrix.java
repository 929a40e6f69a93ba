/*
 * Stores a width-by-height grid of byte cells in row-major order, addressed as (x, y). Cells can
 * be set from an int or a boolean, and toString draws 0 and 1 cells and leaves every other value
 * blank.
 */
package com.google.zxing.qrcode.encoder;

import java.lang.reflect.Array;

public final class ByteMatrix {
  private final byte[][] array;
  private final int width;
  private final int height;

  public ByteMatrix(int width, int height) {
    // Rows come first, so array[y] is one row of width cells.
    array = (byte[][]) Array.newInstance(byte.class, new int[] { height, width });
    this.width = width;
    this.height = height;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

  public byte get(int x, int y) {
    return array[y][x];
  }

  /**
   * Returns the backing array itself, so writes through it change this matrix; index it as [y][x].
   */
  public byte[][] getArray() {
    return array;
  }

  public void set(int x, int y, int value) {
    array[y][x] = (byte) value;
  }

  public void set(int x, int y, boolean value) {
    array[y][x] = (value ? (byte) 1 : (byte) 0);
  }

  public void fill(byte value) {
    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < width; ++x) {
        array[y][x] = value;
      }
    }
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder(2 * width * height + 2);
    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < width; ++x) {
        switch (array[y][x]) {
          case 0:
            result.append(" 0");
            break;
          case 1:
            result.append(" 1");
            break;
          // Any value other than 0 or 1 prints as two spaces, which keeps the columns lined up.
          default:
            result.append("  ");
            break;
        }
      }
      result.append('\n');
    }
    return result.toString();
  }
}
