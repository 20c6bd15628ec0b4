/*
 * Implements the JCA CipherSpi for token keys as a template. engineInit clears earlier state and
 * hands key and parameters to the subclass's pkcs11Init, which sets key_, keyObject_,
 * operationMode_ and mechanism_ and may call initialize. initialize takes a session from the key's
 * token manager, checks the mechanism's features and starts the token's encrypt or decrypt
 * operation. Updates feed that operation, starting it again after a finished doFinal, and doFinal
 * closes it; pending_ tracks input the token has not returned yet, for the output size estimate.
 * Wrap and unwrap use the same session, mechanism and key object.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * The superclass of the ciphers whose keys live on the token. The engine methods lead into the
 * <code>pkcs11...</code> hooks of the subclasses; the operation runs on a session of the key's token.
 */
public abstract class PKCS11Cipher extends CipherSpi {

  /**
   * The software delegate of all ciphers.
   */
  private static final DelegateProvider delegateProvider_ = new DelegateProvider();

  /**
   * The mode, for example "ECB".
   */
  protected String mode_;

  /**
   * The padding, for example "NoPadding".
   */
  protected String padding_;

  /**
   * Set when the mode changed since the mechanism was made.
   */
  protected boolean modeChanged_;

  /**
   * Set when the padding changed since the mechanism was made.
   */
  protected boolean paddingChanged_;

  /**
   * The features asked of the used mechanisms, see getUsedMechanismFeatures.
   */
  protected MechanismInfo[][] usedMechanismInfos_;

  /**
   * The key of the operation.
   */
  protected IAIKPKCS11Key key_;

  /**
   * The token key object of key_.
   */
  protected Key keyObject_;

  /**
   * The token manager of the key.
   */
  protected TokenManager tokenManager_;

  /**
   * The algorithm parameters given at init or made by getParameters.
   */
  protected AlgorithmParameters parameters_;

  /**
   * The PKCS#11 spec given at init, if any.
   */
  protected PKCS11Spec parameterSpecs_;

  /**
   * The template of a key to unwrap, if given at init.
   */
  protected Key unwrapTemplate_;

  /**
   * Any of Cipher.ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE, UNWRAP_MODE.
   */
  protected int operationMode_;

  /**
   * The mechanism of the operation, with its parameters.
   */
  protected Mechanism mechanism_;

  /**
   * The session the operation runs on.
   */
  protected Session session_;

  // whether the token operation runs; after doFinal it is started again on the next use
  private boolean operationRunning_;

  // input bytes not given back as output yet
  private int pending_;

  /**
   * Called by engineInit with a parameter object; it must set key_, keyObject_, operationMode_ and
   * mechanism_, because update, doFinal, wrap and unwrap read them.
   */
  protected abstract void pkcs11Init(int operationMode, java.security.Key key, AlgorithmParameters parameters,
      SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException;

  /**
   * The spec form; the key-only engineInit arrives here with a null spec, so subclasses must
   * accept null when their mechanism needs no parameters.
   */
  protected abstract void pkcs11Init(int operationMode, java.security.Key key,
      AlgorithmParameterSpec parameterSpec, SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException;

  /**
   * Feeds engineGetParameters and may return null, as RSACipher does.
   */
  protected abstract AlgorithmParameters pkcs11GetParameters();

  /**
   * Returns bits for engineGetKeySize and throws InvalidKeyException for keys not on the token.
   */
  protected abstract int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException;

  /**
   * @return the block length, -1 if unknown.
   */
  protected abstract int pkcs11GetBlockSize();

  /**
   * Feeds engineGetIV; null when the mechanism has no IV.
   */
  protected abstract byte[] pkcs11GetIV();

  /**
   * Both checks get the name as the caller wrote it, so implementations compare ignoring case.
   */
  protected abstract boolean isModeSupported(String mode);

  protected abstract boolean isPaddingSupported(String padding);

  /**
   * @return per used mechanism, the features asked for encryption (index 0) and decryption (index 1).
   */
  protected abstract MechanismInfo[][] getUsedMechanismFeatures();

  /**
   * @return the name of the algorithm, for example "AES".
   */
  protected abstract String getAlgorithmName();

  /**
   * @return the software delegate.
   */
  protected DelegateProvider getDelegateProvider() {
    return delegateProvider_;
  }

  /**
   * @return the mechanism for the current mode and padding.
   */
  protected Mechanism getMechanism() {
    // Returns the field as it stands; nothing is derived from mode_ or padding_ here.
    return mechanism_;
  }

  /**
   * Takes the token manager from the key, and a session from it unless there is one of it.
   */
  protected void initializeSession() {
    TokenManager tokenManager = key_.getTokenManager();
    // Compared by identity: re-initialising with a key of the same token manager keeps the old
    // session, while a key of another token manager gets a fresh one, since a session reaches only
    // its own token's objects.
    if (session_ == null || tokenManager != tokenManager_) {
      tokenManager_ = tokenManager;
      session_ = tokenManager.getSession();
    }
  }

  /**
   * Starts the token operation for operationMode_ with mechanism_ and keyObject_, once the token's
   * info on the mechanism shows the features that getUsedMechanismFeatures asks for this operation.
   *
   * @throws InvalidKeyException If the token does not offer the mechanism for it, or refuses to start.
   */
  protected void initialize() throws InvalidKeyException {
    // Called from pkcs11Init and again from update after a doFinal, so every run of the operation
    // re-checks the mechanism first.
    initializeSession();
    // Wrapping counts as the encrypting direction and unwrapping as decrypting, which picks column
    // 0 or 1 of the features table.
    boolean encrypting = operationMode_ == Cipher.ENCRYPT_MODE || operationMode_ == Cipher.WRAP_MODE;
    try {
      MechanismInfo info = tokenManager_.getToken().getMechanismInfo(mechanism_);
      // Only row 0 of the table is consulted, the first used mechanism.
      if (!info.supports(getUsedMechanismFeatures()[0][encrypting ? 0 : 1])) {
        throw new InvalidKeyException("The token does not offer " + getAlgorithmName() + " " + mode_ + "/"
            + padding_ + " for this operation");
      }
      // Only encryption and decryption start a token operation; for WRAP_MODE and UNWRAP_MODE
      // nothing is started, and engineWrap and engineUnwrap make single token calls instead.
      if (operationMode_ == Cipher.ENCRYPT_MODE) {
        session_.encryptInit(mechanism_, keyObject_);
      } else if (operationMode_ == Cipher.DECRYPT_MODE) {
        session_.decryptInit(mechanism_, keyObject_);
      }
    } catch (TokenException e) {
      throw new InvalidKeyException("The token refused the operation: " + e.getMessage());
    }
    // Set only after a successful start, so a refused init leaves the next update to try
    // initialize again; pending_ restarts with the operation.
    operationRunning_ = true;
    pending_ = 0;
  }

  /**
   * Runs the data through the token operation.
   */
  protected byte[] pkcs11Update(byte[] data, int offset, int length) {
    // Subclasses may override this to change data around the token; engineUpdate goes through it,
    // doFinal does not.
    return update(data, offset, length);
  }

  // not overridden, so that pkcs11DoFinal runs nothing of a subclass's pkcs11Update twice
  private byte[] update(byte[] data, int offset, int length) {
    try {
      if (!operationRunning_) {
        initialize();
      }
      // The slice is copied because the session call takes a whole array; offset 4 and length 8
      // send bytes 4 to 11.
      return session_.update(Arrays.copyOfRange(data, offset, offset + length));
    } catch (TokenException | InvalidKeyException e) {
      // Both failures leave as unchecked IAIKPkcs11Exception, since engineUpdate declares no
      // checked exceptions.
      throw new IAIKPkcs11Exception(e.getMessage());
    }
  }

  /**
   * Runs the data, which may be null, through the token operation and finishes it.
   */
  protected byte[] pkcs11DoFinal(byte[] input, int inputOffset, int inputLength)
      throws BadPaddingException, IllegalBlockSizeException {
    // Cipher.doFinal() with no input arrives as null, 0, 0 and becomes an empty array; the update
    // may start the operation if none is running.
    byte[] output = update((input == null) ? new byte[0] : input, inputOffset, inputLength);
    try {
      byte[] last = session_.doFinal();
      // Output of the final update and the token's last piece are joined: 32 bytes from update and
      // a 16-byte tail give 48.
      byte[] result = Arrays.copyOf(output, output.length + last.length);
      System.arraycopy(last, 0, result, output.length, last.length);
      return result;
    } catch (TokenException e) {
      // A TokenException caused by IllegalBlockSizeException keeps that type; any other token
      // error is reported as BadPaddingException, the exception JCA callers expect from a failed
      // decryption.
      if (e.getCause() instanceof IllegalBlockSizeException) {
        throw new IllegalBlockSizeException(e.getMessage());
      }
      throw new BadPaddingException(e.getMessage());
    } finally {
      // Cleared even on failure, so the next update starts a fresh operation with the same key and
      // mechanism.
      operationRunning_ = false;
    }
  }

  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    // Checked by the subclass, so RSACipher accepts only ECB; a rejected mode leaves the previous
    // one in place.
    if (!isModeSupported(mode)) {
      throw new NoSuchAlgorithmException("Mode not supported: " + mode);
    }
    mode_ = mode;
    // This class only sets the two change flags; clearing them is left to subclasses.
    modeChanged_ = true;
  }

  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    if (!isPaddingSupported(padding)) {
      throw new NoSuchPaddingException("Padding not supported: " + padding);
    }
    padding_ = padding;
    paddingChanged_ = true;
    // the mechanism, and with it any padding done outside the token, follows the padding
    getMechanism();
  }

  protected int engineGetBlockSize() {
    // RSACipher reports 0 and an unknown length is -1; both become 0, which the JCA reads as no
    // block cipher.
    return Math.max(pkcs11GetBlockSize(), 0);
  }

  protected int engineGetKeySize(java.security.Key key) throws InvalidKeyException {
    return pkcs11GetKeySize(key);
  }

  /**
   * A rough upper bound: pending bytes plus the new input plus 32 for one padding block and a tag,
   * so 10 pending and 20 new give 62.
   */
  protected int engineGetOutputSize(int inputLen) {
    // held-back input, a padding block and a tag at most
    return pending_ + inputLen + 32;
  }

  protected byte[] engineGetIV() {
    return pkcs11GetIV();
  }

  protected AlgorithmParameters engineGetParameters() {
    return pkcs11GetParameters();
  }

  /**
   * The key-only init is the spec init with a null spec; a parameter error becomes
   * InvalidKeyException, the only checked exception this form may throw.
   */
  protected void engineInit(int opmode, java.security.Key key, SecureRandom random) throws InvalidKeyException {
    try {
      engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
    } catch (InvalidAlgorithmParameterException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  protected void engineInit(int opmode, java.security.Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    reset();
    // Only the spec form clears parameters_; the parameter-object form below leaves them for
    // pkcs11Init to replace.
    parameters_ = null;
    pkcs11Init(opmode, key, params, random);
  }

  protected void engineInit(int opmode, java.security.Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    reset();
    pkcs11Init(opmode, key, params, random);
  }

  // forgets what an earlier init left
  private void reset() {
    parameterSpecs_ = null;
    unwrapTemplate_ = null;
    // Marking the operation as not running makes the next update call initialize again with the
    // new settings.
    operationRunning_ = false;
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    byte[] output = pkcs11Update(input, inputOffset, inputLen);
    // Counts bytes the token kept back: 20 in and 16 out adds 4, and a later call returning more
    // than it got lowers the count again.
    pending_ += inputLen - output.length;
    return output;
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException {
    // The array form runs first; the output buffer is checked only when its result is copied.
    return copy(engineUpdate(input, inputOffset, inputLen), output, outputOffset);
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException {
    // Reset before the call, since the operation ends whatever pkcs11DoFinal returns or throws.
    pending_ = 0;
    byte[] output = pkcs11DoFinal(input, inputOffset, inputLen);
    // A subclass's pkcs11DoFinal may return null; callers still get an empty array.
    return (output == null) ? new byte[0] : output;
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    return copy(engineDoFinal(input, inputOffset, inputLen), output, outputOffset);
  }

  private static int copy(byte[] result, byte[] output, int outputOffset) throws ShortBufferException {
    // The room runs from outputOffset to the end: a 64-byte buffer at offset 40 holds at most 24
    // bytes.
    if (output.length - outputOffset < result.length) {
      throw new ShortBufferException("Output buffer too short, " + result.length + " bytes needed");
    }
    System.arraycopy(result, 0, output, outputOffset, result.length);
    return result.length;
  }

  /**
   * Wraps a secret key of the token with the token, under this cipher's key, mode and IV.
   */
  protected byte[] engineWrap(java.security.Key key) throws IllegalBlockSizeException, InvalidKeyException {
    // Only secret key objects go through the token's wrap call; private and public keys are
    // rejected.
    if (!(key instanceof IAIKPKCS11SecretKey)) {
      throw new InvalidKeyException("Only secret keys on the token can be wrapped");
    }
    try {
      // Uses the session, mechanism and key object left by init, so the cipher must be initialised
      // before wrapping.
      return session_.wrapKey(mechanism_, keyObject_, ((IAIKPKCS11SecretKey) key).getKeyObject());
    } catch (TokenException e) {
      throw new InvalidKeyException("The token could not wrap the key: " + e.getMessage());
    }
  }

  /**
   * Unwraps a secret key onto the token, made from the unwrap template given at init, else as a
   * secret key of the given algorithm.
   */
  protected java.security.Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
      throws InvalidKeyException, NoSuchAlgorithmException {
    if (wrappedKeyType != Cipher.SECRET_KEY) {
      throw new InvalidKeyException("Only secret keys can be unwrapped");
    }
    // A template given at init wins; without one, a secret key template named by the wrapped key's
    // algorithm is used.
    Key template = (unwrapTemplate_ != null) ? unwrapTemplate_ : new SecretKey(wrappedKeyAlgorithm);
    try {
      // The new key is bound to this cipher's token manager, whose token holds the unwrapped
      // object.
      return new IAIKPKCS11SecretKey(tokenManager_, session_.unwrapKey(mechanism_, keyObject_, wrappedKey,
          template));
    } catch (TokenException e) {
      throw new InvalidKeyException("The token could not unwrap the key: " + e.getMessage());
    }
  }

}
