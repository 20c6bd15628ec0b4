// Stand-in for a PKCS#11 token, which is a device: a software token in memory. Its sessions do the
// work with the JDK and BouncyCastle. Its own set-up API: the user PIN is USER_PIN, and
// setMakesAeadNonces(true) makes it replace all-zero GCM IVs and CCM nonces with its own on encrypt.
package iaik.pkcs.pkcs11;

import java.util.HashMap;
import java.util.Map;

public class Token {

  /**
   * The user PIN of the software token.
   */
  public static final String USER_PIN = "1234";

  private static final Map<Long, Long> MECHANISMS = new HashMap<Long, Long>();

  static {
    long crypt = MechanismInfo.CKF_ENCRYPT | MechanismInfo.CKF_DECRYPT;
    long sign = MechanismInfo.CKF_SIGN | MechanismInfo.CKF_VERIFY;
    // CKM_AES_ECB, CKM_AES_CBC, CKM_AES_CBC_PAD, CKM_AES_GCM, CKM_AES_CCM
    for (long code : new long[] { 0x1081L, 0x1082L, 0x1085L, 0x1087L, 0x1088L }) {
      MECHANISMS.put(code, crypt | MechanismInfo.CKF_WRAP | MechanismInfo.CKF_UNWRAP);
    }
    // CKM_RSA_PKCS
    MECHANISMS.put(0x1L, crypt | sign);
    // CKM_RSA_PKCS_PSS, CKM_SHA256_RSA_PKCS, CKM_DSA, CKM_ECDSA, CKM_ECDSA_SHA256
    for (long code : new long[] { 0xDL, 0x40L, 0x11L, 0x1041L, 0x1044L }) {
      MECHANISMS.put(code, sign);
    }
  }

  private boolean makesAeadNonces_;

  Token() {
  }

  public void setMakesAeadNonces(boolean makesAeadNonces) {
    makesAeadNonces_ = makesAeadNonces;
  }

  boolean makesAeadNonces() {
    return makesAeadNonces_;
  }

  /**
   * @throws TokenException if the token lacks the mechanism.
   */
  public MechanismInfo getMechanismInfo(Mechanism mechanism) throws TokenException {
    // Flags come from this fixed table rather than the module; an unknown code throws, as
    // C_GetMechanismInfo reports CKR_MECHANISM_INVALID.
    Long flags = MECHANISMS.get(mechanism.getMechanismCode());
    if (flags == null) {
      throw new TokenException("CKR_MECHANISM_INVALID: 0x" + Long.toHexString(mechanism.getMechanismCode()));
    }
    return new MechanismInfo(flags);
  }

  void check(Mechanism mechanism, long flag) throws TokenException {
    if (!getMechanismInfo(mechanism).supports(new MechanismInfo(flag))) {
      throw new TokenException("CKR_MECHANISM_INVALID: 0x" + Long.toHexString(mechanism.getMechanismCode())
          + " not for this operation");
    }
  }

  void login(char[] pin) throws TokenException {
    if (!USER_PIN.equals(new String(pin))) {
      throw new TokenException("CKR_PIN_INCORRECT");
    }
  }

  /**
   * Takes no arguments, unlike the wrapper's openSession with serial and read-write flags, an
   * application object and a Notify callback.
   */
  public Session openSession() {
    return new Session(this);
  }
}
