/*
 * Checks that IaikPkcs11CmsSecurityProvider signs, verifies and decrypts content-encryption keys
 * correctly, both with key objects made for the token provider and with plain JDK keys. Every
 * result is judged by an independent JDK Signature or Cipher. makeKeys generates the RSA, DSA and
 * EC key pairs once, and all tests share them. onToken turns a private key into the token form,
 * while passing rsa.getPrivate() and the like exercises the software route. Signatures are made
 * over the same data array.
 */
package iaik.pkcs.pkcs11.provider.cms;

import static iaik.pkcs.pkcs11.provider.TestTokens.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSAlgorithmID;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TestTokens;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PSSParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The CMS plug-in: signing a hash, signatures by name and by AlgorithmID, and key
 * decryption with keys on the token.
 */
class IaikPkcs11CmsSecurityProviderTest {

  private static KeyPair rsa;
  private static KeyPair dsa;
  private static KeyPair ec;

  /**
   * Under JUnit's default per-method lifecycle these fields are rebuilt for each test. cms is
   * bound to this provider, whose token manager onToken and the public-key wrappers also use.
   */
  private final IAIKPkcs11 provider = TestTokens.provider();
  private final IaikPkcs11CmsSecurityProvider cms = new IaikPkcs11CmsSecurityProvider(provider);
  private final byte[] data = bytes(100, 1);

  @BeforeAll
  static void makeKeys() throws Exception {
    rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    KeyPairGenerator dsaGenerator = KeyPairGenerator.getInstance("DSA");
    dsaGenerator.initialize(2048);
    dsa = dsaGenerator.generateKeyPair();
    ec = KeyPairGenerator.getInstance("EC").generateKeyPair();
  }

  /**
   * Builds a new IAIKPKCS11PrivateKey from the JDK private key on every call. The tests pass this
   * form to reach the token, and the bare JDK key to reach the software path.
   */
  private IAIKPKCS11PrivateKey onToken(KeyPair keyPair) {
    return new IAIKPKCS11PrivateKey(provider.getTokenManager(), new Key(keyPair.getPrivate()));
  }

  private static boolean verifies(String algorithm, PublicKey key, byte[] data, byte[] signature) throws Exception {
    Signature verifier = Signature.getInstance(algorithm);
    verifier.initVerify(key);
    verifier.update(data);
    return verifier.verify(signature);
  }

  private byte[] sha(String algorithm) throws Exception {
    return MessageDigest.getInstance(algorithm).digest(data);
  }

  @Test
  void aHashIsSignedWithTheTokenKey() throws Exception {
    // The hash is computed once and handed in, while each verifier hashes data itself with
    // SHA-256. A pass therefore shows that the plug-in signed the given digest without hashing it
    // again: for RSA inside a SHA-256 DigestInfo, for DSA and ECDSA directly.
    byte[] hash = sha("SHA-256");
    assertTrue(verifies("SHA256withRSA", rsa.getPublic(), data,
        cms.calculateSignatureFromHash(AlgorithmID.rsaEncryption, AlgorithmID.sha256, onToken(rsa), hash)));
    assertTrue(verifies("SHA256withDSA", dsa.getPublic(), data,
        cms.calculateSignatureFromHash(AlgorithmID.dsa, AlgorithmID.sha256, onToken(dsa), hash)));
    assertTrue(verifies("SHA256withECDSA", ec.getPublic(), data,
        cms.calculateSignatureFromHash(AlgorithmID.ecdsa_With_SHA256, AlgorithmID.sha256, onToken(ec), hash)));
    // This call gets data itself, not a hash, so the plug-in must hash it with the sha256 id
    // before signing.
    assertTrue(verifies("SHA256withRSA", rsa.getPublic(), data, cms.calculateSignatureFromSignedAttributes(
        AlgorithmID.rsaEncryption, AlgorithmID.sha256, onToken(rsa), data)));
  }

  @Test
  void rsaPssLeavesItsParametersOnTheAlgorithmId() throws Exception {
    AlgorithmID[] digests = { AlgorithmID.sha256, AlgorithmID.sha3_256, AlgorithmID.sha512 };
    String[] names = { "SHA-256", "SHA3-256", "SHA-512" };
    for (int i = 0; i < digests.length; i++) {
      // A clone, because the plug-in writes the PSS parameters into the id it is given, and the
      // test reads them back from pss. The shared rsassaPss constant stays untouched for later
      // rounds and tests.
      AlgorithmID pss = (AlgorithmID) CMSAlgorithmID.rsassaPss.clone();
      byte[] signature = cms.calculateSignatureFromHash(pss, digests[i], onToken(rsa), sha(names[i]));
      AlgorithmParameters parameters = AlgorithmParameters.getInstance("RSASSA-PSS");
      // Reads the parameters back: the id is DER-encoded and parsed with BouncyCastle's
      // AlgorithmIdentifier. The encoding of its parameters field then goes to the JDK's
      // RSASSA-PSS AlgorithmParameters.
      parameters.init(AlgorithmIdentifier.getInstance(DerCoder.encode(pss.toASN1Object())).getParameters()
          .toASN1Primitive().getEncoded());
      PSSParameterSpec spec = parameters.getParameterSpec(PSSParameterSpec.class);
      assertEquals(names[i], spec.getDigestAlgorithm());
      // The salt must be as long as the hash: 32 bytes for SHA-256 and SHA3-256, 64 for SHA-512.
      assertEquals(MessageDigest.getInstance(names[i]).getDigestLength(), spec.getSaltLength());
      // The verifier takes the decoded spec, so it passes only if the parameters written on the id
      // are the ones the signature used.
      Signature verifier = Signature.getInstance("RSASSA-PSS");
      verifier.setParameter(spec);
      verifier.initVerify(rsa.getPublic());
      verifier.update(data);
      assertTrue(verifier.verify(signature), names[i]);
    }
  }

  @Test
  void unknownAlgorithmsAreRefusedAndSoftwareKeysGoToTheCmsLibrary() throws Exception {
    byte[] hash = sha("SHA-256");
    // mgf1 is no signature algorithm, and with PSS it is no digest either (next call); both are
    // refused.
    assertThrows(NoSuchAlgorithmException.class,
        () -> cms.calculateSignatureFromHash(AlgorithmID.mgf1, AlgorithmID.sha256, onToken(rsa), hash));
    assertThrows(NoSuchAlgorithmException.class, () -> cms.calculateSignatureFromHash(
        (AlgorithmID) CMSAlgorithmID.rsassaPss.clone(), AlgorithmID.mgf1, onToken(rsa), hash));
    assertTrue(verifies("SHA256withRSA", rsa.getPublic(), data,
        cms.calculateSignatureFromHash(AlgorithmID.rsaEncryption, AlgorithmID.sha256, rsa.getPrivate(), hash)));
    // For a plain JDK EC key, the engine must come from a provider other than the token provider.
    Signature software = cms.getSignature("SHA256withECDSA", Cipher.ENCRYPT_MODE, ec.getPrivate());
    assertNotEquals(provider.getName(), software.getProvider().getName());
  }

  @Test
  void signaturesByNameAndByAlgorithmIdSignAndVerifyOnTheToken() throws Exception {
    KeyPair[] keyPairs = { rsa, ec };
    AlgorithmID[] ids = { AlgorithmID.sha256WithRSAEncryption, AlgorithmID.ecdsa_With_SHA256 };
    for (int i = 0; i < ids.length; i++) {
      String name = ids[i].getImplementationName();
      IAIKPKCS11PublicKey publicKey = new IAIKPKCS11PublicKey(provider.getTokenManager(),
          new Key(keyPairs[i].getPublic()));
      Signature signer = cms.getSignature(name, Cipher.ENCRYPT_MODE, onToken(keyPairs[i]));
      signer.update(data);
      byte[] signature = signer.sign();
      assertTrue(verifies(name, keyPairs[i].getPublic(), data, signature), name);
      // This second signature goes through the AlgorithmID overload with a null spec, and the
      // plug-in's own verifier checks it over the token public key.
      signer = cms.getSignature(ids[i], Cipher.ENCRYPT_MODE, onToken(keyPairs[i]), null);
      signer.update(data);
      byte[] second = signer.sign();
      Signature verifier = cms.getSignature(ids[i], Cipher.DECRYPT_MODE, publicKey, null);
      verifier.update(data);
      assertTrue(verifier.verify(second), name);
      // Fed other bytes with the first signature, the by-name verifier must answer false.
      verifier = cms.getSignature(name, Cipher.DECRYPT_MODE, publicKey);
      verifier.update(bytes(100, 2));
      assertFalse(verifier.verify(signature), name);
    }
  }

  @Test
  void aContentEncryptionKeyIsDecryptedWithTheTokenKey() throws Exception {
    // The key is encrypted in software with PKCS#1 v1.5 RSA, matching the rsaEncryption id given
    // to decryptKey.
    Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    jdk.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
    byte[] encrypted = jdk.doFinal(bytes(16, 40));
    // The token key must give back a SecretKey named AES that holds the original 16 bytes.
    SecretKey key = cms.decryptKey(encrypted, AlgorithmID.rsaEncryption, onToken(rsa), "AES");
    assertEquals("AES", key.getAlgorithm());
    assertArrayEquals(bytes(16, 40), key.getEncoded());
    // The plain JDK key must give the same bytes through the software route.
    assertArrayEquals(bytes(16, 40),
        cms.decryptKey(encrypted, AlgorithmID.rsaEncryption, rsa.getPrivate(), "AES").getEncoded());
  }
}
