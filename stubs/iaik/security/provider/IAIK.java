// Stand-in for the software provider of the maker's library: a Provider named "IAIK" with no engines.
package iaik.security.provider;

import java.security.Provider;

public final class IAIK extends Provider {

  private static IAIK instance_;

  /**
   * Private, unlike the library's public IAIK constructor.
   */
  private IAIK() {
    super("IAIK", 1.0, "Stand-in for the IAIK software provider");
  }

  public static synchronized IAIK getInstance() {
    if (instance_ == null) {
      instance_ = new IAIK();
    }
    return instance_;
  }
}
