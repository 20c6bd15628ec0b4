// Stand-in for the PKCS#11 wrapper's key object: a key on the software token (see Token), which keeps
// the key material with the object. Made from key material, as a token's set-up tool would.
package iaik.pkcs.pkcs11.objects;

public class Key {

  private final String algorithm_;

  private final java.security.Key value_;

  public Key(java.security.Key value) {
    this(value.getAlgorithm(), value);
  }

  protected Key(String algorithm, java.security.Key value) {
    algorithm_ = algorithm;
    value_ = value;
  }

  /**
   * @return the key type, for example "AES" or "RSA".
   */
  public String getAlgorithm() {
    return algorithm_;
  }

  /**
   * @return the key material, for the token's own use; null in a template.
   */
  public java.security.Key getValue() {
    return value_;
  }
}
