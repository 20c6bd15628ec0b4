/*
 * Builds providers on the software token from properties and creates token AES keys from raw
 * values for the tests. Each provider starts from the software module and its user PIN. Caller
 * settings are applied afterwards, so a pair naming the same property replaces the default, which
 * is how the tests try wrong modules and PINs.
 */
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.Security;
import java.util.Properties;

import javax.crypto.spec.SecretKeySpec;

/**
 * Makes providers on the software token and puts keys on it, as a token's set-up tool would.
 */
public final class TestTokens {

  private TestTokens() {
  }

  /**
   * @param settings property names and values, in pairs, beside the module and the user PIN.
   */
  public static IAIKPkcs11 provider(String... settings) {
    Properties properties = new Properties();
    properties.setProperty(Constants.PKCS11_NATIVE_MODULE, Module.SOFT_TOKEN);
    properties.setProperty(Constants.USER_PIN, Token.USER_PIN);
    // Settings must come in name and value pairs; an odd count reads past the array and throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < settings.length; i += 2) {
      properties.setProperty(settings[i], settings[i + 1]);
    }
    IAIKPkcs11 provider = new IAIKPkcs11(properties);
    // Security.addProvider does not install a second provider under a name already installed, so
    // the tests always pass the returned object to getInstance instead of relying on the name.
    Security.addProvider(provider);
    return provider;
  }

  public static IAIKPKCS11SecretKey aesKey(IAIKPkcs11 provider, byte[] value) {
    return new IAIKPKCS11SecretKey(provider.getTokenManager(), new SecretKey(new SecretKeySpec(value, "AES")));
  }

  /**
   * Counts up from first and wraps through the byte cast, so bytes(3, 9) is 9, 10, 11 and bytes(3,
   * 255) is -1, 0, 1.
   */
  public static byte[] bytes(int length, int first) {
    byte[] bytes = new byte[length];
    for (int i = 0; i < length; i++) {
      bytes[i] = (byte) (first + i);
    }
    return bytes;
  }

  public static byte[] concat(byte[]... parts) {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    for (byte[] part : parts) {
      // Cipher.update returns null when a call produces no output, so null parts are skipped
      // rather than failing.
      if (part != null) {
        out.write(part, 0, part.length);
      }
    }
    return out.toByteArray();
  }
}
