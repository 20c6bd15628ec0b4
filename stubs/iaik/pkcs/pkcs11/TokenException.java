// Stand-in for the PKCS#11 wrapper's TokenException: an error the module or the token reports.
package iaik.pkcs.pkcs11;

public class TokenException extends Exception {

  public TokenException(String message) {
    super(message);
  }

  public TokenException(String message, Throwable cause) {
    super(message, cause);
  }
}
