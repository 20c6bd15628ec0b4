// Stand-in for the CMS library's CMSAlgorithmID: the RSASSA-PSS id.
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

public final class CMSAlgorithmID {

  public static final AlgorithmID rsassaPss = new AlgorithmID("1.2.840.113549.1.1.10", "RSASSA-PSS", "RSASSA-PSS",
      null);

  private CMSAlgorithmID() {
  }
}
