/*
 * Static helpers for the XML editor's wizards. They save and restore wizard values in the plugin's
 * dialog settings, and they resolve a file reference against a workspace folder, the file system
 * or a URL. They also turn workspace paths into OS paths, make a chosen file path relative to a
 * container, and pick an editor id for a file name. getDialogSettings and putDialogSettings read
 * the same four-element descriptor array, so values go back and forth between a Map and the
 * settings. BrowseButtonListener opens a file dialog and writes the result into a Text field
 * through findRelativeFilePath.
 */
package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Misc;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.XMLConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;

public class WizardUtils {
	/*
	 * Retrieves String and Boolean values from the dialog settings. If no value
	 * is stored, the default dflt[i+3] is used instead.
	 * dflt is in groups of four: key for dialog setting, key to use in
	 * destination Map, value type (Class), default (Object).
	 */
	static Class stringClass;
	/**
	 * Filled lazily by both settings loops, like stringClass above; any group whose type is
	 * neither String nor Boolean is skipped without a write.
	 */
	static Class booleanClass;
	public static void getDialogSettings(Map dest, Object [] dflt)
	{
		Class cls1, cls2;
		IDialogSettings s = XMLPlugin.getDefault().getDialogSettings();
		// The array length should be a multiple of four; a trailing partial group can throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < dflt.length; i += 4){
			String key = (String) dflt[i];
			String key2 = (String) dflt[i + 1];
			Class cls = (Class) dflt[i + 2];
			Object val = null;
			cls1 = stringClass;
			if (cls1 == null) {
				try {
					stringClass = cls1 = Class.forName("java.lang.String");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}
			// Types are compared by identity, so the descriptor must hold String.class itself. For
			// example, {"enc", "encoding", String.class, "UTF-8"} with nothing stored puts "UTF-8"
			// into dest under "encoding".
			if (cls == cls1){
				// val is a String
				val = s.get(key);
				if (val != null)
					dest.put(key2, val);
				else
					dest.put(key2, dflt[i + 3]);
			}
			else {
				cls2 = booleanClass;
				if (cls2 == null) {
					try {
						booleanClass = cls2 = Class.forName("java.lang.Boolean");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
				}
				if (cls == cls2){
					// val is a Boolean
					if ((val = s.get(key)) != null)
						dest.put(key2, s.getBoolean(key) ? Boolean.TRUE : Boolean.FALSE);
					else
						dest.put(key2, dflt[i + 3]);
				}
			}
		}
	}
	/**
	 * Does the reverse of getDialogSettings: it reads src under dflt[i+1] and stores under
	 * dflt[i]. A null map value stores the default instead.
	 */
	public static void putDialogSettings(Map src, Object [] dflt)
	{
		Class cls1, cls2;
		IDialogSettings s = XMLPlugin.getDefault().getDialogSettings();
		for (int i = 0; i < dflt.length; i += 4){
			String key = (String) dflt[i];
			String key2 = (String) dflt[i + 1];
			Class cls = (Class) dflt[i + 2];
			cls1 = stringClass;
			if (cls1 == null) {
				try {
					stringClass = cls1 = Class.forName("java.lang.String");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}
			if (cls == cls1){
				// val is a String
				String val = (String) src.get(key2);
				if (val != null)
					s.put(key, val);
				else
					s.put(key, (String) dflt[i + 3]);
			}
			else {
				cls2 = booleanClass;
				if (cls2 == null) {
					try {
						booleanClass = cls2 = Class.forName("java.lang.Boolean");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
				}
				if (cls == cls2){
					// val is a Boolean
					Boolean val = (Boolean) src.get(key2);
					if (val != null)
						s.put(key, val.booleanValue());
					else
						s.put(key, ((Boolean) dflt[i + 3]).booleanValue());
				}
			}
		}
		// Called only once, after every group has been written.
		XMLPlugin.getDefault().dialogClosed();
	}
	public static String getDialogSetting(String key)
	{
		return XMLPlugin.getDefault().getDialogSettings().get(key);
	}
	public static boolean getBooleanDialogSetting(String key)
	{
		IDialogSettings s = XMLPlugin.getDefault().getDialogSettings();
		return s.getBoolean(key);
	}
	/**
	 * Yields 0 when the key is missing or the stored text is not an integer, because getInt's
	 * NumberFormatException is swallowed.
	 */
	public static int getIntDialogSetting(String key)
	{
		IDialogSettings s = XMLPlugin.getDefault().getDialogSettings();
		int val = 0;
		try {
			val = s.getInt(key);
		} catch (NumberFormatException e) {	
		}
		return val;
	}
	public static void putDialogSetting(String key, String val)
	{
		IDialogSettings s = XMLPlugin.getDefault().getDialogSettings();
		s.put(key, val);
	}
	public static void putDialogSetting(String key, boolean val)
	{
		IDialogSettings s = XMLPlugin.getDefault().getDialogSettings();
		s.put(key, val);
	}
	public static void putDialogSetting(String key, int val)
	{
		IDialogSettings s = XMLPlugin.getDefault().getDialogSettings();
		s.put(key, val);
	}
	/**
	 * Sorts fileRef by its scheme. A "file:" URL becomes a path, http and ftp are counted as
	 * existing without a check, and on Windows a one-letter scheme is a drive letter such as "C:".
	 * Anything not on the file system is resolved against the workspace folder. When absFolder is
	 * null or not found, the result is true.
	 */
	public static boolean isExistingFile(IPath absFolder, String fileRef)
	{
		boolean isFsys = false;
		int go = fileRef.indexOf(':');
		// go must be greater than zero, so a leading colon is not taken as a scheme.
		if (go > 0) {
			String scheme = fileRef.substring(0, go);
			if (scheme.equals("file")) {
				fileRef = Misc.fileUrlToPath(fileRef);
				isFsys = true;
			}
			else if (scheme.equals("http") || scheme.equals("ftp")) {
				return true;
			}
			else if (File.separatorChar == '\\' && go == 1)
				isFsys = true;
		}
		// fileRef must not be empty, since charAt(0) is read here.
		if (File.separatorChar == '/' && fileRef.charAt(0) == '/')
			isFsys = true;
		if (isFsys) {
			File fptr = new File(fileRef);
			return fptr.exists();
		}
		if (absFolder != null){
			IResource r = ResourcesPlugin.getWorkspace().getRoot().findMember(absFolder);
			if (r != null) {
				// The folder's location becomes a file URL ending in "/". That way getAbsUrl
				// resolves "dtd/a.dtd" inside the folder rather than replacing its last segment.
				// Separators are turned into "/" so Windows relative refs resolve as URL paths.
				String sfile = Misc.absPathToUrl(r.getLocation().toOSString());
				if (!sfile.endsWith("/"))
					sfile = sfile + "/";
				sfile = Misc.fileUrlToPath(Misc.getAbsUrl(sfile, fileRef.replace(File.separatorChar, '/')));
				File fptr = new File(sfile);
				return fptr.exists();
			}
		}
		return true;
	}
	/**
	 * Uses the same sorting as isExistingFile but opens the file. Every failure, and an
	 * unresolvable folder, returns null instead of throwing. The caller owns any returned stream
	 * and must close it.
	 */
	public static InputStream getInputStream(IPath absFolder, String fileRef)
	{
		boolean isFsys = false;
		int go = fileRef.indexOf(':');
		if (go > 0) {
			String scheme = fileRef.substring(0, go);
			if (scheme.equals("file")) {
				fileRef = Misc.fileUrlToPath(fileRef);
				isFsys = true;
			}
			else if (scheme.equals("http") || scheme.equals("ftp")) {
				try {
					return (new URL(fileRef)).openStream();
				} catch (MalformedURLException e1) {
					return null;
				} catch (IOException e) {
					return null;
				}
			}
			else if (File.separatorChar == '\\' && go == 1)
				isFsys = true;
		}
		if (File.separatorChar == '/' && fileRef.charAt(0) == '/')
			isFsys = true;
		if (isFsys) {
			File fptr = new File(fileRef);
			try {
				return fptr == null ? null : new BufferedInputStream(new FileInputStream(fptr));
			} catch (FileNotFoundException e) {
				return null;
			}
		}
		if (absFolder != null){
			IResource r = ResourcesPlugin.getWorkspace().getRoot().findMember(absFolder);
			if (r != null) {
				String sfile = Misc.absPathToUrl(r.getLocation().toOSString());
				if (!sfile.endsWith("/"))
					sfile = sfile + "/";
				sfile = Misc.fileUrlToPath(Misc.getAbsUrl(sfile, fileRef.replace(File.separatorChar, '/')));
				File fptr = new File(sfile);
				try {
					return fptr == null ? null : new BufferedInputStream(new FileInputStream(fptr));
				} catch (FileNotFoundException e) {
					return null;
				}
			}
		}
		// Unlike isExistingFile, which answers true here, a null or missing folder gives no
		// stream.
		return null;
	}
	public static String ipathToFilePath(IPath ipath)
	{
		return XMLPlugin.getWorkspace().getRoot().getFile(ipath).getLocation().toOSString();
	}
	public static String ipathToFolderPath(IPath ipath)
	{
		return ipathToFolder(ipath).getLocation().toOSString();
	}
	/**
	 * makeAbsolute roots a path like "proj/xml" at the workspace. A single segment names a
	 * project, because a workspace folder path needs a project plus at least one more segment.
	 */
	public static IResource ipathToFolder(IPath ipath)
	{
		IResource res;
		ipath = ipath.makeAbsolute();
		if (ipath.segmentCount() == 1)
			res = XMLPlugin.getWorkspace().getRoot().getProject(ipath.lastSegment());
		else
			res = XMLPlugin.getWorkspace().getRoot().getFolder(ipath);
		return res;
	}
	/*
	 * Makes path relative to containerPath when both lie in the workspace or in
	 * the same project and share their first path element; otherwise path is
	 * left as is. With isUri, the result uses forward slashes and an unchanged
	 * path gets a "file:///" prefix; encodeResult escapes the result.
	 */
	public static String findRelativeFilePath(String path, String containerPath, boolean isUri, boolean encodeResult)
	{
		String result = path;
		if (containerPath != null) {
			IWorkspaceRoot root = XMLPlugin.getWorkspace().getRoot();
			IPath location = root.getLocation();
			boolean doit = false;
			// The trailing separator keeps a sibling directory that shares the prefix, such as a
			// "ws2" next to "ws", from counting as inside the workspace.
			String wb = location.toOSString() + File.separatorChar;
			if (path.startsWith(wb) && containerPath.startsWith(wb))
				doit = true;
			else {
				// If either path is outside the root location, both must map to workspace files of
				// the same project.
				IFile targetFile = root.getFileForLocation(new Path(path));
				IFile containerFile = root.getFileForLocation(new Path(containerPath));
				if (targetFile != null && containerFile != null) {
					IProject targetProject = targetFile.getProject();
					IProject containerProject = containerFile.getProject();
					if (targetProject != null && containerProject != null) {
						if (targetProject.equals(containerProject))
							doit = true;
					}
				}
			}
			if (doit) {
				char sep = File.separatorChar;
				String sSep = File.separator;
				// windows paths compare case-insensitively
				String element1 = getFirst(containerPath);
				String elemento = getFirst(path);
				// A null first element means the container path has no separator after its first
				// element, so no relative form is tried. The shared first element keeps the result
				// from climbing to the root.
				if (element1 != null && (sep == '\\' ? element1.equalsIgnoreCase(elemento) : element1.equals(elemento))) {
					int ix = containerPath.length();
					int count = 0;
					// Walks back through the container's separators, and count is the number of
					// levels climbed. Container "/a/b/c/x.xml" with path "/a/b/d/y.xml" tries
					// "/a/b/c/" (count 0), then matches "/a/b/" with count 1, giving "../d/y.xml".
					// A container that ends in a separator matches itself first with no "..". The
					// walk stops at index 0, so a lone root is never a prefix.
					while (ix > 0 && (ix = containerPath.lastIndexOf(sep, ix-1)) > 0) {
						String pref = containerPath.substring(0, ix + 1);
						if (path.startsWith(pref)) {
							StringBuffer sb = new StringBuffer();
							for (int i = count; --i >= 0;)
								sb.append("..").append(sep);
							sb.append(path.substring(pref.length()));
							result = sb.toString();
							break;
						}
						count++;
					}
				}
			}
		}
		if (isUri) {
			boolean same = result.equals(path);
			result = result.replace(File.separatorChar, '/');
			if (same) {
				while (result.startsWith("/"))
					result = result.substring(1);
				result = "file:///" + result;
			}
			if (encodeResult)
				result = Misc.escapeUri(result);
		}
		return result;
	}
	/**
	 * Returns the first path element, skipping one leading "/": "/ws/p/f" gives "ws" and "C:\ws\f"
	 * gives "C:". It returns null for "/ws" (no later separator) and for a path that starts with
	 * the separator when nothing is skipped.
	 */
	private static String getFirst(String path)
	{
		int go = 0;
		int len = path.length();
		if (len > 0 && path.charAt(0) == '/')
			go = 1;
		int ix = path.indexOf(File.separatorChar, go);
		if (ix <= 0)
			return null;
		return path.substring(go, ix);
	}
	private static String [] splitFileDevice(String path)
	{
		String [] array = new String [2];
		int go = "file:".length();
		int len = path.length();
		while (go < len && path.charAt(go) == '/')
			go++;
		int go2 = go;
		go = path.indexOf('/', go);
		array[0] = path.substring(go2, go);
		array[1] = path.substring(go2);
		return array;
	}
	/**
	 * Returns -1 when getEditorId finds no id.
	 */
	public static int getEditorKind(String fileName)
	{
		String id = getEditorId(fileName);
		if (id != null)
			return XMLConstants.idToKind(id);
		return -1;
	}
	/**
	 * Looks editors up by bare file name. Its order is the default editor if idToKind knows it,
	 * then the first registered editor that idToKind knows, then the default editor's id of any
	 * kind, and otherwise null.
	 */
	public static String getEditorId(String fileName)
	{
		IEditorRegistry reg = XMLPlugin.getDefault().getWorkbench().getEditorRegistry();
		IEditorDescriptor [] edesc;
		IEditorDescriptor edesc2;
		String name = Misc.getName(fileName);
		String id = null;
		String altId;
		String defEdId = null;
		int i;
		if ((edesc2 = reg.getDefaultEditor(name)) != null){
			altId = edesc2.getId();
			if (XMLConstants.idToKind(altId) >= 0)
				id = altId;
			defEdId = altId;
		}
		if (id == null) {
			edesc = reg.getEditors(name);
			for (i = 0; i < edesc.length; i++) {
				if (XMLConstants.idToKind(edesc[i].getId()) >= 0) {
					id = edesc[i].getId();
					break;
				}
			}
		}
		if (id == null)
			id = defEdId;
		return id;
	}

	public static interface BrowseTextListener
	{
		void browseFileModified(Text textField);
	}

	/**
	 * Handler for a Browse button that fills the given Text with the chosen file, written relative
	 * to the container and optionally as an escaped URI.
	 */
	public static class BrowseButtonListener implements SelectionListener
	{
		private BrowseTextListener listener;
		private boolean urlResult;
		/**
		 * An OS path ending in a separator, so findRelativeFilePath treats it as a folder. While
		 * it is null, chosen paths are left as is.
		 */
		private String absContainer;
		private Shell shell;
		private Text text;
		private boolean escapeUrl;

		public BrowseButtonListener(Text text, Shell shell, IPath container, boolean urlResult, boolean escapeUrl)
		{
			this.text = text;
			this.shell = shell;
			setContainer(container);
			this.urlResult = urlResult;
			this.escapeUrl = escapeUrl;
		}

		/**
		 * Leaves absContainer null and escapeUrl false until a setContainer call.
		 */
		public BrowseButtonListener(Text text, Shell shell, boolean urlResult)
		{
			this.text = text;
			this.shell = shell;
			this.urlResult = urlResult;
		}

		public void setContainer(IPath container)
		{
			IResource r = WizardUtils.ipathToFolder(container);
			if (r != null)
				absContainer = r.getLocation().toOSString() + File.separatorChar;
		}
		public void setContainer(String absContainer)
		{
			this.absContainer = absContainer;
		}

		public void widgetSelected(SelectionEvent evt)
		{
			// A disposed shell cannot parent a dialog.
			if (shell.isDisposed())
				return;
			FileDialog dlg = new FileDialog(shell);
			// A null result means the dialog was cancelled, and the field is left unchanged.
			String fileName = dlg.open();
			if (fileName != null) {
				convertPath(fileName);
			}
		}
		public void widgetDefaultSelected(SelectionEvent evt)
		{
		}

		private void convertPath(String path)
		{
			text.setText(findRelativeFilePath(path, absContainer, urlResult, escapeUrl));
		}
	}
}
