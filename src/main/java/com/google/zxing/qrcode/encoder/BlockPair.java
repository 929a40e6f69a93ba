/*
 * Pairs one block's data bytes with its error correction bytes; both arrays are stored as passed
 * in, with no copy.
 */
package com.google.zxing.qrcode.encoder;

final class BlockPair {
  private final byte[] dataBytes;
  private final byte[] errorCorrectionBytes;
  
  BlockPair(byte[] data, byte[] errorCorrection) {
    dataBytes = data;
    errorCorrectionBytes = errorCorrection;
  }
  
  public byte[] getDataBytes() {
    return dataBytes;
  }
  
  public byte[] getErrorCorrectionBytes() {
    return errorCorrectionBytes;
  }
}
