package iaik.pkcs.pkcs11.provider.ciphers;

/**
 * CCM parameters: a nonce of 7 to 13 bytes, optional AAD, the total data length, and the MAC
 * length in bytes.
 */
public class PKCS11CCMParameterSpec extends BaseIvParameterSpec {

  private byte[] additionalData;

  private long dataLen;

  private long macLen;

  /**
   * Creates a new CCM parameter spec.
   * 
   * @param nonce
   *          the nonce.
   * @param additionalData
   *          the AAD.
   * @param dataLen
   *          the data length.
   * @param macLen
   *          the macLen.
   */
  public PKCS11CCMParameterSpec(byte[] nonce, byte[] additionalData,
      long dataLen, long macLen) {
    super(nonce);

    // CCM uses a 15-byte counter block, so a 13-byte nonce leaves 2 bytes for the message length,
    // and a 7-byte nonce leaves 8.
    if (nonce.length < 7 || nonce.length > 13) {
      throw new IllegalArgumentException(
          "Illegal nonce size! Must be between 7 and 13");
    }

    this.additionalData = additionalData;
    // dataLen is not checked. PKCS11CCMParameters stores -1 when the length is not known.
    this.dataLen = dataLen;
    // Only even lengths from 4 to 16 pass, the same set that checkNonceAndMacLength accepts.
    if (macLen != 4 && macLen != 6 && macLen != 8 && macLen != 10
        && macLen != 12 && macLen != 14 && macLen != 16) {
      throw new IllegalArgumentException(
          "Invalid MAC length. Valid values are: 4, 6, 8, 10, 12, 14 or 16");
    }
    this.macLen = macLen;
  }

  /**
   * Getter for data len.
   * 
   * @return this.dataLen.
   */
  public long getDataLen() {
    return dataLen;
  }

  /**
   * Getter for mac len.
   * 
   * @return this.macLen.
   */
  public long getMacLen() {
    return macLen;
  }

  /**
   * Getter for AAD.
   * 
   * @return this.additionalData.
   */
  public byte[] getAdditionalData() {
    // Returns the stored array itself, and it may be null.
    return additionalData;
  }

}

// end of class
