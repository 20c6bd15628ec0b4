package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.parameters.CcmParameters;
import iaik.pkcs.pkcs11.parameters.GcmParameters;
import iaik.pkcs.pkcs11.parameters.InitializationVectorParameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;
import iaik.pkcs.pkcs11.wrapper.CK_CCM_PARAMS;
import iaik.pkcs.pkcs11.wrapper.CK_GCM_PARAMS;
import iaik.security.cipher.CCMParameterSpec;
import iaik.security.cipher.GCMParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * The superclass for all block cipher implementations. <p> Concrete classes must implement the
 * <code>pkcs11GetKeySize</code>, <code>pkcs11GetBlockSize</code>, <code>getDefaultMechanism</code> and
 * <code>getModePaddingMechanisms</code> methods.</p>
 *
 */
public abstract class BlockCipher extends PKCS11Cipher {

  /**
   * The default mode used in this class: ECB.
   */
  protected static final String DEFAULT_MODE = "ECB";

  /**
   * The default padding used in this class: NoPadding.
   */
  protected static final String DEFAULT_PADDING = "NoPadding";

  /**
   * The list of all supported API modes.
   */
  protected static Vector supportedModes_ = null;

  /**
   * The list of all supported API paddings.
   */
  protected static Vector supportedPaddings_ = null;

  /**
   * The list of all supported external API paddings.
   */
  protected static Vector externalPaddings_ = null;

  /**
   * A hashtable for all modes and paddings and their corresponding PKCS#11 mechanisms.
   */
  protected Hashtable modePaddingMechanisms_;

  /**
   * The IV used by this algorithm.
   */
  protected AlgorithmParameterSpec ivParameterSpec_;

  // indicates, if iv spec changed
  protected boolean ivParameterSpecChanged_;

  /**
   * The padding implementation applied externally to the mechanism.
   */
  protected Padding externalPadding_;

  /**
   * The default constructor.
   */

  public BlockCipher() {
    super();

    // initialize modePaddingMechanisms hashtable
    modePaddingMechanisms_ = getModePaddingMechanisms();

    this.mode_ = getDefaultMode();
    this.padding_ = getDefaultPadding();

    // we do NoPadding by default, padding is added externally
    externalPadding_ = new NoPadding();

    // A block size of -1 leaves the padding unsized here. pkcs11Init sets it again before use.
    int blockSize = pkcs11GetBlockSize();
    if (blockSize > 0) {
      externalPadding_.setBlockSize(blockSize);
    }
  }


  /**
   * Gets the info about the mechanisms features used in the current mode and padding. Every index corresponds to a
   * mechanism used), because for identical mechanisms different features are requested and it is allowed to set just
   * the features desired. Note that more features might be requested internally which cannot be queried with this
   * API.<p> The corresponding info's will be checked for support before the requested operation is executed.</p>
   *
   * @return the info about the mechanisms features used in the current mode and padding.
   */

  protected MechanismInfo[][] getUsedMechanismFeatures() {
    // Built once per instance. Each of the three rows asks for encrypt and decrypt support of one
    // mechanism used.
    if (usedMechanismInfos_ == null) {
      MechanismInfo encryptInfo = new MechanismInfo();
      encryptInfo.setEncrypt(true);
      MechanismInfo decryptInfo = new MechanismInfo();
      decryptInfo.setDecrypt(true);

      this.usedMechanismInfos_ = new MechanismInfo[][]{{encryptInfo, decryptInfo}, {encryptInfo, decryptInfo}, {
          encryptInfo, decryptInfo}};
    }
    return this.usedMechanismInfos_;
  }

  /**
   * Check the key.
   *
   * @param keyObject The key from the algorithm template.
   * @throws InvalidKeyException If the key is invalid (wrong algorithm or not accepted in the current mode).
   */

  protected void checkKeyObject(final Key keyObject) throws InvalidKeyException {
    // A null key object is a programming error and is not reported as InvalidKeyException.
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    } else if (!(keyObject instanceof SecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type SecretKey");
    }
  }


  /**
   * Initialize the cipher for the specified mode. The PKCS#11 token is already initialized with the key object as derived
   * from the key parameter. If a specific IV is to be used, it is supplied as parameterSpec.
   *
   * @param operationMode Any of <code>ENCRYPT_MODE</code>, <code>DECRYPT_MODE</code>, <code>WRAP_MODE</code>,
   *                      <code>UNWRAP_MODE</code>.
   * @param key           The key for the operation. It is already initialized on the HSM, this parameter is just used
   *                      to identify a wrap/unwrap key.
   * @param parameters    The IV to be used as initialization vector for the cipher (only valid in certain modes). It is
   *                      set to null, if no IV shall be used.
   * @param random        The source of randomness.
   * @throws InvalidAlgorithmParameterException If the given algorithm parameters are inappropriate for this mode.
   * @throws InvalidKeyException                If the given key is inappropriate for this mode.
   */

  protected void pkcs11Init(final int operationMode, final java.security.Key key,
                            final AlgorithmParameters parameters, final SecureRandom random) throws
                                                                                             InvalidAlgorithmParameterException,
                                                                                             InvalidKeyException {
    try {
      AlgorithmParameterSpec aps = null;
      // For GCM the spec classes are tried in turn: the PKCS#11 spec, then the IAIK software spec,
      // then the JavaSE spec. CCM accepts only the PKCS#11 spec. Any other mode, or GCM with no
      // match, falls back to IvParameterSpec.
      if (parameters != null) {
        if (mode_.equalsIgnoreCase("gcm")) {
          try {
            // try IAIK PKCS#11 parameters class
            aps = parameters.getParameterSpec(PKCS11GCMParameterSpec.class);
          } catch (InvalidParameterSpecException ipse) {
            try {
              // try IAIK software parameters class
              aps = parameters.getParameterSpec(GCMParameterSpec.class);
            } catch (InvalidParameterSpecException ipse1) {
              try {
                // try JavaSE parameters class, if available in this VM
                Class javaGcmSpecClass = Class.forName("javax.crypto.spec.GCMParameterSpec");
                aps = parameters.getParameterSpec(javaGcmSpecClass);
              } catch (InvalidParameterSpecException ipse2) {
                // no supported parameters class, aps stays null
              } catch (ClassNotFoundException cnfe) {
                // JavaSE parameters class not available, aps stays null
              }
            }
          }
        } else if (mode_.equalsIgnoreCase("ccm")) {
          try {
            // try IAIK PKCS#11 parameters class
            aps = parameters.getParameterSpec(PKCS11CCMParameterSpec.class);
          } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
          }
        }
        if (aps == null) {
          aps = parameters.getParameterSpec(IvParameterSpec.class);
        }
      }

      // store parameters
      this.parameters_ = parameters;
      pkcs11Init(operationMode, key, aps, random);
    } catch (InvalidParameterSpecException ipse) {
      // Also covers parameters that cannot be expressed as IvParameterSpec in the fallback above.
      throw new InvalidAlgorithmParameterException(ipse.toString());
    }
  }


  /**
   * Initialize the cipher for the specified mode. The PKCS#11 token is already initialized with the key object as derived
   * from the key parameter. If a specific IV is to be used, it is supplied as parameterSpec.
   *
   * @param operationMode Any of <code>ENCRYPT_MODE</code>, <code>DECRYPT_MODE</code>, <code>WRAP_MODE</code>,
   *                      <code>UNWRAP_MODE</code>.
   * @param key           The key for the operation. It is already initialized on the HSM, this parameter is just used
   *                      to identify a wrap/unwrap key.
   * @param parameterSpec The IV to be used as initialization vector for the cipher (only valid in certain modes). It is
   *                      set to null, if no IV shall be used.
   * @param random        The source of randomness; not used, IVs are generated with the provider's default source.
   * @throws InvalidAlgorithmParameterException If the given algorithm parameters are inappropriate for this mode.
   * @throws InvalidKeyException                If the given key is inappropriate for this mode.
   */

  protected void pkcs11Init(final int operationMode, final java.security.Key key,
                            final AlgorithmParameterSpec parameterSpec,
                            final SecureRandom random) throws InvalidAlgorithmParameterException,
                                                              InvalidKeyException {
    // check operation mode

    switch (operationMode) {
      case Cipher.DECRYPT_MODE:
      case Cipher.ENCRYPT_MODE:
      case Cipher.WRAP_MODE:
      case Cipher.UNWRAP_MODE:
        break;

      default:
        throw new IAIKPkcs11Exception("Unknown operation mode: " + operationMode);
    } // switch( operationMode)

    // check key and perform key specific initialization
    if (!(key instanceof IAIKPKCS11SecretKey)) {
      throw new InvalidKeyException("key must be of " +
          "type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey!");
    }
    // Wrapping and unwrapping need externalPadding_ to still be of the type the constructor
    // installs. Once it has been switched for ISO10126Padding, the key is refused.
    if ((operationMode == Cipher.WRAP_MODE || operationMode == Cipher.UNWRAP_MODE) &&
       !(this.externalPadding_ instanceof NoPadding)) {
      throw new InvalidKeyException("Wrap or unwrap mode not supported for padding "+padding_);
    }
    IAIKPKCS11SecretKey keyHolder = (IAIKPKCS11SecretKey) key;
    Key keyObject = keyHolder.getKeyObject();
    checkKeyObject(keyObject);
    // the key ok
    this.key_ = keyHolder;
    this.keyObject_ = keyObject;

    boolean isIvGenerated = false;

    AlgorithmParameterSpec apSpec = parameterSpec;
    // An unwrap spec carries a key template and an inner IV. Only that IV goes through the mode
    // checks, so in ECB mode it must be null.
    if (apSpec instanceof PKCS11UnwrapKeySpec) {
      this.parameterSpecs_ = (PKCS11Spec) apSpec;
      // a unwrap key specification might specify another template
      unwrapTemplate_ = ((PKCS11UnwrapKeySpec) apSpec).getKeyTemplate();
      apSpec = ((PKCS11UnwrapKeySpec) apSpec).getIV();
    }

    if (mode_.equalsIgnoreCase("ecb")) {

      // ECB mode takes no parameters

      if (apSpec != null) {
        throw new InvalidAlgorithmParameterException(
            "AlgorithmParameterSpec not supported in ECB mode, but parameterSpecs is: " + apSpec);
      }

    } else if (!mode_.equalsIgnoreCase("cbc")) {

      if (mode_.equalsIgnoreCase("ccm")) {

        // The session is set up before the nonce checks below. isHsmCreatingNonce reads
        // tokenManager_ and treats a null manager as a token that does not generate nonces.
        initializeSession();
        // Only encrypt or wrap with a PKCS11CCMParameterSpec may have its IV completed. Any other
        // mode or spec type is left to the check below.
        if ((operationMode == Cipher.ENCRYPT_MODE || operationMode == Cipher.WRAP_MODE) &&
            apSpec instanceof PKCS11CCMParameterSpec) {

          byte[] iv = ((PKCS11CCMParameterSpec) apSpec).getIV();

          if (iv == null) {
            int blockSize = pkcs11GetBlockSize();
            if (blockSize < 0) {
              throw new InvalidAlgorithmParameterException(
                  "No IV specified and unknown block size of cipher");
            }

            iv = new byte[blockSize];

            // A null IV becomes a zero array of block size. With a nonce-creating HSM the array is
            // left zero for the token to fill. Otherwise it is filled from the delegate provider's
            // default SecureRandom, and the random argument is ignored.
            if (isHsmCreatingNonce()) {
              // IV is HSM generated: do not use random()
              isIvGenerated = true;
            } else {
              // generate IV with secure random from default source
              getDelegateProvider().getSecureRandom(null).nextBytes(iv);
            }

            apSpec = new PKCS11CCMParameterSpec(iv,
                ((PKCS11CCMParameterSpec) apSpec).getAdditionalData(),
                ((PKCS11CCMParameterSpec) apSpec).getDataLen(),
                ((PKCS11CCMParameterSpec) apSpec).getMacLen());
          } else if (isHsmCreatingNonce() && isAllZero(iv)) {
            // IV is to be generated by HSM
            isIvGenerated = true;
          }
        }
        // Catches a null spec, including on decrypt, and any non-PKCS11 CCM spec.
        if (!(apSpec instanceof PKCS11CCMParameterSpec)) {
          throw new InvalidAlgorithmParameterException(
              "AlgorithmParameterSpec " + PKCS11CCMParameterSpec.class.getName() +
              " required in CCM mode, but parameterSpecs is: " + apSpec);
        }

      } else if (mode_.equalsIgnoreCase("gcm")) {

        initializeSession();
        // GCM generates an IV only for encrypt or wrap with no spec. Decrypt and unwrap must
        // supply one and fail at the check below.
        if ((operationMode == Cipher.ENCRYPT_MODE || operationMode == Cipher.WRAP_MODE) &&
            apSpec == null) {

          int blockSize = pkcs11GetBlockSize();
          if (blockSize < 0) {
            throw new InvalidAlgorithmParameterException(
                "No IV specified and unknown block size of cipher");
          }

          byte[] iv = new byte[blockSize];

          if (isHsmCreatingNonce()) {
            // IV is HSM generated
            isIvGenerated = true;
          } else {
            // get secure random from default source
            getDelegateProvider().getSecureRandom(null).nextBytes(iv);
          }

          // default tag length of 96 bits
          apSpec = new PKCS11GCMParameterSpec(iv, null, 96L);

        } else {
          if (apSpec == null) {
            throw new InvalidAlgorithmParameterException(
                "AlgorithmParameterSpec " + PKCS11GCMParameterSpec.class.getName() +
                " required in GCM mode!");
          }

          // Any spec that PKCS11GCMParameters accepts is converted to PKCS11GCMParameterSpec,
          // which is the only GCM type getMechanism accepts.
          PKCS11GCMParameters params = new PKCS11GCMParameters();
          try {
            params.engineInit(apSpec);
            apSpec = params.engineGetParameterSpec(PKCS11GCMParameterSpec.class);

            // The normalized IV is checked here, so an all-zero IV on encrypt or wrap asks a
            // nonce-creating HSM to generate it. On decrypt the IV is used unchanged.
            if ((operationMode == Cipher.ENCRYPT_MODE || operationMode == Cipher.WRAP_MODE) &&
                isHsmCreatingNonce() && isAllZero(((PKCS11GCMParameterSpec) apSpec).getIV())) {
              // IV is to be generated by HSM
              isIvGenerated = true;
            }
          } catch (InvalidParameterSpecException ipse) {
            throw new InvalidAlgorithmParameterException(
                "AlgorithmParameterSpec " + PKCS11GCMParameterSpec.class.getName() +
                " required in GCM mode, but parameterSpecs is: " + apSpec);
          }
        }

      }
    } else {
      // only generate IV internally for encrypt or wrap, otherwise this is used as initialization vector
      if (operationMode == Cipher.ENCRYPT_MODE || operationMode == Cipher.WRAP_MODE) {

        if (apSpec == null) {
          // get secure random from default source
          SecureRandom secureRandom = getDelegateProvider().getSecureRandom(null);
          int blockSize = pkcs11GetBlockSize();
          if (blockSize < 0) {
            throw new InvalidAlgorithmParameterException(
                "No IV specified and unknown block size of cipher");
          }

          byte[] iv = new byte[blockSize];

          secureRandom.nextBytes(iv);

          apSpec = new IvParameterSpec(iv);
        }

      }

      // Rejects a missing IV on decrypt and any spec type other than IvParameterSpec, such as a
      // GCM spec.
      if ((apSpec == null) || !(apSpec instanceof IvParameterSpec)) {
        throw new InvalidAlgorithmParameterException(
            "AlgorithmParameterSpec IvParameterSpec required in CBC mode, but parameterSpecs is: " +
            apSpec);
      }

    }

    // here we have a valid algorithm specification and a mode.
    operationMode_ = operationMode;
    // store parameter specs into member variable
    this.ivParameterSpec_ = apSpec;
    // Forces getMechanism to rebuild the mechanism with the new parameters even when mode and
    // padding are unchanged.
    this.ivParameterSpecChanged_ = true;

    // This must follow the assignment of ivParameterSpec_ and the changed flag, because the
    // mechanism's IV, GCM or CCM parameters are built from that field.
    this.mechanism_ = getMechanism();

    // Block size is set again here, after getMechanism, because getMechanismForModeAndPadding may
    // have replaced externalPadding_ with a new instance for ISO10126Padding.
    this.externalPadding_.setBlockSize(pkcs11GetBlockSize());

    // getMechanism returns null when no mechanism matches mode and padding, so an unsupported
    // combination is reported here.
    if (this.mechanism_ == null) {
      throw new IAIKPkcs11Exception("The currently selected combination of mode and padding is not" +
          " supported: " + mode_ + "/" + padding_);
    }

    // After initialize, a nonce the HSM generated is read back from the mechanism's parameter
    // object. ivParameterSpec_ is then replaced so that pkcs11GetParameters reports the nonce
    // actually used, not the zero array.
    initialize();

    if (!isIvGenerated) {
      // we are done
      return;
    }

    // if the initialization vectors where generated by the HSM, then get them from the mechanism
    try {
      if (mode_.equalsIgnoreCase("gcm")) {

        GcmParameters params = (GcmParameters) mechanism_.getParameters();
        CK_GCM_PARAMS pkcs11Params = (CK_GCM_PARAMS) params.getPKCS11ParamsObject();

        byte[] iv = pkcs11Params.pIv;
        // An IV that is still all zero means the HSM did not fill it in. This is rejected unless
        // the provider switches the check off.
        checkGeneratedNonce(iv);

        this.ivParameterSpec_ = new PKCS11GCMParameterSpec(iv, pkcs11Params.pAAD,
            pkcs11Params.ulTagBits);

      } else if (mode_.equalsIgnoreCase("ccm")) {

        CcmParameters params = (CcmParameters) mechanism_.getParameters();
        CK_CCM_PARAMS pkcs11Params = (CK_CCM_PARAMS) params.getPKCS11ParamsObject();

        byte[] iv = pkcs11Params.pNonce;
        checkGeneratedNonce(iv);

        this.ivParameterSpec_ = new PKCS11CCMParameterSpec(iv, pkcs11Params.pAAD,
            pkcs11Params.ulDataLen, pkcs11Params.ulMacLen);

      }
    } catch (IAIKPkcs11Exception pe) {
      throw new InvalidAlgorithmParameterException(pe.getMessage());
    }

  }


  /**
   * Get the parameters used by this algorithm; in this case a IV parameter (if available).
   *
   * @return The AlgorithmParameterSpec used by this algorithm or null, if no parameters are available.
   */

  protected AlgorithmParameters pkcs11GetParameters() {
    if (this.ivParameterSpec_ != null) {
      AlgorithmParameters aps;
      // A new AlgorithmParameters object is made on every call, since one can be initialized only
      // once. It reflects the current ivParameterSpec_, including an HSM-generated nonce.
      // GCM and CCM parameters come from the token manager's provider and need an initialized
      // session. All other modes use the software delegate and the algorithm name.
      if (!(this.ivParameterSpec_ instanceof PKCS11GCMParameterSpec) &&
          !(this.ivParameterSpec_ instanceof PKCS11CCMParameterSpec) &&
          !(this.ivParameterSpec_ instanceof CCMParameterSpec)) {
        // get AlgorithmParameters implementation from software delegate
        aps = getDelegateProvider().getParameters(getAlgorithmName());
      } else {
        if (this.tokenManager_ == null) {
          throw new IAIKPkcs11Exception(
              "Cannot create GCM algorithm parameters (cipher session not initialized yet?).");
        }

        // GCM and CCM parameters are created by the token manager's provider
        IAIKPkcs11 provider = this.tokenManager_.getProvider();
        String algorithmName = "GCM";
        if (
            this.ivParameterSpec_ instanceof PKCS11CCMParameterSpec ||
            this.ivParameterSpec_ instanceof CCMParameterSpec) {
          algorithmName = "CCM";
        }

        try {
          aps = AlgorithmParameters.getInstance(algorithmName, provider);
        } catch (Exception e) {
          throw new IAIKPkcs11Exception("Cannot create " + algorithmName +
              " algorithm parameters: " + e.toString());
        }
      }

      if (aps == null) {
        throw new IAIKPkcs11Exception(
            "No algorithm parameters implementation available from software delegate");
      }
      this.parameters_ = aps;
      try {
        aps.init(this.ivParameterSpec_);
      } catch (InvalidParameterSpecException e) {
        throw new IAIKPkcs11Exception("Could not convert IV parameter spec to parameters: " + e);
      }
      return aps;
    }

    // With no IV spec, as in ECB, this is whatever was passed to init, possibly null.
    return this.parameters_;
  }


  /**
   * Get the size of the key.
   *
   * @param key The key from the algorithm template.
   * @return The size of the key in bits.
   * @throws InvalidKeyException If no secret key is given or the key is not a PKCS#11 cipher key.
   */

  protected abstract int pkcs11GetKeySize(final java.security.Key key) throws InvalidKeyException;


  /**
   * Get the block length of this cipher.
   *
   * @return the block length. This method returns -1, if the block size is unknown.
   */
  protected abstract int pkcs11GetBlockSize();


  /**
   * Get the initialization vector (IV) used by this algorithm.
   *
   * @return The initialization vector used by this algorithm.
   */

  protected byte[] pkcs11GetIV() {
    return (this.ivParameterSpec_ != null) ? ((IvParameterSpec) this.ivParameterSpec_).getIV() : null;
  }


  /**
   * Returns the default mode of this object.
   *
   * @return The default mode of this object ("ECB").
   */

  protected String getDefaultMode() {
    return DEFAULT_MODE;
  }

  /**
   * Returns the default padding of this object.
   *
   * @return The default padding of this object ("NoPadding").
   */
  protected String getDefaultPadding() {
    return DEFAULT_PADDING;
  }


  /**
   * Gets the default mechanism for the current mode and padding.
   *
   * @return the default PKCS#11 mechanism for the current mode and padding. This method returns null, if there is no
   *         PKCS#11 mechanism for the current mode and padding.
   */

  protected abstract Mechanism getDefaultMechanism();

  /**
   * Gets the PKCS#11 mechanism for the current mode and padding currently used in encryption/decryption/wrapping/unwrapping.
   *
   * @return the PKCS#11 mechanism for the current mode and padding. If the current mode and padding are not supported
   *         null is returned.
   */

  protected Mechanism getMechanism() {
    Mechanism ret = null;
    // The mechanism is created lazy, because for some mechanisms,
    // key specific parameters (e.g. init vectors) must be supplied.
    if (!this.modeChanged_ && !this.paddingChanged_ && !this.ivParameterSpecChanged_) {
      return this.mechanism_;
    }

    try {
      ret = getMechanismForModeAndPadding();
    } catch (NoSuchAlgorithmException nsae) {
      // catching this means there is no known mechanism for mode and padding.
    }

    if (ret != null) {
      // The mode decides which parameters are attached. ECB gets none, and a null spec leaves the
      // clone without parameters.
      if (this.mode_.equalsIgnoreCase("cbc")) {
        if (this.ivParameterSpec_ != null) {
          byte[] iv = ((IvParameterSpec) this.ivParameterSpec_).getIV();
          ret.setParameters(new InitializationVectorParameters(iv));
        }
      } else if (this.mode_.equalsIgnoreCase("gcm")) {
        if (this.ivParameterSpec_ != null) {
          if (!(this.ivParameterSpec_ instanceof PKCS11GCMParameterSpec)) {
            throw new IllegalArgumentException(
                "Illegal ParameterSpec! Use GCMParameterSpec for AES in GCM mode");
          }
          PKCS11GCMParameterSpec gps = (PKCS11GCMParameterSpec) this.ivParameterSpec_;
          byte[] iv = gps.getIV();
          byte[] aad = gps.getAdditionalData();
          long tLen = gps.getTagBits();

          ret.setParameters(new GcmParameters(iv, aad, tLen));
        }
      } else if (this.mode_.equalsIgnoreCase("ccm")) {
        if (this.ivParameterSpec_ != null) {
          if (!(this.ivParameterSpec_ instanceof PKCS11CCMParameterSpec)) {
            throw new IllegalArgumentException(
                "Illegal ParameterSpec! Use CCMParameterSpec for AES in CCM mode");
          }
          PKCS11CCMParameterSpec ccmps = (PKCS11CCMParameterSpec) this.ivParameterSpec_;
          byte[] nonce = ccmps.getIV();
          byte[] aad = ccmps.getAdditionalData();
          long dataLen = ccmps.getDataLen();
          long macLen = ccmps.getMacLen();

          ret.setParameters(new CcmParameters(dataLen, nonce, aad, macLen));
        }
      }
    }

    // store new mechanism and reset modeChanged and paddingChanged
    this.mechanism_ = ret;
    this.modeChanged_ = false;
    this.paddingChanged_ = false;
    this.ivParameterSpecChanged_ = false;
    return ret;
  }


  /**
   * Gets the PKCS#11 mechanism for the current mode and padding.
   *
   * @return the PKCS#11 mechanism for the current mode and padding.
   * @throws NoSuchAlgorithmException If no PKCS#11 mechanism is known for the current mode and padding.
   * @throws IAIKPkcs11Exception      If an error occurs.
   */

  protected Mechanism getMechanismForModeAndPadding() throws NoSuchAlgorithmException {
    StringBuffer buff = new StringBuffer(16);
    buff.append(this.mode_);
    buff.append('/');
    buff.append(this.padding_);
    // Keys are lowercase: "CBC" with "PKCS5Padding" looks up "cbc/pkcs5padding".
    String modePadding = buff.toString().toLowerCase();

    buff = new StringBuffer(16);
    buff.append(this.mode_);
    buff.append('/');
    buff.append("nopadding");
    String modeNoPadding = buff.toString().toLowerCase();

    Mechanism ret = null;
    if (this.modePaddingMechanisms_.containsKey(modePadding)) {
      ret = (Mechanism) this.modePaddingMechanisms_.get(modePadding);
      if (ret == null) {
        throw new NoSuchAlgorithmException(
            "Combination of mode and padding not supported: " + modePadding);
      }

      // The table entry is cloned so that setParameters in getMechanism, which attaches IVs and
      // nonces, never alters the shared template mechanism.
      ret = (Mechanism) ret.clone();
    } else if (this.modePaddingMechanisms_.containsKey(modeNoPadding)) {
      ret = (Mechanism) this.modePaddingMechanisms_.get(modeNoPadding);

      if (ret == null) {
        throw new NoSuchAlgorithmException(
            "Combination of mode and padding not supported: " + modePadding);
      }

      ret = (Mechanism) ret.clone();

      // the padding is not supported by the token, but externally

      if (padding_.toLowerCase().equals("iso10126padding")) {
        externalPadding_ = new ISO10126_2Padding();

        int blockSize = pkcs11GetBlockSize();
        if (blockSize > 0) {
          externalPadding_.setBlockSize(blockSize);
        }
      } else {
        throw new NoSuchAlgorithmException(
            "Combination of mode and padding not supported: " + modePadding);
      }
    } else {
      throw new NoSuchAlgorithmException(
          "Combination of mode and padding not supported: " + modePadding);
    }

    return ret;
  }


  /**
   * Get the hash table of supported modes and paddings ans the corresponding PKCS#11 mechanism. The entries must have
   * the following format: "&lt;mode&gt;/&lt;padding&gt;" where &lt;mode&gt; and &lt;padding&gt; must be
   * given in lowercase letters.
   *
   * @return the hash table of supported modes and paddings ans the corresponding PKCS#11 mechanism.
   */

  protected abstract Hashtable getModePaddingMechanisms();


  /**
   * Test whether the given mode is supported.
   *
   * @param mode The mode to be checked. Must not be null.
   * @return true, if the given mode is supported, false otherwise.
   */

  protected boolean isModeSupported(final String mode) {
    boolean ret = false;

    if (mode != null) {
      if (supportedModes_ == null) {
        Vector supportedModes = new Vector(2);
        supportedModes.add("ecb");
        supportedModes.add("cbc");
        supportedModes_ = supportedModes;
      }
      // Only "ecb" and "cbc" count, compared in lower case. A null mode gives false.
      ret = supportedModes_.contains(mode.toLowerCase());
    }

    return ret;
  }


  /**
   * Test whether the given padding scheme is supported.
   *
   * @param padding The padding scheme to be checked. Must not be null.
   * @return true, if the given padding scheme is supported, false otherwise.
   * @see #isExternalPaddingSupported(String)  padding schemes that are not directly supported by PKCS#11
   *      mechanisms.
   */

  protected boolean isPaddingSupported(final String padding) {
    boolean ret = false;

    if (padding != null) {
      if (supportedPaddings_ == null) {
        Vector supportedPaddings = new Vector(2);
        supportedPaddings.add("nopadding");
        supportedPaddings.add("pkcs5padding");
        supportedPaddings_ = supportedPaddings;
      }
      ret = supportedPaddings_.contains(padding.toLowerCase());
    }

    // Paddings not handled by a mechanism may still be supported externally. A null padding also
    // gives false there.
    if (!ret) {
      ret = isExternalPaddingSupported(padding);
    }

    return ret;
  }


  /**
   * Test whether the given external padding scheme is supported. Note, that external padding is only possible if the
   * PKCS#11 mechanism does not add padding.
   *
   * @param padding The padding scheme to be checked.
   * @return true, if the given padding scheme is supported, false otherwise.
   * @see #isPaddingSupported(String)  padding schemes that are not directly supported by PKCS#11
   *      mechanisms.
   */

  protected static boolean isExternalPaddingSupported(final String padding) {
    boolean ret = false;

    if (padding != null) {
      if (externalPaddings_ == null) {
        Vector supportedPaddings = new Vector(2);
        supportedPaddings.add(NoPadding.NAME);
        String[] paddingSchemes = ISO10126_2Padding.names;
        for (int i = 0; i < paddingSchemes.length; i++) {
          supportedPaddings.add(paddingSchemes[i]);
        }
        externalPaddings_ = supportedPaddings;
      }
      // The list is built on first use and shared. The lookup is in lower case.
      ret = externalPaddings_.contains(padding.toLowerCase());
    }

    return ret;
  }


  /**
   * Continue the encryption/decryption/wrapping/unwrapping operation with a set of input data. This method may be invoked
   * more than one time on an uninitialized and not finalized object.
   *
   * @param data   The data to be encrypted/decrypted/wrapped/unwrapped.
   * @param offset The start offset within data.
   * @param length The length of the input data.
   * @return The result of the encryption or decryption operation. Note that it will be a multiple of the block size used
   *         in this cipher.
   */

  protected byte[] pkcs11Update(final byte[] data, final int offset, final int length) {
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    } else if ((offset + length) > data.length) {
      throw new IllegalArgumentException(
          "Arguments must satisfy ((offset + length) <= data.length).");
    } else if (operationMode_ == Cipher.ENCRYPT_MODE || operationMode_ == Cipher.WRAP_MODE) { // we handle padding externally
      // When encrypting or wrapping, input is padded before it reaches the token. When decrypting
      // or unwrapping, the token output is unpadded.
      byte[] paddedInput = externalPadding_.pad(data, offset, length);
      return super.pkcs11Update(paddedInput, 0, paddedInput.length);
    } else {

      byte[] output = super.pkcs11Update(data, offset, length);
      // depad
      return externalPadding_.unpad(output, 0, output.length);
    }
  }


  /**
   * Finalize the encryption/decryption/wrapping/unwrapping operation with another set of input data. After this method
   * has been called, the object is uninitialized again and must be re-initialized, if another operation is to be
   * performed.
   *
   * @param input       The data to be encrypted/decrypted/wrapped/unwrapped.
   * @param inputOffset The start offset within input.
   * @param inputLength The length of the input data.
   * @return The result of the encryption or decryption operation.
   * @throws BadPaddingException       If the padding used in this algorithm is broken. Only used with padding schemes.
   * @throws IllegalBlockSizeException If the length of input is not a multiple of the cipher's block size and NoPadding is
   *                                   used.
   */

  protected byte[] pkcs11DoFinal(final byte[] input, final int inputOffset, final int inputLength) throws
                                                                                                   BadPaddingException, IllegalBlockSizeException {
    // Null input is allowed here, unlike in pkcs11Update.
    if (input != null && inputOffset + inputLength > input.length) {
      throw new IllegalArgumentException(
          "Arguments must satisfy ((inputOffset + inputLength) <= input.length).");
    } else if (operationMode_ == Cipher.ENCRYPT_MODE || operationMode_ == Cipher.WRAP_MODE) {
      // padFinal may return null when no bytes remain. The token operation is still finished, with
      // empty input.
      byte[] padedInput = externalPadding_.padFinal(input, inputOffset, inputLength);
      if (padedInput != null) {
        return super.pkcs11DoFinal(padedInput, 0, padedInput.length);
      } else {
        return super.pkcs11DoFinal(null, 0, 0);
      }
    } else {
      byte[] output = super.pkcs11DoFinal(input, inputOffset, inputLength);
      if (output != null) {
        // perform unpadding
        return externalPadding_.unpadFinal(output, 0, output.length);
      } else {
        // still invoke unpadding to make sure that all state information is cleared
        return externalPadding_.unpadFinal(null, 0, 0);
      }
    }
  }

  // checks whether the token's manufacturer is configured as one whose HSM creates AEAD nonces itself
  private boolean isHsmCreatingNonce() {
    boolean nonceCreatingHsm = false;
    String tokenManufacturerId = null;
    if (this.tokenManager_ != null) {
      try {
        tokenManufacturerId = this.tokenManager_.getModule().getInfo().getManufacturerID();
      } catch (TokenException pe) {
        // manufacturer unknown, treated as not nonce creating
      }

      if (tokenManufacturerId != null) {
        // A manufacturer ID counts as listed when it occurs anywhere within the configured string.
        String nonceCreatingHsmManufacturers = this.tokenManager_
            .getProvider().getSelfAEADNonceCreatingHSMManufacturers();
        if (nonceCreatingHsmManufacturers != null &&
            nonceCreatingHsmManufacturers.indexOf(tokenManufacturerId) != -1) {
          nonceCreatingHsm = true;
        }
      }
    }
    return nonceCreatingHsm;
  }

  private void checkGeneratedNonce(final byte[] iv) throws IAIKPkcs11Exception {
    boolean doZeroCheckHSMGerneratedAEADNonce = true;
    // Without a token manager the zero check stays on.
    if (this.tokenManager_ != null) {
      doZeroCheckHSMGerneratedAEADNonce = this.tokenManager_
          .getProvider().getDoZeroCheckHSMGerneratedAEADNonce();
    }
    if (doZeroCheckHSMGerneratedAEADNonce && isAllZero(iv)) {
      throw new IAIKPkcs11Exception("Although requested, IV was not generated by HSM");
    }
  }

  private static boolean isAllZero(final byte[] buff) {
    boolean nonceAllZero = true;
    for (int i = 0; i < buff.length; i++) {
      if (buff[i] != 0) {
        nonceAllZero = false;
      }
    }
    return nonceAllZero;
  }
}
