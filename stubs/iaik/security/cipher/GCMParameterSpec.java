// Stand-in for the software library's GCMParameterSpec: AAD, nonce and the tag length in bytes.
package iaik.security.cipher;

import java.security.spec.AlgorithmParameterSpec;

public class GCMParameterSpec implements AlgorithmParameterSpec {

  private final byte[] aad_;
  private final byte[] nonce_;
  private final int macLength_;

  public GCMParameterSpec(byte[] aad, byte[] nonce, int macLength) {
    aad_ = aad;
    nonce_ = nonce;
    macLength_ = macLength;
  }

  public byte[] getAAD() {
    return aad_;
  }

  public byte[] getNonce() {
    return nonce_;
  }

  public int getMacLength() {
    return macLength_;
  }
}
