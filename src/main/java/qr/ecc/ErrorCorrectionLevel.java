/*
 * Levels carry two-bit codes out of declaration order; FOR_BITS indexed by a code returns its
 * level.
 */
package qr.ecc;

public enum ErrorCorrectionLevel {
   L(1),
   M(0),
   Q(3),
   H(2);

   private static final ErrorCorrectionLevel[] FOR_BITS = new ErrorCorrectionLevel[]{M, L, H, Q};
   private final int bits;

   private ErrorCorrectionLevel(int bits) {
      this.bits = bits;
   }

   public int getBits() {
      return this.bits;
   }
}
