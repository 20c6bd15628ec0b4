// Stand-in for the PKCS#11 wrapper's Session on the software token (see Token): it runs the token's
// mechanisms with the JDK and BouncyCastle on the key material its key objects hold.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;
import iaik.pkcs.pkcs11.wrapper.CK_CCM_PARAMS;
import iaik.pkcs.pkcs11.wrapper.CK_GCM_PARAMS;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DSAExt;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jcajce.provider.util.DigestFactory;
import org.bouncycastle.jcajce.spec.AEADParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;

public class Session {

  private static final BouncyCastleProvider BC = new BouncyCastleProvider();

  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * The flags of Cipher.ENCRYPT_MODE (1), DECRYPT_MODE, WRAP_MODE and UNWRAP_MODE (4).
   */
  private static final long[] MODE_FLAGS = { 0L, MechanismInfo.CKF_ENCRYPT, MechanismInfo.CKF_DECRYPT,
      MechanismInfo.CKF_WRAP, MechanismInfo.CKF_UNWRAP };

  private static final Map<Long, String> CIPHERS = new HashMap<Long, String>();

  private static final Map<Long, String> HASHES = new HashMap<Long, String>();

  /**
   * The hashes of the MGF1 identifiers CKG_MGF1_SHA1 (1) to CKG_MGF1_SHA3_512 (9).
   */
  private static final String[] MGF1_HASHES = { null, "SHA-1", "SHA-256", "SHA-384", "SHA-512", "SHA-224",
      "SHA3-224", "SHA3-256", "SHA3-384", "SHA3-512" };

  static {
    CIPHERS.put(0x1081L, "AES/ECB/NoPadding");
    CIPHERS.put(0x1082L, "AES/CBC/NoPadding");
    CIPHERS.put(0x1085L, "AES/CBC/PKCS5Padding");
    CIPHERS.put(0x1087L, "AES/GCM/NoPadding");
    CIPHERS.put(0x1088L, "AES/CCM/NoPadding");
    CIPHERS.put(0x1L, "RSA/ECB/PKCS1Padding");
    // CKM_SHA_1, CKM_SHA224, CKM_SHA256, CKM_SHA384, CKM_SHA512, CKM_SHA3_224 to CKM_SHA3_512
    long[] codes = { 0x220L, 0x255L, 0x250L, 0x260L, 0x270L, 0x2B5L, 0x2B0L, 0x2C0L, 0x2D0L };
    String[] names = { "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "SHA3-224", "SHA3-256", "SHA3-384",
        "SHA3-512" };
    for (int i = 0; i < codes.length; i++) {
      HASHES.put(codes[i], names[i]);
    }
  }

  private final Token token_;

  private Cipher cipher_;

  private Mechanism signMechanism_;

  private Key signKey_;

  Session(Token token) {
    token_ = token;
  }

  public void login(char[] pin) throws TokenException {
    token_.login(pin);
  }

  /**
   * A running operation is silently replaced here, whereas PKCS#11 refuses C_EncryptInit or
   * C_DecryptInit during an active operation with CKR_OPERATION_ACTIVE.
   */
  public void encryptInit(Mechanism mechanism, Key key) throws TokenException {
    cipher_ = cipher(mechanism, key, Cipher.ENCRYPT_MODE);
  }

  public void decryptInit(Mechanism mechanism, Key key) throws TokenException {
    cipher_ = cipher(mechanism, key, Cipher.DECRYPT_MODE);
  }

  /**
   * Continues the encryption or decryption that is running.
   */
  public byte[] update(byte[] part) throws TokenException {
    if (cipher_ == null) {
      throw new TokenException("CKR_OPERATION_NOT_INITIALIZED");
    }
    byte[] output = cipher_.update(part);
    return (output == null) ? new byte[0] : output;
  }

  /**
   * Finishes the encryption or decryption that is running.
   */
  public byte[] doFinal() throws TokenException {
    if (cipher_ == null) {
      throw new TokenException("CKR_OPERATION_NOT_INITIALIZED");
    }
    try {
      return cipher_.doFinal();
    } catch (GeneralSecurityException e) {
      throw new TokenException(e.toString(), e);
    } finally {
      cipher_ = null;
    }
  }

  public byte[] wrapKey(Mechanism mechanism, Key wrappingKey, Key key) throws TokenException {
    try {
      return cipher(mechanism, wrappingKey, Cipher.WRAP_MODE).wrap(key.getValue());
    } catch (GeneralSecurityException e) {
      throw new TokenException(e.toString(), e);
    }
  }

  /**
   * Makes a secret key of the template's algorithm from the unwrapped bytes.
   */
  public Key unwrapKey(Mechanism mechanism, Key unwrappingKey, byte[] wrappedKey, Key keyTemplate)
      throws TokenException {
    try {
      return new SecretKey((javax.crypto.SecretKey) cipher(mechanism, unwrappingKey, Cipher.UNWRAP_MODE)
          .unwrap(wrappedKey, keyTemplate.getAlgorithm(), Cipher.SECRET_KEY));
    } catch (GeneralSecurityException e) {
      throw new TokenException(e.toString(), e);
    }
  }

  private Cipher cipher(Mechanism mechanism, Key key, int mode) throws TokenException {
    boolean encrypting = (mode == Cipher.ENCRYPT_MODE) || (mode == Cipher.WRAP_MODE);
    token_.check(mechanism, MODE_FLAGS[mode]);
    Parameters parameters = mechanism.getParameters();
    Object params = (parameters == null) ? null : parameters.getPKCS11ParamsObject();
    AlgorithmParameterSpec spec = null;
    if (params instanceof byte[]) {
      spec = new IvParameterSpec((byte[]) params);
    } else if (params instanceof CK_GCM_PARAMS) {
      CK_GCM_PARAMS gcm = (CK_GCM_PARAMS) params;
      if (encrypting) {
        gcm.pIv = nonce(gcm.pIv);
      }
      spec = new AEADParameterSpec(gcm.pIv, (int) gcm.ulTagBits, gcm.pAAD);
    } else if (params instanceof CK_CCM_PARAMS) {
      CK_CCM_PARAMS ccm = (CK_CCM_PARAMS) params;
      if (encrypting) {
        ccm.pNonce = nonce(ccm.pNonce);
      }
      spec = new AEADParameterSpec(ccm.pNonce, (int) ccm.ulMacLen * 8, ccm.pAAD);
    }
    try {
      String transformation = CIPHERS.get(mechanism.getMechanismCode());
      Cipher cipher = (spec instanceof AEADParameterSpec) ? Cipher.getInstance(transformation, BC)
          : Cipher.getInstance(transformation);
      cipher.init(mode, key.getValue(), spec, RANDOM);
      return cipher;
    } catch (GeneralSecurityException | RuntimeException e) {
      throw new TokenException(e.toString(), e);
    }
  }

  // as an HSM does when set to: an all-zero nonce is replaced with random bytes
  private byte[] nonce(byte[] nonce) {
    if (token_.makesAeadNonces()) {
      for (int i = 0; i < nonce.length; i++) {
        if (nonce[i] != 0) {
          return nonce;
        }
      }
      nonce = new byte[nonce.length];
      RANDOM.nextBytes(nonce);
    }
    return nonce;
  }

  /**
   * Sign and verify share signMechanism_ and signKey_, and a later init simply overwrites them.
   * PKCS#11 answers an init during an active operation with CKR_OPERATION_ACTIVE.
   */
  public void signInit(Mechanism mechanism, Key key) throws TokenException {
    token_.check(mechanism, MechanismInfo.CKF_SIGN);
    signMechanism_ = mechanism;
    signKey_ = key;
  }

  public void verifyInit(Mechanism mechanism, Key key) throws TokenException {
    token_.check(mechanism, MechanismInfo.CKF_VERIFY);
    signMechanism_ = mechanism;
    signKey_ = key;
  }

  /**
   * Signs the data; DSA and ECDSA signatures are r||s.
   */
  public byte[] sign(byte[] data) throws TokenException {
    // signMechanism_ stays set after sign returns, so sign or verify can be called again without a
    // new init. In PKCS#11, a finished C_Sign or C_Verify ends the operation.
    try {
      long code = signMechanism_.getMechanismCode();
      if (code == 0x1L || code == 0x40L) {
        Signature signature = Signature.getInstance((code == 0x1L) ? "NONEwithRSA" : "SHA256withRSA");
        signature.initSign((PrivateKey) signKey_.getValue());
        signature.update(data);
        return signature.sign();
      } else if (code == 0xDL) {
        PSSSigner signer = pssSigner(true);
        signer.update(data, 0, data.length);
        return signer.generateSignature();
      }
      DSAExt signer = dsaSigner(true);
      BigInteger[] rs = signer.generateSignature(hash(code, data));
      int length = (signer.getOrder().bitLength() + 7) / 8;
      return org.bouncycastle.util.Arrays.concatenate(BigIntegers.asUnsignedByteArray(length, rs[0]),
          BigIntegers.asUnsignedByteArray(length, rs[1]));
    } catch (Exception e) {
      throw new TokenException(e.toString(), e);
    }
  }

  /**
   * @return false if the signature does not match.
   */
  public boolean verify(byte[] data, byte[] signature) throws TokenException {
    // A mismatch gives false in this stub, while PKCS#11's C_Verify reports it as
    // CKR_SIGNATURE_INVALID.
    try {
      long code = signMechanism_.getMechanismCode();
      if (code == 0x1L || code == 0x40L) {
        Signature verifier = Signature.getInstance((code == 0x1L) ? "NONEwithRSA" : "SHA256withRSA");
        verifier.initVerify((PublicKey) signKey_.getValue());
        verifier.update(data);
        return verifier.verify(signature);
      } else if (code == 0xDL) {
        PSSSigner verifier = pssSigner(false);
        verifier.update(data, 0, data.length);
        return verifier.verifySignature(signature);
      }
      int half = signature.length / 2;
      return dsaSigner(false).verifySignature(hash(code, data),
          new BigInteger(1, Arrays.copyOfRange(signature, 0, half)),
          new BigInteger(1, Arrays.copyOfRange(signature, half, signature.length)));
    } catch (Exception e) {
      throw new TokenException(e.toString(), e);
    }
  }

  private CipherParameters keyParameter(boolean signing) throws java.io.IOException {
    byte[] encoded = signKey_.getValue().getEncoded();
    return signing ? PrivateKeyFactory.createKey(encoded) : PublicKeyFactory.createKey(encoded);
  }

  // RSA PSS on a given hash, with the hash, MGF1 and salt length of the mechanism's parameters
  private PSSSigner pssSigner(boolean signing) throws java.io.IOException {
    RSAPkcsPssParameters params = (RSAPkcsPssParameters) signMechanism_.getParameters();
    PSSSigner signer = PSSSigner.createRawSigner(new RSABlindedEngine(),
        DigestFactory.getDigest(HASHES.get(params.getHashAlgorithm().getMechanismCode())),
        DigestFactory.getDigest(MGF1_HASHES[(int) params.getMaskGenerationFunction()]),
        (int) params.getSaltLength(), PSSSigner.TRAILER_IMPLICIT);
    signer.init(signing, keyParameter(signing));
    return signer;
  }

  private DSAExt dsaSigner(boolean signing) throws java.io.IOException {
    DSAExt signer = (signMechanism_.getMechanismCode() == 0x11L) ? new DSASigner() : new ECDSASigner();
    signer.init(signing, keyParameter(signing));
    return signer;
  }

  // CKM_ECDSA_SHA256 hashes first, CKM_DSA and CKM_ECDSA take the hash
  private static byte[] hash(long code, byte[] data) throws GeneralSecurityException {
    return (code == 0x1044L) ? MessageDigest.getInstance("SHA-256").digest(data) : data;
  }
}
