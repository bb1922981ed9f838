package com.ralnonor.xmleditor.resources;

/**
 * Mechanism for making registrations with 
 * <code>XMLResourceManager</code>
 */

public class ResourceWatcherCallback {
  private ResourceWatcher watcher;
  private boolean cancel;
  
  /**
   * Creates a new watcher object for listening to changes in resources.
   * 
   * @param watcher A listener that will be notified when an watched
   * resource changes.
   */
  
  public ResourceWatcherCallback(ResourceWatcher watcher) {
    this.watcher = watcher;
  }

  /**
   * Notifies the resource manager that the listener associated with
   * this callback wants to be notified when the resource is updated.
   * 
   * @param resourceName The name of the resource to watch.
   */
  
  public void watchResource(String resourceName) {
    // After cancel, further watch requests are ignored; watches registered earlier remain in the
    // manager.
    if (!cancel)
      XMLResourceManager.getInstance().watchResource(resourceName, watcher);
  }
  
  /**
   * Cancels all future notifications.
   */
  
  public void cancel() {
    this.cancel = true;
  }
}
