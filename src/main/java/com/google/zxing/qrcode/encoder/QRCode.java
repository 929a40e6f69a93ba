/*
 * Holds the mode, error correction level, version, mask pattern and finished matrix of one encoded
 * symbol. These are filled in through setters and printed by toString.
 */
package com.google.zxing.qrcode.encoder;

import com.google.zxing.g.a.h;
import com.google.zxing.g.a.j;

public final class QRCode {
  private h mode;
  private com.google.zxing.g.a.f ecLevel;
  private j version;
  /**
   * Stays -1 until a pattern is set, so toString shows -1 when no mask has been chosen.
   */
  private int maskPattern;
  private ByteMatrix matrix;

  public QRCode() {
    maskPattern = -1;
  }

  public ByteMatrix getMatrix() {
    return matrix;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder(200);
    result.append("<<\n");
    result.append(" mode: ");
    result.append(mode);
    result.append("\n ecLevel: ");
    result.append(ecLevel);
    result.append("\n version: ");
    result.append(version);
    result.append("\n maskPattern: ");
    result.append(maskPattern);
    // A null matrix prints as the word null instead of going through ByteMatrix.toString.
    if (matrix == null) {
      result.append("\n matrix: null\n");
    } else {
      result.append("\n matrix:\n");
      result.append(matrix);
    }
    result.append(">>\n");
    return result.toString();
  }

  public void setMode(h value) {
    mode = value;
  }

  public void setECLevel(com.google.zxing.g.a.f value) {
    ecLevel = value;
  }

  public void setVersion(j version) {
    this.version = version;
  }

  public void setMaskPattern(int value) {
    maskPattern = value;
  }

  public void setMatrix(ByteMatrix value) {
    matrix = value;
  }

  /**
   * Accepts 0 to 7, the same values isMaskBitSet handles without throwing.
   */
  public static boolean isValidMaskPattern(int maskPattern) {
    return maskPattern >= 0 && maskPattern < 8;
  }
}
