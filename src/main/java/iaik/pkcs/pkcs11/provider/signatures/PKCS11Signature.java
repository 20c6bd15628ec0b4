/*
 * Runs JCA signing and verification on the token with a PKCS#11 mechanism that each nested
 * subclass fixes. Init checks that the key is a token key, keeps it and clears the buffer, and the
 * update methods only append to that buffer. Sign and verify each start the mechanism on a session
 * from the key's token manager and pass the whole buffer in one call. The buffer is cleared in
 * finally, so every message starts empty whether the token call succeeded or not. Parameters set
 * through engineSetParameter stay on the engine's mechanism object for all later operations of
 * that engine.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

/**
 * Signatures made and checked by the token with a key on it. The whole input is collected and handed
 * to the token at once. The token gives DSA and ECDSA signatures as r||s; these engines give them as
 * the DER SEQUENCE of the two INTEGERs.
 */
public class PKCS11Signature extends SignatureSpi {

  /**
   * The token's mechanism.
   */
  protected final Mechanism mechanism_;

  /**
   * Whether the token's r||s is turned into DER.
   */
  protected final boolean derEncoded_;

  /**
   * The key of the operation.
   */
  protected IAIKPKCS11Key key_;

  /**
   * The collected input.
   */
  protected final ByteArrayOutputStream data_ = new ByteArrayOutputStream();

  protected PKCS11Signature(long mechanismCode, boolean derEncoded) {
    mechanism_ = Mechanism.get(mechanismCode);
    derEncoded_ = derEncoded;
  }

  /**
   * Only a token private key passes, because the token signs only with its own key object;
   * switching an engine from verify to sign drops any input collected before.
   */
  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    if (!(privateKey instanceof IAIKPKCS11PrivateKey)) {
      throw new InvalidKeyException("A private key on the token is required");
    }
    key_ = (IAIKPKCS11Key) privateKey;
    data_.reset();
  }

  /**
   * The same rule as for signing, with a token public key; the buffer is cleared here too.
   */
  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    if (!(publicKey instanceof IAIKPKCS11PublicKey)) {
      throw new InvalidKeyException("A public key on the token is required");
    }
    key_ = (IAIKPKCS11Key) publicKey;
    data_.reset();
  }

  /**
   * Nothing reaches the token before engineSign or engineVerify, so the whole message is held in
   * memory until then.
   */
  protected void engineUpdate(byte b) {
    data_.write(b);
  }

  protected void engineUpdate(byte[] b, int off, int len) {
    data_.write(b, off, len);
  }

  protected byte[] engineSign() throws SignatureException {
    try {
      // The mechanism is started anew for every signature, so after updates of 3 and 5 bytes the
      // token gets exactly those 8 bytes in one sign call.
      Session session = key_.getTokenManager().getSession();
      session.signInit(mechanism_, key_.getKeyObject());
      byte[] signature = session.sign(data_.toByteArray());
      // With DER turned on, a 64-byte r||s becomes a SEQUENCE of two INTEGERs made from bytes 0 to
      // 31 and bytes 32 to 63.
      return derEncoded_ ? toDer(signature) : signature;
    } catch (TokenException e) {
      // Only the token's message is kept; the TokenException is not attached as the cause.
      throw new SignatureException("The token could not sign: " + e.getMessage());
    } finally {
      // Reached on success and on failure, so a failed signature leaves no input behind for the
      // next one.
      data_.reset();
    }
  }

  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    try {
      Session session = key_.getTokenManager().getSession();
      session.verifyInit(mechanism_, key_.getKeyObject());
      // verifyInit runs before the DER signature is converted, so a malformed signature fails with
      // the SignatureException from fromDer after the token operation was started; the buffer is
      // cleared either way.
      return session.verify(data_.toByteArray(), derEncoded_ ? fromDer(sigBytes) : sigBytes);
    } catch (TokenException e) {
      throw new SignatureException("The token could not verify: " + e.getMessage());
    } finally {
      data_.reset();
    }
  }

  /**
   * Takes the mechanism's parameters from a PKCS11SignatureParameterSpec.
   */
  protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    if (!(params instanceof PKCS11SignatureParameterSpec)) {
      throw new InvalidAlgorithmParameterException("A PKCS11SignatureParameterSpec is required");
    }
    // The spec's parameters are set without being checked against the mechanism, and they stay on
    // mechanism_ for every later signature or verification of this engine.
    mechanism_.setParameters(((PKCS11SignatureParameterSpec) params).getParameters());
  }

  /**
   * @deprecated Not supported.
   */
  protected void engineSetParameter(String param, Object value) {
    throw new InvalidParameterException("Not supported");
  }

  /**
   * @deprecated Not supported.
   */
  protected Object engineGetParameter(String param) {
    throw new InvalidParameterException("Not supported");
  }

  /**
   * Splits the token's r||s into two halves, with s taking the extra byte when the length is odd.
   * BigInteger(1, ...) reads each half as unsigned, so a half starting with a set high bit still
   * gives a positive INTEGER; for example, 0x80 0x01 becomes 32769.
   */
  private static byte[] toDer(byte[] rs) {
    int half = rs.length / 2;
    SEQUENCE sequence = new SEQUENCE();
    sequence.addComponent(new INTEGER(new BigInteger(1, Arrays.copyOfRange(rs, 0, half))));
    sequence.addComponent(new INTEGER(new BigInteger(1, Arrays.copyOfRange(rs, half, rs.length))));
    return DerCoder.encode(sequence);
  }

  private static byte[] fromDer(byte[] der) throws SignatureException {
    try {
      ASN1Object sequence = DerCoder.decode(der);
      // The sequence is expected to hold two INTEGERs; any other shape ends in a RuntimeException,
      // which the catch below turns into a SignatureException.
      byte[] r = ((BigInteger) sequence.getComponentAt(0).getValue()).toByteArray();
      byte[] s = ((BigInteger) sequence.getComponentAt(1).getValue()).toByteArray();
      // r and s right-aligned in two halves of equal length; a sign byte becomes a leading zero
      int length = Math.max(r.length, s.length);
      // For example, an r of 33 bytes with a leading sign byte and an s of 31 bytes give a length
      // of 33 and a 66-byte result, in which s starts at offset 35 after two zero bytes.
      byte[] rs = new byte[2 * length];
      System.arraycopy(r, 0, rs, length - r.length, r.length);
      System.arraycopy(s, 0, rs, 2 * length - s.length, s.length);
      return rs;
    } catch (CodingException | RuntimeException e) {
      throw new SignatureException("Not a DER encoded signature: " + e);
    }
  }

  /**
   * RSA PKCS#1 v1.5 over exactly the given bytes, for example a DigestInfo.
   */
  public static final class RawRSAPKCS1 extends PKCS11Signature {
    public RawRSAPKCS1() {
      super(0x1L, false); // CKM_RSA_PKCS
    }
  }

  /**
   * RSA PSS over the given hash, with the parameters of a PKCS11SignatureParameterSpec.
   */
  public static final class RawRSAPSS extends PKCS11Signature {
    public RawRSAPSS() {
      super(0xDL, false); // CKM_RSA_PKCS_PSS
    }
  }

  /**
   * DSA over the given hash.
   */
  public static final class RawDSA extends PKCS11Signature {
    /**
     * Only the DSA and ECDSA engines pass true, so only their signatures are converted between
     * r||s and DER.
     */
    public RawDSA() {
      super(0x11L, true); // CKM_DSA
    }
  }

  /**
   * ECDSA over the given hash.
   */
  public static final class RawECDSA extends PKCS11Signature {
    public RawECDSA() {
      super(0x1041L, true); // CKM_ECDSA
    }
  }

  /**
   * SHA-256 with RSA PKCS#1 v1.5; the token hashes.
   */
  public static final class SHA256withRSA extends PKCS11Signature {
    public SHA256withRSA() {
      super(0x40L, false); // CKM_SHA256_RSA_PKCS
    }
  }

  /**
   * SHA-256 with ECDSA; the token hashes.
   */
  public static final class SHA256withECDSA extends PKCS11Signature {
    public SHA256withECDSA() {
      super(0x1044L, true); // CKM_ECDSA_SHA256
    }
  }

}
