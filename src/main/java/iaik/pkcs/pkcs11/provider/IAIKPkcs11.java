/*
 * Builds the JCA provider for token keys: the constructor reaches the token through a TokenManager
 * and maps cipher, parameter and signature names to engine class names, which the JCA instantiates
 * on getInstance. The Properties object stays referenced, so the two AEAD nonce settings are read
 * from it on each call and not at construction.
 */
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.TokenException;

import java.security.Provider;
import java.util.Properties;

/**
 * The JCA provider whose keys live on a PKCS#11 token. It is made from properties with the names in
 * {@link Constants}.
 */
public class IAIKPkcs11 extends Provider {

  private final Properties properties_;

  private final TokenManager tokenManager_;

  /**
   * Creates the provider and reaches its token.
   *
   * @param properties The properties, see {@link Constants}.
   */
  public IAIKPkcs11(Properties properties) {
    super("PKCS11", 1.0, "JCA provider for keys on a PKCS#11 token");
    properties_ = properties;
    // The token manager is built before the put calls, so a token that cannot be reached aborts
    // construction with an IAIKPkcs11Exception and there is no provider to add.
    tokenManager_ = new TokenManager(this, properties);

    String ciphers = "iaik.pkcs.pkcs11.provider.ciphers.";
    put("Cipher.AES", ciphers + "AESCipher");
    put("Cipher.RSA", ciphers + "RSACipher");
    put("AlgorithmParameters.GCM", ciphers + "PKCS11GCMParameters");
    put("AlgorithmParameters.CCM", ciphers + "PKCS11CCMParameters");
    // The $ names nested classes of PKCS11Signature, in the binary-name form that class loading by
    // name needs.
    String signatures = "iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature$";
    put("Signature.RawRSA/PKCS1", signatures + "RawRSAPKCS1");
    put("Signature.RawRSA/PSS", signatures + "RawRSAPSS");
    put("Signature.RawDSA", signatures + "RawDSA");
    put("Signature.RawECDSA", signatures + "RawECDSA");
    put("Signature.SHA256withRSA", signatures + "SHA256withRSA");
    put("Signature.SHA256withECDSA", signatures + "SHA256withECDSA");
  }

  public TokenManager getTokenManager() {
    return tokenManager_;
  }

  /**
   * Reads SELF_AEAD_NONCE_HSM_MANUFACTURERS.
   *
   * @return null for "false" or unset, the module's manufacturer ID for "true", else the listed
   *         manufacturers.
   */
  public String getSelfAEADNonceCreatingHSMManufacturers() {
    // Trimmed and compared without case, so " TRUE " counts as true; an unset property reads as
    // "false".
    String manufacturers = properties_.getProperty(Constants.SELF_AEAD_NONCE_HSM_MANUFACTURERS, "false").trim();
    if (manufacturers.equalsIgnoreCase("false")) {
      return null;
    } else if (manufacturers.equalsIgnoreCase("true")) {
      try {
        // A module that cannot report its info yields null, the same result as "false".
        return tokenManager_.getModule().getInfo().getManufacturerID();
      } catch (TokenException e) {
        return null;
      }
    }
    return manufacturers;
  }

  /**
   * Reads ZERO_CHECK_HSM_GENERATED_AEAD_NONCE.
   *
   * @return false if it is "false", else true.
   */
  public boolean getDoZeroCheckHSMGerneratedAEADNonce() {
    // Only a trimmed, case-insensitive "false" turns the check off; unset, "no" or any other text
    // keeps it on.
    return !"false".equalsIgnoreCase(properties_.getProperty(Constants.ZERO_CHECK_HSM_GENERATED_AEAD_NONCE, "true")
        .trim());
  }

}
