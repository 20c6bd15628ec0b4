// Stand-in for the CMS library's security provider that IaikPkcs11CmsSecurityProvider extends: it does
// the software work, with the JDK's engines, for keys that are not on a token.
package iaik.cms.ecc;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSAlgorithmID;
import iaik.cms.DigestInfo;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class ECCelerateProvider {

  /**
   * Signs a hash with a raw JDK engine: RSA PKCS#1 v1.5 over the DigestInfo, DSA or ECDSA.
   */
  public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
      PrivateKey privateKey, byte[] messageDigest)
      throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    String name = signatureAlgorithm.getImplementationName();
    byte[] data = messageDigest;
    Signature signature;
    if (name.startsWith("RSA") && !signatureAlgorithm.equals(CMSAlgorithmID.rsassaPss)) {
      data = new DigestInfo(digestAlgorithm, messageDigest).toByteArray();
      signature = Signature.getInstance("NONEwithRSA");
    } else if (name.equals("DSA")) {
      signature = Signature.getInstance("NONEwithDSA");
    } else if (name.indexOf("ECDSA") != -1) {
      signature = Signature.getInstance("NONEwithECDSA");
    } else {
      throw new NoSuchAlgorithmException("No signature from a hash for " + name);
    }
    signature.initSign(privateKey);
    signature.update(data);
    return signature.sign();
  }

  public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
      PrivateKey privateKey, byte[] encodedSignedAttributes)
      throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    return calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm, privateKey,
        getHash(digestAlgorithm, encodedSignedAttributes));
  }

  /**
   * @param cipherMode Cipher.ENCRYPT_MODE to sign, Cipher.DECRYPT_MODE to verify.
   */
  public Signature getSignature(String algorithm, int cipherMode, Key key)
      throws InvalidKeyException, NoSuchAlgorithmException {
    return initSignature(Signature.getInstance(algorithm), cipherMode, key);
  }

  public Signature getSignature(AlgorithmID algorithm, int cipherMode, Key key, AlgorithmParameterSpec spec)
      throws InvalidKeyException, NoSuchAlgorithmException {
    // The spec argument is ignored in this stub, whereas the CMS library's provider sets a
    // non-null spec on the engine it returns.
    return initSignature(algorithm.getSignatureInstance(null), cipherMode, key);
  }

  private static Signature initSignature(Signature signature, int cipherMode, Key key) throws InvalidKeyException {
    if (cipherMode == Cipher.ENCRYPT_MODE) {
      signature.initSign((PrivateKey) key);
    } else if (cipherMode == Cipher.DECRYPT_MODE) {
      signature.initVerify((PublicKey) key);
    }
    return signature;
  }

  public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID keyEncryptionAlgorithm, PrivateKey recipientKey,
      String cekAlgorithmName)
      throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, BadPaddingException {
    Cipher cipher = Cipher.getInstance(keyEncryptionAlgorithm.getImplementationName());
    cipher.init(Cipher.DECRYPT_MODE, recipientKey);
    try {
      return new iaik.security.cipher.SecretKey(cipher.doFinal(encryptedKey), cekAlgorithmName);
    } catch (IllegalBlockSizeException e) {
      throw new NoSuchAlgorithmException("Error during cipher operation: " + e);
    }
  }

  public byte[] getHash(AlgorithmID digestAlgorithm, byte[] data) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(digestAlgorithm.getImplementationName()).digest(data);
  }

  public void setSignatureParameters(Signature signature, AlgorithmParameterSpec spec)
      throws NoSuchAlgorithmException {
    try {
      signature.setParameter(spec);
    } catch (InvalidAlgorithmParameterException e) {
      throw new NoSuchAlgorithmException("Cannot set signature parameters: " + e);
    }
  }
}
