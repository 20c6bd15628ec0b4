// Stand-in for the PKCS#11 wrapper's CcmParameters: always hands the token the same CK_CCM_PARAMS.
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.wrapper.CK_CCM_PARAMS;

public class CcmParameters implements Parameters {

  private final CK_CCM_PARAMS params_ = new CK_CCM_PARAMS();

  public CcmParameters(long dataLen, byte[] nonce, byte[] aad, long macLen) {
    params_.ulDataLen = dataLen;
    params_.pNonce = nonce;
    params_.pAAD = aad;
    params_.ulMacLen = macLen;
  }

  public Object getPKCS11ParamsObject() {
    return params_;
  }
}
