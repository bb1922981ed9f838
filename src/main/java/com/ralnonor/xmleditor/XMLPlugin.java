/*
 * Bootstraps and serves the XML editor plugin: start() fills preference defaults, turns the
 * document cache on or off, collects resolver extensions into a sorted array for the reader
 * factory, adds two schema cache stores, and schedules dependency reading and one-time editor
 * mapping on the UI thread. The static fields fPlugin, fEnv and log are shared process-wide, so
 * getDefault(), getEnvironment() and the preference helpers only work after construction and
 * start(). Separately, a license file in the user's home is read or written through an XOR mask
 * keyed on the user name. checkLicense() turns that file's contents into cap. The helpers
 * getStateFileReader/Writer map a name to a file in the plugin state location.
 */
package com.ralnonor.xmleditor;

import com.ralnonor.rnceditor.RNCConstants;
import com.ralnonor.rnceditor.RNCEditorEnvironment;
import com.ralnonor.util.Bits;
import com.ralnonor.util.Local;
import com.ralnonor.util.Misc;
import com.ralnonor.xml.io.DefaultDocumentReaderFactory;
import com.ralnonor.xml.io.DocumentCache;
import com.ralnonor.xml.io.FileDocumentStore;
import com.ralnonor.xml.io.ILogger;
import com.ralnonor.xml.io.ResolverConfiguration;
import com.ralnonor.xml.io.ResolverExtension;
import com.ralnonor.xml.io.URLDocumentStore;
import com.ralnonor.xmleditor.actions.DependencyManager;
import com.ralnonor.xmleditor.preferences.XMLEncodingHandler;
import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.validate.Validator;
import com.ralnonor.xmleditor.validate.ValidatorLoader;
import com.ralnonor.xmleditor.validate.XercesValidator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IFileEditorMapping;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plugin class for the XML editor. Sets up preferences, document caches,
 * resolvers and the editor environments, and provides logging.
 */
public class XMLPlugin extends AbstractUIPlugin {
  /**
   * Bit flags stored in the static log field: LITEMASK is set by initializeDelta and PROMASK by
   * markFlags.
   */
  public static final int LITEMASK  = 0x01;
  public static final int PROMASK   = 0x02;
  /**
   * The value checkLicense stores in cap when the license key passes its checks.
   */
  public static final long PRO      = 8589934592L;
  /**
   * Zero unless checkLicense accepts a key; initializeDelta folds the high 32 bits of this value
   * into log.
   */
  public static long cap = 0L;

  public static final String PLUGIN_ID = "com.ralnonor.xmleditor";
  public static final String RESOLVER_EXTENSION = "resolver";
  public static final int CONVERT_FAILED_CODE = 1;
  public static final int TRANSFORM_OUTPUT_CODE = 2;

  /**
   * Set both by the constructor and by start(), so getDefault() is available as soon as the
   * instance exists.
   */
  private static XMLPlugin fPlugin;
  /**
   * Built once in start(); getPreferenceColor(String) and getEnvironment() return or use it, so
   * they see null before start().
   */
  private static XMLEditorEnvironment fEnv;
  public static final String XERCES_VALIDATOR_CLASS = "com.ralnonor.xmleditor.xerces.XercesValidator";

  private static ResourceBundle fResourceBundle;
  private static final String CACHE_DIR = ".cache/";
  /**
   * Stays null when initializeSchemaCache cannot use or create the state-location cache directory.
   */
  private String fCacheUrl;

  /**
   * Bit set of LITEMASK, PROMASK and cap's high word; initializeDelta assigns it, then markFlags
   * only ORs bits in and nothing shown clears them.
   */
  public static int log = 0;
  // Resolver insertion orders: first, any, last.
  static String ANY_ORDER = "any"; //$NON-NLS-1$
  /**
   * The array index is the numeric order value: "first" is 0, "any" is 1 and "last" is 2, so
   * ORDER_ANY must stay equal to the index of ANY_ORDER.
   */
  static String[] ORDERS = { "first", ANY_ORDER, "last" }; //$NON-NLS-1$
  static int ORDER_ANY = 1;
  /**
   * Filled by addResolver while initializeExtensionPoints runs, then handed to the reader factory
   * and set back to null.
   */
  private ResolverConfiguration configs[];

  private static Logger fLogger = new Logger();

  static {
    // Lets Local look up messages in the plugin's resource bundle
    Local.pushListener(new Local.LocalListener() {
	public ResourceBundle getBundle() {
	  // Returns null until start() assigns fResourceBundle, so message lookups before activation
	  // get no bundle.
	  return fResourceBundle;
	}
      } );
  }

  private RNCEditorEnvironment fRNCEnv;

  /**
   * CTOR
   */
  public XMLPlugin() {
    super();
    fPlugin = this;
  }

  private void initializeCache() {

    // The default of true is set in initializeDefaultPreferences, which start() calls before
    // initializeCache, so an unset preference means the cache is on.
    boolean cacheOn = getPreferenceStore().getBoolean("com.ralnonor.xmleditor.cacheon");
    DocumentCache.getCache().enableCache(cacheOn);

  }

  private void initializeExtensionPoints() {

    IExtensionRegistry registry = Platform.getExtensionRegistry();
    // Reads the extension point whose id is PLUGIN_ID plus ".resolver".
    IExtensionPoint point = registry.getExtensionPoint(PLUGIN_ID,
						       RESOLVER_EXTENSION);
    IConfigurationElement[] elements = point.getConfigurationElements();
    for (int i = 0; i < elements.length; i++) {
      IConfigurationElement element = elements[i];
      // Elements with any other name are ignored.
      if (element.getName().equals("resolver")) {
        // Maps the order attribute to its index in ORDERS; an absent or unknown value gives -1 and
        // is treated as ORDER_ANY.
        int iorder = java.util.Arrays.asList(ORDERS).indexOf(element.getAttribute("order"));
        try {
          addResolver((ResolverExtension) element.createExecutableExtension("class"),
                      iorder < 0 ? ORDER_ANY : iorder, element.getAttribute("id"));
        } catch (CoreException e) {
          // A resolver whose class cannot be created is logged and skipped, and the remaining
          // elements are still processed.
          log(e);
        }
      }
    }
    DefaultDocumentReaderFactory factory = DefaultDocumentReaderFactory
      .getFactory();
    factory.setLogger(new Logger());
    // When no resolver was contributed, configs is still null and the factory receives null.
    factory.setResolverConfiguration(configs);
    configs = null; // the factory now holds the configurations
  }

  /**
   * Inserts a resolver into configs, which is kept sorted by insertion order.
   * A resolver goes after all others with the same or a lower order.
   */
  private void addResolver(ResolverExtension resolver, int iorder, String id) {
    // The first resolver starts a one-element array, so there is nothing to order against.
    if (configs == null) {
      configs = new ResolverConfiguration[1];
      configs[0] = new ResolverConfiguration(resolver, iorder, id);
      return;
    }

    int sz = configs.length;
    int i;
    int rv = sz; // insert at end
    // Finds the first entry with a strictly greater order, so a new resolver lands after equal
    // ones and keeps registry order within a group. Example: orders [0,1,1,2], adding 1 gives rv =
    // 3 and [0,1,1,1,2].
    for (i = 0; i < sz; i++) {
      if (configs[i].getIorder() > iorder) {
	rv = i;
	break;
      }
    }
    // Log when two resolvers both claim the first or the last slot.
    if (iorder != ORDER_ANY && rv > 0
	&& configs[rv - 1].getIorder() == iorder)
      {
	log(new StringBuffer("Duplicate ").append(ORDERS[iorder])
	    .append(" resolvers ").append(configs[rv-1].getId())
	    .append(" and ").append(id).toString() );
      }
    // Copies the head [0, rv) unchanged into an array one slot longer, leaving slot rv for the new
    // entry.
    ResolverConfiguration[] tmp = new ResolverConfiguration[configs.length+1];
    System.arraycopy(configs, 0, tmp, 0, rv);
    tmp[rv] = new ResolverConfiguration(resolver, iorder, id);
    // fill the hole with the tail part of the array
    System.arraycopy(configs, rv, tmp, rv+1, configs.length - rv);
    configs = tmp;
  }

  private void initializeConfig() {
  }

  /**
   * Reads the license file and sets cap to PRO if its key passes the checks.
   */
  private void checkLicense() {
    String syskey =
      "4150862358339019129777390252052779343003038941466964679371079054060934387406275427450403669767288197141263677206558923064977569554508980021994681385267247869389528026718255835494349640529570272334329140204940879818332754888784472951891867507";
    String sysvalid = 
      "11";
    BigInteger big,exp;
    big = new BigInteger(syskey);
    exp = new BigInteger(sysvalid);
    // Cleared first so any path that returns or throws without accepting a key leaves cap at 0.
    cap = 0L;
    Misc.relPathToAbsUrl(sysvalid, syskey);
    try {
      // readLicense returns the unmasked file contents, or a two-byte array starting with '#' that
      // carries an error code.
      byte[] bytes = readLicense();
      // a leading '#' marks an error code instead of a key
      if (bytes != null && bytes[0] != '#') {
        // Widens each byte to a char in the range 0 to 255, one char per byte.
        char[] tmp = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
          tmp[i] = (char) (bytes[i] & 0xff);
        }
        String skey = new String(tmp);
        // Only keys made of digits and the letters a to w get further checks.
        if (isAlnumLower(skey)) {
          skey = Misc.relPathToAbsUrl(skey);
          // The converted key is accepted only when Bits.sum of it is a multiple of 77 and its
          // second-to-last character is 'p'.
          if ((Bits.sum(skey) % 77) == 0 && skey.charAt(skey.length() - 2) == 'p') {
            cap = PRO;
            return;
          }
        }
        // Any key that fails the checks returns here with cap still 0.
        return;
      }
    } catch (Throwable t) {
      // Exceptions are logged and swallowed, leaving cap at 0; Errors are logged and then
      // rethrown.
      log(t);
      if (t instanceof Error) {
        throw (Error) t;
      }
    }
  }

  private boolean isAlnumLower(String s) {
    char ch;
    int len = s.length();
    for (int i = 0; i < len; i++) {
      ch = s.charAt(i);
      // Rejects uppercase and the letters x, y and z as well as punctuation; an empty string
      // passes because the loop never runs.
      if (!((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'w'))) {
        return false;
      }
    }
    return true;
  }

  private boolean isShallowPath(String path) {
    int i = path.lastIndexOf('/');
    if (i < 0)
      return false;
    int ii = path.lastIndexOf('/', i-1);
    if (ii >= 0 && ii <= 4)
      return true;
    return false;
  }

  private void initializeDelta() {
    // Shifts cap's high 32 bits into the low word and always sets LITEMASK; with cap 0 the result
    // is exactly LITEMASK.
    log = LITEMASK | (int) (cap >> 32); // high 32 bits in low positions

    // The RNC editor being present clears the lite bit.
    try {
      // loadClass throws rather than returning null when the class is absent, so the lite bit
      // stays set through the empty catch.
      if (getClass().getClassLoader().loadClass("com.ralnonor.rnceditor.RNCEditor") != null) { //$NON-NLS-1$
        log &= ~LITEMASK;
      }
    } catch (ClassNotFoundException cnfe) {
    }
  }

  private void initializeDependencies() {
    // With no active window, for example during a headless start, dependencies are not read at
    // all.
    IWorkbenchWindow wb = getWorkbench().getActiveWorkbenchWindow();
    if (wb != null) {
      final Shell sh = wb.getShell();
      final Display d = sh.getDisplay();
      // asyncExec defers the read to the UI thread after start() returns, so activation does not
      // wait on it.
      d.asyncExec(new Runnable() {
	  public void run() {
	    DependencyManager.getSingletonManager().readDependencies();
	  }
	});
    }
  }

  public com.ralnonor.rnceditor.RNCEditorEnvironment getRNCEditorEnvironment() {
    return fRNCEnv;
  }

  public Reader getStateFileReader(String server, String encoding) {
    // Returns null both when the file does not exist and when the encoding or open fails; callers
    // must close the reader.
    String url = getStateFileUrl(server);
    String path = Misc.fileUrlToPath(url);
    File in = new File(path);
    if (!in.exists())
      return null;
    try {
      return new BufferedReader(new InputStreamReader(new FileInputStream(in),
						      encoding));
    } catch (java.io.UnsupportedEncodingException uee) {
      log(uee);
    } catch (FileNotFoundException fnfe) {
      log(fnfe);
    }
    return null;
  }

  public Writer getStateFileWriter(String server, String encoding) {
    String url = getStateFileUrl(server);
    String path = Misc.fileUrlToPath(url);
    File in = new File(path);
    try {
      // Creates the file if missing; FileOutputStream then truncates any existing content, so
      // every writer starts from an empty file.
      if (!in.exists()) {
	boolean rv = in.createNewFile();
	if (!rv)
	  return null;
      }
      return 
	new BufferedWriter
	(new OutputStreamWriter(new FileOutputStream(in), encoding));
    } catch (java.io.UnsupportedEncodingException uee) {
      log(uee);
    } catch (FileNotFoundException fnfe) {
      log(fnfe);
    } catch (java.io.IOException ioe) {
      log(ioe);
    }
    return null;
  }

  public String getStateFileUrl(String server) {
    IPath loc = getStateLocation();
    String u = Misc.absPathToUrl(loc.toOSString());
    StringBuffer sb = new StringBuffer();
    sb.append(u);
    // Adds a separator only when the state-location URL lacks a trailing '/', so "foo" becomes the
    // URL followed by "/foo" or by "foo".
    sb.append(u.endsWith("/")? server : "/"+server);
    String url = sb.toString();
    return url;
  }

  private void initializeSchemaCache() {
    DocumentCache cache = DocumentCache.getCache();
    URL url = null;

    try {
      // The first store is the .cache/ directory inside the plugin bundle and is added before the
      // writable state-location store.
      url = getBundle().getEntry("/");
      url = new URL(url, CACHE_DIR);
      cache.addStore(new URLDocumentStore(url));
    } catch (MalformedURLException e) {
      log(Local.format("Malformed URL trying to join {0} and {1}",url.toString(), CACHE_DIR));
    }

    IPath loc = getStateLocation();
    String u = Misc.absPathToUrl(loc.toOSString());
    StringBuffer sb = new StringBuffer();
    sb.append(u);
    sb.append(u.endsWith("/")? CACHE_DIR : "/"+CACHE_DIR);
    String pathUrl = sb.toString();

    String resultUrl = null;
    String path = Misc.fileUrlToPath(pathUrl);
    File f = new File(path);
    String errorReason = null;
    // An existing directory is reused, an existing plain file is an error, and a missing path is
    // created with mkdir, which makes only the last level.
    if (f.exists()) {
      if (f.isDirectory()) {
	resultUrl = pathUrl;
      } else {
	errorReason = Local.getString("not a directory");
      }
    } else {
      if (f.mkdir()) {
	resultUrl = pathUrl;
      } else {
	errorReason = Local.getString("mkdir failed");
      }
    }
    // On failure fCacheUrl stays null and only the error status is logged; the bundle store added
    // above remains in the cache.
    if (resultUrl != null) {
      fCacheUrl = resultUrl;
      cache.addStore(new FileDocumentStore(resultUrl, false));
    } else {
      IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, 0, 
				  Local.
				  format("Unable to open or create {0} because {1}",pathUrl, errorReason),
				  null);
      getLog().log(status);
    }
  }

  public String getCacheLocation() {
      return fCacheUrl;
  }

  /**
   * Returns the plugin's resource bundle.
   */
  public static ResourceBundle getResourceBundle() {
    return fResourceBundle;
  }

  /**
   * Returns the shared instance.
   */
  public static XMLPlugin getDefault() {
    return fPlugin;
  }

  public static String getPluginId() {
    // Depends on getDefault() being set, which the constructor guarantees.
    return getDefault().getBundle().getSymbolicName();
  }

  /**
   * @see ILogger
   */
  public static ILogger getLogger() {
    return fLogger;
  } 

  /**
   * @param status
   */
  public static void log(IStatus status) {
    getDefault().getLog().log(status);
  }

  public static void log(String message) {
    // Plain messages are logged at ERROR severity with IStatus.ERROR also as the status code.
    log(new Status(IStatus.ERROR, getPluginId(), IStatus.ERROR, message, null));
  }

  public static void logInfo(String message) {
    // Info messages pass through markFlags, which can set PROMASK in log as a side effect; the
    // text itself is logged unchanged.
    log(new Status(IStatus.INFO, getPluginId(), IStatus.INFO, markFlags(message), null));
  }

  public static void log(Throwable e) {
    log(new Status(IStatus.ERROR, getPluginId(), IStatus.ERROR, 
		   "Internal Error",e));//$NON-NLS-1$
  }

  /**
   * Returns an image descriptor.
   */
  public ImageDescriptor getImageDescriptor(String icon) {
    try {
      URL installURL = getBundle().getEntry("/");
      // The icon path is resolved against the bundle root; a malformed URL yields the
      // missing-image descriptor instead of an exception.
      URL url = new URL(installURL, icon);
      return ImageDescriptor.createFromURL(url);
    } catch (MalformedURLException e) {
      return ImageDescriptor.getMissingImageDescriptor();
    }
  }

  public static IWorkspace getWorkspace() {
    return ResourcesPlugin.getWorkspace();
  }

  /**
   * Returns the Xerces based validator.
   */
  public XercesValidator getValidator() {
    // A failed load returns null, which casts fine; a loaded object of another type throws
    // ClassCastException here.
    return (XercesValidator) loadInternalClass(XERCES_VALIDATOR_CLASS);
  }

  public Validator getValidator(String clazz) {
    return (Validator) loadInternalClass(clazz);
  }

  public Object loadInternalClass(String clazz) {
    // Instantiates the class through the validator class loader; null on failure.
    java.lang.ClassLoader cl = getValidatorClassLoader();
    Object o = null;
    try {
      // newInstance needs an accessible no-argument constructor; any failure, including a missing
      // class, is logged and yields null.
      Class cls = (Class) cl.loadClass(clazz);
      o = cls.newInstance();
    } catch (Exception x) {
      log(x);
    }
    return o;
  }

  /**
   * Returns the class loader used for validator classes.
   */
  public synchronized ClassLoader getValidatorClassLoader() {
    return ValidatorLoader.getValidatorClassLoader();
  }

  /**
   * Saves the dialog settings when a dialog is closed.
   */
  public void dialogClosed() {
    saveDialogSettings();
  }
  
  public XMLEditorEnvironment getEnvironment() {
    return fEnv;
  }

  public Color getPreferenceColor(String key) {
    return getPreferenceColor(fEnv, key);
  }

  public Color getPreferenceColor(XMLEditorEnvironment env, String key) {
    // Reads the RGB from the environment's store and lets its color provider supply the Color for
    // it.
    RGB rgb = PreferenceConverter.getColor(env.getStore(), key);
    return env.getXMLColorProvider().getColor(rgb);
  }

  public int getPreferenceStyle(XMLEditorEnvironment env, String key) {
    // For "com.ralnonor.xmleditor.color.tag" this reads "com.ralnonor.xmleditor.color.tag#bold",
    // matching the defaults set below. A null key becomes "null#bold".
    key = new StringBuffer(String.valueOf(key)).append("#bold").toString();
    boolean b = env.getStore().getBoolean(key);
    // A key with no stored or default value reads as false and therefore gives SWT.NORMAL.
    int rv = (b? SWT.BOLD : SWT.NORMAL);
    return rv;
  }

  public boolean getSyncOutline() {
    return getPreferenceStore().getBoolean("com.ralnonor.xmleditor.syncoutline");
  }

  public String getXSLTProcessor() {
    return getPreferenceStore().getString("com.ralnonor.xmleditor.usexslt");
  }

  /**
   * Initialize the prefences to their default values.
   */
  protected void initializeDefaultPreferences(IPreferenceStore store) {
    // Color defaults; getPreferenceColor reads these keys through the environment store.
    PreferenceConverter.setDefault(store, "com.ralnonor.xmleditor.color.comment", XMLConstants.COMMENT);
    PreferenceConverter.setDefault(store, "com.ralnonor.xmleditor.color.tag", XMLConstants.TAG);
    PreferenceConverter.setDefault(store, "com.ralnonor.xmleditor.color.starttag", XMLConstants.STARTTAG); 
    PreferenceConverter.setDefault(store, "com.ralnonor.xmleditor.color.entity", XMLConstants.ENTITY_REF); 
    PreferenceConverter.setDefault(store, "com.ralnonor.xmleditor.color.attr", XMLConstants.ATTR); 
    PreferenceConverter.setDefault(store, "com.ralnonor.xmleditor.color.value", XMLConstants.VALUE); 
    PreferenceConverter.setDefault(store, "com.ralnonor.xmleditor.color.jasp", XMLConstants.JASP); 
    PreferenceConverter.setDefault(store, "com.ralnonor.xmleditor.color.cdatatag", XMLConstants.CDATATAG); 
    PreferenceConverter.setDefault(store, "com.ralnonor.xmleditor.color.cdatatext", XMLConstants.CDATATEXT); 
    PreferenceConverter.setDefault(store, "com.ralnonor.xmleditor.color.default", XMLConstants.DEFAULT); 
    PreferenceConverter.setDefault(store, "com.ralnonor.xmleditor.color.javakey", XMLConstants.JAVAKEY); 
    PreferenceConverter.setDefault(store, "com.ralnonor.xmleditor.color.javamlc", XMLConstants.JAVAMLC); 
    PreferenceConverter.setDefault(store, "com.ralnonor.xmleditor.color.javaslc", XMLConstants.JAVASLC); 
    PreferenceConverter.setDefault(store, "com.ralnonor.xmleditor.color.javajdc", XMLConstants.JAVAJDC); 
    PreferenceConverter.setDefault(store, "com.ralnonor.xmleditor.color.entitydecl", XMLConstants.ENTITY); 
    PreferenceConverter.setDefault(store, "com.ralnonor.xmleditor.color.elementdecl", XMLConstants.ELEMENT); 
    PreferenceConverter.setDefault(store, "com.ralnonor.xmleditor.color.attlistdecl", XMLConstants.ATTLIST); 
    PreferenceConverter.setDefault(store, "com.ralnonor.xmleditor.color.include", XMLConstants.INCLUDE); 
    PreferenceConverter.setDefault(store, "com.ralnonor.xmleditor.color.background", XMLConstants.BACKGROUND); 
    PreferenceConverter.setDefault(store, "com.ralnonor.xmleditor.color.doctype", XMLConstants.DOCTYPE); 
    PreferenceConverter.setDefault(store, "com.ralnonor.xmleditor.color.notation", XMLConstants.NOTATION); 
    PreferenceConverter.setDefault(store, "com.ralnonor.xmleditor.color.peref", XMLConstants.PEREF); 
    
    // Each color key has a matching "#bold" key, which getPreferenceStyle builds by appending
    // "#bold" to the color key.
    store.setDefault("com.ralnonor.xmleditor.color.comment#bold", false);
    store.setDefault("com.ralnonor.xmleditor.color.tag#bold", false);
    store.setDefault("com.ralnonor.xmleditor.color.starttag#bold", false);
    store.setDefault("com.ralnonor.xmleditor.color.entity#bold", false);
    store.setDefault("com.ralnonor.xmleditor.color.attr#bold", false);
    store.setDefault("com.ralnonor.xmleditor.color.value#bold", false);
    store.setDefault("com.ralnonor.xmleditor.color.jasp#bold", false);
    store.setDefault("com.ralnonor.xmleditor.color.cdatatag#bold", false);
    store.setDefault("com.ralnonor.xmleditor.color.cdatatext#bold", false);
    store.setDefault("com.ralnonor.xmleditor.color.default#bold", false);
    store.setDefault("com.ralnonor.xmleditor.color.javakey#bold", true);
    store.setDefault("com.ralnonor.xmleditor.color.javamlc#bold", false);
    store.setDefault("com.ralnonor.xmleditor.color.javaslc#bold", false);
    store.setDefault("com.ralnonor.xmleditor.color.javajdc#bold", false);
    store.setDefault("com.ralnonor.xmleditor.color.entitydecl#bold", false);
    store.setDefault("com.ralnonor.xmleditor.color.elementdecl#bold", false);
    store.setDefault("com.ralnonor.xmleditor.color.attlistdecl#bold", false);
    store.setDefault("com.ralnonor.xmleditor.color.include#bold", false);
    store.setDefault("com.ralnonor.xmleditor.color.background#bold", false);
    store.setDefault("com.ralnonor.xmleditor.color.doctype#bold", false);
    store.setDefault("com.ralnonor.xmleditor.color.notation#bold", false);
    store.setDefault("com.ralnonor.xmleditor.color.peref#bold", false);

    // Set the RNC Color scheme at the same time!
    PreferenceConverter.setDefault(store, "com.ralnonor.rnc.default", RNCConstants.DEFAULT); 
    PreferenceConverter.setDefault(store, "com.ralnonor.rnc.comment", RNCConstants.COMMENT); 
    PreferenceConverter.setDefault(store, "com.ralnonor.rnc.documentation", RNCConstants.DOCUMENTATION); 
    PreferenceConverter.setDefault(store, "com.ralnonor.rnc.keyword", RNCConstants.KEYWORD); 
    PreferenceConverter.setDefault(store, "com.ralnonor.rnc.string", RNCConstants.STRING); 
    PreferenceConverter.setDefault(store, "com.ralnonor.rnc.id", RNCConstants.IDENTIFIER); 
    PreferenceConverter.setDefault(store, "com.ralnonor.rnc.op", RNCConstants.OPERATOR); 
    PreferenceConverter.setDefault(store, "com.ralnonor.rnc.delim", RNCConstants.DELIMITER); 
    PreferenceConverter.setDefault(store, "com.ralnonor.rnc.anno", RNCConstants.ANNOTATION); 
    PreferenceConverter.setDefault(store, "com.ralnonor.rnc.ref", RNCConstants.REF); 
    PreferenceConverter.setDefault(store, "com.ralnonor.rnc.bad", RNCConstants.BAD);
    
    store.setDefault("com.ralnonor.rnc.default#bold", false);
    store.setDefault("com.ralnonor.rnc.comment#bold", false);
    store.setDefault("com.ralnonor.rnc.documentation#bold", false);
    store.setDefault("com.ralnonor.rnc.keyword#bold", true);
    store.setDefault("com.ralnonor.rnc.string#bold", false);
    store.setDefault("com.ralnonor.rnc.id#bold", false);
    store.setDefault("com.ralnonor.rnc.op#bold", false);
    store.setDefault("com.ralnonor.rnc.delim#bold", false);
    store.setDefault("com.ralnonor.rnc.anno#bold", false);
    store.setDefault("com.ralnonor.rnc.ref#bold", false);
    store.setDefault("com.ralnonor.rnc.bad#bold", false);
    
    // Read by initializeCache; start() sets these defaults first so that read sees true when the
    // user never changed it.
    store.setDefault("com.ralnonor.xmleditor.cacheon", true);
    store.setDefault("com.ralnonor.xmleditor.validateonsave", false);
    store.setDefault("com.ralnonor.xmleditor.validateonchange", true);
    store.setDefault(XMLConstants.ID_VALIDATE_DELAY, 1000);
    store.setDefault("com.ralnonor.xmleditor.undolevels", 25);
    store.setDefault("com.ralnonor.xmleditor.autoassist", true);
    store.setDefault("com.ralnonor.xmleditor.autoinsert", true);
    store.setDefault("com.ralnonor.xmleditor.assistdelay", 500);
    store.setDefault("com.ralnonor.xmleditor.fillendtag", true);
    store.setDefault("com.ralnonor.xmleditor.removeendtag", true);
    store.setDefault("com.ralnonor.xmleditor.insertendtag", true);
    store.setDefault("com.ralnonor.xmleditor.honor", true);
    store.setDefault("com.ralnonor.xmleditor.workbench", false);
    store.setDefault("com.ralnonor.xmleditor.encoding", "UTF-8");

    // These are the 'format' attributes
    store.setDefault("com.ralnonor.xmleditor.tabwidth",4);
    store.setDefault("com.ralnonor.xmleditor.wrapmax",80);
    store.setDefault("com.ralnonor.xmleditor.wrapplus",60);
    store.setDefault("com.ralnonor.xmleditor.usewrapmax",true);
    store.setDefault("com.ralnonor.xmleditor.getext",true);
    store.setDefault("com.ralnonor.xmleditor.spaces",false);
    store.setDefault("com.ralnonor.xmleditor.flowlong",false);
    store.setDefault("com.ralnonor.xmleditor.flowshort",false);
    store.setDefault("com.ralnonor.xmleditor.formatpaste",true);
    store.setDefault("com.ralnonor.xmleditor.indentas",true);
    store.setDefault("com.ralnonor.xmleditor.indentc",true);
    store.setDefault("com.ralnonor.xmleditor.indente",true);

    // DTD association defaults
    store.setDefault("com.ralnonor.xmleditor.dtdmatch", true);
    // Each of these three lists holds four space-separated entries; spaces inside a public
    // identifier are written as %20 so splitting on spaces still gives four.
    store.setDefault("com.ralnonor.xmleditor.dtdroot", 
		     "html project book chapter");
    store.setDefault("com.ralnonor.xmleditor.dtdpub", 
		     "-//W3C//DTD%20XHTML%201.0%20Transitional//EN -//ANT%201.5.1/DTD//EN -//OASIS//DocBook%20V4.2 -//OASIS//DocBook%20V4.2");
    store.setDefault("com.ralnonor.xmleditor.dtdsys", 
		     "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd http://schemas.example/DTD/ant151.dtd http://www.docbook.org/xml/4.2/docbookx.dtd http://www.docbook.org/xml/4.2/docbookx.dtd");
    store.setDefault("com.ralnonor.xmleditor.dtdauto",true);

    // Outline defaults
    store.setDefault("com.ralnonor.xmleditor.syncoutline",true);
    store.setDefault("com.ralnonor.xmleditor.showattr", true);
    store.setDefault("com.ralnonor.xmleditor.showtext", false);
    
    // RELAX NG association defaults
    store.setDefault("com.ralnonor.xmleditor.rngmatch", "ns");
    store.setDefault("com.ralnonor.xmleditor.rngroot", "grammar");
    store.setDefault("com.ralnonor.xmleditor.rngns", 
		     "http://relaxng.org/ns/structure/1.0");
    store.setDefault("com.ralnonor.xmleditor.rngsys", 
		     "http://schemas.example/RELAXNG/relaxng.rng");

    store.setDefault("com.ralnonor.xmleditor.rncmatch", "ns");
    store.setDefault("com.ralnonor.xmleditor.rncroot", "");
    store.setDefault("com.ralnonor.xmleditor.rncns", "");
    store.setDefault("com.ralnonor.xmleditor.rncsys", "");

    store.setDefault("com.ralnonor.xmleditor.xsdmatch", "ns");
    store.setDefault("com.ralnonor.xmleditor.xsdroot", "");
    store.setDefault("com.ralnonor.xmleditor.xsdns", "");
    store.setDefault("com.ralnonor.xmleditor.xsdsys", "");

    store.setDefault("com.ralnonor.rnceditor.undolevels", 25);
    store.setDefault("com.ralnonor.rnceditor.tabwidth",2);
    store.setDefault("com.ralnonor.desktopproject", "File System");
    store.setDefault("com.ralnonor.xmleditor.usexslt", "builtin");

    // Remember if this Editors Are Mapped feature has been triggered
    store.setDefault("com.ralnonor.editors_mapped", false);
    
    store.setDefault("com.ralnonor.xmleditor.formattemplates", true);
    store.setDefault("com.ralnonor.xmleditor.formatrules", "");

    // Graph item colors
    {
    // Every graph item prefix gets FG, Border, BG and Gradient keys; only BG and Gradient vary by
    // prefix.
    int np = XMLConstants.GRAPH_ITEM_PREFIXES.length, i;
    String p;
    for (i = 0; i< np; i++) {
	p = XMLConstants.GRAPH_ITEM_PREFIXES[i];
	PreferenceConverter.setDefault(store, p+"FG", XMLConstants.GRAPH_FG_COLOR);
	PreferenceConverter.setDefault(store, p+"Border", XMLConstants.GRAPH_BORDER_COLOR);
	// These branches compare the prefix by reference against each literal; the selection prefix
	// gets selection colors, the two element prefixes get element colors, and any other prefix
	// gets the plain graph colors.
	if (p == "graphSelection") {
	    PreferenceConverter.setDefault(store, p+"BG", XMLConstants.GRAPH_SELECTION_BG_COLOR);
	    PreferenceConverter.setDefault(store, p+"Gradient", XMLConstants.GRAPH_SELECTION_GRADIENT_COLOR);
	} else if (p == "graphElement") {
	    PreferenceConverter.setDefault(store, p+"BG", XMLConstants.GRAPH_ELEMENT_BG_COLOR);
	    PreferenceConverter.setDefault(store, p+"Gradient", XMLConstants.GRAPH_ELEMENT_GRADIENT_COLOR);
	} else if (p == "graphElementRef") {
	    PreferenceConverter.setDefault(store, p+"BG", XMLConstants.GRAPH_ELEMENT_BG_COLOR);
	    PreferenceConverter.setDefault(store, p+"Gradient", XMLConstants.GRAPH_ELEMENT_GRADIENT_COLOR);
	} else {
	    PreferenceConverter.setDefault(store, p+"BG", XMLConstants.GRAPH_BG_COLOR);
	    PreferenceConverter.setDefault(store, p+"Gradient", XMLConstants.GRAPH_GRADIENT_COLOR);
	}
    } //end for each item
    } //end block

    store.setDefault("graphAlignLeaves",false);
    store.setDefault("graphConnectorGrid",true);
    store.setDefault("graphConnectorFocus",false);
    
    // Graph font defaults come from the JFace default font
    FontData[] fdata = JFaceResources.getDefaultFont().getFontData();
    store.setDefault("graphFontSize",fdata[0].getHeight());
    store.setDefault("graphFontName",fdata[0].getName());
    int fnflags = fdata[0].getStyle();
    store.setDefault("graphFontBold",(fnflags & SWT.BOLD) != 0);
    store.setDefault("graphFontItalic",(fnflags & SWT.ITALIC) != 0);

    store.setDefault("com.ralnonor.xmleditor.alwayssystem", false);
    store.setDefault("com.ralnonor.xmleditor.alwaysworkspace", false);
  }

  /**
   * Called when the plugin is shut down.
   */
  public void shutdown() throws CoreException {
    super.shutdown();
  }

  private static XMLEncodingHandler fEncodingHandler = new XMLEncodingHandler();
  public static XMLEncodingHandler getEncodingHandler() {
    return fEncodingHandler;
  }

  public byte[] readLicense() {
    // A missing license file is created from the bundled default; an existing one is read and
    // unmasked.
    byte[] tmp = (byte[]) null;
    String path = getLicenseFilePath();
    File file = new File(path);
    if (!file.exists()) 
      return readDefaultLicense(path);
    else
      return readLicenseFile(path,file);
  }

  public byte[] writeLicense(byte[] chunk) {
    String path = getLicenseFilePath();
    // Returns the unmasked input on success, or a '#' error code as described at writeLicenseFile.
    return writeLicenseFile(path, chunk);
  }
  
  /**
   * Determine the path to the license file in the user's home directory.
   *
   * @return path to a key file 
   */
  private String getLicenseFilePath() {
    // Builds the user's home directory, a hidden subdirectory and license.lic, adding a separator
    // only when the home path lacks one.
    String s = System.getProperty("user.home");
    if (!s.endsWith(File.separator))
      s = s + File.separator;
    s = s + ".com.ralnonor.xmlbuddy" + File.separator + "license.lic";
    return s;
  }

  private byte[] readLicenseFile(String path, File file) {
    byte[] rv = (byte[])null;
    FileInputStream fis = null;
    BufferedInputStream bis = null;
    try {
      fis = new FileInputStream(file);
      bis = new BufferedInputStream(fis);
      // Reads the whole file byte by byte and then unmasks it in place; a read or open failure
      // falls back to writing the bundled default.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int i = -1;
      while ((i = bis.read()) >= 0) {
	baos.write(i);
      }
      // demask
      rv = baos.toByteArray();
      xorWithKey(rv);
    } catch (FileNotFoundException fnfe) {
      rv = readDefaultLicense(path);
    } catch (java.io.IOException ioe) {
      rv = readDefaultLicense(path);
    }
    return rv;
  }

  private void xorWithKey(byte[] rv) {
    // XOR is its own inverse, so the same call masks before writing and unmasks after reading. The
    // key repeats cyclically: with a 16-byte key, byte 16 uses k[0] again.
    byte[] k = deriveKey();
    for(int i=0, ii=rv.length; i<ii; i++) {
      rv[i] ^= k[i % k.length];
    }      
  }

  private byte[] readDefaultLicense(String path) {
    byte[] rv = (byte[])null;
    // The bundled config.xml becomes the license file
    InputStream is = getClass().getResourceAsStream("config.xml");
    if (is == null)
      return new byte[] { '#', '2' }; // '#' marks error code 2
    is = new BufferedInputStream(is);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      int i = -1;
      while ((i = is.read()) >= 0) {
        baos.write(i);
      }
      is.close();
      // On success the caller gets back the unmasked bytes that writeLicenseFile returns, not the
      // masked file contents.
      return writeLicenseFile(path, baos.toByteArray());
    } catch (IOException ioe) {
      return new byte[] { '#', '1' }; // '#' marks error code 1
    }
  }

  private byte[] writeLicenseFile(String path, byte[] b) {
    // Masks a copy so the caller's array stays unmasked; b itself is what is returned on success.
    byte[] src = new byte[b.length];
    System.arraycopy(b, 0, src, 0, b.length);
    File file = new File(path);
    if (!file.exists()) {
      try {
        // Error codes: '#','7' when the path has no separator, '#','8' when the directory cannot
        // be created, '#','3' when creating the file fails, '#','4' when it is not writable, and
        // '#','5' or '#','6' when writing fails.
        int i = path.lastIndexOf(File.separatorChar);
        if (i < 0)
          return new byte[] { '#', '7' };
        // The substring keeps the trailing separator, so dirPath is the parent directory itself.
        String dirPath = path.substring(0, i + 1);
        File dirFile = new File(dirPath);
        if (!dirFile.exists())
          if (!dirFile.mkdirs())
            return new byte[] { '#', '8' };
        file.createNewFile();
      } catch (java.io.IOException ioe) {
        return new byte[] { '#', '3' };
      }
    }
    if (!file.canWrite()) {
      return new byte[] { '#', '4' };
    }
    try {
      FileOutputStream fos = new FileOutputStream(file);
      // mask
      xorWithKey(src);
      fos.write(src); //write the masked copy
      fos.close();
    } catch (FileNotFoundException fnfe) {
      return new byte[] { '#', '5' }; // '#' marks error code 5
    } catch (java.io.IOException ioe) {
      return new byte[] { '#', '6' }; // '#' marks error code 6
    }
    return b;
  }

  private byte[] deriveKey() {
    // The key is the MD5 digest of the user name, or the name itself without MD5.
    String name = System.getProperty("user.name");

    if (name == null) {
      name = "bobo";
    }
    // Keeps only the low byte of each character, so names differing only above the low byte give
    // the same bytes.
    byte[] bytes = new byte[name.length()];
    for(int i=0; i<bytes.length; i++)
      bytes[i] = (byte) name.charAt(i);
    byte[] rv;
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("MD5");
      // MD5 gives a 16-byte key; if MD5 is unavailable the raw name bytes serve as the key, so the
      // key length varies with the name.
      rv = digest.digest(bytes);
    } catch (java.security.NoSuchAlgorithmException nsae) {
      rv = bytes;
    }
    return rv;
  }

  /**
   * Returns s unchanged; sets PROMASK in log when a '(' is followed by
   * anything other than '0'.
   */
  private static String markFlags(String s) {
    // Copies every character unchanged and looks only at the character right after each '(': "(1"
    // sets PROMASK, "(0" does not, and a trailing '(' does nothing. A second '(' right after a '('
    // is treated as a new opening.
    StringBuffer sb = new StringBuffer();
    int ii = s.length();
    char ce = (char)0;
    char ch;
    boolean sawparen = false;
    for (int i = 0; i < ii; i++) {
      ch = s.charAt(i);
      ce = ch;
      if (ce < 'a' || ce > 'z')
	ce = Character.toLowerCase(ce);
      sb.append(ch);
      if (ce == '(') {
	sawparen = true;
	continue;
      }
      if (sawparen) {
	log |= ch == '0' ? 0 : PROMASK;
	sawparen = false;
      }
    }
    return sb.toString();
  }

  /**
   * This method is called upon plug-in activation.
   *
   * @param context the plugin context
   * @throws Exception if this plugin could not be constructed
   */
  public void start(BundleContext context) throws Exception {
    super.start(context);
    // Order matters here: the bundle and environment come first, defaults must precede
    // initializeCache, and the RNC environment is built only after the caches and resolvers exist.
    fResourceBundle = Platform.getResourceBundle(context.getBundle());
    fPlugin = this;
    fEnv = new XMLEditorEnvironment(new XMLTextTools(getPreferenceStore()));
    initializeDefaultPreferences(getPreferenceStore());

    initializeCache();
    initializeExtensionPoints();
    initializeSchemaCache();
    initializeDelta();
    initializeDependencies();
    fRNCEnv = new RNCEditorEnvironment(getPreferenceStore());

    initializeConfig();
    initializeMappings();
  }

  private void initializeMappings() {
    IWorkbenchWindow wb = getWorkbench().getActiveWorkbenchWindow();
    if (wb != null) {
      final Shell sh = wb.getShell();
      final Display d = sh.getDisplay();
      d.asyncExec(new Runnable() {
          public void run() {
	    // The flag is set before mapping begins, so even if the mapping fails partway it is not
	    // retried on a later start.
	    Preferences p = getPluginPreferences();
	    // Map the editors only once
	    if (p.getBoolean("com.ralnonor.editors_mapped"))
	      return;
	    p.setValue("com.ralnonor.editors_mapped", true);
            IEditorRegistry editorRegistry
              = getWorkbench().getEditorRegistry();
            IFileEditorMapping[] mappings = editorRegistry.getFileEditorMappings();
            int ii = mappings.length;
            String ext;
            int si;
            for (int i = 0; i < ii; i++) {
              ext = mappings[i].getExtension();
              // Only extensions with a positive kind are remapped, and only when they have no
              // default editor or the default is the generic XML editor id.
              si = XMLConstants.extensionToKind(ext);
              if (si > 0) {
                IEditorDescriptor ed = mappings[i].getDefaultEditor();
                if (ed == null || "com.ralnonor.xmleditor.XMLEditor".equals(ed.getId())) {
                  editorRegistry.setDefaultEditor("*."+ext, XMLConstants.kindToId(si));
                }
              }
            }
	  }
        } );
    }
  }


  /**
   * This method is called when the plug-in is stopped.
   *
   * @param context the plugin context
   * @throws Exception if this plugin could not be shut down cleanly
   */
  public void stop(BundleContext context) throws Exception {
    super.stop(context);
    
    // Saves dependencies after the superclass has stopped, so this runs even though the plugin is
    // already marked stopped.
    DependencyManager.getSingletonManager().writeDependencies();
  }


  /**
   * Adapts ILogger to the static log methods; a separate instance is given to the document reader
   * factory, and fLogger is returned by getLogger().
   */
  private static class Logger implements ILogger {
    Logger() {
    }

    public void log(String message) {
      XMLPlugin.log(message);
    }

    public void log(Throwable e) {
      XMLPlugin.log(e);
    }
  }
  
}
