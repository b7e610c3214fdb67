/*
 * A fixed-size grid of bytes kept row by row but addressed column first, read by MaskPenalty both
 * through the accessors and straight through the backing rows. Every cell starts at zero. The
 * three set overloads store a byte, the low byte of an int, or 1 for true and 0 for false.
 * toString draws cells valued 0 and 1 as digits, one text line per row.
 */
package com.google.b.i.c;

import java.lang.reflect.Array;

// Matrix stored as rows: a[y][x]; b is the width, c the height.
public final class ByteMatrix {
   private final byte[][] a;
   private final int b;
   private final int c;

   public ByteMatrix(int width, int height) {
      // Allocates height rows of width bytes, so every cell starts at zero.
      this.a = (byte[][])Array.newInstance(Byte.TYPE, new int[]{height, width});
      this.b = width;
      this.c = height;
   }

   public int getHeight() {
      return this.c;
   }

   public int getWidth() {
      return this.b;
   }

   /**
    * Takes column first, then row, the reverse of the storage order.
    */
   public byte get(int x, int y) {
      return this.a[y][x];
   }

   /**
    * Returns the backing rows themselves; writing into them changes this matrix.
    */
   public byte[][] getArray() {
      return this.a;
   }

   public void set(int x, int y, byte value) {
      this.a[y][x] = value;
   }

   public void set(int x, int y, int value) {
      // The cast keeps only the low eight bits, so 256 is stored as 0 and 255 as -1; toString
      // prints -1 as two spaces.
      this.a[y][x] = (byte)value;
   }

   public void set(int x, int y, boolean value) {
      // These 1 and 0 values are the ones MaskPenalty counts as dark and light.
      this.a[y][x] = (byte)(value?1:0);
   }

   public void clear(byte value) {
      for(int y = 0; y < this.c; ++y) {
         for(int x = 0; x < this.b; ++x) {
            this.a[y][x] = value;
         }
      }

   }

   public String toString() {
      // The capacity covers two characters per cell; the newline at the end of each row makes the
      // builder grow past it.
      StringBuilder builder = new StringBuilder(2 * this.b * this.c + 2);

      for(int y = 0; y < this.c; ++y) {
         for(int x = 0; x < this.b; ++x) {
            switch(this.a[y][x]) {
            case 0:
               builder.append(" 0");
               break;
            case 1:
               builder.append(" 1");
               break;
            // Any value other than 0 or 1 prints as two spaces.
            default:
               builder.append("  ");
            }
         }

         builder.append('\n');
      }

      return builder.toString();
   }
}
