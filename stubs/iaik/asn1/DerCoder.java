// Stand-in for the ASN.1 library's DerCoder: DER through BouncyCastle.
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

public final class DerCoder {

  private DerCoder() {
  }

  public static byte[] encode(ASN1Object object) {
    try {
      return object.toASN1Encodable().toASN1Primitive().getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new IllegalArgumentException("DER encoding failed: " + e.getMessage());
    }
  }

  public static ASN1Object decode(byte[] encoding) throws CodingException {
    try {
      return new ASN1Object(ASN1Primitive.fromByteArray(encoding));
    } catch (IOException | RuntimeException e) {
      throw new CodingException("DER decoding failed: " + e.getMessage());
    }
  }
}
