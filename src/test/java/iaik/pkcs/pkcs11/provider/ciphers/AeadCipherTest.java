/*
 * Compares the token's AES-GCM and AES-CCM with the JDK and BouncyCastle software engines, and
 * checks how the provider handles nonces the token may make itself. Every encryption on the token
 * is checked against a software reference over the same key, data, AAD and nonce. Each ciphertext
 * is then decrypted again on the token through the cipher's AlgorithmParameters. The nonce tests
 * switch between providers whose properties name the token's manufacturer, turn on the token's own
 * nonce making, and turn the zero check off.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import static iaik.pkcs.pkcs11.provider.TestTokens.aesKey;
import static iaik.pkcs.pkcs11.provider.TestTokens.bytes;
import static iaik.pkcs.pkcs11.provider.TestTokens.concat;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.provider.Constants;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TestTokens;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jcajce.spec.AEADParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

/**
 * AES-GCM and AES-CCM on the token, and nonces the token makes.
 */
class AeadCipherTest {

  /**
   * A 16-byte key, so every cipher here runs AES-128; the token key and jdkKey share this value.
   */
  private final byte[] keyValue = bytes(16, 1);
  private final SecretKeySpec jdkKey = new SecretKeySpec(keyValue, "AES");
  private final byte[] data = bytes(40, 3);
  private final byte[] aad = bytes(10, 70);
  private final byte[] iv = bytes(12, 90);

  /**
   * Static, so it rebuilds the same key value and the same 40 data bytes as the fields; its
   * results can then be compared with software ciphertexts made over data with jdkKey.
   */
  private static byte[] encrypt(IAIKPkcs11 provider, String mode, AlgorithmParameterSpec spec) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/" + mode + "/NoPadding", provider);
    cipher.init(Cipher.ENCRYPT_MODE, aesKey(provider, bytes(16, 1)), spec);
    return cipher.doFinal(bytes(40, 3));
  }

  /**
   * Takes the nonce, AAD and tag length only from the parameters, the way a receiver would.
   */
  private static byte[] decrypt(IAIKPkcs11 provider, String mode, AlgorithmParameters parameters, byte[] input)
      throws Exception {
    Cipher cipher = Cipher.getInstance("AES/" + mode + "/NoPadding", provider);
    cipher.init(Cipher.DECRYPT_MODE, aesKey(provider, bytes(16, 1)), parameters);
    return cipher.doFinal(input);
  }

  @Test
  void gcmTakesEachKindOfSpecAndChecksTheTag() throws Exception {
    IAIKPkcs11 provider = TestTokens.provider();
    Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
    jdk.init(Cipher.ENCRYPT_MODE, jdkKey, new GCMParameterSpec(128, iv));
    jdk.updateAAD(aad);
    byte[] expected = jdk.doFinal(data);
    AlgorithmParameters parameters = AlgorithmParameters.getInstance("GCM", provider);
    // Uses the same nonce, AAD and 128-bit tag as the JDK reference, so these parameters can
    // decrypt expected.
    parameters.init(new PKCS11GCMParameterSpec(iv, aad, 128));

    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", provider);
    cipher.init(Cipher.ENCRYPT_MODE, aesKey(provider, keyValue), new PKCS11GCMParameterSpec(iv, aad, 128));
    // The input is split into 17 and 23 bytes so GCM runs across an update; the 40 data bytes come
    // out as 56 with the 16-byte tag.
    assertArrayEquals(expected, concat(cipher.update(data, 0, 17), cipher.doFinal(data, 17, 23)));
    assertArrayEquals(data, decrypt(provider, "GCM", parameters, expected));

    jdk.init(Cipher.ENCRYPT_MODE, jdkKey, new GCMParameterSpec(128, bytes(12, 0)));
    // A plain JDK GCMParameterSpec is taken as well, here without AAD.
    assertArrayEquals(jdk.doFinal(data), encrypt(provider, "GCM", new GCMParameterSpec(128, bytes(12, 0))));
    jdk.init(Cipher.ENCRYPT_MODE, jdkKey, new GCMParameterSpec(96, bytes(12, 5)));
    // An IvParameterSpec carries no tag length, so the token must fall back to 96 bits to match
    // the JDK reference made with 96.
    assertArrayEquals(jdk.doFinal(data), encrypt(provider, "GCM", new IvParameterSpec(bytes(12, 5))));

    // Flipping one ciphertext bit must fail the tag check; AEADBadTagException is a
    // BadPaddingException.
    expected[3] ^= 1;
    assertThrows(BadPaddingException.class, () -> decrypt(provider, "GCM", parameters, expected));
  }

  @Test
  void gcmEncryptWithoutIvMakesOne() throws Exception {
    IAIKPkcs11 provider = TestTokens.provider();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", provider);
    // No parameters are given for encryption, so the provider makes a nonce. The assertions below
    // require a 96-bit tag by default, a nonce that is not all zero and equals getIV, and
    // parameters from this provider.
    cipher.init(Cipher.ENCRYPT_MODE, aesKey(provider, keyValue));
    byte[] ciphertext = cipher.doFinal(data);
    AlgorithmParameters parameters = cipher.getParameters();
    assertSame(provider, parameters.getProvider());
    PKCS11GCMParameterSpec spec = parameters.getParameterSpec(PKCS11GCMParameterSpec.class);
    assertEquals(96, spec.getTagBits());
    assertArrayEquals(cipher.getIV(), spec.getIV());
    assertFalse(Arrays.equals(new byte[spec.getIV().length], spec.getIV()));
    Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
    jdk.init(Cipher.DECRYPT_MODE, jdkKey, new GCMParameterSpec(96, spec.getIV()));
    assertArrayEquals(data, jdk.doFinal(ciphertext));
    assertArrayEquals(data, decrypt(provider, "GCM", parameters, ciphertext));
    Cipher decrypter = Cipher.getInstance("AES/GCM/NoPadding", provider);
    // Decryption cannot make up a nonce, so a null spec must be refused.
    assertThrows(InvalidAlgorithmParameterException.class,
        () -> decrypter.init(Cipher.DECRYPT_MODE, aesKey(provider, keyValue), (AlgorithmParameterSpec) null));
  }

  @Test
  void ccmTakesItsSpecAndGivesItsParameters() throws Exception {
    IAIKPkcs11 provider = TestTokens.provider();
    byte[] nonce = bytes(13, 30);
    Cipher bc = Cipher.getInstance("AES/CCM/NoPadding", new BouncyCastleProvider());
    // BouncyCastle takes the tag length in bits, so 64 bits here match the 8 MAC bytes of the
    // token spec; that spec's 40 is the data length and matches data.
    bc.init(Cipher.ENCRYPT_MODE, jdkKey, new AEADParameterSpec(nonce, 64, aad));
    Cipher cipher = Cipher.getInstance("AES/CCM/NoPadding", provider);
    cipher.init(Cipher.ENCRYPT_MODE, aesKey(provider, keyValue), new PKCS11CCMParameterSpec(nonce, aad, 40, 8));
    byte[] ciphertext = cipher.doFinal(data);
    assertArrayEquals(bc.doFinal(data), ciphertext);
    AlgorithmParameters parameters = cipher.getParameters();
    assertSame(provider, parameters.getProvider());
    assertEquals("CCM", parameters.getAlgorithm());
    assertEquals(8, parameters.getParameterSpec(PKCS11CCMParameterSpec.class).getMacLen());
    assertArrayEquals(data, decrypt(provider, "CCM", parameters, ciphertext));

    Cipher other = Cipher.getInstance("AES/CCM/NoPadding", provider);
    // The CCM cipher refuses an IvParameterSpec, although the CCM parameters accept one.
    assertThrows(InvalidAlgorithmParameterException.class,
        () -> other.init(Cipher.ENCRYPT_MODE, aesKey(provider, keyValue), new IvParameterSpec(nonce)));
    // CCM allows nonces of 7 to 13 bytes and even MAC lengths from 4 to 16, so a 6-byte nonce and
    // a 5-byte MAC are refused when the spec is built.
    assertThrows(IllegalArgumentException.class, () -> new PKCS11CCMParameterSpec(bytes(6, 0), null, 40, 8));
    assertThrows(IllegalArgumentException.class, () -> new PKCS11CCMParameterSpec(nonce, null, 40, 5));
  }

  @Test
  void theTokenMakesTheNonceWhereItsManufacturerIsNamed() throws Exception {
    // The manufacturer property is tried as the module's manufacturer ID alone, as "true", and as
    // a list that names it after another maker.
    for (String manufacturers : new String[] { Module.MANUFACTURER_ID, "true", "Other, " + Module.MANUFACTURER_ID }) {
      IAIKPkcs11 provider = TestTokens.provider(Constants.SELF_AEAD_NONCE_HSM_MANUFACTURERS, manufacturers);
      // The software token is told to fill in nonces itself, so each init below must come back
      // with a nonce it made.
      provider.getTokenManager().getToken().setMakesAeadNonces(true);
      String[] modes = { "GCM", "GCM", "CCM" };
      // The cases are GCM with no spec, and GCM and CCM specs with all-zero nonces that the token
      // replaces.
      AlgorithmParameterSpec[] specs = { null, new PKCS11GCMParameterSpec(new byte[12], aad, 128),
          new PKCS11CCMParameterSpec(new byte[13], aad, 40, 12) };
      for (int i = 0; i < specs.length; i++) {
        Cipher cipher = Cipher.getInstance("AES/" + modes[i] + "/NoPadding", provider);
        IAIKPKCS11SecretKey key = aesKey(provider, keyValue);
        cipher.init(Cipher.ENCRYPT_MODE, key, specs[i]);
        byte[] made = cipher.getIV();
        // The nonce from getIV must not be all zero, and decrypting with getParameters shows it is
        // the one actually used.
        assertFalse(Arrays.equals(new byte[made.length], made), manufacturers + " " + i);
        assertArrayEquals(data, decrypt(provider, modes[i], cipher.getParameters(), cipher.doFinal(data)));
      }
    }
  }

  @Test
  void aNonceTheTokenLeftZeroIsRefusedUnlessTheCheckIsOff() throws Exception {
    PKCS11GCMParameterSpec zero = new PKCS11GCMParameterSpec(new byte[12], null, 128);
    // Every manufacturer is named, but setMakesAeadNonces is not called here, so the zero nonces
    // are left as given and both GCM and CCM must refuse them.
    IAIKPkcs11 provider = TestTokens.provider(Constants.SELF_AEAD_NONCE_HSM_MANUFACTURERS, "true");
    assertThrows(InvalidAlgorithmParameterException.class, () -> encrypt(provider, "GCM", zero));
    assertThrows(InvalidAlgorithmParameterException.class,
        () -> encrypt(provider, "CCM", new PKCS11CCMParameterSpec(new byte[13], null, 40, 12)));

    // With the zero check turned off, the zero nonce is used and the result equals the JDK
    // encryption with twelve zero bytes.
    IAIKPkcs11 unchecked = TestTokens.provider(Constants.SELF_AEAD_NONCE_HSM_MANUFACTURERS, "true",
        Constants.ZERO_CHECK_HSM_GENERATED_AEAD_NONCE, "false");
    Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
    jdk.init(Cipher.ENCRYPT_MODE, jdkKey, new GCMParameterSpec(128, new byte[12]));
    byte[] expected = jdk.doFinal(data);
    assertArrayEquals(expected, encrypt(unchecked, "GCM", zero));

    // where the module's manufacturer is not named, a zero IV is the caller's own
    for (String manufacturers : new String[] { "false", "Other Maker" }) {
      IAIKPkcs11 notNamed = TestTokens.provider(Constants.SELF_AEAD_NONCE_HSM_MANUFACTURERS, manufacturers);
      assertArrayEquals(expected, encrypt(notNamed, "GCM", zero), manufacturers);
    }
    // With no manufacturer property at all, the zero nonce is also used as given.
    assertArrayEquals(expected, encrypt(TestTokens.provider(), "GCM", zero));
  }
}
