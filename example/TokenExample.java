// The example: plays the parts of a JCA caller and of a CMS library, with keys on the software token.
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.Constants;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.cms.IaikPkcs11CmsSecurityProvider;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

public class TokenExample {

  public static void main(String[] args) throws Exception {
    // The arguments are joined with single spaces, so the two arguments a and b become "a b"; no
    // arguments give an empty text, which ends the program with status 2.
    String text = String.join(" ", args);
    if (text.isEmpty()) {
      System.err.println("usage: TokenExample <text to encrypt and sign>");
      System.exit(2);
    }
    // The provider reads these properties when built: the module to load, and the PIN its token
    // manager logs in with before any key is used.
    Properties properties = new Properties();
    properties.setProperty(Constants.PKCS11_NATIVE_MODULE, Module.SOFT_TOKEN);
    properties.setProperty(Constants.USER_PIN, Token.USER_PIN);
    IAIKPkcs11 provider = new IAIKPkcs11(properties);
    // addProvider appends the provider at the end of the preference list, so calls below that name
    // no provider still go to the installed ones first.
    Security.addProvider(provider);

    // put an AES key and an RSA key pair on the token, as a token's set-up tool would
    TokenManager tokenManager = provider.getTokenManager();
    KeyGenerator aesGenerator = KeyGenerator.getInstance("AES");
    aesGenerator.init(128);
    // The AES key is made in software and handed over as a token key object; AESCipher's key size
    // check accepts only this wrapper type.
    IAIKPKCS11SecretKey aesKey = new IAIKPKCS11SecretKey(tokenManager, new SecretKey(aesGenerator.generateKey()));
    KeyPairGenerator rsaGenerator = KeyPairGenerator.getInstance("RSA");
    rsaGenerator.initialize(2048);
    KeyPair rsaKeyPair = rsaGenerator.generateKeyPair();
    // Only the private half goes to the token; the public half stays a software key and checks the
    // signature below.
    IAIKPKCS11PrivateKey rsaKey = new IAIKPKCS11PrivateKey(tokenManager, new Key(rsaKeyPair.getPrivate()));

    byte[] data = text.getBytes(StandardCharsets.UTF_8);
    Cipher encrypter = Cipher.getInstance("AES/GCM/NoPadding", provider);
    encrypter.init(Cipher.ENCRYPT_MODE, aesKey);
    byte[] ciphertext = encrypter.doFinal(data);
    Cipher decrypter = Cipher.getInstance("AES/GCM/NoPadding", provider);
    // The decrypter takes the encrypter's parameters so it uses the same GCM nonce; without them
    // it could not open the ciphertext and its tag.
    decrypter.init(Cipher.DECRYPT_MODE, aesKey, encrypter.getParameters());
    StringBuilder hex = new StringBuilder();
    for (byte b : ciphertext) {
      // Two lowercase hex digits per byte, negative bytes included: -1 prints as ff and 10 as 0a.
      hex.append(String.format("%02x", b));
    }
    System.out.println("ciphertext: " + hex);
    System.out.println("decrypted: " + new String(decrypter.doFinal(ciphertext), StandardCharsets.UTF_8));

    // what a CMS library does when it signs signed attributes
    IaikPkcs11CmsSecurityProvider cms = new IaikPkcs11CmsSecurityProvider(provider);
    // Asks the CMS provider for an RSA signature with SHA-256 over the bytes, made with the
    // private key on the token.
    byte[] signature = cms.calculateSignatureFromSignedAttributes(AlgorithmID.rsaEncryption, AlgorithmID.sha256,
        rsaKey, data);
    // Verification hashes the same bytes with SHA-256 against the public half, so true shows that
    // the token signed exactly these bytes.
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(rsaKeyPair.getPublic());
    verifier.update(data);
    System.out.println("signature verified: " + verifier.verify(signature));
  }
}
