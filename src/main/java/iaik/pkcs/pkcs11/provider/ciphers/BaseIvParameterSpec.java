package iaik.pkcs.pkcs11.provider.ciphers;

import javax.crypto.spec.IvParameterSpec;

/**
 * Base class for public IV parameter specs.
 */
abstract class BaseIvParameterSpec extends IvParameterSpec {

  /**
   * Creates a spec with the given IV.
   * 
   * @param iv
   *          The initial vector.
   */
  public BaseIvParameterSpec(byte[] iv)
  {
    // IvParameterSpec rejects a null iv with NullPointerException, before any subclass check runs.
    super(iv);
  }

}

// end of class
