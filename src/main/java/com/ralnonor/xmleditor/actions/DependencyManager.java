/*
 * Keeps a workspace-wide record of which documents depend on which others, such as an XML file on
 * its DTD or a schema on the files it includes, so that editors can ask for a file's parents and
 * children. Workspace change events and editor calls queue file URIs in an ordered set. A single
 * low-priority background thread drains that queue after a short delay. Each file is parsed by
 * kind and its dependencies are recorded in the shared parent and child maps, together with its
 * modification stamp, XSD include flags and target namespace. All of this state can be saved to
 * and reloaded from an XML state file, and nearly every access goes through the singleton's
 * monitor.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.rnceditor.RNCEditor;
import com.ralnonor.rnceditor.partition.RNCParser;
import com.thaiopensource.xml.out.CharRepertoire;
import com.thaiopensource.xml.out.XmlWriter;
import com.ralnonor.util.Local;
import com.ralnonor.util.Misc;
import com.ralnonor.xml.Util;
import com.ralnonor.xml.io.DefaultDocumentReaderFactory;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.DTDEditor;
import com.ralnonor.xmleditor.RNGEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.XSDEditor;
import com.ralnonor.xmleditor.XSLEditor;
import com.ralnonor.xmleditor.partition.scanner.XMLParser;
import com.ralnonor.xmleditor.preferences.XMLDTDSettings;
import com.ralnonor.xmleditor.preferences.XMLSchemaSettings;
import com.ralnonor.xmleditor.resources.XMLResourceManager;
import com.ralnonor.xmleditor.wizards.WizardUtils;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLTree;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * The singleton is both the workspace listener and the delta visitor: resourceChanged hands each
 * delta back to this object's visit method.
 */
public class DependencyManager implements IResourceChangeListener, IResourceDeltaVisitor {

  // This class is a singleton.

  private DependencyManager() {
    // Runs once, when the static singleton field below is initialised, so exactly one listener is
    // registered.
    ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
  }

  // Queues accessible, non-derived workspace files that need scanning.
  private class ProxyVisitor implements IResourceProxyVisitor {

    /**
     * Projects and accessible, non-derived folders are descended into. Files are queued at the
     * back only when their kind is 0 to 4 or 6, their name does not start with a dot and their recorded
     * stamp differs.
     */
    public boolean visit(IResourceProxy proxy) throws CoreException {
      // Returning true for a project makes the proxy walk descend into its members.
      if (proxy.getType() == IResource.PROJECT) return true;
      if (proxy.getType() == IResource.FOLDER) {
        if (! proxy.isAccessible()) return false;
        if (proxy.isDerived()) return false;
        return true;
      } else if (proxy.getType() == IResource.FILE) {
        if (! proxy.isAccessible()) return false;
        if (proxy.isDerived()) return false;
        String name = proxy.getName();
        if (name.startsWith(".")) return false;
        // Kind 1 is a DTD, 2 RNG, 3 RNC, 4 XSD and 6 XSL (see scanResource); kind 0 goes to the
        // generic XML scan for a DOCTYPE.
        int editorKind = WizardUtils.getEditorKind(name);
        switch (editorKind) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 6:
          // requestResource can return null, and such a proxy is skipped.
          IResource res = proxy.requestResource();
          if (res != null) {
            String uri = getUri(res);
            // The recorded stamp must equal the proxy's stamp exactly: with 42 recorded and 42
            // now, the file is skipped; with 43 now, it is queued again.
            if (! isScanned(uri, proxy.getModificationStamp()))
              addToScanSet(res, false);
          }
          break;
        }
        // Files have no members, so the walk never descends below them.
        return false;
      }
      return false;
    }
  }

  /**
   * Mirrors scanList for quick membership tests; both must always hold the same URIs, because
   * removeFromScanSet tests this set's size but takes its URI from the list.
   */
  private HashSet scanSet = new HashSet();
  /**
   * The scan order: the head is scanned next, so requests placed at the front beat background
   * requests placed at the back.
   */
  private LinkedList scanList = new LinkedList();
  /**
   * Only stored and returned by the accessors here; nothing in this class reads it to decide
   * whether to scan.
   */
  private boolean needScan;
  /**
   * Maps a URI to the Long modification stamp it had when last scanned, used to skip files that
   * have not changed.
   */
  private HashMap scanned = new HashMap();

  /**
   * Shared zero-length result returned by the lookup methods when a URI has no entry.
   */
  private static final String[] EMPTY = new String[0];

  /**
   * Maps a child URI to the list of URIs that depend on it; the reverse of children.
   */
  private HashMap parents = new HashMap();
  /**
   * Maps a parent URI to the list of URIs it depends on; EMPTY_LIST as a value marks a URI that
   * was scanned and found to have none.
   */
  private HashMap children = new HashMap();
  /**
   * Maps a parent URI to the children that were recorded as XSD includes, a subset of its children
   * list.
   */
  private HashMap xsdIncludes = new HashMap();
  /**
   * Maps a URI to the target namespace reported for it by the schema scan.
   */
  private HashMap targetNamespaces = new HashMap();

  // Control scan scheduling.
  private Thread scanThread;
  /**
   * Absolute time in milliseconds before which the scanner thread keeps waiting; it is moved
   * forward only when a new thread is started.
   */
  private long fWaitTime;
  /**
   * Created on first use; maps a URI that failed to scan to the exception text, and such URIs are
   * skipped until the entry goes away.
   */
  private HashMap fDoNotScan;

  /**
   * The RNG, RNC and XSD settings are only checked for a "this" choice before a DTD is looked up
   * for a plain XML file.
   */
  private XMLSchemaSettings fXMLRngSettings =
    new XMLSchemaSettings("com.ralnonor.xmleditor.rng");
  private XMLSchemaSettings fXMLRncSettings =
    new XMLSchemaSettings("com.ralnonor.xmleditor.rnc");
  private XMLSchemaSettings fXMLXsdSettings =
    new XMLSchemaSettings("com.ralnonor.xmleditor.xsd");

  /**
   * Built at class initialisation; the private constructor makes this the only instance.
   */
  private static final DependencyManager manager = new DependencyManager();

  /* Delay before a full scan. */
  private static final long INIT_DELAY = 10000;

  /* Wait a second for changes then scan for dependencies. */
  private static final long SCAN_DELAY = 1000;

  /**
   * Shared empty sentinel: remember stores it in children, and addParent replaces it with a fresh
   * list rather than adding to it.
   */
  private static final LinkedList EMPTY_LIST = new LinkedList();

  public void resourceChanged(IResourceChangeEvent event) {
    // Events without a delta are ignored.
    IResourceDelta delta = event.getDelta();
    try {
      if (delta != null)
        delta.accept(this);
    } catch (CoreException e) {
      XMLPlugin.log(e);
    }
  }

  /**
   * Holds the IFile Class object once it has been looked up by name, so later deltas reuse it.
   */
  static Class iFileClass;

  /**
   * Always returns true, so the delta walk continues into every changed folder and project, and
   * only file deltas are acted on.
   */
  public boolean visit(IResourceDelta delta) throws CoreException {
    IResource resource = delta.getResource();
    if (resource != null) {
      if (resource.getType() == IResource.FILE) {
        Class cls;
        if ((cls = iFileClass) == null) {
          try {
            cls = Class.forName("org.eclipse.core.resources.IFile");
          } catch (ClassNotFoundException x) {
            // A missing IFile class is turned into an Error, which the delta walk does not catch.
            throw new NoClassDefFoundError(x.getMessage());
          }
          iFileClass = cls;
        }
        IFile file = (IFile)resource.getAdapter(cls);
        switch (delta.getKind()) {
        case IResourceDelta.ADDED:
          fileAdded(file);
          break;
        case IResourceDelta.REMOVED:
          fileRemoved(file);
          break;
        case IResourceDelta.CHANGED:
          int flags = delta.getFlags();
          // The flags must equal one of these values exactly: a delta carrying CONTENT together
          // with any other flag, such as MARKERS, fails both tests and is ignored.
          if (flags == IResourceDelta.CONTENT ||
              flags == IResourceDelta.REPLACED) {
            fileChanged(file);
            // Editors that read the file learn of it on their next focus; called outside this
            // manager's lock, as XMLResourceManager calls into this manager under its own.
            XMLResourceManager.getInstance().resourceChanged(getUri(file));
          }

          break;
        }
      }
    }

    return true;
  }

  /**
   * Added files go to the back of the queue, behind files that editors asked for.
   */
  private void fileAdded(IFile file) {
    scan(file, false);
  }

  /**
   * Requests from editors go to the front of the queue so the open file is scanned first.
   */
  public void resourceChanged(IFile file) {
    scan(file, true);
  }

  /**
   * A URI that starts being watched is also queued at the front.
   */
  public void startedWatching(String uri) {
    scan(uri, true);
  }

  /**
   * When a scanner thread is already running, the new URI is simply picked up by its drain loop;
   * the delay only matters when a thread has to be started.
   */
  private synchronized void scan(String uri, boolean front) {
    addToScanSet(uri, front);
    scanLater(SCAN_DELAY);
  }

  private synchronized void scan(IResource res, boolean front) {
    addToScanSet(res, front);
    scanLater(SCAN_DELAY);
  }

  /**
   * For example, at time 5000 a delay of 1000 gives 6000; if fWaitTime is already 7000 from an
   * earlier longer delay it stays at 7000, so the wait is never shortened.
   */
  private synchronized void scanLater(long delay) {
    long newTime = System.currentTimeMillis() + delay;
    if (scanThread == null) {
      if (newTime > fWaitTime)
        fWaitTime = newTime;

      // If the scanning thread is not running start it.
      scanThread = new Thread(new Runnable() {
        public void run() {
          // Waiting and clearing scanThread use the singleton's monitor, the same lock that the
          // synchronized methods take.
          DependencyManager manager = getSingletonManager();
          try {
            synchronized (manager) {
              long now;
              // The loop re-checks the deadline after every wake-up, so a notify wakes the thread
              // early only to make it look at fWaitTime again.
              while (fWaitTime > (now = System.currentTimeMillis())) {
                try {
                  manager.wait(fWaitTime - now);
                } catch (InterruptedException x) {
                  // An interrupt while waiting ends the thread without scanning; the finally block
                  // still clears scanThread.
                  return;
                }
              }
            }
            // Runs outside the monitor so other threads can keep queueing; each queue operation
            // takes the lock on its own.
            scan();
          } catch (Throwable e) {
            XMLPlugin.log(e);
            // Errors are rethrown after logging, while exceptions are only logged.
            if (e instanceof Error)
              throw (Error)e;
          } finally {
            synchronized (manager) {
              // Clearing this under the lock lets the next scanLater call start a fresh thread.
              scanThread = null;
            }
          }
        }
        });
      scanThread.setName("dependency scanner");
      // The thread priority is half of one less than the caller's, never below the minimum: a
      // caller at priority 5 gives (5-1)/2 = 2, and a caller at 1 gives 0, raised to 1.
      scanThread.setPriority(Math.max(
        (Thread.currentThread().getPriority() - 1) / 2, Thread.MIN_PRIORITY));
      scanThread.start();
    } else if (delay == 0) {
      // A zero delay wakes the running scanner thread.
      notify();
    }
  }

  // Scan for dependencies. If scanning throws an exception then the
  // uri will not be scanned again until the saved dependencies are
  // removed or edited to allow the uri to be scanned.
  protected void scan() {
    try {
      String uri;
      // URIs queued while the scan runs are taken by the same loop, which stops only when the
      // queue is empty.
      while ((uri = removeFromScanSet()) != null) {
        // Checked between URIs, so an interrupt from writeDependencies stops the scan after the
        // current file.
        if (Thread.currentThread().isInterrupted()) break;
        try {
          if (! doNotScan(uri)) {
            int editorKind = WizardUtils.getEditorKind(uri);
            // Negative kinds and kinds other than those listed are dequeued and stamped but not
            // parsed.
            if (editorKind >= 0) {
              switch (editorKind) {
              case 0:
                scanXMLResource(uri);
                break;
              case 1:
              case 2:
              case 3:
              case 4:
              case 6:
                scanResource(uri, editorKind);
                break;
              }
            }
          }
        } catch (Throwable e) {
          XMLPlugin.log(e);
          // The stored reason is the exception's toString text, and it is saved with the
          // dependencies.
          setDoNotScan(uri, e.toString());
          if (e instanceof Error)
            throw (Error)e;
        } finally {
          // Record the stamp so the uri is not rescanned until it changes.
          scanned(uri, getModificationStamp(uri));
        }
      }
    } finally {
      scanThread = null;
    }
  }

  /**
   * Workspace files use their workspace stamp. Other file URLs use the file-system time, which
   * File.lastModified gives as 0 for a missing file. Non-file URIs always give 0.
   */
  private long getModificationStamp(String uri) {
    if (uri.startsWith("file:")) {
      IResource res = getFile(uri);
      if (res != null)
        return res.getModificationStamp();
      String path = Misc.fileUrlToPath(uri);
      return new File(path).lastModified();
    }
    return 0;
  }

  private IFile getFile(String uri) {
    return BaseEditor.uriToIFile(uri);
  }

  private synchronized boolean doNotScan(String uri) {
    if (fDoNotScan == null) return false;
    return fDoNotScan.containsKey(uri);
  }

  private synchronized void setDoNotScan(String uri, String why) {
    if (fDoNotScan == null) fDoNotScan = new HashMap();
    fDoNotScan.put(uri, why);
  }

  /**
   * Replaces everything the parent depended on with the single child: a parent that listed a and b
   * lists only c after changeDependency(parent, c), and a and b no longer list the parent.
   */
  private synchronized void changeDependency(String parentUri,
                                             String childUri) {
    forget(parentUri);
    addParent(parentUri, childUri);
    addChild(parentUri, childUri);
  }

  private void scanXMLResource(String uri) {
    // A file whose stamp already matches is not parsed again.
    if (isScanned(uri, getModificationStamp(uri))) return;
    boolean scanned = false;
    ExternalEntity e = new ExternalEntity(null, null, uri,
      DefaultDocumentReaderFactory.getFactory());
    // Forgetting before parsing clears the old dependencies even when reading or parsing then
    // fails.
    forget(uri);
    try {
      char[] buffer = e.getContents();
      XMLParser parser = new XMLParser();
      XMLTree tree = parser.parse(buffer);
      XMLNode dt = tree.getDoctype();
      if (dt != null && (dt.getType() == "com.ralnonor.xmldoctypestart" ||
                         dt.getType() == "com.ralnonor.xmldoctype")) {
        XMLNode last = dt.getLastChild();
        int offset1 = dt.getOffset();
        // When the doctype has children, the text runs to the end of the last child: a doctype at
        // 10 with length 9 whose last child sits at 30 with length 5 gives the text from 10 to 35.
        int offset2 = offset1 + dt.getLength();
        if (last != null) {
          offset2 = last.getOffset() + last.getLength();
        }
        String text = new String(buffer, offset1, offset2 - offset1);
        // Util.parseDoctype fills this three-slot array; a non-null third slot is resolved against
        // the document URI and recorded as its dependency.
        String[] res = new String[3];
        Util.parseDoctype(text, res);
        if (res[2] != null) {
          addDependency(uri, Misc.getAbsUrl(uri, res[2]));
        } else {
          // Without that slot, only workspace files consult their DTD properties and preferences.
          IFile file = getFile(uri);
          if (file != null) {
            String dtd = getPropOrPrefDTD(file, tree);
            if (dtd != null)
              addDependency(uri, dtd);
          }
        }
      }
      scanned = true;
    } catch (IOException x) {
      XMLPlugin.log(x);
    } catch (RuntimeException x) {
      // Runtime exceptions reach scan(), which logs them and puts the URI on the do-not-scan list.
      throw x;
    } finally {
      // Keep the uri listed even when scanning failed.
      remember(uri);
    }
  }

  /**
   * Returns null when any RNG, RNC or XSD setting for the file is "this", and the system id when
   * the DTD setting is "this". Otherwise, if matching is on, it returns the third column of the
   * first row whose first column equals the root element's qualified name; a root named book and a
   * row whose first cell is book gives that row's third cell.
   */
  private String getPropOrPrefDTD(IFile file, XMLTree tree) {
    if (fXMLRngSettings.getCurrentProperties(file).fUse == "this")
      return null;
    if (fXMLRncSettings.getCurrentProperties(file).fUse == "this")
      return null;
    if (fXMLXsdSettings.getCurrentProperties(file).fUse == "this")
      return null;
    XMLDTDSettings.DTDProps props =
      XMLDTDSettings.getCurrentProperties(file);
    if (props.fHow == "this") {
      return props.fSys;
    }
    if (XMLDTDSettings.isMatch()) {
      XMLNode root = tree.getRoot();
      if (root != null) {
        String name = root.getQName();
        ArrayList rows = XMLDTDSettings.getMatchRows();
        for (int i = 0; i < rows.size(); i++) {
          String[] row = (String[])rows.get(i);
          if (name.equals(row[0])) return row[2];
        }
      }
    }
    return null;
  }

  /**
   * getUri can give null for a resource with no location, and that value is passed straight on.
   */
  private synchronized void addToScanSet(IResource resource, boolean front) {
    String uri = getUri(resource);
    addToScanSet(uri, front);
  }

  private synchronized void addToScanSet(String uri, boolean front) {
    // URIs inside or naming jar archives are never queued.
    if (uri.startsWith("jar:") || uri.endsWith(".jar"))
      return;
    if (! scanSet.contains(uri)) {
      scanSet.add(uri);
      if (front) {
        scanList.addFirst(uri);
      } else {
        scanList.addLast(uri);
      }
    } else if (scanList.size() > 0) {
      // A URI already queued moves to the head only on a front request: with [a, b, c], a front
      // request for b gives [b, a, c], and a back request for b leaves the order unchanged.
      if (front && !uri.equals(scanList.getFirst())) {
        scanList.remove(uri);
        scanList.addFirst(uri);
      }
    }
  }

  // Remove uri from the documents to be scanned and return the
  // uri.
  private synchronized String removeFromScanSet() {
    // An empty queue returns null, which ends the scan loop.
    if (scanSet.size() > 0) {
      String uri = (String)scanList.removeFirst();
      scanSet.remove(uri);
      return uri;
    } else {
      return null;
    }
  }

  private synchronized void removeFromScanSet(String uri) {
    scanList.remove(uri);
    scanSet.remove(uri);
  }

  // A resource in the project has been removed so it
  // is no longer a parent or a child.
  private synchronized void fileRemoved(IFile file) {
    // Forgets the removed file as a parent and drops it from the queue; lists in which it appears
    // as a child keep it.
    String uri = getUri(file);
    forget(uri);
    removeFromScanSet(uri);
  }

  private synchronized void fileRemoved(String uri) {
    forget(uri);
    removeFromScanSet(uri);
  }

  /**
   * Falls back to the raw location when the resolved location is null, and gives null when neither
   * exists; the path is turned into a file URL.
   */
  private String getUri(IResource res) {
    IPath path = res.getLocation();
    if (path == null) {
      path = res.getRawLocation();
      if (path == null)
        return null;
    }
    String osPath = path.toOSString();
    return Misc.absPathToUrl(osPath);
  }

  private synchronized void fileChanged(IFile file) {
    // The file's old dependencies are cleared at once, so queries made before the rescan see none;
    // the file itself is queued at the back.
    forget(getUri(file));
    addToScanSet(file, false);
    scanLater(SCAN_DELAY);
  }

  public static DependencyManager getSingletonManager() {
    return manager;
  }

  /**
   * Returns only parents whose children list still contains the URI, skipping stale reverse
   * entries; a URI with no entry gets the shared EMPTY array.
   */
  public synchronized String[] getIncludingParents(String uri) {
    LinkedList parentList = new LinkedList();
    String[] result = EMPTY;
    List parents = (List)this.parents.get(uri);
    if (parents != null) {
      for (Iterator iter = parents.iterator(); iter.hasNext(); ) {
        String parent = (String)iter.next();
        List children = (List)this.children.get(parent);
        if (children != null && children.contains(uri)) {
          parentList.add(parent);
        }
      }
      result = (String[])parentList.toArray(new String[parentList.size()]);
    }
    return result;
  }

  /**
   * Returns a fresh copy of the child list, so callers cannot alter the map; the shared EMPTY
   * array is returned when there is no entry.
   */
  public synchronized String[] getIncludedChildren(String uri) {
    LinkedList childList = new LinkedList();
    String[] result = EMPTY;
    List children = (List)this.children.get(uri);
    if (children != null) {
      for (Iterator iter = children.iterator(); iter.hasNext(); ) {
        String child = (String)iter.next();
        childList.add(child);
      }
      result = (String[])childList.toArray(new String[childList.size()]);
    }
    return result;
  }

  /**
   * Here uri is the parent and dependent is the child; both directions are recorded without
   * duplicates.
   */
  public synchronized void addDependency(String uri, String dependent) {
    addChild(uri, dependent);
    addParent(uri, dependent);
  }

  public synchronized void addDependency(String uri, String dependent,
                                         boolean forXSDInclude) {
    addChild(uri, dependent);
    addParent(uri, dependent);
    // The include list is kept beside the child list, so isXsdInclude and the saved include
    // attribute can tell includes apart.
    if (forXSDInclude) {
      List l = (List)xsdIncludes.get(uri);
      if (l == null) {
        l = new LinkedList();
        xsdIncludes.put(uri, l);
      }
      l.add(dependent);
    }
  }

  /**
   * A later call for the same URI replaces the earlier namespace.
   */
  public synchronized void setTargetNamespace(String uri, String uri2) {
    targetNamespaces.put(uri, uri2);
  }

  public synchronized String getTargetNamespace(String uri) {
    return (String)targetNamespaces.get(uri);
  }

  public synchronized boolean isXsdInclude(String uri, String dependent) {
    List l = (List)xsdIncludes.get(uri);
    if (l != null) {
      return l.contains(dependent);
    }
    return false;
  }

  private synchronized void addChild(String uri, String dependent) {
    List l = (List)children.get(uri);
    if (l == null) {
      children.put(uri, l = new LinkedList());
    }
    if (!l.contains(dependent))
      l.add(dependent);
  }

  private synchronized void addParent(String uri, String dependent) {
    List l = (List)parents.get(dependent);
    // A list that is missing or is the shared sentinel is replaced by a new list before adding.
    if (l == null || l == EMPTY_LIST) {
      parents.put(dependent, l = new LinkedList());
    }
    if (! l.contains(uri)) {
      l.add(uri);
    }
  }

  /**
   * Removes the URI only in its role as a parent: with children {p: [a]} and parents {a: [p, q]},
   * forget(p) leaves parents {a: [q]}. A parents list that becomes empty is removed.
   */
  public synchronized void forget(String uri) {
    xsdIncludes.remove(uri);
    targetNamespaces.remove(uri);
    List l = (List)children.get(uri);
    children.remove(uri);
    if (l != null) {
      for (Iterator iter = l.iterator(); iter.hasNext(); ) {
        String dependent = (String)iter.next();
        List l2 = (List)parents.get(dependent);
        if (l2 != null) {
          l2.remove(uri);
          if (l2.size() == 0) {
            parents.remove(dependent);
          }
        }
      }
    }
  }

  /**
   * Marks a URI as known even when it has no children, so it is written out and included in a full
   * scan.
   */
  public synchronized void remember(String uri) {
    List l = (List)children.get(uri);
    if (l == null) {
      children.put(uri, EMPTY_LIST);
    }
  }

  public synchronized void scanned(String uri, long modified) {
    scanned.put(uri, new Long(modified));
  }

  /**
   * Any stamp other than the recorded one, higher or lower, counts as not scanned.
   */
  public synchronized boolean isScanned(String uri, long modified) {
    Long timestamp = (Long)scanned.get(uri);
    if (timestamp != null && timestamp.longValue() == modified)
      return true;
    return false;
  }

  public void setNeedScan(boolean needScan) {
    this.needScan = needScan;
  }

  public boolean getNeedScan() {
    return needScan;
  }

  /**
   * Queues every known parent and child URI that is not already queued at the back, then scans
   * after the long initial delay.
   */
  private synchronized void fullScan() {
    for (Iterator iter = children.keySet().iterator(); iter.hasNext(); ) {
      String uri = (String)iter.next();
      if (!scanSet.contains(uri)) {
        scanSet.add(uri);
        scanList.add(uri);
      }
    }
    for (Iterator iter = parents.keySet().iterator(); iter.hasNext(); ) {
      String uri = (String)iter.next();
      if (!scanSet.contains(uri)) {
        scanSet.add(uri);
        scanList.add(uri);
      }
    }
    scanLater(INIT_DELAY);
  }

  /**
   * Returns false when the stamp is already recorded or the file is not found, with nothing
   * logged; other IOExceptions are logged and still count as scanned. Kind 3 is parsed with
   * RNCParser; kinds 1, 2, 4 and 6 go to the DTD, RNG, XSD and XSL editors with the stamp taken
   * before reading.
   */
  protected boolean scanResource(String uri, int editorKind) {
    // The stamp is taken before reading and handed to the editors, so it is the stamp of the file
    // before it was read.
    long modified = getModificationStamp(uri);
    if (isScanned(uri, modified)) return false;
    ExternalEntity e = null;
    e = new ExternalEntity(null, null, uri,
      DefaultDocumentReaderFactory.getFactory());
    boolean scanned = false;
    try {
      try {
        char[] buffer = e.getContents();
        // RNC files are read with their own parser; every other kind goes through the XML parser.
        if (editorKind == 3) {
          RNCParser parser = new RNCParser();
          RNCEditor.setDependencies(this, uri, parser.parse(buffer), modified);
          scanned = true;
        } else {
          XMLParser parser = new XMLParser();
          XMLTree tree = parser.parse(buffer);
          switch (editorKind) {
          case 1:
            DTDEditor.setDependencies(this, uri, tree, modified);
            scanned = true;
            break;
          case 2:
            RNGEditor.setDependencies(this, uri, tree, modified);
            scanned = true;
            break;
          case 4:
            XSDEditor.setDependencies(this, uri, tree, modified);
            scanned = true;
            break;
          case 6:
            XSLEditor.setDependencies(this, uri, tree, modified);
            scanned = true;
            break;
          default:
            // Kinds without an editor count as scanned without recording anything.
            scanned = true;
            break;
          }
        }
      } catch (FileNotFoundException x) {
      } catch (IOException x) {
        XMLPlugin.log(x);
        scanned = true;
      }
    } catch (java.lang.Error x) {
      throw x;
    }
    return scanned;
  }

  /**
   * Synchronized, so the maps do not change while they are written. The writer is closed only
   * when the whole document was written; after an IOException it is left open.
   */
  public synchronized void writeDependencies(Writer writer) {
    // Set only after the closing element is written, so the finally block closes the writer only
    // on success.
    boolean close = false;
    try {
      CharRepertoire rep = CharRepertoire.getInstance("UTF-8");
      XmlWriter xmlWriter = new XmlWriter(writer, rep);
      xmlWriter.writeXmlDecl("UTF-8");
      xmlWriter.startElement("dependencies");
      xmlWriter.startElement("parents");
      // Only children-map keys become parent elements; the parents map is rebuilt from their child
      // elements when reading.
      for (Iterator iter = children.entrySet().iterator();
           iter.hasNext(); ) {
        Map.Entry entry = (Map.Entry)iter.next();
        String uri = (String)entry.getKey();
        List uris = (List)entry.getValue();
        xmlWriter.startElement("parent");
          xmlWriter.attribute("url", uri);
          // Stamps are written only for URIs with a children entry, and only when one is recorded.
          Long mod = (Long)scanned.get(uri);
          if (mod != null)
            xmlWriter.attribute("mod", mod.toString());
          String namespace = (String)targetNamespaces.get(uri);
          if (namespace != null)
            xmlWriter.attribute("targetNamespace", namespace);
          List xsdInclList = (List)xsdIncludes.get(uri);
          for (Iterator i = uris.iterator(); i.hasNext(); ) {
            String c = (String)i.next();
            xmlWriter.startElement("child");
              xmlWriter.attribute("url", c);
              if (xsdInclList != null && xsdInclList.contains(c))
                xmlWriter.attribute("include", "true");
            xmlWriter.endElement();
          }
        xmlWriter.endElement();
      }
      xmlWriter.endElement();
      // Do-not-scan entries follow the parents element as siblings, each with its URI and reason.
      if (fDoNotScan != null) {
        for (Iterator iter = fDoNotScan.keySet().iterator(); iter.hasNext(); ) {
          String key = (String)iter.next();
          String why = (String)fDoNotScan.get(key);
          xmlWriter.startElement("doNotScan");
            xmlWriter.attribute("url", key);
            xmlWriter.attribute("reason", why);
          xmlWriter.endElement();
        }
      }
      xmlWriter.endElement();
      close = true;
    } catch (IOException x) {
      XMLPlugin.log(x);
    } finally {
      if (close) {
        try {
          writer.close();
        } catch (IOException x) {
          XMLPlugin.log(x);
        }
      }
    }
  }

  /**
   * Logs a missing item when found is null, or otherwise the unexpected name that was found.
   */
  private void expectError(String expect, String found) {
    if (found == null) {
      XMLPlugin.log(Local.format(
        "Dependency manager missing {0}", expect));
    } else {
      XMLPlugin.log(Local.format(
        "Dependency manager expecting {0} found {1}",expect,found));
    }
  }

  public void readDependencies(Reader reader) {
    // The maps are replaced before parsing, so a read that stops early leaves empty or partial
    // maps. fDoNotScan is not reset, so saved entries are merged into it.
    children = new HashMap();
    parents = new HashMap();
    scanned = new HashMap();
    xsdIncludes = new HashMap();
    targetNamespaces = new HashMap();
    try {
      char[] buff = Misc.readContents(reader);
      XMLParser parser = new XMLParser();
      XMLTree tree = parser.parse(buff);
      XMLNode root = tree.getRoot();
      // A missing root, or a root with another name, leaves everything empty.
      if (root == null || !root.getQName().equals("dependencies"))
        return;
      XMLNode parentsNode = root.getFirstElementChild();
      String qname = null;
      if (parentsNode != null && (qname = parentsNode.getQName()).equals("parents")) {
        for (XMLNode node = parentsNode.getFirstElementChild();
             node != null; node = node.getNextElementSibling()) {
          String qname2 = null;
          if ((qname2 = node.getQName()).equals("parent")){
            List attributeList = node.getAttributeList();
            String parent = null;
            String targetNs = null;
            long modified = 0;
            for (Iterator iter = attributeList.iterator(); iter.hasNext(); ) {
              String name = (String)iter.next();
              // The attribute list alternates name and value, so each pass takes two items: [url,
              // u, mod, 5] gives url=u, then mod=5.
              String value = (String)iter.next();
              if ("url".equals(name)) {
                parent = value;
              } else if ("mod".equals(name)) {
                try {
                  modified = Long.parseLong(value);
                } catch (NumberFormatException x) {
                }
              } else if ("targetNamespace".equals(name)) {
                targetNs = value;
              }
            }
            if (parent == null) {
              expectError("parent url", null);
            } else {
              // A mod attribute of 0, or one that cannot be parsed, records no stamp, so the file
              // is scanned again.
              if (modified != 0)
                scanned.put(parent, new Long(modified));
              if (targetNs != null)
                targetNamespaces.put(parent, targetNs);
              for (XMLNode e = node.getFirstElementChild();
                   e != null;
                   e = e.getNextElementSibling()) {
                  String qname3 = null;
                  if ((qname3 = e.getQName()).equals("child")){
                  String child = null;
                  boolean include = false;
                  attributeList = e.getAttributeList();
                  for (Iterator iter = attributeList.iterator(); iter.hasNext(); ) {
                    String name = (String)iter.next();
                    String value = (String)iter.next();
                    if ("url".equals(name)) {
                      child = value;
                    } else if ("include".equals(name) && "true".equals(value)) {
                      include = true;
                    }
                  }
                  if (child == null) {
                    expectError("child url", null);
                  } else {
                    // addDependency rebuilds both directions and the include flag from each saved
                    // child.
                    addDependency(parent, child, include);
                  }
                } else if (qname3 != null) {
                  expectError("child", qname3);
                }
              }
            }
          } else if (qname2 != null) {
            expectError("parent", qname2);
          }
        }
      } else if (qname != null) {
        expectError("parents", qname);
      }
      // Every element after parents must be doNotScan; the first other name is logged and stops
      // reading the rest. An entry is kept only when it has both url and reason.
      for (XMLNode e = parentsNode == null ? null : parentsNode.getNextElementSibling();
        e != null; e = e.getNextElementSibling()) {
        qname = e.getQName();
        if (!"doNotScan".equals(qname)) {
          expectError("doNotScan", qname);
          return;
        }
        String uri = e.getAttributeValue("url");
        String why = e.getAttributeValue("reason");
        if (uri != null && why != null) {
          setDoNotScan(uri, why);
        }
      }
    } catch (IOException x) {
      XMLPlugin.log(x);
    }
  }

  public void readDependencies() {
    // Reading is skipped when the plugin gives no reader for the state file.
    Reader reader =
      XMLPlugin.getDefault().getStateFileReader("schema_dependencies.xml", "UTF-8");
    if (reader != null) {
      readDependencies(reader);
    }
  }

  public void writeDependencies() {
    Writer writer = null;
    synchronized (this) {
      // Asks a running scanner to stop: it returns at once if it is still waiting, or else after
      // the file it is scanning.
      if (scanThread != null)
        scanThread.interrupt();
    }
    writer = XMLPlugin.getDefault().getStateFileWriter("schema_dependencies.xml", "UTF-8");
    if (writer != null) {
      writeDependencies(writer);
    }
  }
}
