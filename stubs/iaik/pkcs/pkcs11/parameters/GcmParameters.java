// Stand-in for the PKCS#11 wrapper's GcmParameters: always hands the token the same CK_GCM_PARAMS.
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.wrapper.CK_GCM_PARAMS;

public class GcmParameters implements Parameters {

  private final CK_GCM_PARAMS params_ = new CK_GCM_PARAMS();

  public GcmParameters(byte[] iv, byte[] aad, long tagBits) {
    params_.pIv = iv;
    params_.pAAD = aad;
    params_.ulTagBits = tagBits;
  }

  public Object getPKCS11ParamsObject() {
    return params_;
  }
}
