// Stand-in for the PKCS#11 wrapper's module Info: the module's manufacturer ID.
package iaik.pkcs.pkcs11;

public class Info {

  private final String manufacturerID_;

  Info(String manufacturerID) {
    manufacturerID_ = manufacturerID;
  }

  public String getManufacturerID() {
    return manufacturerID_;
  }
}
