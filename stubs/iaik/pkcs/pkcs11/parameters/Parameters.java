// Stand-in for the PKCS#11 wrapper's mechanism parameters.
package iaik.pkcs.pkcs11.parameters;

public interface Parameters {

  /**
   * @return the object that is handed to the token.
   */
  Object getPKCS11ParamsObject();
}
