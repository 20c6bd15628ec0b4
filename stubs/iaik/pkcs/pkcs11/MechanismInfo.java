// Stand-in for the PKCS#11 wrapper's MechanismInfo: the operations (CKF_ flags) a mechanism is used for.
package iaik.pkcs.pkcs11;

public class MechanismInfo {

  static final long CKF_ENCRYPT = 0x100L;
  static final long CKF_DECRYPT = 0x200L;
  static final long CKF_SIGN = 0x800L;
  static final long CKF_VERIFY = 0x2000L;
  static final long CKF_WRAP = 0x20000L;
  static final long CKF_UNWRAP = 0x40000L;

  private long flags_;

  public MechanismInfo() {
  }

  MechanismInfo(long flags) {
    flags_ = flags;
  }

  public void setEncrypt(boolean encrypt) {
    set(CKF_ENCRYPT, encrypt);
  }

  public void setDecrypt(boolean decrypt) {
    set(CKF_DECRYPT, decrypt);
  }

  private void set(long flag, boolean on) {
    flags_ = on ? (flags_ | flag) : (flags_ & ~flag);
  }

  /**
   * @return true if this info offers every feature that the given info asks for.
   */
  public boolean supports(MechanismInfo requiredFeatures) {
    return (flags_ & requiredFeatures.flags_) == requiredFeatures.flags_;
  }
}
