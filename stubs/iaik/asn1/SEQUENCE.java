// Stand-in for the ASN.1 library's SEQUENCE.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;

public class SEQUENCE extends ASN1Object {

  private final ASN1EncodableVector components_ = new ASN1EncodableVector();

  public SEQUENCE() {
    super(new DERSequence());
  }

  public void addComponent(ASN1Object component) {
    components_.add(component.toASN1Encodable());
    value_ = new DERSequence(components_);
  }
}
