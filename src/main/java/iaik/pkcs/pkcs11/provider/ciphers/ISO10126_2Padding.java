package iaik.pkcs.pkcs11.provider.ciphers;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * ISO 10126-2 padding for block ciphers.
 */
final class ISO10126_2Padding extends Padding {

  /**
   * Names for this padding scheme.
   */
  protected static String[] names = new String[] { "iso10126-2padding",
      "iso10126-2", "iso10126padding", "iso10126" };

  /**
   * Returns the block aligned part of the buffered and the given data; the
   * remaining bytes are kept in the buffer.
   * 
   * @param data
   *          The input array.
   * @param offset
   *          The offset where the input begins.
   * @param len
   *          The number of input bytes.
   * @return <code>data</code> itself if it can be used unchanged, otherwise a
   *         new array with the block aligned data.
   */
  protected final byte[] pad(byte[] data, int offset, int len)
  {
    byte[] result;
    // Less than a block in all: everything is held back.
    if (len + bufferedLength_ < blockSize_) {
      System.arraycopy(data, offset, buffer_, bufferedLength_, len);
      bufferedLength_ += len;
      return new byte[0];
    }
    // rest is the number of bytes beyond the last full block, and they are held back. With
    // blockSize_ 16, bufferedLength_ = 5 and len 30, rest is 35 % 16 = 3, so 32 bytes are
    // returned.
    int rest = (len + bufferedLength_) % blockSize_;
    // The caller's own array comes back unchanged only when nothing is carried, the input is block
    // aligned, and it covers the whole array.
    if (bufferedLength_ != 0 || rest != 0 || offset != 0 || len != data.length) {
      // allocate new array if data can not be used unchanged...
      result = new byte[len + bufferedLength_ - rest];
      System.arraycopy(buffer_, 0, result, 0, bufferedLength_);
      System.arraycopy(data, offset, result, bufferedLength_, len - rest);
      if (bufferedLength_ > 0) {
        // bufferedLength_ must be 0 before the copy below, which writes the held-back tail
        // starting at index bufferedLength_.
        buffer_ = new byte[blockSize_];
        bufferedLength_ = 0;
      }
      if (rest > 0) {
        System.arraycopy(data, offset + len - rest, buffer_, bufferedLength_, rest);
        bufferedLength_ = rest;
      }
    }
    else {
      result = data;
    }
    return result;
  }

  /**
   * Returns the buffered and the given data followed by ISO 10126-2 padding
   * (random bytes and the padding length as last byte).
   * 
   * @param data
   *          The input array, may be null.
   * @param offset
   *          The offset where the input begins.
   * @param len
   *          The number of input bytes.
   * @return The padded byte array.
   * @throws BadPaddingException
   *           If padding fails.
   */
  protected final byte[] padFinal(byte[] data, int offset, int len)
    throws BadPaddingException, IllegalBlockSizeException
  {
    int padLen = getPaddingLength(len + bufferedLength_);
    byte[] buf = new byte[len + bufferedLength_ + padLen];
    System.arraycopy(buffer_, 0, buf, 0, bufferedLength_);
    if (data != null) {
      System.arraycopy(data, offset, buf, bufferedLength_, len);
    }
    // The final byte records padLen, which unpadFinal reads back. The padLen - 1 bytes before it
    // are random.
    if (padLen > 0) {
      int ind = bufferedLength_ + len;
      byte[] r = new byte[padLen - 1];
      random_.nextBytes(r);
      System.arraycopy(r, 0, buf, ind, r.length);
      buf[ind + r.length] = (byte) padLen;
    }
    if (bufferedLength_ > 0) {
      buffer_ = new byte[blockSize_];
      bufferedLength_ = 0;
    }
    return buf;
  }

  /**
   * Returns the buffered and the given data except the last block, which is
   * kept in the buffer because it may contain the padding.
   * 
   * @param data
   *          The input array.
   * @param offset
   *          The offset where the input begins.
   * @param len
   *          The number of input bytes.
   * @return <code>data</code> if <code>len</code> is 0, otherwise a new array
   *         with the data that can be released.
   */
  protected final byte[] unpad(byte[] data, int offset, int len)
  {
    // Empty input leaves the held-back state untouched.
    if (len == 0) {
      return data;
    }
    // At least one byte, and a whole block when aligned, is held back so that unpadFinal still
    // sees the padding byte. With 16-byte blocks, bufferedLength_ = 0 and len 32, 16 bytes are
    // returned and 16 are kept.
    int rest = (len + bufferedLength_) % blockSize_;
    // making sure that full padding block is kept in buffer_ ...
    if (rest == 0) {
      rest = blockSize_;
    }
    byte[] result = new byte[len + bufferedLength_ - rest];
    System.arraycopy(buffer_, 0, result, 0, bufferedLength_);
    System.arraycopy(data, offset, result, bufferedLength_, len - rest);
    if (bufferedLength_ > 0) {
      buffer_ = new byte[blockSize_];
      bufferedLength_ = 0;
    }
    if (rest > 0) {
      System.arraycopy(data, offset + len - rest, buffer_, bufferedLength_, rest);
      bufferedLength_ = rest;
    }
    return result;
  }

  /**
   * Returns the buffered and the given data with the ISO 10126-2 padding
   * removed.
   * 
   * @param data
   *          The input array, may be null.
   * @param offset
   *          The offset where the input begins.
   * @param len
   *          The number of input bytes.
   * @return The unpadded byte array.
   * @throws BadPaddingException
   *           If the padding length is invalid.
   * @throws IllegalBlockSizeException
   *           If the input length is not a multiple of the block size.
   */
  protected final byte[] unpadFinal(byte[] data, int offset, int len)
    throws BadPaddingException, IllegalBlockSizeException
  {
    // The total ciphertext must be block aligned. For example, with 16-byte blocks, 20 bytes are
    // rejected.
    if ((bufferedLength_ + len) % blockSize_ > 0) {
      throw new IllegalBlockSizeException("Input length must be multiple of "
          + blockSize_ + " when decrypting with padded cipher.");
    }
    int padBytes;
    // The padding length is the very last byte, taken from data when data has bytes, otherwise
    // from buffer_.
    if (data != null && len > 0) {
      padBytes = data[offset + len - 1] & 0xFF;
    }
    else if (bufferedLength_ > 0) {
      padBytes = buffer_[bufferedLength_ - 1] & 0xFF;
    }
    else {
      throw new IllegalBlockSizeException("Input length must be multiple of "
          + blockSize_ + " when decrypting with padded cipher.");
    }
    // The length must be 1 to blockSize_. The random filler bytes are not checked, since ISO
    // 10126-2 fixes no value for them.
    if (padBytes <= 0 || padBytes > blockSize_) {
      throw new BadPaddingException("Invalid ISO10126-2 padding length: "
          + padBytes);
    }
    int resLen = bufferedLength_ + len - padBytes;
    byte[] result = new byte[resLen];
    // When the padding covers all of data and reaches into buffer_, only a prefix of buffer_
    // remains.
    if (resLen <= bufferedLength_) {
      System.arraycopy(buffer_, 0, result, 0, resLen);
    }
    else {
      System.arraycopy(buffer_, 0, result, 0, bufferedLength_);
      if (data != null) {
        System.arraycopy(data, offset, result, bufferedLength_, resLen - bufferedLength_);
      }
    }
    if (bufferedLength_ > 0) {
      buffer_ = new byte[blockSize_];
      bufferedLength_ = 0;
    }
    return result;
  }

  /**
   * Returns the name of this padding type.
   * 
   * @return The first entry of <code>names</code>.
   */
  protected final String getName()
  {
    return names[0];
  }

} // end of class
