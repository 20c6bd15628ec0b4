/*
 * Checks the provider's GCM and CCM AlgorithmParameters: their DER form and their conversion from
 * and to the JDK, IAIK software and token specs. The DER form is built here with BouncyCastle as a
 * SEQUENCE of the nonce and an optional tag length in bytes. The default tag length of 12 bytes is
 * left out when encoding, unless it was decoded explicitly or a static flag asks for it. Lengths
 * outside the allowed range, extra components and input that is not a sequence are refused with
 * IOException.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import static iaik.pkcs.pkcs11.provider.TestTokens.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TestTokens;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.junit.jupiter.api.Test;

/**
 * The GCM and CCM AlgorithmParameters of the provider.
 */
class AeadParametersTest {

  /**
   * JUnit makes a new instance for each test method by default, so each test builds its own
   * provider.
   */
  private final IAIKPkcs11 provider = TestTokens.provider();

  private AlgorithmParameters parameters(String algorithm, AlgorithmParameterSpec spec) throws Exception {
    AlgorithmParameters parameters = AlgorithmParameters.getInstance(algorithm, provider);
    parameters.init(spec);
    return parameters;
  }

  /**
   * Initialises from DER bytes rather than from a spec, so decoding is exercised.
   */
  private AlgorithmParameters decoded(String algorithm, byte[] nonce, int... length) throws Exception {
    AlgorithmParameters parameters = AlgorithmParameters.getInstance(algorithm, provider);
    parameters.init(der(nonce, length));
    return parameters;
  }

  /**
   * Builds an OCTET STRING with the nonce, followed by one INTEGER per length; with no lengths,
   * the SEQUENCE holds the nonce alone.
   */
  private static byte[] der(byte[] nonce, int... lengths) throws IOException {
    ASN1Encodable[] components = new ASN1Encodable[lengths.length + 1];
    components[0] = new DEROctetString(nonce);
    for (int i = 0; i < lengths.length; i++) {
      components[i + 1] = new ASN1Integer(lengths[i]);
    }
    return new DERSequence(components).getEncoded();
  }

  @Test
  void gcmParametersAreEncodedAndDecoded() throws Exception {
    byte[] nonce = bytes(12, 1);
    // 96 bits are the default 12 bytes and are left out; 128 bits are written as 16 bytes.
    assertArrayEquals(der(nonce), parameters("GCM", new PKCS11GCMParameterSpec(nonce, null, 96)).getEncoded());
    assertArrayEquals(der(nonce, 16), parameters("GCM", new PKCS11GCMParameterSpec(nonce, null, 128)).getEncoded());
    assertEquals(96, decoded("GCM", nonce).getParameterSpec(PKCS11GCMParameterSpec.class).getTagBits());
    // an explicit default length is kept, or included when set to be
    assertArrayEquals(der(nonce, 12), decoded("GCM", nonce, 12).getEncoded());
    // The flag is static, so it is reset in finally; otherwise later encodings in any test would
    // carry the default length too.
    PKCS11GCMParameters.setIncludeDefaultTagLengthInEncding(true);
    try {
      assertArrayEquals(der(nonce, 12), parameters("GCM", new IvParameterSpec(nonce)).getEncoded());
    } finally {
      PKCS11GCMParameters.setIncludeDefaultTagLengthInEncding(false);
    }
    // 10 bytes are below the GCM range, a second length is one component too many, and the bytes
    // 4, 0 are an empty OCTET STRING rather than a SEQUENCE.
    assertThrows(IOException.class, () -> decoded("GCM", nonce, 10));
    assertThrows(IOException.class, () -> decoded("GCM", nonce, 16, 16));
    assertThrows(IOException.class, () -> AlgorithmParameters.getInstance("GCM", provider).init(new byte[] { 4, 0 }));
  }

  @Test
  void gcmSpecsAreConverted() throws Exception {
    byte[] nonce = bytes(12, 1);
    AlgorithmParameters parameters = parameters("GCM", new PKCS11GCMParameterSpec(nonce, bytes(3, 9), 128));
    // The same parameters convert to the JDK spec, with the tag in bits, and to the IAIK software
    // spec, with the MAC in bytes and the AAD kept.
    GCMParameterSpec jdk = parameters.getParameterSpec(GCMParameterSpec.class);
    assertEquals(128, jdk.getTLen());
    assertArrayEquals(nonce, jdk.getIV());
    iaik.security.cipher.GCMParameterSpec software = parameters.getParameterSpec(
        iaik.security.cipher.GCMParameterSpec.class);
    assertEquals(16, software.getMacLength());
    assertArrayEquals(bytes(3, 9), software.getAAD());
    assertTrue(parameters.toString().contains("tagLength: 128"));
    // 104 bits, or 13 bytes, are kept from a JDK spec. The IAIK spec's 8 bytes become 64 bits,
    // while 10 bytes or 80 bits are refused from either side.
    assertEquals(104, parameters("GCM", new GCMParameterSpec(104, nonce)).getParameterSpec(
        PKCS11GCMParameterSpec.class).getTagBits());
    assertEquals(64, parameters("GCM", new iaik.security.cipher.GCMParameterSpec(null, nonce, 8))
        .getParameterSpec(PKCS11GCMParameterSpec.class).getTagBits());
    assertThrows(InvalidParameterSpecException.class,
        () -> parameters("GCM", new iaik.security.cipher.GCMParameterSpec(null, nonce, 10)));
    assertThrows(IllegalArgumentException.class, () -> new PKCS11GCMParameterSpec(nonce, null, 80));
  }

  @Test
  void ccmParametersAreEncodedDecodedAndConverted() throws Exception {
    byte[] nonce = bytes(13, 1);
    PKCS11CCMParameterSpec spec = new PKCS11CCMParameterSpec(nonce, bytes(4, 5), 40, 12);
    // Neither the AAD nor the data length of 40 is encoded, and the MAC length of 12 is the
    // default, so only the nonce remains.
    assertArrayEquals(der(nonce), parameters("CCM", spec).getEncoded());
    AlgorithmParameters parameters = decoded("CCM", nonce, 8);
    assertArrayEquals(der(nonce, 8), parameters.getEncoded());
    PKCS11CCMParameterSpec decodedSpec = parameters.getParameterSpec(PKCS11CCMParameterSpec.class);
    assertEquals(8, decodedSpec.getMacLen());
    // Decoding gives no data length, shown as -1, and no AAD, since neither is in the encoding.
    assertEquals(-1, decodedSpec.getDataLen());
    assertNull(decodedSpec.getAdditionalData());
    assertArrayEquals(der(nonce, 12), decoded("CCM", nonce, 12).getEncoded());
    assertTrue(parameters.toString().contains("dataLength: -1"));

    iaik.security.cipher.CCMParameterSpec software = parameters("CCM", spec).getParameterSpec(
        iaik.security.cipher.CCMParameterSpec.class);
    // Converted to the IAIK software spec, the data length becomes its input length and the MAC
    // length is kept.
    assertEquals(40, software.getInputLength());
    assertEquals(12, software.getMacLength());
    assertEquals(6, parameters("CCM", new iaik.security.cipher.CCMParameterSpec(40, null, nonce, 6))
        .getParameterSpec(PKCS11CCMParameterSpec.class).getMacLen());
    // An IvParameterSpec has no MAC length, so the default of 12 bytes is taken.
    assertEquals(12, parameters("CCM", new IvParameterSpec(nonce)).getParameterSpec(
        PKCS11CCMParameterSpec.class).getMacLen());

    // A 6-byte nonce is too short, and MAC lengths 7 and 18 are odd or above 16. A 14-byte nonce
    // in an IvParameterSpec ends in IllegalArgumentException rather than
    // InvalidParameterSpecException.
    assertThrows(IOException.class, () -> decoded("CCM", bytes(6, 0)));
    assertThrows(IOException.class, () -> decoded("CCM", nonce, 7));
    assertThrows(IOException.class, () -> decoded("CCM", nonce, 18));
    assertThrows(IllegalArgumentException.class, () -> parameters("CCM", new IvParameterSpec(bytes(14, 0))));
    // CCM parameters cannot be turned into a GCM spec.
    assertThrows(InvalidParameterSpecException.class, () -> parameters("CCM", new IvParameterSpec(nonce))
        .getParameterSpec(GCMParameterSpec.class));
  }
}
