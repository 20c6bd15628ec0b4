/*
 * Carries token and provider failures as an unchecked exception, so engine methods can raise them
 * without throws clauses; only a message is passed on.
 */
package iaik.pkcs.pkcs11.provider;

/**
 * Unchecked exception for errors of the token or of its use by this provider.
 */
public class IAIKPkcs11Exception extends RuntimeException {

  /**
   * Creates an exception with the given message.
   *
   * @param message The message.
   */
  public IAIKPkcs11Exception(String message) {
    super(message);
  }

}
