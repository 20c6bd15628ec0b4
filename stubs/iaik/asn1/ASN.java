// Stand-in for the ASN.1 library's ASN type tags: only the SEQUENCE type that the code asks isA about.
package iaik.asn1;

/**
 * An ASN.1 type.
 */
public final class ASN {

  public static final ASN SEQUENCE = new ASN(org.bouncycastle.asn1.ASN1Sequence.class);

  final Class type_;

  private ASN(Class type) {
    type_ = type;
  }
}
