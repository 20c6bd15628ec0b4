// Stand-in for the PKCS#11 wrapper's secret key object (see Key).
package iaik.pkcs.pkcs11.objects;

public class SecretKey extends Key {

  public SecretKey(javax.crypto.SecretKey value) {
    super(value);
  }

  /**
   * Makes a template: a secret key of the given algorithm, without a value.
   */
  public SecretKey(String algorithm) {
    super(algorithm, null);
  }

  /**
   * @return the length of the key value in bytes.
   */
  public long getValueLen() {
    return getValue().getEncoded().length;
  }
}
