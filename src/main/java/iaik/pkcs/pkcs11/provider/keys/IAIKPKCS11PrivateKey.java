/*
 * Marks a token key as private for the JCA, adding nothing to IAIKPKCS11Key; RSACipher accepts it,
 * as does the CMS signing call in the example.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * A private key on the token.
 */
public class IAIKPKCS11PrivateKey extends IAIKPKCS11Key implements java.security.PrivateKey {

  public IAIKPKCS11PrivateKey(TokenManager tokenManager, Key keyObject) {
    super(tokenManager, keyObject);
  }

}
