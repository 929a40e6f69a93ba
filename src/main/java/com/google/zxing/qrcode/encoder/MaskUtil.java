/*
 * Scores a module matrix with four penalty rules and decides which cells each of eight mask
 * patterns selects. Rules 1 to 3 look for long same-valued runs, same-valued 2x2 squares, and a
 * 1011101 pattern with clear cells beside it. Rule 4 measures how far the share of 1 cells is from
 * half. Each rule reads the matrix's backing array directly and returns its own weighted score,
 * and isMaskBitSet takes a pattern number from 0 to 7 and a cell's coordinates.
 */
package com.google.zxing.qrcode.encoder;

final class MaskUtil {
  /**
   * Adds row runs to column runs, so a cell can count in both.
   */
  static int applyMaskPenaltyRule1(ByteMatrix matrix) {
    return applyMaskPenaltyRule1Internal(matrix, true) + applyMaskPenaltyRule1Internal(matrix, false);
  }

  static int applyMaskPenaltyRule2(ByteMatrix matrix) {
    byte[][] array = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int penalty = 0;
    // The loops stop one short in each direction so that x+1 and y+1 stay in bounds. Overlapping
    // squares each count: a 3x3 block of one value holds 4 squares, for a score of 12.
    for (int y = 0; y < height - 1; ++y) {
      for (int x = 0; x < width - 1; ++x) {
        byte value = array[y][x];
        if (value == array[y][x + 1] && value == array[y + 1][x] && value == array[y + 1][x + 1]) {
          penalty++;
        }
      }
    }
    return 3 * penalty;
  }

  static int applyMaskPenaltyRule3(ByteMatrix matrix) {
    byte[][] array = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int penalty = 0;
    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < width; ++x) {
        byte[] arrayY = array[y];
        // A match also needs four cells with no 1 to its left or right, and cells past the edge
        // count as clear.
        if ((x + 6 < width)
            && (arrayY[x] == 1) 
            && (arrayY[x + 1] == 0) 
            && (arrayY[x + 2] == 1) 
            && (arrayY[x + 3] == 1) 
            && (arrayY[x + 4] == 1) 
            && (arrayY[x + 5] == 0) 
            && (arrayY[x + 6] == 1)
            && (isRowRangeClear(arrayY, x - 4, x) || isRowRangeClear(arrayY, x + 7, x + 11))) {
          penalty++;
        }
        if ((y + 6 < height)
            && (array[y][x] == 1) 
            && (array[y + 1][x] == 0) 
            && (array[y + 2][x] == 1) 
            && (array[y + 3][x] == 1) 
            && (array[y + 4][x] == 1) 
            && (array[y + 5][x] == 0) 
            && (array[y + 6][x] == 1)
            && (isColumnRangeClear(array, x, y - 4, y) || isColumnRangeClear(array, x, y + 7, y + 11))) {
          penalty ++;
        }
      }
    }
    return penalty * 40;
  }

  /**
   * Checks cells start through end-1, skipping any index outside the row, so those cells never
   * count as 1.
   */
  private static boolean isRowRangeClear(byte[] rowY, int start, int end) {
    boolean result = true;
    for (int i = start; i < end; ++i) {
      if (i >= 0 && i < rowY.length && rowY[i] == 1) {
        result = false;
        break;
      }
    }
    return result;
  }
  
  private static boolean isColumnRangeClear(byte[][] array, int x, int start, int end) {
    boolean result = true;
    for (int i = start; i < end; ++i) {
      if (i >= 0 && i < array.length && array[i][x] == 1) {
        result = false;
        break;
      }
    }
    return result;
  }

  static int applyMaskPenaltyRule4(ByteMatrix matrix) {
    byte[][] array = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int numDarkCells = 0;
    for (int y = 0; y < height; ++y) {
      byte[] arrayY = array[y];
      for (int x = 0; x < width; ++x) {
        if (arrayY[x] == 1) {
          numDarkCells++;
        }
      }
    }
    int numTotalCells = matrix.getHeight() * matrix.getWidth();
    // Measures the distance from half dark in whole 5% steps, rounded down. For 21x21=441 cells
    // with 265 dark, |530-441|*10/441 = 2, giving a score of 20. An empty matrix divides by zero.
    int fivePercentVariances = Math.abs(numDarkCells * 2 - numTotalCells) * 10 / numTotalCells;
    return fivePercentVariances * 10;
  }

  static boolean isMaskBitSet(int maskPattern, int x, int y) {
    int intermediate, temp;
    switch (maskPattern) {
      case 0:
        intermediate = (y + x) & 0x1;
        break;
      case 1:
        intermediate = y & 0x1;
        break;
      case 2:
        intermediate = x % 3;
        break;
      case 3:
        intermediate = (y + x) % 3;
        break;
      case 4:
        intermediate = (y / 2 + x / 3) & 0x1;
        break;
      case 5:
        temp = y * x;
        intermediate = (temp & 0x1) + (temp % 3);
        break;
      case 6:
        temp = y * x;
        intermediate = (((temp & 0x1) + (temp % 3)) & 0x1);
        break;
      case 7:
        temp = y * x;
        intermediate = (((temp % 3) + ((y + x) & 0x1)) & 0x1);
        break;
      default:
        throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
    }
    // The pattern selects the cells where its formula gives 0. For example, pattern 3 at x=2, y=1
    // gives 3 % 3 = 0, so the result is true.
    return intermediate == 0;
  }
  
  private static int applyMaskPenaltyRule1Internal(ByteMatrix matrix, boolean horizor) {
    int penalty = 0;
    int iLimit = horizor ? matrix.getHeight() : matrix.getWidth();
    int jLimit = horizor ? matrix.getWidth() : matrix.getHeight();
    byte[][] array = matrix.getArray();
    for (int i = 0; i < iLimit; ++i) {
      // Starting at -1 with a count of 0 makes the first cell a run of 1 either way, because a -1
      // cell simply raises the count from 0 to 1.
      byte previousValue = -1;
      int numSameBitCells = 0;
      for (int j = 0; j < jLimit; ++j) {
        byte value = horizor ? array[i][j] : array[j][i];
        
        if (value == previousValue) {
          numSameBitCells++;
        } else {
          if (numSameBitCells >= 5) {
            // A run of 5 scores 3 and each extra cell adds 1, so a run of 7 scores 5.
            penalty += 3 + (numSameBitCells - 5);
          }
          numSameBitCells = 1;
          previousValue = value;
        }
      }
      // Scores a run that reaches the end of the line, since the loop only closes runs when the
      // value changes.
      if (numSameBitCells >= 5) {
        penalty += 3 + (numSameBitCells - 5);
      }
    }
    return penalty;
  }
}
