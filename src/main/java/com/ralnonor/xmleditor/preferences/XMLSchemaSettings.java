package com.ralnonor.xmleditor.preferences;

import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.XMLConstants;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Encapsulates a few common schema settings
 */
public class XMLSchemaSettings
{
  /**
   * Encapsulates all the schema properties
   */
  public static class SchemaProps
  {
    /**
     * Per-file schema settings. When read through getCurrentUse, fUse is always one of the USE_
     * constants.
     */
    public String fSys;
    public String fUse;

    /**
     * Constructs an empty object
     */
    public SchemaProps()
    {
    }

    /**
     * Constructs an object from another one
     *
     * @param props
     */
    public SchemaProps(SchemaProps props)
    {
      // Copies field references; strings are immutable, so later changes to either object do not
      // affect the other.
      fSys      = props.fSys;
      fUse      = props.fUse;
    }

    /**
     * Forces these property values to be the same as the ones passed in
     *
     * @param props
     */
    public void reset(SchemaProps props)
    {
      fSys      = props.fSys;
      fUse      = props.fUse;
    }
  }

  private String prefix;

  /**
   * Performs all common inits
   *
   * @param prefix
   */
  public XMLSchemaSettings(String prefix)
  {
    // The prefix is prepended unchanged to every key. For example, with "p." the store keys are
    // "p.match", "p.root", "p.ns" and "p.sys", and the file properties are "p.system" and "p.use".
    this.prefix = prefix;
  }

  /**
   * Gets the global setting of which information to the underlying parser to match
   * the URI of a schema
   *
   * @return
   */
  public String getMatch()
  {
    return XMLPlugin.getDefault().getPreferenceStore().getString(prefix + "match").intern(); // the pages compare it with == "no"
  }

  /**
   * Gets the global setting of which information to the underlying parser to match
   * the URI of a schema
   *
   * @return
   */
  public String getDefaultMatch()
  {
    return XMLPlugin.getDefault().getPreferenceStore().getDefaultString(prefix + "match").intern();
  }
  
  /**
   * Sets the global setting of which information to the underlying parser to match
   * the URI of a schema
   *
   * @param match
   */
  public void setMatch(String match)
  {
    XMLPlugin.getDefault().getPreferenceStore().setValue(prefix + "match",match);
  }

  /**
   * Gets the global setting for root/namespace/system id matches.
   *
   * @return a list of triples (root, namespace, system id)
   */
  public ArrayList getMatchRows()
  {
    IPreferenceStore store = XMLPlugin.getDefault().getPreferenceStore();
    return makeRows(store.getString(prefix + "root"),
                    store.getString(prefix + "ns"),
                    store.getString(prefix + "sys"));
  }

  /**
   * Converts from parallel string array encoding to string array of rows
   * 
   * @param aroots
   * @param anamespaces
   * @param asystems
   * 
   * @return
   */
  private ArrayList makeRows(String aroots, String anamespaces, String asystems)
  {
    // Three packed strings are stored in parallel: row i takes the i-th root, namespace and system
    // id.
    ArrayList rows = new ArrayList();

    String[] namespaces = PrefUtils.unpackNormalizedArray(anamespaces);
    String[] roots      = PrefUtils.unpackNormalizedArray(aroots);
    String[] systems    = PrefUtils.unpackNormalizedArray(asystems);

    // Handle the case of corrupted data
    int len = Math.min(roots.length,namespaces.length);
    len = Math.min(len,systems.length);

    // Now put the data in table order
    for (int i = 0; i < len; i++) {
      String[] row = new String[3];
      // Unescaping mirrors the hexEscape done in setMatchRows.
      row[0] = PrefUtils.hexUnescape(roots[i]);

      row[1] = PrefUtils.hexUnescape(namespaces[i]);
      row[2] = PrefUtils.hexUnescape(systems[i]);

      rows.add(row);
    }
    return rows;
  }
  
  /**
   * Gets the default global setting for root/namespace/system id matches.
   *
   * @return a list of triples (root, namespace, system id)
   */
  public ArrayList getDefaultMatchRows()
  {
    IPreferenceStore store = XMLPlugin.getDefault().getPreferenceStore();
    return makeRows(store.getDefaultString(prefix + "root"),
                    store.getDefaultString(prefix + "ns"),
                    store.getDefaultString(prefix + "sys"));
  }

  /**
   * Sets the global setting for root/namespace/system id matches.
   *
   * @param rows a list of triples (root, namespace, system id)
   */  
  public void setMatchRows(ArrayList rows)
  {
    // Each row must be a String[3] with no null entries, or the cast or the trim fails.
    int len = rows.size();

    String[] roots      = new String[len];
    String[] namespaces = new String[len];
    String[] systems    = new String[len];
                               
    IPreferenceStore store = XMLPlugin.getDefault().getPreferenceStore();

    for (int i = 0; i < len; i++) {
      String[] row = (String[])rows.get(i);
      
      roots[i]      = PrefUtils.hexEscape(row[0].trim());
      // Namespaces are normalized as public ids, while roots and system ids are only trimmed. All
      // are escaped before packing.
      namespaces[i] = PrefUtils.hexEscape(PrefUtils.normalizePubid(row[1]));
      systems[i]    = PrefUtils.hexEscape(row[2].trim());
    }
    
    String aroots = PrefUtils.packNormalizedArray(roots);
    String anamespaces = PrefUtils.packNormalizedArray(namespaces);
    String asystems = PrefUtils.packNormalizedArray(systems);

    // The three keys are written separately; makeRows tolerates lists of mismatched length.
    store.setValue(prefix + "root",aroots);
    store.setValue(prefix + "ns",anamespaces);
    store.setValue(prefix + "sys",asystems);
  }

  /**
   * Gets the current stored properties based on the resource
   *
   * @param file
   * 
   * @return
   */
  public SchemaProps getCurrentProperties(IFile file)
  {
    SchemaProps props = new SchemaProps();
    props.fUse     = getCurrentUse(file);
    props.fSys     = getCurrentSystemId(file);

    return props;
  }
  
  /**
   * Gets the current stored system id path based on the resource
   *
   * @param file
   * 
   * @return
   */
  public String getCurrentSystemId(IFile file)
  {
    // A missing property, or a read failure, falls back to getDefaultSystemId.
    String v;

    try {
      v = file.getPersistentProperty(XMLConstants.getQualifiedName(prefix + "system"));
      if (v == null)
        v = getDefaultSystemId();
    } 
    catch (CoreException e) {
      XMLPlugin.log(e);
      v = getDefaultSystemId();
    }
    return v;
  }

  /**
   * Gets the current use setting based on the resource
   *
   * @param file
   * 
   * @return
   */
  public String getCurrentUse(IFile file)
  {
    String s;
    // Only the three USE_ constants are accepted. An unknown stored value or a read failure leaves
    // the default, USE_PREF.
    String use = getDefaultUse();

    try {
      s = file.getPersistentProperty(XMLConstants.getQualifiedName(prefix + "use"));
      if (s != null) {
        if (s.equals(XMLSchemaSettings.USE_PREF) ||
            s.equals(XMLSchemaSettings.USE_NONE) ||
            s.equals(XMLSchemaSettings.USE_THIS)) {
          use = s.intern(); // one of the USE_ constants themselves, as callers compare with ==
        }
      }
    } 
    catch (CoreException e) {
      XMLPlugin.log(e);
    }
    return use;
  }

  /**
   * Sets the current stored properties based on the resource
   *
   * @param file
   * @param props
   */
  public void setCurrentProperties(IFile file, SchemaProps props)
  {
    try {
      // If writing the system id throws, the use setting is not written. Errors are only logged,
      // and a null field removes that property, so later reads fall back to the default.
      file.setPersistentProperty(XMLConstants.getQualifiedName(prefix + "system"),props.fSys);
      file.setPersistentProperty(XMLConstants.getQualifiedName(prefix + "use"),props.fUse);
    } 
    catch (CoreException e) {
      XMLPlugin.log(e);
    }
  }
  
  /**
   * Gets the default properties
   * 
   * @return
   */
  public SchemaProps getDefaultProperties()
  {
    // Needs no file. Gives the same values that the getters fall back to when a file has no
    // properties.
    SchemaProps props = new SchemaProps();
    props.fSys     = getDefaultSystemId();
    props.fUse     = getDefaultUse();
    return props;
  }

  private String getDefaultPrimary()
  {
    return "primary";
  }

  public static final String USE_PREF = "pref";
  public static final String USE_NONE = "none";
  public static final String USE_THIS = "this";

  /**
   *  Gets the default system id
   *
   * @return
   */
  public String getDefaultSystemId()
  {
    return "";
  }

  /**
   *  Gets the default use setting
   *
   * @return
   */
  public String getDefaultUse()
  {
    return USE_PREF;
  }

  public static final String PRIMARY   = "primary";
  public static final String SECONDARY = "secondary";
}
