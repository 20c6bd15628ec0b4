/*
 * Checks that the provider reaches the software token only when the module, slot and user PIN all
 * fit, and that it throws IAIKPkcs11Exception as soon as one of them does not.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Reaching the token from the provider's properties.
 */
class IAIKPkcs11Test {

  @Test
  void theTokenIsReachedOnlyWithTheRightModuleSlotAndPin() {
    // Slot 0 is accepted, and its ID is read back through the provider's token manager and module.
    assertEquals(0L, TestTokens.provider(Constants.SLOT_ID, "0").getTokenManager().getModule().getSlotList()[0]
        .getSlotID());
    assertThrows(IAIKPkcs11Exception.class, () -> TestTokens.provider(Constants.SLOT_ID, "7"));
    assertThrows(IAIKPkcs11Exception.class, () -> TestTokens.provider(Constants.USER_PIN, "0000"));
    assertThrows(IAIKPkcs11Exception.class,
        () -> TestTokens.provider(Constants.PKCS11_NATIVE_MODULE, "/usr/lib/libother-pkcs11.so"));
  }
}
