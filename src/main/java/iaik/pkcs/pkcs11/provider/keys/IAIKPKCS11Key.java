/*
 * Models a JCA key that refers to a token object: it holds the token manager that reaches the
 * token and the key object, takes its algorithm name from that object and reports no format or
 * encoding.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * A key that lives on the token: the token manager that reaches the token, and the key object on it.
 * The key material stays on the token, so there is no encoding.
 */
public abstract class IAIKPKCS11Key implements java.security.Key {

  /**
   * Transient, so a serialised key keeps neither the token link nor the key object.
   */
  protected final transient TokenManager tokenManager_;

  protected final transient Key keyObject_;

  protected IAIKPKCS11Key(TokenManager tokenManager, Key keyObject) {
    tokenManager_ = tokenManager;
    keyObject_ = keyObject;
  }

  public TokenManager getTokenManager() {
    return tokenManager_;
  }

  public Key getKeyObject() {
    return keyObject_;
  }

  public String getAlgorithm() {
    return keyObject_.getAlgorithm();
  }

  public String getFormat() {
    return null;
  }

  public byte[] getEncoded() {
    return null;
  }

}
