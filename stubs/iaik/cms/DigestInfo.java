// Stand-in for the CMS library's DigestInfo: the DER DigestInfo of PKCS#1, through BouncyCastle.
package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class DigestInfo {

  private final org.bouncycastle.asn1.x509.DigestInfo digestInfo_;

  public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
    digestInfo_ = new org.bouncycastle.asn1.x509.DigestInfo(
        AlgorithmIdentifier.getInstance(digestAlgorithm.toASN1Object().toASN1Encodable()), digest);
  }

  public byte[] toByteArray() {
    return DerCoder.encode(new iaik.asn1.ASN1Object(digestInfo_));
  }
}
