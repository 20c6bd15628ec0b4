// Stand-in for the software library's SecretKey: raw key bytes with an algorithm name.
package iaik.security.cipher;

import javax.crypto.spec.SecretKeySpec;

public class SecretKey extends SecretKeySpec {

  public SecretKey(byte[] key, String algorithm) {
    super(key, algorithm);
  }
}
