/*
 * Supplies the AES specifics to the BlockCipher machinery: a 16-byte block, a table from
 * lower-case "mode/padding" keys to the token's mechanism codes, ECB as the default mechanism, and
 * key sizes read from the token key object. GCM and CCM are accepted on top of the modes the
 * superclass supports.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.util.Hashtable;

/**
 * AES with a key on the token: ECB, CBC (also with the token's PKCS#5 padding), GCM and CCM.
 */
public class AESCipher extends BlockCipher {

  /**
   * Shared by all instances and filled once; the keys are lower case, and a mode/padding pair
   * without an entry has no mechanism here.
   */
  private static final Hashtable modePaddingMechanisms = new Hashtable();

  static {
    modePaddingMechanisms.put("ecb/nopadding", Mechanism.get(0x1081L)); // CKM_AES_ECB
    modePaddingMechanisms.put("cbc/nopadding", Mechanism.get(0x1082L)); // CKM_AES_CBC
    modePaddingMechanisms.put("cbc/pkcs5padding", Mechanism.get(0x1085L)); // CKM_AES_CBC_PAD
    modePaddingMechanisms.put("gcm/nopadding", Mechanism.get(0x1087L)); // CKM_AES_GCM
    modePaddingMechanisms.put("ccm/nopadding", Mechanism.get(0x1088L)); // CKM_AES_CCM
  }

  protected int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException {
    if (!(key instanceof IAIKPKCS11SecretKey)
        || !(((IAIKPKCS11SecretKey) key).getKeyObject() instanceof SecretKey)) {
      throw new InvalidKeyException("An AES key on the token is required");
    }
    // The value length is in bytes, so 16 gives 128 bits and 32 gives 256.
    return (int) ((SecretKey) ((IAIKPKCS11SecretKey) key).getKeyObject()).getValueLen() * 8;
  }

  protected int pkcs11GetBlockSize() {
    return 16;
  }

  protected Mechanism getDefaultMechanism() {
    return Mechanism.get(0x1081L); // CKM_AES_ECB
  }

  protected Hashtable getModePaddingMechanisms() {
    return modePaddingMechanisms;
  }

  protected boolean isModeSupported(String mode) {
    return super.isModeSupported(mode) || "gcm".equalsIgnoreCase(mode) || "ccm".equalsIgnoreCase(mode);
  }

  protected String getAlgorithmName() {
    return "AES";
  }

}
