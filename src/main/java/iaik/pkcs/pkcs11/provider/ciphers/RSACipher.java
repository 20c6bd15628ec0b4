/*
 * Runs RSA PKCS#1 v1.5 on the token through the PKCS11Cipher template. Its init checks mode, key
 * type and the absence of parameters, fixes the mechanism and starts the token operation at once.
 * Only ECB and PKCS1Padding are accepted, there is no IV and no block size, and the key size comes
 * from the RSA key behind the token object.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

/**
 * RSA PKCS#1 v1.5 encryption and decryption with a key on the token.
 */
public class RSACipher extends PKCS11Cipher {

  public RSACipher() {
    // The defaults are the only values isModeSupported and isPaddingSupported accept, so plain
    // "RSA" works without naming mode or padding.
    mode_ = "ECB";
    padding_ = "PKCS1Padding";
  }

  protected void pkcs11Init(int operationMode, java.security.Key key, AlgorithmParameters parameters,
      SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {
    if (parameters != null) {
      throw new InvalidAlgorithmParameterException("RSA PKCS#1 v1.5 takes no parameters");
    }
    // Parameter objects are refused before delegating, so the spec form always runs with a null
    // spec from here.
    pkcs11Init(operationMode, key, (AlgorithmParameterSpec) null, random);
  }

  protected void pkcs11Init(int operationMode, java.security.Key key, AlgorithmParameterSpec parameterSpec,
      SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {
    // WRAP_MODE and UNWRAP_MODE are refused as key errors.
    if (operationMode != Cipher.ENCRYPT_MODE && operationMode != Cipher.DECRYPT_MODE) {
      throw new InvalidKeyException("Only encryption and decryption are supported");
    } else if (!(key instanceof IAIKPKCS11PrivateKey) && !(key instanceof IAIKPKCS11PublicKey)) {
      throw new InvalidKeyException("An RSA key on the token is required");
    } else if (parameterSpec != null) {
      throw new InvalidAlgorithmParameterException("RSA PKCS#1 v1.5 takes no parameters");
    }
    key_ = (IAIKPKCS11Key) key;
    keyObject_ = key_.getKeyObject();
    operationMode_ = operationMode;
    // One mechanism serves both directions; initialize takes the direction from operationMode_.
    mechanism_ = Mechanism.get(0x1L); // CKM_RSA_PKCS
    // Starts the token operation now, so a token without the mechanism for this direction fails at
    // init, not at the first update.
    initialize();
  }

  protected MechanismInfo[][] getUsedMechanismFeatures() {
    // Built once per instance: one row for the single mechanism, with the encryption feature in
    // column 0 and decryption in column 1, as initialize looks them up.
    if (usedMechanismInfos_ == null) {
      MechanismInfo encryptInfo = new MechanismInfo();
      encryptInfo.setEncrypt(true);
      MechanismInfo decryptInfo = new MechanismInfo();
      decryptInfo.setDecrypt(true);
      usedMechanismInfos_ = new MechanismInfo[][] { { encryptInfo, decryptInfo } };
    }
    return usedMechanismInfos_;
  }

  protected AlgorithmParameters pkcs11GetParameters() {
    return null;
  }

  protected int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException {
    if (!(key instanceof IAIKPKCS11Key) || !(((IAIKPKCS11Key) key).getKeyObject().getValue() instanceof RSAKey)) {
      throw new InvalidKeyException("An RSA key on the token is required");
    }
    // The size is the modulus bit length, so 2048 for the example's key.
    return ((RSAKey) ((IAIKPKCS11Key) key).getKeyObject().getValue()).getModulus().bitLength();
  }

  protected int pkcs11GetBlockSize() {
    // 0 marks RSA as no block cipher; engineGetBlockSize reports it unchanged.
    return 0;
  }

  protected byte[] pkcs11GetIV() {
    return null;
  }

  protected boolean isModeSupported(String mode) {
    return "ecb".equalsIgnoreCase(mode);
  }

  protected boolean isPaddingSupported(String padding) {
    return "pkcs1padding".equalsIgnoreCase(padding);
  }

  protected String getAlgorithmName() {
    return "RSA";
  }

}
