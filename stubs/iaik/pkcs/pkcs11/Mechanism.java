// Stand-in for the PKCS#11 wrapper's Mechanism: a mechanism code with its parameters.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.parameters.Parameters;

public class Mechanism implements Cloneable {

  private final long code_;
  private Parameters parameters_;

  private Mechanism(long code) {
    code_ = code;
  }

  public static Mechanism get(long code) {
    return new Mechanism(code);
  }

  public long getMechanismCode() {
    return code_;
  }

  public Parameters getParameters() {
    return parameters_;
  }

  public void setParameters(Parameters parameters) {
    parameters_ = parameters;
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
