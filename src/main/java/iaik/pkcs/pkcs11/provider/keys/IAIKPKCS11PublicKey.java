/*
 * Marks a token key as public for the JCA, adding nothing to IAIKPKCS11Key; RSACipher accepts it,
 * for example to encrypt with a key on the token.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * A public key on the token.
 */
public class IAIKPKCS11PublicKey extends IAIKPKCS11Key implements java.security.PublicKey {

  public IAIKPKCS11PublicKey(TokenManager tokenManager, Key keyObject) {
    super(tokenManager, keyObject);
  }

}
