/*
 * Hands one token mechanism parameter object to PKCS11Signature.engineSetParameter, which sets it
 * on the engine's mechanism; the object is kept as given and returned unchanged by getParameters.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.parameters.Parameters;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The parameters of the token's signature mechanism, handed to the engine with setParameter.
 */
public class PKCS11SignatureParameterSpec implements AlgorithmParameterSpec {

  private final Parameters parameters_;

  /**
   * @param parameters The parameters of the mechanism, for example RSAPkcsPssParameters.
   */
  public PKCS11SignatureParameterSpec(Parameters parameters) {
    parameters_ = parameters;
  }

  public Parameters getParameters() {
    return parameters_;
  }

}
