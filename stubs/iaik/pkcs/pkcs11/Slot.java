// Stand-in for the PKCS#11 wrapper's Slot: a slot ID and the token in it.
package iaik.pkcs.pkcs11;

public class Slot {

  private final long slotID_;
  private final Token token_;

  Slot(long slotID, Token token) {
    slotID_ = slotID;
    token_ = token;
  }

  public long getSlotID() {
    return slotID_;
  }

  public Token getToken() {
    return token_;
  }
}
