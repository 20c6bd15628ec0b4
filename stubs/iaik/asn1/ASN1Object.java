// Stand-in for the ASN.1 library's ASN1Object: a DER value held as a BouncyCastle ASN.1 object.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * An ASN.1 value.
 */
public class ASN1Object {

  protected ASN1Encodable value_;

  /**
   * Wraps the given BouncyCastle value.
   */
  public ASN1Object(ASN1Encodable value) {
    value_ = value;
  }

  public ASN1Encodable toASN1Encodable() {
    return value_;
  }

  public boolean isA(ASN type) {
    return type.type_.isInstance(value_);
  }

  public ASN1Object getComponentAt(int index) {
    return new ASN1Object(((ASN1Sequence) value_).getObjectAt(index));
  }

  public int countComponents() {
    return ((ASN1Sequence) value_).size();
  }

  /**
   * @return a BigInteger for an INTEGER, a byte[] for an OCTET STRING, else the BouncyCastle value.
   */
  public Object getValue() {
    if (value_ instanceof ASN1Integer) {
      return ((ASN1Integer) value_).getValue();
    } else if (value_ instanceof ASN1OctetString) {
      return ((ASN1OctetString) value_).getOctets();
    }
    return value_;
  }
}
