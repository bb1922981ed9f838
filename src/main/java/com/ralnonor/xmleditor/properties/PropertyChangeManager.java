package com.ralnonor.xmleditor.properties;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;

/**
* Singleton class managing notifications of property changes.
*/

public class PropertyChangeManager {
  private PropertyChangeManager() {
  }
  
  /**
  * Retrieves a manager.
  */
  
  public static PropertyChangeManager getSingletonManager() {
    return manager;
  }

  /**
  * Adds a listener.
  *
  * @param l A listener implementation.
  * @param key A key to use to later remove this listener.
  */
  
  public void addPropertyChangeListener(IFilePropertyChangeListener l, Object key) {
    // Only one listener is kept per key; adding again with the same key replaces the earlier
    // listener.
    listeners.put(key, l);
  }
 
  /**
  * Removes all listeners associated with the specified key.
  */
  
  public void removePropertyChangeListeners(Object key) {
    listeners.remove(key);
  }
 
  /**
  * Marks an URI as dirty, notifying all objects interested in it.
  *
  * @param f The file that has been marked dirty.
  */
  
  public void notify(IFile f) {
    Iterator it = listeners.values().iterator();
    while (it.hasNext()) {
      IFilePropertyChangeListener l;
      l = (IFilePropertyChangeListener)(it.next());
      IFile listenerFile = l.getFile();
      // A listener whose getFile returns null receives every file; the argument f must not be
      // null.
      if (listenerFile==null || f.equals(listenerFile)) {
        l.propertiesChanged(f);
      }
    }
  }
  
  private HashMap listeners = new HashMap();
  private static final PropertyChangeManager manager = new PropertyChangeManager();
}
