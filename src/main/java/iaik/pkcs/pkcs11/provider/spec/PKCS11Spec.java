package iaik.pkcs.pkcs11.provider.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The parameter specs of this provider that carry token specific settings.
 */
public interface PKCS11Spec extends AlgorithmParameterSpec {

}
