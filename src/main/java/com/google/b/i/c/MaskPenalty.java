/*
 * Scores a ByteMatrix of 0 and 1 cells under four independent penalty rules, and tests the eight
 * mask conditions at a given cell. Each scorer reads the backing rows directly and returns a count
 * multiplied by that rule's weight, never a negative number. The run rule scans rows and columns
 * through one private helper. The pattern rule uses two helpers that clamp their window to the
 * grid. The class has no state, so the calls can come in any order.
 */
package com.google.b.i.c;

final class MaskPenalty {
   /**
    * Cost of a run of exactly five equal cells; each longer run adds one per extra cell.
    */
   private static final int RUN_PENALTY = 3;
   private static final int BLOCK_PENALTY = 3;
   private static final int PATTERN_PENALTY = 40;
   private static final int BALANCE_PENALTY = 10;

   /**
    * The private constructor leaves only the static methods in use.
    */
   private MaskPenalty() {
   }

   // Penalty for runs of five or more equal cells, horizontally and vertically.
   static int runPenalty(ByteMatrix matrix) {
      return runPenalty(matrix, true) + runPenalty(matrix, false);
   }

   // Penalty for 2x2 blocks of the same value.
   static int blockPenalty(ByteMatrix matrix) {
      byte[][] array = matrix.getArray();
      int width = matrix.getWidth();
      int height = matrix.getHeight();
      int count = 0;

      // Both loops stop one short so the [y + 1][x + 1] reads stay in bounds.
      for(int y = 0; y < height - 1; ++y) {
         for(int x = 0; x < width - 1; ++x) {
            byte value = array[y][x];
            // Any equal byte value counts, not only 0 or 1.
            if(value == array[y][x + 1] && value == array[y + 1][x] && value == array[y + 1][x + 1]) {
               ++count;
            }
         }
      }

      // Overlapping blocks each count: a solid 3x3 area holds 4 blocks, penalty 12.
      return BLOCK_PENALTY * count;
   }

   // Penalty for 1:1:3:1:1 patterns with four light cells on either side.
   static int patternPenalty(ByteMatrix matrix) {
      byte[][] array = matrix.getArray();
      int width = matrix.getWidth();
      int height = matrix.getHeight();
      int count = 0;

      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            byte[] row = array[y];
            // x + 6 < width keeps the seven-cell pattern inside the row; the four-cell margins may
            // run past the edge, where the helper clamps them.
            if(x + 6 < width && row[x] == 1 && row[x + 1] == 0 && row[x + 2] == 1 && row[x + 3] == 1 && row[x + 4] == 1 && row[x + 5] == 0 && row[x + 6] == 1 && (isLightInRow(row, x - 4, x) || isLightInRow(row, x + 7, x + 11))) {
               ++count;
            }

            // The vertical check mirrors the horizontal one: column x stays fixed and the rows y
            // to y + 6 must hold the pattern, with four-cell margins above and below.
            if(y + 6 < height && array[y][x] == 1 && array[y + 1][x] == 0 && array[y + 2][x] == 1 && array[y + 3][x] == 1 && array[y + 4][x] == 1 && array[y + 5][x] == 0 && array[y + 6][x] == 1 && (isLightInColumn(array, x, y - 4, y) || isLightInColumn(array, x, y + 7, y + 11))) {
               ++count;
            }
         }
      }

      return PATTERN_PENALTY * count;
   }

   /**
    * True when no cell in [from, to) equals 1. The range is clamped to the row, so a window past
    * either edge checks only the cells inside, and an empty window is true.
    */
   private static boolean isLightInRow(byte[] row, int from, int to) {
      from = Math.max(from, 0);
      to = Math.min(to, row.length);

      for(int i = from; i < to; ++i) {
         if(row[i] == 1) {
            return false;
         }
      }

      return true;
   }

   /**
    * Same check down one column, clamped to the row count.
    */
   private static boolean isLightInColumn(byte[][] array, int column, int from, int to) {
      from = Math.max(from, 0);
      to = Math.min(to, array.length);

      for(int i = from; i < to; ++i) {
         if(array[i][column] == 1) {
            return false;
         }
      }

      return true;
   }

   // Penalty for an unbalanced ratio of dark to light cells.
   static int balancePenalty(ByteMatrix matrix) {
      byte[][] array = matrix.getArray();
      int width = matrix.getWidth();
      int height = matrix.getHeight();
      int darkCells = 0;

      for(int y = 0; y < height; ++y) {
         byte[] row = array[y];

         for(int x = 0; x < width; ++x) {
            // Only cells equal to 1 count as dark; 0 and any other value count toward the light
            // side.
            if(row[x] == 1) {
               ++darkCells;
            }
         }
      }

      // For an empty matrix totalCells is 0 and the division below throws ArithmeticException.
      int totalCells = matrix.getHeight() * matrix.getWidth();
      // Distance from half dark, in whole tenths, times 10. For 441 cells with 260 dark: |520 -
      // 441| = 79, 790 / 441 = 1, penalty 10.
      return BALANCE_PENALTY * (Math.abs((darkCells << 1) - totalCells) * 10 / totalCells);
   }

   /**
    * Mask condition at column x, row y for patterns 0 to 7; any other pattern throws.
    */
   static boolean isMasked(int maskPattern, int x, int y) {
      boolean result;
      switch(maskPattern) {
      case 0:
         // + binds tighter than &, so this tests (y + x) & 1.
         result = (y + x & 1) == 0;
         break;
      case 1:
         // Every cell in an even row: y = 4 is masked, y = 3 is not.
         result = (y & 1) == 0;
         break;
      case 2:
         // Whole columns: x = 0, 3, 6 and so on.
         result = x % 3 == 0;
         break;
      case 3:
         // Anti-diagonals: x = 1, y = 2 gives 3, which is masked.
         result = (y + x) % 3 == 0;
         break;
      case 4:
         // Again + before &: the low bit of y / 2 + x / 3.
         result = (y / 2 + x / 3 & 1) == 0;
         break;
      case 5:
         int product = x * y;
         // Both terms must be zero, so only a product divisible by 6 is masked: 2 * 3 = 6 passes,
         // while 2 * 1 = 2 gives 0 + 2 and fails.
         result = (product & 1) + product % 3 == 0;
         break;
      case 6:
         int otherProduct = x * y;
         // Here only the low bit of the sum counts: a product of 2 gives 0 + 2 = 2, low bit 0,
         // masked; a product of 3 gives 1 + 0 = 1, not masked.
         result = ((otherProduct & 1) + otherProduct % 3 & 1) == 0;
         break;
      case 7:
         // For x = 1, y = 2: 2 % 3 = 2, plus (3 & 1) = 1, gives 3, odd, so the cell is not masked;
         // x = 0, y = 0 gives 0 and is masked.
         result = (x * y % 3 + (x + y & 1) & 1) == 0;
         break;
      default:
         throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
      }

      return result;
   }

   /**
    * With horizontal true the outer loop walks rows and reads array[i][j]; with false it walks
    * columns and reads array[j][i], so one loop body serves both directions.
    */
   private static int runPenalty(ByteMatrix matrix, boolean horizontal) {
      int outerLimit = horizontal?matrix.getHeight():matrix.getWidth();
      int innerLimit = horizontal?matrix.getWidth():matrix.getHeight();
      byte[][] array = matrix.getArray();
      int penalty = 0;

      for(int i = 0; i < outerLimit; ++i) {
         // With -1 and length 0, the first cell gives a run of 1 whatever value it holds.
         byte previous = -1;
         int runLength = 0;

         for(int j = 0; j < innerLimit; ++j) {
            byte value = horizontal?array[i][j]:array[j][i];
            if(value == previous) {
               ++runLength;
            } else {
               if(runLength >= 5) {
                  // A run of 5 costs 3, each further cell one more: a run of 7 costs 5.
                  penalty += runLength - 5 + RUN_PENALTY;
               }

               // A change of value closes the old run and starts a new one of length 1 at this
               // cell.
               previous = value;
               runLength = 1;
            }
         }

         // A run reaching the end of the line is scored here, since no change of value follows it.
         if(runLength >= 5) {
            penalty += runLength - 5 + RUN_PENALTY;
         }
      }

      return penalty;
   }
}
