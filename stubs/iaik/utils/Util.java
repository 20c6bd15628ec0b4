// Stand-in for the utility library's Util: only toString(byte[]), as hex.
package iaik.utils;

import org.bouncycastle.util.encoders.Hex;

public final class Util {

  private Util() {
  }

  public static String toString(byte[] bytes) {
    return Hex.toHexString(bytes);
  }
}
