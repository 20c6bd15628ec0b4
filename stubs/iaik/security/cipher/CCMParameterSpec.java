// Stand-in for the software library's CCMParameterSpec: input length, AAD, nonce and MAC length in bytes.
package iaik.security.cipher;

import java.security.spec.AlgorithmParameterSpec;

public class CCMParameterSpec implements AlgorithmParameterSpec {

  private final int inputLength_;
  private final byte[] associatedData_;
  private final byte[] nonce_;
  private final int macLength_;

  public CCMParameterSpec(int inputLength, byte[] associatedData, byte[] nonce, int macLength) {
    inputLength_ = inputLength;
    associatedData_ = associatedData;
    nonce_ = nonce;
    macLength_ = macLength;
  }

  public int getInputLength() {
    return inputLength_;
  }

  public byte[] getAssociatedData() {
    return associatedData_;
  }

  public byte[] getNonce() {
    return nonce_;
  }

  public int getMacLength() {
    return macLength_;
  }
}
