package com.ralnonor.xmleditor.resources;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * An abstract manager that allows objects to request notification when
 * a resource changes.
 */

public class XMLResourceManager {
  /**
   * Returns the singleton instance of this class.
   */
  
  public static XMLResourceManager getInstance() {
    return instance;
  }
  
  /**
   * Notifies all listeners that a resource has been updated.
   *
   * @param resourceName the resource that has changed.
   */
  
  public synchronized void resourceChanged(String resourceName) {
    // Watchers are called while this manager's lock is held, so a watcher that blocks delays every
    // other registration.
    LinkedList l = (LinkedList)(map.get(resourceName));
    if (l!=null) {
      Iterator it = l.iterator();
      while (it.hasNext()) {
        ((ResourceWatcher)(it.next())).resourceChanged(resourceName);
      }
    }
  }
  
  /**
   * Allows an object to watch a resource.
   *
   * @param resourceName The name of the resource to watch.
   * @param watcher The object to be notified when the resource changes.
   */

  public synchronized void watchResource(String resourceName, ResourceWatcher watcher) {
    LinkedList l = (LinkedList)(map.get(resourceName));
    boolean newWatcher = false;
    
    if (l==null) {
      l = new LinkedList();
      map.put(resourceName, l);
      newWatcher = true;
    }
    else {
      // A watcher is added at most once per resource name.
      newWatcher = !(l.contains(watcher));
    }
    if (newWatcher)
      l.add(watcher);
    
    // startedWatching is called only on the first registration of this watcher for this resource.
    if (newWatcher)
      watcher.startedWatching(resourceName);
  }
  
  /**
   * Removes all watches associated with the object.
   */
  
  public synchronized void stopWatchingResources(ResourceWatcher watcher) {
    Iterator it = map.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry e = (Map.Entry)(it.next());
      LinkedList l = (LinkedList)(e.getValue());
      l.remove(watcher);
      // Lists left empty are dropped, so the map holds only resources with at least one watcher.
      if (l.size()==0)
        it.remove();
    }
  }
  
  private XMLResourceManager() {
  }
  
  private HashMap map = new HashMap();
  private static final XMLResourceManager instance = new XMLResourceManager();
}
