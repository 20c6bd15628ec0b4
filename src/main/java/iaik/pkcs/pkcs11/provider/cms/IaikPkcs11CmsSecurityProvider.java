package iaik.pkcs.pkcs11.provider.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSAlgorithmID;
import iaik.cms.DigestInfo;
import iaik.cms.ecc.ECCelerateProvider;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11SignatureParameterSpec;
import iaik.security.provider.IAIK;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * CMS security provider that sends signing, verification and key decryption with PKCS#11 token
 * keys to the PKCS#11 JCE provider. Any other key goes to the ECCelerateProvider superclass.
 */
public class IaikPkcs11CmsSecurityProvider extends ECCelerateProvider {
    /**
     * Used only by the getSignature methods. Signing from a hash and key decryption use the
     * provider taken from the key itself.
     */
    protected IAIKPkcs11 iaikPkcs11Provider_;

    public IaikPkcs11CmsSecurityProvider(IAIKPkcs11 iaikPkcs11Provider){
        iaikPkcs11Provider_ =iaikPkcs11Provider;

    }

    @Override
    /**
     * Calculates a signature from the provided hash.
     * @param signatureAlgorithm The signature algorithm.
     * @param digestAlgorithm The digest algorithm.
     * @param privateKey The private key used to sign the message digest.
     * @param messageDigest The bytes of the message digest.
     * @return an array containing the calculated signature
     * @exception InvalidKeyException if the provided key is not correct.
     * @exception NoSuchAlgorithmException is thrown if the required algorithm is not available.
     */
    public byte[] calculateSignatureFromHash(final AlgorithmID signatureAlgorithm, final AlgorithmID digestAlgorithm,
                                             final PrivateKey privateKey, final byte[] messageDigest)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // check if we have an PKCS#11 key
        byte data[];
        if (privateKey instanceof IAIKPKCS11PrivateKey) {
            // Takes the engine from the provider of the key's own token manager, not from
            // iaikPkcs11Provider_, so the key and the signature engine belong to the same
            // provider.
            IAIKPkcs11 provider = ((IAIKPKCS11PrivateKey) privateKey).getTokenManager().getProvider();
            String sigAlgo = signatureAlgorithm.getImplementationName();
            try {
                Signature sig;
                // Defaults to the bare digest. Only the PKCS#1 v1.5 branch replaces it with the
                // encoded DigestInfo.
                data = messageDigest;
                // Any name starting with "RSA" is handled here. Only an exact "DSA" selects
                // RawDSA, and any name containing "ECDSA" selects RawECDSA.
                if (sigAlgo.startsWith("RSA")) {
                    if (signatureAlgorithm.equals(CMSAlgorithmID.rsassaPss)) {
                        sig = Signature.getInstance("RawRSA/PSS", provider.getName());
                        // This call also sets RSASSA-PSS parameters on signatureAlgorithm, so the
                        // caller's AlgorithmID is changed as a side effect.
                        PKCS11SignatureParameterSpec pkcs11SignatureParameterSpec = createPssParameterSpec(digestAlgorithm, signatureAlgorithm);
                        try{
                            sig.setParameter(pkcs11SignatureParameterSpec);
                        }catch (InvalidAlgorithmParameterException e) {
                            throw new SignatureException("Error setting RSA-PSS algorithm parameters: " + e.toString());
                        }
                    } else {
                        // RSA (PKCS#1 1.5 padding)
                        DigestInfo digestInfo = new DigestInfo(digestAlgorithm, messageDigest);
                        // RawRSA/PKCS1 pads and signs exactly the bytes it is given, so for PKCS#1
                        // v1.5 the digest must first be wrapped in a DigestInfo carrying the
                        // digest algorithm. The PSS, DSA and ECDSA branches sign the bare digest.
                        data = digestInfo.toByteArray();
                        sig = Signature.getInstance("RawRSA/PKCS1", provider.getName());
                    }
                }
                else if (sigAlgo.equals("DSA")) {
                    sig = Signature.getInstance("RawDSA", provider.getName());
                }
                else if (sigAlgo.indexOf("ECDSA") != -1) {
                    sig = Signature.getInstance("RawECDSA", provider.getName());
                }
                else {
                    throw new NoSuchAlgorithmException("Unable to calculate signature with signature algorithm: " + sigAlgo);
                }
                // These are raw mechanisms and do no hashing, so the whole prepared input goes in
                // as a single update.
                sig.initSign(privateKey);
                sig.update(data);
                return sig.sign();
            }
            catch (NoSuchProviderException ex) {
                // NoSuchProviderException is not declared by this method, so it is reported as
                // NoSuchAlgorithmException.
                throw new NoSuchAlgorithmException(("The PKCS#11 provider has not been installed corerctly: " + ex));
            }
        }
        // Keys that are not PKCS#11 private keys are signed by the superclass.
        return super.calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm, privateKey, messageDigest);
    }

    @Override
    /**
     * Calculates a signature from the provided encoded signed attributes.
     * This method is called if the primary signing operation is done over the signed attributes.
     *
     * @param signatureAlgorithm The signature algorithm.
     * @param digestAlgorithm The digest algorithm.
     * @param privateKey The private key.
     * @param encodedSignedAttributes The encoded signed attributes used for signature computation.
     * @return The calculated signature.
     * @exception NoSuchAlgorithmException is thrown if the required algorithm is not available.
     * @exception InvalidKeyException if the key is not correct.
     * @exception SignatureException if the signature cannot be produced.
     */
    public byte[] calculateSignatureFromSignedAttributes(final AlgorithmID signatureAlgorithm,
                                                         final AlgorithmID digestAlgorithm, final PrivateKey privateKey,
                                                         final byte[] encodedSignedAttributes)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // Hashes the encoded attributes with digestAlgorithm, then reuses the hash path. This way
        // PKCS#11 keys are also signed only through raw mechanisms.
        return calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm, privateKey,
                getHash(digestAlgorithm, encodedSignedAttributes));
    }

    @Override
    /**
     * Returns a Signature object that implements the given algorithm, is initialized for verification or signature generation and is set up with the given key.
     *
     * @param algorithm the name of the requested signature algorithm
     * @param cipherMode the mode, either 1 for signature generation or 2 for verification
     * @param key the key
     */
    public Signature getSignature(final String algorithm, final int cipherMode, final Key key)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // check if we have an PKCS#11 key
        if (key instanceof IAIKPKCS11Key) {
            try {
                Signature signature = Signature.getInstance(algorithm, iaikPkcs11Provider_.getName());
                // The Cipher mode constants stand for the operation: ENCRYPT_MODE (1) means sign,
                // DECRYPT_MODE (2) means verify. Any other value returns the Signature
                // uninitialised. The key must match the mode, or the cast fails with
                // ClassCastException.
                if (cipherMode == Cipher.ENCRYPT_MODE){
                    signature.initSign((PrivateKey) key);
                }
                else if (cipherMode == Cipher.DECRYPT_MODE){
                    signature.initVerify((PublicKey) key);
                }
                return signature;
            }
            catch (NoSuchProviderException ex) {
                // NoSuchProviderException is not declared by this method, so it is reported as
                // NoSuchAlgorithmException.
                throw new NoSuchAlgorithmException
                        ("PKCS#11 Provider has not been installed correctly " + ex.toString());
            }
        }
        return super.getSignature(algorithm, cipherMode, key);
    }

    @Override
    /**
     * Returns a signature object which implements the given algorithm and that is set up with the given key, algorithm
     * parameter specification, and cipher mode.
     * @param algorithm the name of the requested signature algorithm
     * @param cipherMode the mode, either 1 for signature generation or
     * 2 for verification
     * @param key the key
     * @param spec algorithm parameter specification, if required
     */
    public Signature getSignature(final AlgorithmID algorithm, final int cipherMode, final Key key,
                                  final AlgorithmParameterSpec spec) throws InvalidKeyException, NoSuchAlgorithmException {

        // check if we have an PKCS#11 key
        Signature sig;
        // Any PKCS#11 key, public or private, takes this path. The mode decides whether it is cast
        // to PrivateKey or PublicKey.
        if (key instanceof IAIKPKCS11Key){
            sig = algorithm.getSignatureInstance(iaikPkcs11Provider_.getName());

            if (cipherMode == Cipher.ENCRYPT_MODE) {
                // let the signing start
                sig.initSign((PrivateKey) key);
            }
            else if (cipherMode == Cipher.DECRYPT_MODE){
                sig.initVerify((PublicKey) key);
            }
        }
        else {
            sig =  super.getSignature(algorithm, cipherMode, key, spec);
        }

        // The spec is applied after initialisation in both branches. A null spec leaves the
        // engine's defaults.
        if (spec != null){
            setSignatureParameters(sig, spec);
        }

        return sig;
    }

    /**
     * Decrypt the encrypted key.
     *
     * @param encryptedKey The encrypted content encryption key.
     * @param keyEncryptionAlgorithm The key encryption algorithm to be used.
     * @param recipientKey The private key used to decrypt the encrypted content encryption key.
     * @param cekAlgorithmName The algorithm name for the content encryption key.
     * @return The resulting content encryption key.
     * @exception NoSuchAlgorithmException is thrown if the required algorithm is not available.
     * @exception InvalidKeyException if the provided key is not correct (for example not suitable, or not initialized).
     * @exception NoSuchPaddingException if the required padding scheme is not available.
     * @exception BadPaddingException if the padding in the encrypted key is incorrect.
     */
    @Override
    public SecretKey decryptKey(final byte[] encryptedKey, final AlgorithmID keyEncryptionAlgorithm,
                                final PrivateKey recipientKey, final String cekAlgorithmName)
            throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, BadPaddingException {
        // check if we have an PKCS#11 key
        if (recipientKey instanceof IAIKPKCS11PrivateKey) {
            IAIKPkcs11 provider = ((IAIKPKCS11PrivateKey) recipientKey).getTokenManager().getProvider();
            String cipherAlgoName = keyEncryptionAlgorithm.getImplementationName();
            try {
                // The cipher comes from the provider the recipient key belongs to.
                Cipher cipher = Cipher.getInstance(cipherAlgoName, provider.getName());
                // decrypt key
                cipher.init(Cipher.DECRYPT_MODE, recipientKey, (AlgorithmParameterSpec) null, null);
                // The decrypted bytes are wrapped as they come, labelled with cekAlgorithmName.
                // Their length is not checked here.
                byte[] decryptedKey = cipher.doFinal(encryptedKey);
                return new iaik.security.cipher.SecretKey(decryptedKey, cekAlgorithmName);
            }
            catch (NoSuchProviderException ex) {
                // Checked exceptions that this method does not declare are all reported as
                // NoSuchAlgorithmException.
                throw new NoSuchAlgorithmException(("The PKCS#11 provider has not been installed corerctly: " + ex));
            }
            catch (InvalidAlgorithmParameterException ex) {
                throw new NoSuchAlgorithmException(("Error initializing the cipher: " + ex));
            }
            catch (IllegalBlockSizeException ex) {
                throw new NoSuchAlgorithmException(("Error during cipher operation: " + ex));
            }
        }
        return super.decryptKey(encryptedKey, keyEncryptionAlgorithm, recipientKey, cekAlgorithmName);
    }

    /**
     * Maps the digest to a PKCS#11 hash mechanism, an MGF identifier and a salt length equal to
     * the digest output, for example SHA-384 gives 48 bytes. It also sets a matching
     * RSAPssParameterSpec on signatureAlgorithm.
     */
    private static PKCS11SignatureParameterSpec createPssParameterSpec(final AlgorithmID digestAlgorithm, final AlgorithmID signatureAlgorithm)
            throws NoSuchAlgorithmException {

        long hashAlg, mgf;
        // The salt length in bytes equals the digest length, for example SHA-256 gives 32 and
        // SHA-512 gives 64.
        int saltLen;
        if (digestAlgorithm.equals(AlgorithmID.sha1)) {
            hashAlg = 544L; // CKM_SHA_1
            mgf = 0x00000001L; // RSA PKCS#11 MGF1 SHA1
            saltLen = 20;
        }
        else if (digestAlgorithm.equals(AlgorithmID.sha224)) {
            hashAlg = 597L; // CKM_SHA224
            mgf = 0x00000005L;
            saltLen = 28;
        }
        else if (digestAlgorithm.equals(AlgorithmID.sha256)) {
            hashAlg = 592L; // CKM_SHA256
            mgf = 0x00000002L; // RSA PKCS#11 MGF1 SHA256
            saltLen = 32;
        }
        else if (digestAlgorithm.equals(AlgorithmID.sha384)) {
            hashAlg = 608L; // CKM_SHA384
            mgf = 0x00000003L; // RSA PKCS#11 MGF1 SHA384
            saltLen = 48;
        }
        else if (digestAlgorithm.equals(AlgorithmID.sha512)) {
            hashAlg = 624L; // CKM_SHA512
            mgf = 0x00000004L; // RSA PKCS#11 MGF1 SHA512
            saltLen = 64;
        } else if (digestAlgorithm.equals(AlgorithmID.sha3_224)) {
            hashAlg = 693L; // CKM_SHA3_224
            mgf = 0x00000006L;
            saltLen = 28;
        }else if (digestAlgorithm.equals(AlgorithmID.sha3_256)) {
            hashAlg = 688L; // CKM_SHA3_256
            mgf = 0x00000007L;
            saltLen = 32;
        }else if (digestAlgorithm.equals(AlgorithmID.sha3_384)) {
            hashAlg = 704L; // CKM_SHA3_384
            mgf = 0x00000008L; // RSA PKCS#11 MGF1 SHA3_384
            saltLen = 48;
        }else if (digestAlgorithm.equals(AlgorithmID.sha3_512)) {
            hashAlg = 720L; // CKM_SHA3_512
            mgf = 0x00000009L;
            saltLen = 64;
        }
        else {
            // Any digest not listed above cannot be used with RSA-PSS here.
            throw new NoSuchAlgorithmException("Cannot create RSA-PSS parameters for " + digestAlgorithm.getName() + " digest algorithm!");
        }

        RSAPkcsPssParameters rsaParams = new RSAPkcsPssParameters(Mechanism.get(hashAlg), mgf, saltLen);
        PKCS11SignatureParameterSpec pkcs11Params = new PKCS11SignatureParameterSpec(rsaParams);
        // set AlgorithmParameterSpec which might be required by some
        // Provider implementations such as the IAIK Provider

        AlgorithmID mgf1Alg = (AlgorithmID) AlgorithmID.mgf1.clone();
        // MGF1 is parameterised with the same digest as the message hash.
        mgf1Alg.setParameter(digestAlgorithm.toASN1Object());
        RSAPssParameterSpec rsaSpec = new RSAPssParameterSpec(digestAlgorithm, mgf1Alg, saltLen);
        try {
            // First tries the provider registered under the name "IAIK". If that is rejected, it
            // retries with the IAIK instance directly.
            signatureAlgorithm.setAlgorithmParameterSpec(rsaSpec, "IAIK");
        }
        catch (InvalidAlgorithmParameterException ex) {
            try {
                signatureAlgorithm.setAlgorithmParameterSpec(rsaSpec, IAIK.getInstance());
            }
            catch (InvalidAlgorithmParameterException ex2) {
                // If both attempts fail, the text of the first exception is reported.
                throw new NoSuchAlgorithmException(ex.toString());
            }
        }

        return pkcs11Params;
    }
}
