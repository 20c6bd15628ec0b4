/*
 * Provides the base for paddings done in software around the token: subclasses turn update and
 * final data into padded or unpadded output, holding back an incomplete block in buffer_ between
 * calls. setBlockSize must run before any padding work, as it sizes the buffer and
 * getPaddingLength divides by the block size.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * The base of the paddings that are applied outside the token. Data that cannot be released yet is
 * held back in the buffer <code>buffer_</code>, <code>bufferedLength_</code> bytes of it.
 */
abstract class Padding {

  /**
   * The block size.
   */
  protected int blockSize_;

  /**
   * The source of random padding bytes.
   */
  protected SecureRandom random_ = new SecureRandom();

  /**
   * The held-back data.
   */
  protected byte[] buffer_;

  /**
   * The number of bytes held back in buffer_.
   */
  protected int bufferedLength_;

  /**
   * Sets the block size and drops any held-back data.
   *
   * @param blockSize The block size.
   */
  protected void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
    buffer_ = new byte[blockSize];
    bufferedLength_ = 0;
  }

  /**
   * Gets the padding length for a total length.
   *
   * @param len The total length of the data.
   * @return 1 to blockSize_.
   */
  protected int getPaddingLength(int len) {
    // Always at least one byte: with block size 16, 20 bytes need 12 and 32 bytes need a full 16;
    // a block size of 0 would divide by zero.
    return blockSize_ - (len % blockSize_);
  }

  protected abstract byte[] pad(byte[] data, int offset, int len);

  protected abstract byte[] padFinal(byte[] data, int offset, int len)
      throws BadPaddingException, IllegalBlockSizeException;

  protected abstract byte[] unpad(byte[] data, int offset, int len);

  protected abstract byte[] unpadFinal(byte[] data, int offset, int len)
      throws BadPaddingException, IllegalBlockSizeException;

  protected abstract String getName();

}
