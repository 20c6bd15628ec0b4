// Stand-in for the PKCS#11 wrapper's Module. No native module is loaded: the one module here is the
// software token in memory, named SOFT_TOKEN, with one slot.
package iaik.pkcs.pkcs11;

public class Module {

  /**
   * The name of the software token module.
   */
  public static final String SOFT_TOKEN = "softtoken";

  /**
   * The manufacturer ID of the software token module.
   */
  public static final String MANUFACTURER_ID = "Software Token Stand-in";

  private final Slot[] slots_ = { new Slot(0L, new Token()) };

  private Module() {
  }

  /**
   * Loads the module of the given name; each call gives a module with a new, empty token.
   */
  public static Module getInstance(String name) throws TokenException {
    if (!SOFT_TOKEN.equals(name)) {
      throw new TokenException("Cannot load PKCS#11 module " + name + ": only " + SOFT_TOKEN + " is available");
    }
    return new Module();
  }

  public Info getInfo() throws TokenException {
    // This stub gives a fixed manufacturer ID, where a real module reports its own C_GetInfo data.
    return new Info(MANUFACTURER_ID);
  }

  /**
   * @return the slots with a token.
   */
  public Slot[] getSlotList() {
    return slots_.clone();
  }
}
