package com.ralnonor.xmleditor.preferences;

import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.XMLConstants;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The DTD settings: per file, how the DTD is found and the ids to use; for the workspace, the
 * preferences that pick a DTD by root element. The DTD counterpart of XMLSchemaSettings.
 */
public class XMLDTDSettings
{
  /**
   * The DTD properties of one file. fHow is one of "pref", "none", "auto" and "this" (always the
   * literal itself when read through getCurrentHandling, so callers may compare with ==); fPub
   * and fSys are the PUBLIC and SYSTEM ids used with "this".
   */
  public static class DTDProps
  {
    public String fHow;
    public String fPub;
    public String fSys;

    /**
     * Constructs an empty object
     */
    public DTDProps()
    {
    }

    /**
     * Constructs an object from another one
     *
     * @param props
     */
    public DTDProps(DTDProps props)
    {
      // The copy shares the three strings. Strings are immutable, so changing a field of one
      // object never changes the other.
      reset(props);
    }

    /**
     * Forces these property values to be the same as the ones passed in
     *
     * @param props
     */
    public void reset(DTDProps props)
    {
      fHow = props.fHow;
      fPub = props.fPub;
      fSys = props.fSys;
    }
  }

  /**
   * These are the values stored in the file property. getCurrentHandling returns these instances,
   * never the strings it reads, which is what makes comparing with == valid.
   */
  private static final String HOW_PREF = "pref";
  private static final String HOW_NONE = "none";
  private static final String HOW_AUTO = "auto";
  private static final String HOW_THIS = "this";

  /**
   * Gets the current stored properties based on the resource
   *
   * @param file
   *
   * @return
   */
  public static DTDProps getCurrentProperties(IFile file)
  {
    DTDProps props = new DTDProps();
    // Each getter reads its own property. A read failure in one is logged and does not stop the
    // other two.
    props.fHow = getCurrentHandling(file);
    props.fPub = getCurrentPublicId(file);
    props.fSys = getCurrentSystemId(file);
    return props;
  }

  /**
   * Sets the current stored properties based on the resource. Errors are only logged; a null
   * field removes that property, so later reads fall back to the default.
   *
   * @param file
   * @param props
   */
  public static void setCurrentProperties(IFile file, DTDProps props)
  {
    try {
      // The three writes share one try. When one fails, the writes after it are skipped, so the
      // handling can be stored without its ids.
      file.setPersistentProperty(XMLConstants.DTD_HANDLE, props.fHow);
      file.setPersistentProperty(XMLConstants.DTD_PUBLIC, props.fPub);
      file.setPersistentProperty(XMLConstants.DTD_SYSTEM, props.fSys);
    }
    catch (CoreException e) {
      XMLPlugin.log(e);
    }
  }

  /**
   * Gets the default properties: the preferences decide, with empty ids.
   *
   * @return
   */
  public static DTDProps getDefaultProperties()
  {
    DTDProps props = new DTDProps();
    props.fHow = HOW_PREF;
    props.fPub = "";
    props.fSys = "";
    return props;
  }

  /**
   * Gets how the DTD of the file is found: "pref", "none", "auto" or "this". An unknown stored
   * value, no value or a read failure gives "pref".
   *
   * @param file
   *
   * @return
   */
  public static String getCurrentHandling(IFile file)
  {
    String how = getProperty(file, XMLConstants.DTD_HANDLE);
    // The constant is returned rather than how, so the result is identical to the literal.
    if (HOW_NONE.equals(how))
      return HOW_NONE;
    if (HOW_AUTO.equals(how))
      return HOW_AUTO;
    if (HOW_THIS.equals(how))
      return HOW_THIS;
    // This covers "pref" itself as well as null, a read failure and any unknown stored value.
    return HOW_PREF;
  }

  /**
   * Gets the stored PUBLIC id of the file, "" if there is none.
   */
  public static String getCurrentPublicId(IFile file)
  {
    String pub = getProperty(file, XMLConstants.DTD_PUBLIC);
    // The result is never null, so callers can use the id without a check.
    return pub == null ? "" : pub;
  }

  /**
   * Gets the stored SYSTEM id of the file, "" if there is none.
   */
  public static String getCurrentSystemId(IFile file)
  {
    String sys = getProperty(file, XMLConstants.DTD_SYSTEM);
    return sys == null ? "" : sys;
  }

  /**
   * Whether a file without a DTD of its own gets one made automatically.
   */
  public static boolean isAuto()
  {
    // An unset key reads as the store's default for that key.
    return XMLPlugin.getDefault().getPreferenceStore().getBoolean(XMLConstants.ID_DTD_AUTO);
  }

  /**
   * Whether the DTD is picked from the table by the root element's name.
   */
  public static boolean isMatch()
  {
    return XMLPlugin.getDefault().getPreferenceStore().getBoolean(XMLConstants.ID_DTD_MATCH);
  }

  /**
   * Gets the global table of root name / PUBLIC id / SYSTEM id matches.
   *
   * @return a list of String[3] rows (root, PUBLIC id, SYSTEM id)
   */
  public static ArrayList getMatchRows()
  {
    IPreferenceStore store = XMLPlugin.getDefault().getPreferenceStore();
    String[] roots   = PrefUtils.unpackNormalizedArray(store.getString(XMLConstants.ID_DTD_ROOT));
    String[] pubs    = PrefUtils.unpackNormalizedArray(store.getString(XMLConstants.ID_DTD_PUBLIC));
    String[] systems = PrefUtils.unpackNormalizedArray(store.getString(XMLConstants.ID_DTD_SYSTEM));

    // The three columns are stored separately; rows past the shortest one are dropped.
    int len = Math.min(roots.length, Math.min(pubs.length, systems.length));
    ArrayList rows = new ArrayList();
    // Row i takes the i-th entry of each column. Index order is the only link between the three
    // columns.
    for (int i = 0; i < len; i++) {
      rows.add(new String[] {
        PrefUtils.hexUnescape(roots[i]),
        PrefUtils.hexUnescape(pubs[i]),
        PrefUtils.hexUnescape(systems[i])
      });
    }
    return rows;
  }

  /**
   * A persistent property of the file; null when it is not set or cannot be read (logged).
   */
  private static String getProperty(IFile file, QualifiedName name)
  {
    try {
      // The result is null when the property was never set.
      return file.getPersistentProperty(name);
    }
    catch (CoreException e) {
      XMLPlugin.log(e);
      return null;
    }
  }
}
