/*
 * Connects a provider to one token. The constructor loads the module named by
 * PKCS11_NATIVE_MODULE, picks a slot, keeps its token and, when a PIN is set, logs in on a first
 * session. Every later getSession call opens a new session on that token, so each caller owns its
 * own. Any TokenException during set-up surfaces as an unchecked IAIKPkcs11Exception.
 */
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;

import java.util.Properties;

/**
 * Reaches the token of a provider: loads the module, takes the slot, logs in and opens the sessions
 * the engines run their operations on.
 */
public class TokenManager {

  private final IAIKPkcs11 provider_;

  private final Module module_;

  private final Token token_;

  /**
   * Reaches the token the properties name.
   *
   * @param provider The provider this token manager serves.
   * @param properties PKCS11_NATIVE_MODULE, and optionally SLOT_ID and USER_PIN.
   */
  public TokenManager(IAIKPkcs11 provider, Properties properties) {
    provider_ = provider;
    String slotId = properties.getProperty(Constants.SLOT_ID);
    try {
      module_ = Module.getInstance(properties.getProperty(Constants.PKCS11_NATIVE_MODULE));
      Slot slot = null;
      Slot[] slots = module_.getSlotList();
      // the first slot with a token, unless SLOT_ID names one
      for (int i = 0; i < slots.length && slot == null; i++) {
        if (slotId == null || Long.parseLong(slotId.trim()) == slots[i].getSlotID()) {
          slot = slots[i];
        }
      }
      if (slot == null) {
        // Thrown here so it shares the conversion to IAIKPkcs11Exception below; an empty slot list
        // also ends here.
        throw new TokenException("No slot with a token and ID " + slotId);
      }
      token_ = slot.getToken();
      String pin = properties.getProperty(Constants.USER_PIN);
      if (pin != null) {
        // PKCS#11 keeps the login state for all sessions of the application, so sessions opened
        // later need no login of their own.
        getSession().login(pin.toCharArray());
      }
    } catch (TokenException e) {
      throw new IAIKPkcs11Exception("Cannot reach the token: " + e.getMessage());
    }
  }

  public IAIKPkcs11 getProvider() {
    return provider_;
  }

  public Module getModule() {
    return module_;
  }

  public Token getToken() {
    return token_;
  }

  /**
   * Opens a session on the token.
   *
   * @return The new session.
   */
  public Session getSession() {
    return token_.openSession();
  }

}
