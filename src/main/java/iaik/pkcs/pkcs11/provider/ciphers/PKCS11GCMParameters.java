/*
 * Holds GCM parameters as a PKCS11GCMParameterSpec, whose tag length is kept in bits. Converts
 * them to and from a DER SEQUENCE made of the nonce and an optional tag length in bytes. It also
 * translates between that spec, the IAIK GCMParameterSpec, which counts the tag in bytes, and
 * javax.crypto.spec.GCMParameterSpec, which counts it in bits and is reached only by class name
 * and reflection. Each successful engineInit call replaces the stored spec, which the encoding,
 * conversion and toString methods read.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.security.cipher.GCMParameterSpec;
import iaik.utils.Util;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public class PKCS11GCMParameters extends AlgorithmParametersSpi {
    /**
     * Default is false. If set to true then the tag length is encoded
     * in the DER encoding of the GCM parameter even if it is the
     * default length of 12 bytes.
     */
    private static boolean includeTagLengthDefault = false;
    /**
     * Copied from the static default when the instance is created. engineInit(byte[]) later sets
     * it from the decoded input, and setting the static afterwards does not touch existing
     * instances.
     */
    private boolean includeTagLength = includeTagLengthDefault;

    public static void setIncludeDefaultTagLengthInEncding(boolean parameter) {
        includeTagLengthDefault = parameter;
    }


    /**
     * Takes bytes, not bits. Values 12 to 16 pass the range test, and 4 and 8 are let through as
     * exceptions, so 10 or 17 raise InvalidParameterSpecException.
     */
    static void checkTagLength(int tagLength) throws InvalidParameterSpecException {
        if (tagLength < 12 || tagLength > 16) {
            if (tagLength != 4 && tagLength != 8) {
                throw new InvalidParameterSpecException(
                        "Invalid tag length - valid length values: 4,8,12,13,14,15,16 bytes!");
            }
        }
    }

    private PKCS11GCMParameterSpec spec;

    public PKCS11GCMParameters() {
        super();
    }

    public PKCS11GCMParameters(PKCS11GCMParameterSpec paramSpec) {
        this();
        this.spec = paramSpec;
    }

    /**
     * The stored bit count is divided by 8 for the encoding. 128 bits are written as INTEGER 16,
     * while 96 bits give 12 and are left out unless includeTagLength is set.
     */
    protected byte[] engineGetEncoded() throws IOException {
        byte[] nonce = spec.getIV();
        int tagLength = (int) spec.getTagBits() / 8;
        SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent(new OCTET_STRING(nonce));
        // the default tag length of 12 bytes is only encoded if requested
        if (tagLength != 12 || this.includeTagLength) {
            sequence.addComponent(new INTEGER(tagLength));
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
        // tagLength holds bits here. The IAIK spec below receives bytes and the JDK spec receives
        // bits, so a stored 128 becomes 16 and 128 respectively.
        int tagLength = (int) spec.getTagBits();
        byte[] associatedData = spec.getAdditionalData();

        AlgorithmParameterSpec result = null;
        if (PKCS11GCMParameterSpec.class.isAssignableFrom(paramSpec)
              || IvParameterSpec.class.isAssignableFrom(paramSpec)) {
            result = spec;
        } else if (GCMParameterSpec.class.isAssignableFrom(paramSpec)) {
            try {
                result = new GCMParameterSpec(associatedData, nonce, tagLength / 8);
            } catch (Exception e) {
                throw new InvalidParameterSpecException(e.toString());
            }
        } else if ("javax.crypto.spec.GCMParameterSpec".equals(paramSpec.getName())) {
            try {
               Constructor constructor = paramSpec.getConstructor(
                  new Class[] { int.class, byte[].class });

                result = (AlgorithmParameterSpec)constructor.newInstance(tagLength, nonce);
            } catch (Exception e) {
                throw new InvalidParameterSpecException("Can not convert to class javax.crypto.spec.GCMParameterSpec: "+e.toString());
            }
        } else {
            throw new InvalidParameterSpecException("Can not convert to class "
                    + paramSpec.getName());
        }
        return result;
    }

    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {
        // The provider's own spec is tested before IvParameterSpec because it is a subclass of it.
        // Its stored tag bits are converted to bytes for validation.
        if (paramSpec instanceof PKCS11GCMParameterSpec) {
            this.spec = (PKCS11GCMParameterSpec)paramSpec;

            checkTagLength((int) this.spec.getTagBits() / 8);
        } else if (paramSpec instanceof GCMParameterSpec) {
            GCMParameterSpec gcmSpec = (GCMParameterSpec) paramSpec;
            byte[] nonce = gcmSpec.getNonce();
            int tagLength = gcmSpec.getMacLength();
            checkTagLength(tagLength);
            // we have to convert from bytes to bits.
            int tagBits = tagLength << 3;
            byte[] associatedData = gcmSpec.getAAD();
            this.spec = new PKCS11GCMParameterSpec(nonce, associatedData, tagBits);
        }
        else
        if ("javax.crypto.spec.GCMParameterSpec".equals(paramSpec.getClass()
                .getName())) {

            try {
                // the JCE GCM spec is accessed via reflection
                Method gcmMethodIv = paramSpec.getClass().getDeclaredMethod(
                        "getIV");
                Method gcmMethodTag = paramSpec.getClass().getDeclaredMethod(
                        "getTLen");

                byte[] nonce = (byte[]) gcmMethodIv.invoke(paramSpec, null);
        		int tagBits = ((Integer) gcmMethodTag.invoke(paramSpec, null)).intValue();
                checkTagLength(tagBits/8);
                this.spec = new PKCS11GCMParameterSpec(nonce,
                        /*no associated data*/ null, tagBits);
            } catch (Exception e) {
                throw new InvalidParameterSpecException(
                		"Error initiailizing from javax.crypto.spec.GCMParameterSpec: "
                        + e.toString());
            }
        } else if (paramSpec instanceof IvParameterSpec) {
            IvParameterSpec ivSpec = (IvParameterSpec) paramSpec;
            byte[] nonce = ivSpec.getIV();
            // A bare IV gets 96 bits, which is the 12-byte default tag, and no AAD.
            this.spec = new PKCS11GCMParameterSpec(nonce, null, 96);
        } else {
            throw new InvalidParameterSpecException("Can not initialize from class "
                    + paramSpec.getClass().getName());
        }
    }

    protected void engineInit(byte[] params) throws IOException {
        // Reset so that only an input explicitly holding 12 keeps that value in a later
        // re-encoding.
        this.includeTagLength = false;
        int tagLength = 12;
        try {
            ASN1Object gcmParams = DerCoder.decode(params);
            if (!gcmParams.isA(ASN.SEQUENCE)) {
                throw new IOException("Cannot decode GCM params. Invalid ASN.1 type!");
            }
            byte[] nonce = (byte[]) gcmParams.getComponentAt(0).getValue();
            int numItems = gcmParams.countComponents();
            // One component leaves the default of 12 bytes; a second one supplies the tag length
            // in bytes.
            if (numItems == 2) {
                tagLength = ((BigInteger) gcmParams.getComponentAt(1).getValue())
                        .intValue();
                if (tagLength == 12) {
                    // include tag length in encoding
                    this.includeTagLength = true;
                }
            } else if (numItems != 1) {
                // only 1 or 2 components are allowed
                throw new IOException("Invalid number (" + numItems
                        + ") of GCM parameter components. Must be 1 or 2!");
            }

            try {
                checkTagLength(tagLength);
            } catch (InvalidParameterSpecException e) {
                throw new IOException(e.toString());
            }
            // The decoded byte count is turned into bits, so 16 becomes 128.
            int tagBits = tagLength << 3;
            this.spec = new PKCS11GCMParameterSpec(nonce, null, tagBits);

        } catch (CodingException e) {
            throw new IOException("DER decoding error. " + e.toString());
        }
    }

    /**
     * The format name is ignored, and the input is always decoded as DER.
     */
    protected void engineInit(byte[] params, String format) throws IOException {
        engineInit(params);
    }

    /**
     * Unlike the CCM counterpart, this prints the tag length as the stored value in bits and shows
     * no data length.
     */
    protected String engineToString() {
        byte[] nonce = spec.getIV();
        long tagLength = spec.getTagBits();
        byte[] associatedData = spec.getAdditionalData();

        StringBuffer buffer = new StringBuffer();
        buffer.append("AAD: "
                + ((associatedData != null) ? Util.toString(associatedData)
                : "null") + "\n");
        buffer.append("nonce: "
                + ((nonce != null) ? Util.toString(nonce) : "null") + "\n");
        buffer.append("tagLength: " + tagLength + "\n");
        return buffer.toString();
    }

}

// end of class
