/*
 * Carries the two inputs for unwrapping a key onto the token: the template of the new key and the
 * unwrapping cipher's IV. Both are kept as given and are not checked here.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters to unwrap a key onto the token: the template of the key to make, and the IV of the
 * unwrapping cipher.
 */
public class PKCS11UnwrapKeySpec implements PKCS11Spec {

  private final Key keyTemplate_;

  private final AlgorithmParameterSpec iv_;

  /**
   * @param keyTemplate The template of the key to make on the token.
   * @param iv The IV of the unwrapping cipher, null in ECB.
   */
  public PKCS11UnwrapKeySpec(Key keyTemplate, AlgorithmParameterSpec iv) {
    // Stored by reference, so later changes to the template show up in the spec.
    keyTemplate_ = keyTemplate;
    iv_ = iv;
  }

  public Key getKeyTemplate() {
    return keyTemplate_;
  }

  public AlgorithmParameterSpec getIV() {
    return iv_;
  }

}
