// Stand-in for the PKCS#1 library's RSAPssParameterSpec: hash, mask generation function and salt length.
package iaik.pkcs.pkcs1;

import iaik.asn1.structures.AlgorithmID;

import java.security.spec.AlgorithmParameterSpec;

public class RSAPssParameterSpec implements AlgorithmParameterSpec {

  private final AlgorithmID hashAlgorithm_;
  private final AlgorithmID maskGenAlgorithm_;
  private final int saltLength_;

  public RSAPssParameterSpec(AlgorithmID hashAlgorithm, AlgorithmID maskGenAlgorithm, int saltLength) {
    hashAlgorithm_ = hashAlgorithm;
    maskGenAlgorithm_ = maskGenAlgorithm;
    saltLength_ = saltLength;
  }

  public AlgorithmID getHashAlgorithm() {
    return hashAlgorithm_;
  }

  public AlgorithmID getMaskGenAlgorithm() {
    return maskGenAlgorithm_;
  }

  public int getSaltLength() {
    return saltLength_;
  }
}
