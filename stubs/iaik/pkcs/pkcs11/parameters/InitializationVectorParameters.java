// Stand-in for the PKCS#11 wrapper's InitializationVectorParameters: the IV itself goes to the token.
package iaik.pkcs.pkcs11.parameters;

public class InitializationVectorParameters implements Parameters {

  private final byte[] iv_;

  public InitializationVectorParameters(byte[] iv) {
    iv_ = iv;
  }

  public Object getPKCS11ParamsObject() {
    return iv_;
  }
}
