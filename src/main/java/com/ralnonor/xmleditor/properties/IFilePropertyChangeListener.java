package com.ralnonor.xmleditor.properties;

import org.eclipse.core.resources.IFile;

/**
 * Interface that observers who want to be notified of changes to URIs should implement when
 * managed by <code>PropertyChangeManager</code>.
 */

public interface IFilePropertyChangeListener {
  /**
   * Invoked by <code>PropertyChangeManager</code> to indicate that
   * the specified URI's properties have changed.
   *
   * @param f The file that was marked dirty.
   */

  public void propertiesChanged(IFile f);
  
  /**
   * Invoked to determine which URI this object is interested in. Should return null
   * to indicate all URIs are of interest.
   */
  
  public IFile getFile();
}
