/*
 * Implements the do-nothing padding: all four hooks return the input slice unchanged, so block
 * alignment and any real padding are left to the token's mechanism.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import java.util.Arrays;

/**
 * The padding BlockCipher installs by default: data passes through unchanged, and any padding is the
 * token's.
 */
final class NoPadding extends Padding {

  /**
   * The name of this padding.
   */
  static final String NAME = "nopadding";

  /**
   * Returns the caller's own array when the slice covers all of it or the array is null, else a
   * copy: offset 2 and len 3 of a 10-byte array give a new 3-byte array.
   */
  private static byte[] pass(byte[] data, int offset, int len) {
    return (data == null || (offset == 0 && len == data.length)) ? data
        : Arrays.copyOfRange(data, offset, offset + len);
  }

  protected byte[] pad(byte[] data, int offset, int len) {
    return pass(data, offset, len);
  }

  protected byte[] padFinal(byte[] data, int offset, int len) {
    return pass(data, offset, len);
  }

  protected byte[] unpad(byte[] data, int offset, int len) {
    return pass(data, offset, len);
  }

  protected byte[] unpadFinal(byte[] data, int offset, int len) {
    return pass(data, offset, len);
  }

  protected String getName() {
    return NAME;
  }

}
