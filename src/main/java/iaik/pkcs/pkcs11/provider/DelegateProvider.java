/*
 * Supplies the software pieces the token ciphers need, randomness and algorithm parameter objects,
 * from the installed JCA providers. A missing SecureRandom algorithm becomes an unchecked
 * IAIKPkcs11Exception, while missing parameters just yield null.
 */
package iaik.pkcs.pkcs11.provider;

import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The software side of the provider: what is not done on the token is taken from the installed
 * providers.
 */
public class DelegateProvider {

  /**
   * Gets a source of randomness.
   *
   * @param algorithm The algorithm of the SecureRandom, null for the default one.
   * @return The SecureRandom.
   */
  public SecureRandom getSecureRandom(String algorithm) {
    if (algorithm == null) {
      return new SecureRandom();
    }
    try {
      // Takes the first installed provider that offers the algorithm, for example "SHA1PRNG"; the
      // checked exception is rewrapped so callers need no throws clause.
      return SecureRandom.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new IAIKPkcs11Exception("No SecureRandom " + algorithm + " in software: " + e.getMessage());
    }
  }

  /**
   * Gets software algorithm parameters, for example "AES" for an IV.
   *
   * @param algorithm The algorithm name.
   * @return The parameters, null if there are none of this name.
   */
  public AlgorithmParameters getParameters(String algorithm) {
    try {
      return AlgorithmParameters.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      // Callers must check for null, which means that no installed provider knows the name.
      return null;
    }
  }

}
