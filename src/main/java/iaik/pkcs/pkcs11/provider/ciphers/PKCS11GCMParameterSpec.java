package iaik.pkcs.pkcs11.provider.ciphers;

import java.security.spec.InvalidParameterSpecException;

/**
 * GCM parameters: IV, optional AAD, and the tag length in bits, whereas the CCM spec keeps bytes.
 */
public class PKCS11GCMParameterSpec extends BaseIvParameterSpec {

  /**
   * The AAD.
   */
  private byte[] additionalData;

  /**
   * Tag length in bits.
   */
  private long tagBits;

  /**
   * Creates a new GCM parameter spec.
   * 
   * @param iv
   *          the IV.
   * @param additionalData
   *          the AAD.
   * @param tagBits
   *          the tag len in bits.
   */
  public PKCS11GCMParameterSpec(byte[] iv, byte[] additionalData, long tagBits) {
    super(iv);

    this.additionalData = additionalData;
    try {
      // Bits are converted to bytes for the check, so 96 becomes 12. Accepted byte lengths are 4,
      // 8, and 12 to 16.
      PKCS11GCMParameters.checkTagLength((int) tagBits / 8);
    } catch (InvalidParameterSpecException ipse) {
      throw new IllegalArgumentException(ipse.toString());
    }
    this.tagBits = tagBits;
  }

  /**
   * Getter for AAD.
   * 
   * @return this.additionalData.
   */
  public byte[] getAdditionalData() {
    return additionalData;
  }

  /**
   * Getter for tag len in bits.
   * 
   * @return this.tagBits.
   */
  public long getTagBits() {
    return tagBits;
  }

}

// end of class
