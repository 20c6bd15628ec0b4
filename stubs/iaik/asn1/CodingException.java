// Stand-in for the ASN.1 library's CodingException: a DER encoding or decoding error.
package iaik.asn1;

public class CodingException extends Exception {

  public CodingException(String message) {
    super(message);
  }
}
