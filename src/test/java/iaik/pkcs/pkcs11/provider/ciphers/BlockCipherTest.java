/*
 * Compares AES-ECB and AES-CBC on the token with the JDK, and covers IVs the provider makes,
 * refused keys, modes and parameters, ISO 10126 padding and key wrapping. The token key and jdkKey
 * share one 16-byte value, so ciphertexts can be compared byte for byte. The exception is ISO
 * 10126 padding, whose random fill is checked by decrypting across both providers instead. Wrapped
 * keys are checked by decrypting them in software and by using the unwrapped token key against the
 * original.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import static iaik.pkcs.pkcs11.provider.TestTokens.aesKey;
import static iaik.pkcs.pkcs11.provider.TestTokens.bytes;
import static iaik.pkcs.pkcs11.provider.TestTokens.concat;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TestTokens;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * AES in ECB and CBC on the token, ISO 10126 padding outside it, wrap and unwrap.
 */
class BlockCipherTest {

  private final IAIKPkcs11 provider = TestTokens.provider();
  private final byte[] keyValue = bytes(16, 1);
  private final IAIKPKCS11SecretKey key = aesKey(provider, keyValue);
  private final SecretKeySpec jdkKey = new SecretKeySpec(keyValue, "AES");
  /**
   * A 16-byte IV, one AES block, used for every CBC case.
   */
  private final IvParameterSpec iv = new IvParameterSpec(bytes(16, 100));

  /**
   * Splits the input into pieces of 5, 3, 17 and the rest, none of them a whole block, so
   * buffering across update calls is exercised; the input must be at least 25 bytes long.
   */
  private static byte[] inParts(Cipher cipher, byte[] input) throws Exception {
    return concat(cipher.update(input, 0, 5), cipher.update(input, 5, 3), cipher.update(input, 8, 17),
        cipher.doFinal(input, 25, input.length - 25));
  }

  @Test
  void ecbAndCbcGiveWhatTheJdkGives() throws Exception {
    String[] transformations = { "AES/ECB/NoPadding", "AES/CBC/NoPadding", "AES/CBC/PKCS5Padding" };
    for (String transformation : transformations) {
      IvParameterSpec spec = transformation.contains("CBC") ? iv : null;
      // NoPadding needs a multiple of 16, so 48 bytes are used; the 37 bytes for PKCS5Padding are
      // padded to 48.
      byte[] data = bytes(transformation.endsWith("PKCS5Padding") ? 37 : 48, 7);
      Cipher jdk = Cipher.getInstance(transformation);
      jdk.init(Cipher.ENCRYPT_MODE, jdkKey, spec);
      Cipher cipher = Cipher.getInstance(transformation, provider);
      cipher.init(Cipher.ENCRYPT_MODE, key, spec);
      byte[] ciphertext = inParts(cipher, data);
      assertArrayEquals(jdk.doFinal(data), ciphertext, transformation);
      cipher.init(Cipher.DECRYPT_MODE, key, spec);
      assertArrayEquals(data, inParts(cipher, ciphertext), transformation);
      // after doFinal the cipher is ready for the next message
      assertArrayEquals(data, cipher.doFinal(ciphertext), transformation);
    }
  }

  @Test
  void cbcEncryptWithoutIvMakesOne() throws Exception {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
    cipher.init(Cipher.ENCRYPT_MODE, key);
    // With no IV given for encryption, the provider makes a 16-byte one and reports it through
    // both getIV and getParameters.
    byte[] made = cipher.getIV();
    assertEquals(16, made.length);
    // 20 bytes with PKCS5Padding give 32 bytes of ciphertext.
    byte[] ciphertext = cipher.doFinal(bytes(20, 3));
    AlgorithmParameters parameters = cipher.getParameters();
    assertArrayEquals(made, parameters.getParameterSpec(IvParameterSpec.class).getIV());
    assertArrayEquals(made, cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV());
    Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
    // The JDK decrypts with the provider's AlgorithmParameters, so they must carry the IV that was
    // made.
    jdk.init(Cipher.DECRYPT_MODE, jdkKey, parameters);
    assertArrayEquals(bytes(20, 3), jdk.doFinal(ciphertext));
    Cipher decrypter = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
    // A second token cipher initialised from those parameters reports the same IV.
    decrypter.init(Cipher.DECRYPT_MODE, key, parameters);
    assertArrayEquals(made, decrypter.getParameters().getParameterSpec(IvParameterSpec.class).getIV());
    assertArrayEquals(bytes(20, 3), decrypter.doFinal(ciphertext));
  }

  @Test
  void wrongKeysModesAndParametersAreRefused() throws Exception {
    Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding", provider);
    // ECB takes no IV, so one is refused.
    assertThrows(InvalidAlgorithmParameterException.class, () -> ecb.init(Cipher.ENCRYPT_MODE, key, iv));
    // A software key is refused; only token keys are accepted.
    assertThrows(InvalidKeyException.class, () -> ecb.init(Cipher.ENCRYPT_MODE, jdkKey));
    ecb.init(Cipher.ENCRYPT_MODE, key);
    // 17 bytes are not a whole number of blocks without padding.
    assertThrows(IllegalBlockSizeException.class, () -> ecb.doFinal(bytes(17, 0)));
    Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding", provider);
    // CBC decryption cannot make its own IV, and the Cipher API calls for InvalidKeyException when
    // decryption lacks required parameters.
    assertThrows(InvalidKeyException.class, () -> cbc.init(Cipher.DECRYPT_MODE, key));
    // CTR is not offered, while ECB with PKCS5Padding is found but fails at init with the
    // provider's own exception.
    assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance("AES/CTR/NoPadding", provider));
    Cipher ecbPadded = Cipher.getInstance("AES/ECB/PKCS5Padding", provider);
    assertThrows(IAIKPkcs11Exception.class, () -> ecbPadded.init(Cipher.ENCRYPT_MODE, key));
  }

  @Test
  void iso10126PaddingIsAppliedOutsideTheToken() throws Exception {
    for (String mode : new String[] { "ECB", "CBC" }) {
      IvParameterSpec spec = mode.equals("CBC") ? iv : null;
      for (int length : new int[] { 31, 32 }) {
        Cipher cipher = Cipher.getInstance("AES/" + mode + "/ISO10126Padding", provider);
        cipher.init(Cipher.ENCRYPT_MODE, key, spec);
        // 31 bytes are padded to 32, and 32 bytes gain a whole block to 48.
        byte[] ciphertext = inParts(cipher, bytes(length, 9));
        // a padding of 1 to 16 bytes
        assertEquals(length + 16 - length % 16, ciphertext.length);
        // The padding bytes are random, so instead of comparing ciphertexts, each side decrypts
        // what the other encrypted.
        Cipher jdk = Cipher.getInstance("AES/" + mode + "/ISO10126Padding");
        jdk.init(Cipher.DECRYPT_MODE, jdkKey, spec);
        assertArrayEquals(bytes(length, 9), jdk.doFinal(ciphertext));
        jdk.init(Cipher.ENCRYPT_MODE, jdkKey, spec);
        byte[] jdkCiphertext = jdk.doFinal(bytes(length, 9));
        cipher.init(Cipher.DECRYPT_MODE, key, spec);
        assertArrayEquals(bytes(length, 9), inParts(cipher, jdkCiphertext));
        // after doFinal the cipher is ready for the next message, nothing of the last one left
        assertArrayEquals(bytes(length, 9), cipher.doFinal(jdkCiphertext));
        cipher.init(Cipher.DECRYPT_MODE, key, spec);
        // Dropping the last byte leaves no whole number of blocks.
        assertThrows(IllegalBlockSizeException.class, () -> cipher.doFinal(ciphertext, 0, ciphertext.length - 1));
      }
    }
    // a last byte that is no padding length
    Cipher jdk = Cipher.getInstance("AES/ECB/NoPadding");
    jdk.init(Cipher.ENCRYPT_MODE, jdkKey);
    Cipher cipher = Cipher.getInstance("AES/ECB/ISO10126Padding", provider);
    cipher.init(Cipher.DECRYPT_MODE, key);
    // A raw block of bytes 20 to 35 decrypts to a last byte of 35, more than the 16 a padding can
    // be, so it is refused.
    assertThrows(BadPaddingException.class, () -> cipher.doFinal(jdk.doFinal(bytes(16, 20))));
  }

  @Test
  void aKeyIsWrappedAndUnwrappedOntoTheToken() throws Exception {
    // A 32-byte key is two whole blocks, so wrapping it in CBC needs no padding.
    IAIKPKCS11SecretKey keyToWrap = aesKey(provider, bytes(32, 50));
    Cipher wrapper = Cipher.getInstance("AES/CBC/NoPadding", provider);
    wrapper.init(Cipher.WRAP_MODE, key, iv);
    byte[] wrapped = wrapper.wrap(keyToWrap);
    Cipher jdk = Cipher.getInstance("AES/CBC/NoPadding");
    jdk.init(Cipher.DECRYPT_MODE, jdkKey, iv);
    // The wrapped bytes are the key value encrypted under key, so JDK decryption gives back
    // bytes(32, 50).
    assertArrayEquals(bytes(32, 50), jdk.doFinal(wrapped));

    Cipher unwrapper = Cipher.getInstance("AES/CBC/NoPadding", provider);
    // The spec carries a SecretKey object for AES, describing the key to create, together with the
    // IV used for wrapping.
    unwrapper.init(Cipher.UNWRAP_MODE, key, new PKCS11UnwrapKeySpec(new SecretKey("AES"), iv));
    Key unwrapped = unwrapper.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
    assertTrue(unwrapped instanceof IAIKPKCS11SecretKey);
    Cipher original = Cipher.getInstance("AES/ECB/NoPadding", provider);
    original.init(Cipher.ENCRYPT_MODE, keyToWrap);
    Cipher copy = Cipher.getInstance("AES/ECB/NoPadding", provider);
    copy.init(Cipher.DECRYPT_MODE, unwrapped);
    // The unwrapped copy decrypts what the original encrypted, so both hold the same value.
    assertArrayEquals(bytes(16, 0), copy.doFinal(original.doFinal(bytes(16, 0))));

    // without a spec, in ECB
    wrapper = Cipher.getInstance("AES/ECB/NoPadding", provider);
    wrapper.init(Cipher.WRAP_MODE, key);
    unwrapper = Cipher.getInstance("AES/ECB/NoPadding", provider);
    unwrapper.init(Cipher.UNWRAP_MODE, key);
    Key secondCopy = unwrapper.unwrap(wrapper.wrap(keyToWrap), "AES", Cipher.SECRET_KEY);
    assertNotNull(((IAIKPKCS11SecretKey) secondCopy).getKeyObject());
    assertEquals("AES", secondCopy.getAlgorithm());

    for (int mode : new int[] { Cipher.WRAP_MODE, Cipher.UNWRAP_MODE }) {
      Cipher padded = Cipher.getInstance("AES/ECB/ISO10126Padding", provider);
      // Wrapping and unwrapping take no padding here, so ISO 10126 padding is refused in both
      // modes.
      assertThrows(InvalidKeyException.class, () -> padded.init(mode, key));
    }
  }
}
