// Stand-in for the ASN.1 library's OCTET_STRING.
package iaik.asn1;

import org.bouncycastle.asn1.DEROctetString;

public class OCTET_STRING extends ASN1Object {

  public OCTET_STRING(byte[] value) {
    super(new DEROctetString(value));
  }
}
