/*
 * Presents a key object held on the token as a JCA SecretKey, so engines that require token secret
 * keys accept it.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * A secret key on the token.
 */
public class IAIKPKCS11SecretKey extends IAIKPKCS11Key implements javax.crypto.SecretKey {

  public IAIKPKCS11SecretKey(TokenManager tokenManager, Key keyObject) {
    super(tokenManager, keyObject);
  }

}
