package com.ralnonor.xmleditor.resources;

/**
 * This interface is used for objects interested in the changes to
 * specific resources.
 */

public interface ResourceWatcher {
  /**
   * Called by resource manager to indicate a resource has changed.
   */
  
  public void resourceChanged(String resourceName);
  /**
   * Called by resource manager to indicate that the notified watcher
   * is now interested in this resource.
   */
  
  public void startedWatching(String resourceName);
}
