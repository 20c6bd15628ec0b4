// Stand-in for the PKCS#11 wrapper's CK_CCM_PARAMS structure.
package iaik.pkcs.pkcs11.wrapper;

public class CK_CCM_PARAMS {

  public long ulDataLen;

  public byte[] pNonce;

  public byte[] pAAD;

  public long ulMacLen;
}
