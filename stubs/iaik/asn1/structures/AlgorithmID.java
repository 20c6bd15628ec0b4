// Stand-in for the ASN.1 library's AlgorithmID: an algorithm's object identifier and parameters,
// with the JCA name it stands for. DER through BouncyCastle.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmID implements Cloneable {

  public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", "SHA", "SHA-1", DERNull.INSTANCE);
  public static final AlgorithmID sha224 = nist("4", "SHA224", "SHA-224");
  public static final AlgorithmID sha256 = nist("1", "SHA256", "SHA-256");
  public static final AlgorithmID sha384 = nist("2", "SHA384", "SHA-384");
  public static final AlgorithmID sha512 = nist("3", "SHA512", "SHA-512");
  public static final AlgorithmID sha3_224 = nist("7", "SHA3-224", "SHA3-224");
  public static final AlgorithmID sha3_256 = nist("8", "SHA3-256", "SHA3-256");
  public static final AlgorithmID sha3_384 = nist("9", "SHA3-384", "SHA3-384");
  public static final AlgorithmID sha3_512 = nist("10", "SHA3-512", "SHA3-512");
  public static final AlgorithmID mgf1 = new AlgorithmID("1.2.840.113549.1.1.8", "MGF1", "MGF1", null);
  public static final AlgorithmID rsaEncryption = new AlgorithmID("1.2.840.113549.1.1.1", "rsaEncryption", "RSA",
      DERNull.INSTANCE);
  public static final AlgorithmID sha256WithRSAEncryption = new AlgorithmID("1.2.840.113549.1.1.11",
      "sha256WithRSAEncryption", "SHA256withRSA", DERNull.INSTANCE);
  public static final AlgorithmID dsa = new AlgorithmID("1.2.840.10040.4.1", "DSA", "DSA", null);
  public static final AlgorithmID ecdsa_With_SHA256 = new AlgorithmID("1.2.840.10045.4.3.2", "ecdsa-with-SHA256",
      "SHA256withECDSA", null);

  private final ASN1ObjectIdentifier algorithm_;
  private final String name_;
  private final String implementationName_;
  private ASN1Encodable parameter_;

  public AlgorithmID(String oid, String name, String implementationName, ASN1Encodable parameter) {
    algorithm_ = new ASN1ObjectIdentifier(oid);
    name_ = name;
    implementationName_ = implementationName;
    parameter_ = parameter;
  }

  private static AlgorithmID nist(String hashNumber, String name, String implementationName) {
    return new AlgorithmID("2.16.840.1.101.3.4.2." + hashNumber, name, implementationName, DERNull.INSTANCE);
  }

  public boolean equals(Object other) {
    return other instanceof AlgorithmID && algorithm_.equals(((AlgorithmID) other).algorithm_);
  }

  public int hashCode() {
    return algorithm_.hashCode();
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public String getName() {
    return name_;
  }

  /**
   * @return the JCA name of this algorithm.
   */
  public String getImplementationName() {
    return implementationName_;
  }

  public ASN1Object toASN1Object() {
    return new ASN1Object(new AlgorithmIdentifier(algorithm_, parameter_));
  }

  public void setParameter(ASN1Object parameter) {
    parameter_ = parameter.toASN1Encodable();
  }

  public void setAlgorithmParameterSpec(AlgorithmParameterSpec spec, String providerName)
      throws InvalidAlgorithmParameterException {
    Provider provider = Security.getProvider(providerName);
    if (provider == null) {
      throw new InvalidAlgorithmParameterException("Provider " + providerName + " not installed");
    }
    setAlgorithmParameterSpec(spec, provider);
  }

  /**
   * Sets the parameters of the given spec on this id; only RSASSA-PSS parameters are known.
   */
  public void setAlgorithmParameterSpec(AlgorithmParameterSpec spec, Provider provider)
      throws InvalidAlgorithmParameterException {
    if (!(spec instanceof RSAPssParameterSpec)) {
      throw new InvalidAlgorithmParameterException("Unsupported parameters: " + spec);
    }
    RSAPssParameterSpec pss = (RSAPssParameterSpec) spec;
    // The provider argument is never used here: the RSASSA-PSS parameters are built directly with
    // BouncyCastle. The library's class instead converts the spec through the given provider's
    // AlgorithmParameters.
    parameter_ = new RSASSAPSSparams(
        AlgorithmIdentifier.getInstance(pss.getHashAlgorithm().toASN1Object().toASN1Encodable()),
        AlgorithmIdentifier.getInstance(pss.getMaskGenAlgorithm().toASN1Object().toASN1Encodable()),
        new ASN1Integer(pss.getSaltLength()), new ASN1Integer(1));
  }

  public Signature getSignatureInstance(String providerName) throws NoSuchAlgorithmException {
    try {
      return (providerName == null) ? Signature.getInstance(implementationName_)
          : Signature.getInstance(implementationName_, providerName);
    } catch (NoSuchProviderException e) {
      throw new NoSuchAlgorithmException(e.toString());
    }
  }
}
