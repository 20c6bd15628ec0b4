// Stand-in for the PKCS#11 wrapper's RSAPkcsPssParameters: hash mechanism, MGF (CKG_MGF1_...) and salt length.
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.Mechanism;

public class RSAPkcsPssParameters implements Parameters {

  private final Mechanism hashAlgorithm_;
  private final long maskGenerationFunction_;
  private final long saltLength_;

  public RSAPkcsPssParameters(Mechanism hashAlgorithm, long maskGenerationFunction, long saltLength) {
    hashAlgorithm_ = hashAlgorithm;
    maskGenerationFunction_ = maskGenerationFunction;
    saltLength_ = saltLength;
  }

  public Mechanism getHashAlgorithm() {
    return hashAlgorithm_;
  }

  public long getMaskGenerationFunction() {
    return maskGenerationFunction_;
  }

  public long getSaltLength() {
    return saltLength_;
  }

  public Object getPKCS11ParamsObject() {
    // Gives this object itself, where the wrapper builds a CK_RSA_PKCS_PSS_PARAMS structure.
    return this;
  }
}
