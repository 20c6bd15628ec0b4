package iaik.pkcs.pkcs11.provider;

/**
 * Interface for some useful property names.
 */
public interface Constants {

  /**
   * Debug flag.
   */
  public static final boolean DEBUG = false;

  /**
   * Line separator.
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");

  /**
   * Use this identifier to specify the path to the native module that
   * implements the PKCS#11 interface.
   */
  public static final String PKCS11_NATIVE_MODULE = "PKCS11_NATIVE_MODULE";

  /**
   * Use this identifier to specify the path where to search for the PKCS11
   * module.
   */
  public static final String PKCS11_WRAPPER_PATH = "PKCS11_WRAPPER_PATH";

  /**
   * Use this identifier to specifiy whether the initialization parameters are
   * UTF-8Strings and not default CK_UTF-8Char-arrays.
   */
  public static final String USE_UTF8_ENCODING = "USE_UTF8_ENCODING";

  /**
   * Use this identifier to specify the array of strings providing specific
   * initialization settings for the PKCS#11 module. This parameter is only
   * evaluated, if the native module is not yet initialized. If two PKCS#11
   * modules are used in parallel, you have to specifiy these parameters the
   * following way:
   * <code>PKCS11_NATIVE_MODULE=<module1> MODULE_INITIALIZATION_PARAMETERS=[OsThreadLib=<libname1>,...] <br>
   * PKCS11_NATIVE_MODULE=<module2> MODULE_INITIALIZATION_PARAMETERS=[OsThreadLib=<libname2>,...]</code>
   * .
   */
  public static final String MODULE_INITIALIZATION_PARAMETERS = "MODULE_INITIALIZATION_PARAMETERS";

  /**
   * Identifier of the slot to be used.
   */
  public static final String SLOT_ID = "SLOT_ID";

  /**
   * User PIN used to log into token.
   */
  public static final String USER_PIN = "USER_PIN";

  /**
   * Flag, that indicates if only the currently used user PIN at provider level
   * should be used or if a keystore-specific PIN can be set by passing a load
   * parameter object to PKCS11KeyStore.load(LoadStoreParameter parameter).
   * <p>
   * `false´ means that a load parameter can be set at keystore level overwriting
   * the provider PIN.
   * </p>
   * <p>
   * `true´ means that only the current provider PIN can be used at keystore level.
   * </p>
   */
  public static final String LOGIN_KEYSTORE_SESSION_ON_DEMAND = "LOGIN_KEYSTORE_SESSION_ON_DEMAND";

  /**
   * Flag, that indicates if the debugging output of the wrapper should be
   * written. This requires the native library to be built with debug info.
   */
  public static final String PKCS11_WRAPPER_NATIVE_DEBUG = "PKCS11_WRAPPER_NATIVE_DEBUG";

  /**
   * Identifier of the key store support provider.
   */
  public static final String KEY_STORE_SUPPORT_PROVIDER = "KEY_STORE_SUPPORT_PROVIDER";

  /**
   * Fully qualified name of a delegate provider for the layer of cryptographic
   * operations, that should be performed in software.
   */
  public static final String DELEGATE_PROVIDER = "DELEGATE_PROVIDER";

  /**
   * Fully qualified name a login manager to be used for logging into the token.
   * Possible values are: null, "default" or <String>.
   * <ul>
   * <li>null: meaning the provider is not intialized to log into the token,
   * <li>default: meaning, that the internally implemented default login manager
   * is used, or
   * <li><String>: the fully qualified name of any implementation of
   * LoginManager, that should be used.
   * </ul>
   */
  public static final String LOGIN_MANAGER = "LOGIN_MANAGER";

  /**
   * Fully qualified name of the default global properties.
   */
  public static final String DEFAULT_GLOBAL_PROPERTIES_NAME = "iaik/pkcs/pkcs11/provider/default/IAIKPkcs11Global.properties";

  /**
   * Fully qualified name of the global properties.
   */
  public static final String GLOBAL_PROPERTIES_NAME = "iaik/pkcs/pkcs11/provider/IAIKPkcs11Global.properties";

  /**
   * Parameter describing whether software delegation at all should be enabled
   * as a whole.
   */
  public static final String ENABLE_SOFTWARE_DELEGATION = "enableSoftwareDelegation";

  /**
   * The global software delegate provider to be used.
   */
  public static final String GLOBAL_DELEGATE_PROVIDER = "globalDelegateProvider";

  /**
   * The global Implementation of Key Handler to be used.
   */
  public static final String GLOBAL_KEY_HANDLER = "globalKeyHandler";

  /**
   * Prefix of properties for providers. All properties beginning with this
   * prefix will be used as properties for providers to be instantiated (if the
   * provider is not instantiated yet). For providers already registered, their
   * default properties will be overwritten.
   */
  public static final String PROVIDER_INSTANCE_PREFIX = "providerInstance.";

  /**
   * Fully qualified name of the default the PKCS#11 provider properties.
   */
  public static final String DEFAULT_PROVIDER_PROPERTIES_NAME = "iaik/pkcs/pkcs11/provider/default/IAIKPkcs11.properties";

  /**
   * Fully qualified name of the PKCS#11 provider properties.
   */
  public static final String PROVIDER_PROPERTIES_NAME = "iaik/pkcs/pkcs11/provider/IAIKPkcs11.properties";

  /**
   * Fully qualified name of the default mapping from mechanisms to their
   * corresponding algorithms.
   */
  public static final String DEFAULT_ALGORITHM_PROPERTIES_NAME = "iaik/pkcs/pkcs11/provider/default/IAIKPkcs11Algorithm.properties";

  /**
   * Fully qualified name of the mapping from mechanisms to their
   * corresponding algorithms.
   */
  public static final String ALGORITHM_PROPERTIES_NAME = "iaik/pkcs/pkcs11/provider/IAIKPkcs11Algorithm.properties";

  /**
   * The identifier to be used to set properties to map JCE algorithms to
   * PKCS#11 algorithms.
   */
  public static final String ALGORITHM_PROPERTIES = "ALGORITHM_PROPERTIES";

  /**
   * The maximum size of the session pool.
   */
  public static final String SESSION_POOL_MAX_SIZE = "SESSION_POOL_MAX_SIZE";

  /**
   * If set to `true´ always the mechanism-supported flag is checked before using
   * a mechanism.
   */
  public static final String CHECK_MECHANISM_SUPPORTED = "CHECK_MECHANISM_SUPPORTED";

  /**
   * boolean to specify whether the PKCS11 layer should call a native method to
   * make C_Initialize thread safe.
   */
  public static final String MULTI_THREAD_INIT = "MULTI_THREAD_INIT";

  /**
   * Indicates that the module is already initialized.
   */
  public static final String MODULE_ALREADY_INITIALIZED = "MODULE_ALREADY_INITIALIZED";

  /**
   * Possible values are "false", "true" and names of manufacturers. If set to
   * "false"/"true" then the behavior is defined for all manufaturers. Otherwise
   * only the provided manufacturers will use the specific behavior.
   */
  public static final String SELF_AEAD_NONCE_HSM_MANUFACTURERS = "SELF_AEAD_NONCE_HSM_MANUFACTURERS";

  /**
   * true indicates that the zero check is done for encryption with HSM
   * auto-generated nonce using AES-GCM.
   */
  public static final String ZERO_CHECK_HSM_GENERATED_AEAD_NONCE = "ZERO_CHECK_HSM_GENERATED_AEAD_NONCE";

  /**
   * Check integrity of PKCS11Object.
   */
  public static final String CHECK_SESSION_INTEGRITY = "CHECK_SESSION_INTEGRITY";
}
