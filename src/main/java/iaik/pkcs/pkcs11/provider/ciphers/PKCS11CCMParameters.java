/*
 * Holds CCM parameters as a PKCS11CCMParameterSpec and converts them to and from a DER SEQUENCE
 * made of the nonce and an optional MAC-length INTEGER. Each successful engineInit call replaces
 * the stored spec. The encoding, conversion and toString methods read that spec, so they need a
 * prior init or the spec-taking constructor. Nonce and MAC limits are enforced in
 * checkNonceAndMacLength.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.security.cipher.CCMParameterSpec;
import iaik.utils.Util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public class PKCS11CCMParameters extends AlgorithmParametersSpi {

  /**
   * Read only when an instance is created, so a change made through the setter affects instances
   * built afterwards, not existing ones.
   */
  private static boolean includeTagLengthDefault = false;
  
  /**
   * Per-instance flag read by engineGetEncoded. engineInit(byte[]) overrides it so that an input
   * which spelled out the default length 12 is re-encoded the same way.
   */
  private boolean includeTagLength = includeTagLengthDefault;
  
  private PKCS11CCMParameterSpec spec;

  
  /**
   * Default is false. If set to true then the tag length is encoded
   * in the DER encoding of the CCM parameter even if it is the
   * default length of 12 bytes.
   * 
   * @param include true if the default tag length should be encoded,
   * otherwise false.
   */
  public static void setIncludeDefaultTagLengthInEncding(boolean include) {
    includeTagLengthDefault = include;
  }
  
  
  /**
   * Accepts nonces of 7 to 13 bytes and even MAC lengths from 4 to 16. For example, 10 passes, 11
   * fails the parity test and 18 fails the range test.
   */
  private static void checkNonceAndMacLength(byte[] nonce, int macLength)
      throws InvalidParameterSpecException {
    if (nonce.length < 7 || nonce.length > 13) {
      throw new InvalidParameterSpecException(
          "nonce length not between 7 and 13 bytes!");
    }

    if (macLength < 4 || macLength > 16) {
      throw new InvalidParameterSpecException(
          "Specified MAC-length not between 4 and 16 bytes!");
    } else if ((macLength % 2) != 0) {
      throw new InvalidParameterSpecException("Invalid MAC-length!");
    }
  }

  public PKCS11CCMParameters() {
    super();
  }

  public PKCS11CCMParameters(PKCS11CCMParameterSpec paramSpec) {
    this();
    this.spec = paramSpec;
  }

  /**
   * Builds SEQUENCE { OCTET STRING nonce, INTEGER macLength } and leaves out the INTEGER when it
   * equals 12, unless includeTagLength is set. A 16-byte MAC is therefore always written, and a
   * 12-byte one only on request.
   */
  protected byte[] engineGetEncoded() throws IOException {
    byte[] nonce = spec.getIV();
    int macLength = (int)spec.getMacLen();

    SEQUENCE sequence = new SEQUENCE();
    sequence.addComponent(new OCTET_STRING(nonce));
    // the default mac-length of 12 bytes is only encoded if requested
    if (macLength != 12 || this.includeTagLength) {
      sequence.addComponent(new INTEGER(macLength));
    }
    return DerCoder.encode(sequence);
  }

  /**
   * The format name is ignored, and the result is always the DER encoding.
   */
  protected byte[] engineGetEncoded(String format) throws IOException {
    return engineGetEncoded();
  }

  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
      throws InvalidParameterSpecException {
    byte[] nonce = spec.getIV();
    int macLength = (int)spec.getMacLen();
    long inputLength = spec.getDataLen();
    byte[] associatedData = spec.getAdditionalData();

    AlgorithmParameterSpec result = null;
    // A request for IvParameterSpec also gets the stored PKCS11CCMParameterSpec itself, which is
    // an IvParameterSpec subtype through BaseIvParameterSpec.
    if (PKCS11CCMParameterSpec.class.isAssignableFrom(paramSpec)
        || IvParameterSpec.class.isAssignableFrom(paramSpec)) {
      result = spec;
    } else if (CCMParameterSpec.class.isAssignableFrom(paramSpec)) {
      try {
        // The data length is narrowed to int here. Specs built from a bare IV or from DER carry -1
        // as data length and no AAD.
        result = new CCMParameterSpec((int)inputLength,
            associatedData, nonce, macLength);
      } catch (Exception e) {
        throw new InvalidParameterSpecException(e.toString());
      }
    } else {
      throw new InvalidParameterSpecException("Can not convert to class "
          + paramSpec.getName());
    }

    return result;
  }

  protected void engineInit(AlgorithmParameterSpec paramSpec)
      throws InvalidParameterSpecException {
    int macLen = 12;
    byte[] nonce;
    // The PKCS11CCMParameterSpec test must come before the IvParameterSpec one. That class is
    // itself an IvParameterSpec and would otherwise land in the IV branch, losing its AAD, data
    // length and MAC length.
    if (paramSpec instanceof PKCS11CCMParameterSpec) {
      this.spec = (PKCS11CCMParameterSpec) paramSpec;
      nonce = this.spec.getIV();
      macLen = (int)this.spec.getMacLen();
    } else if (paramSpec instanceof CCMParameterSpec) {
      CCMParameterSpec ccmSpec = (CCMParameterSpec) paramSpec;
      nonce = ccmSpec.getNonce();
      macLen = ccmSpec.getMacLength();
      byte[] associatedData = ccmSpec.getAssociatedData();
      long dataLen = ccmSpec.getInputLength();
      this.spec = new PKCS11CCMParameterSpec(nonce,
          associatedData, dataLen, macLen);
    } else if (paramSpec instanceof IvParameterSpec) {
      IvParameterSpec ivSpec = (IvParameterSpec) paramSpec;
      nonce = ivSpec.getIV();
      // A bare IV gets the default MAC length 12, no AAD and -1 as data length.
      this.spec = new PKCS11CCMParameterSpec(nonce, null, -1, 12);
    } else {
      throw new InvalidParameterSpecException("Can not initialize from class "
          + paramSpec.getClass().getName());
    }
    checkNonceAndMacLength(nonce, macLen);
  }

  protected void engineInit(byte[] params) throws IOException {
    // Reset first so that a flag left from an earlier state does not carry over. It becomes true
    // only when the input explicitly holds the value 12.
    this.includeTagLength = false;
    int macLen = 12;
    try {
      ASN1Object ccmParams = DerCoder.decode(params);
      if (!ccmParams.isA(ASN.SEQUENCE)) {
        throw new IOException("Cannot decode CCM params. Invalid ASN.1 type!");
      }
      byte[] nonce = (byte[]) ccmParams.getComponentAt(0).getValue();
      int numItems = ccmParams.countComponents();
      // One component means the MAC length was omitted and the default 12 stays; two mean it was
      // given explicitly.
      if (numItems == 2) {
        macLen = ((BigInteger) ccmParams.getComponentAt(1).getValue())
            .intValue();
        if (macLen == 12) {
          // include tag length in encoding
          this.includeTagLength = true;
        }
      } else if (numItems != 1) {
        // only 1 or 2 components are allowed
        throw new IOException("Invalid number (" + numItems
            + ") of CCM parameter components. Must be 1 or 2!");
      }

      try {
        checkNonceAndMacLength(nonce, macLen);
      } catch (InvalidParameterSpecException e) {
        // Range errors are rethrown as IOException, the only checked type this engineInit may
        // throw.
        throw new IOException(e.toString());
      }

      this.spec = new PKCS11CCMParameterSpec(nonce, null, -1, macLen);

    } catch (CodingException e) {
      throw new IOException("DER decoding error. " + e.toString());
    }
  }

  protected void engineInit(byte[] params, String format) throws IOException {
    engineInit(params);
  }

  /**
   * Produces four newline-terminated lines for AAD, nonce, tag length and data length, printing
   * null for a missing array.
   */
  protected String engineToString() {
    byte[] nonce = spec.getIV();
    long macLen = spec.getMacLen();
    byte[] associatedData = spec.getAdditionalData();
    long dataLen = spec.getDataLen();
    
    StringBuffer buffer = new StringBuffer();
    buffer.append("AAD: "
        + ((associatedData != null) ? Util.toString(associatedData) : "null")
        + "\n");
    buffer.append("nonce: "
        + ((nonce != null) ? Util.toString(nonce) : "null") + "\n");
    buffer.append("tagLength: " + macLen + "\n");
    buffer.append("dataLength: " + dataLen + "\n");
    return buffer.toString();
  }

}

// end of class
