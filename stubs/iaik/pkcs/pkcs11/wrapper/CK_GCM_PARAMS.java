// Stand-in for the PKCS#11 wrapper's CK_GCM_PARAMS structure.
package iaik.pkcs.pkcs11.wrapper;

public class CK_GCM_PARAMS {

  public byte[] pIv;

  public byte[] pAAD;

  public long ulTagBits;
}
