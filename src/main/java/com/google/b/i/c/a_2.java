/*
 * Pairs two byte arrays set at construction; a() and b() return those same references, uncopied.
 */
package com.google.b.i.c;

final class a_2 {
   private final byte[] a;
   private final byte[] b;

   a_2(byte[] first, byte[] second) {
      this.a = first;
      this.b = second;
   }

   public byte[] a() {
      return this.a;
   }

   public byte[] b() {
      return this.b;
   }
}
