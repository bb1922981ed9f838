/*
 * Runs an XSLT transform for an XML editor and delivers each result either to a file or to a new
 * editor. run asks a TransformDialog for arguments, and doTransform picks the JAXP shell or the
 * built-in shell to produce the outputs. doTransform then needs a parsed tree of the input, which
 * it uses to guess the output extension from xsl:output. A result with an output file is written
 * through the workspace when the location maps to a workspace file, and through java.io otherwise.
 * A result without an output file is wrapped in a Storage and opened in an editor chosen by its
 * extension.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.util.Local;
import com.ralnonor.util.Misc;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xml.io.Encoding;
import com.ralnonor.xml.io.IDocumentReaderFactory;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.partition.scanner.XMLParser;
import com.ralnonor.xmleditor.resources.PluginFactoryExtension;
import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.validate.BuiltinTransformerShell;
import com.ralnonor.xmleditor.validate.ITransformResult;
import com.ralnonor.xmleditor.validate.TransformArguments;
import com.ralnonor.xmleditor.validate.TransformerShell;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLTree;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.WorkbenchPlugin;

public class TransformAction extends Action
{
	/**
	 * Editor whose file, shell and transform URI seed the dialog; fixed at construction.
	 */
	private XMLEditor fEditor;
	
	/**
	 * Loading this class first confirms the JAXP API is on the class path before the JAXP shell is
	 * loaded reflectively by name.
	 */
	private static final String JAXP_TRANSFORMER_FACTORY =
		"javax.xml.transform.TransformerFactory";
	private static final String JAXP_TRANSFORMER_SHELL =
		"com.ralnonor.xmleditor.validate.JavaxTransformerShell";
	
	public TransformAction(XMLEditor e)
	{
		fEditor = e;
		
		setText(Local.getString("Transform..."));
		
		setToolTipText(Local.getString("Do an XSLT transform"));
		
		// Binds Ctrl+T.
		setAccelerator(SWT.CTRL | 'T');
	}

	public void run()
	{
		// Editor kind 6 is an XSLT editor.
		TransformDialog dialog =
			new TransformDialog(fEditor.getEditorKind() == 6,
								fEditor.getViewer().getTextWidget().getShell(),
								fEditor.getFile(),
								fEditor.getTransformUri());
		TransformArguments args = dialog.show();
		
		// A null result from the dialog means no transform runs.
		if (args != null) {
			doTransform(fEditor, args);
		}
	}

	static public void doTransform(XMLEditor editor, TransformArguments args)
	{
		// Only the preference value "javax" attempts the JAXP shell; any other value, or a failure
		// to find, instantiate or access its classes, leaves builtin true so the built-in shell
		// runs.
		String xsltprocessor = XMLPlugin.getDefault().getXSLTProcessor();
		boolean builtin = true;
		ITransformResult[] outputs = null;
		
		if ("javax".equals(xsltprocessor)) {
			// Try the JAXP transformer if it is available
			try {
				Class.forName(JAXP_TRANSFORMER_FACTORY);

				Class shellClass =
					Class.forName(JAXP_TRANSFORMER_SHELL);
				TransformerShell shell =
					(TransformerShell) shellClass.newInstance();
				
				outputs = shell.transform(editor, args,
										  editor.getResourceWatcherCallback());
				// Reached only after the JAXP transform returned, so the built-in shell is
				// skipped.
				builtin = false;
			}
			catch (ClassNotFoundException cnfe) {
			}
			catch (InstantiationException ie) {
			}
			catch (IllegalAccessException iae) {
			}
		}
		
		if (builtin) {
			BuiltinTransformerShell shell = new BuiltinTransformerShell();
			outputs = shell.transform(editor, args,
									  editor.getResourceWatcherCallback());
		}
		
		// We need at least an XML tree for the original
		XMLTree xmlTree = getXMLTree(editor, args.inputUri);
		// Without the input tree nothing is delivered, even when outputs exist.
		if (xmlTree == null || outputs == null) {
			return;
		}
		
		// Do we generate a result tree or an output file?
		for (int i=0; i<outputs.length; i++) {
			// A system id on the result takes priority over args.outputFile when resolving the
			// target, and over the derived name when opening an editor.
			String ru = outputs[i].getSystemId();
			String outUri = null;

			if (args.outputFile != null) {
				if (ru != null) {
					outUri = Misc.getAbsUrl(editor.getUrl(), ru);
				}
				else {
					outUri = Misc.getAbsUrl(editor.getUrl(), args.outputFile);
				}
				
				if (!outUri.startsWith("file:///")) {
					error(Local.format("Can''t write to non-file URI {0}",
									   outUri),
						  editor);
					return;
				}
				
				char[] results = outputs[i].getContents();
				
				// Taken from the XML declaration in the result; when it is null the java.io branch
				// writes with the platform default charset.
				String enc = getEncoding(results);	// encoding
				
				String path = outUri.substring("file:///".length());
				
				Path workspacePath = new Path(path);
				IFile projectFile =
					XMLPlugin.getWorkspace().getRoot().
						getFileForLocation(workspacePath);
				
				// getFileForLocation gives null for a location outside the workspace, which sends
				// the write through java.io instead.
				if (projectFile != null) {
					CharArrayInputStream cais = new CharArrayInputStream(
															results,
															enc);
					
					// create is used only for a missing file because it fails on an existing one;
					// setContents replaces an existing file with force and local history both on.
					if (!projectFile.exists()) {
						try {
							projectFile.create(cais, true, null);
						}
						catch (CoreException ce) {
							error(Local.format("Can''t create project file {0}",
											   outUri),
								  editor);
							return;
						}
					}
					else {
						try {
							projectFile.setContents(cais, true, true, null);
						}
						catch (CoreException ce) {
							error(Local.format("Can''t write project file {0}",
											   outUri),
								  editor);
							return;
						}
					}
				}
				else {
					URI uri;
					try {
						uri = new URI(outUri);
					}
					catch (URISyntaxException urie) {
						error(Local.format("Can''t use file uri {0}",
										   outUri),
							  editor);
						return;
					}
	
					File f = new File(uri);
					if (!f.exists()) {
						try {
							f.createNewFile();
						}
						catch (IOException ioe) {
							error(Local.format("Can''t create new file {0}",
											   outUri),
								  editor);
							return;
						}
					}
			
					FileOutputStream fos;
					try {
						fos = new FileOutputStream(f);
					}
					catch (FileNotFoundException fnfe) {
						error(Local.format("File not found {0}", outUri),
							  editor);
						return;
					}
	
					OutputStreamWriter osw;
					if (enc != null) {
						try {
							osw = new OutputStreamWriter(fos, enc);
						}
						catch (UnsupportedEncodingException uee) {
							osw = new OutputStreamWriter(fos);
						}
					}
					else {
						osw = new OutputStreamWriter(fos);
					}
		
					// Write the transformation to the output file
					BufferedWriter writer = new BufferedWriter(osw);
					try {
						// close also flushes the buffered writer; on a write error it is not
						// reached and the remaining outputs are skipped.
						writer.write(results);
						writer.close();
					}
					catch (IOException e) {
						error(Local.format("Error writing file {0}", outUri),
							  editor);
						return;
					}
				}
			}
			
			// No output file: open the result in an editor.
			else {
				// Try to get a name
				String newName;
				// Without a system id, the editor's file name gets the extension chosen by
				// checkOutputDeclaration, one of "xml", "htm", "xhtml" or "txt".
				if (ru == null) {
					String outType = checkOutputDeclaration(xmlTree);
					
					newName = ActionUtils.replaceExtension(
										ActionUtils.getName(editor.getUrl()),
										outType);
				}
				else {
					newName = ActionUtils.getName(ru);
				}
				
				// Now see if we can get an id.
					
				String id = XMLConstants.extensionToId(ActionUtils.getExtension(newName));
				// The extension is mapped to an id by XMLConstants first; otherwise the registry
				// default for the name is used, then the workbench default editor.
				if (id == null) {
					IEditorRegistry registry =
						WorkbenchPlugin.getDefault().getEditorRegistry();
					IEditorDescriptor desc = registry.getDefaultEditor(newName);
					if (desc == null) {
						desc = registry.getDefaultEditor();
					}
					
					id = desc.getId();
				}
					
				// Build a Storage for this content
				Storage storage = new Storage(
									outputs[i].getContents(),
									newName,	// fName
									newName,	// fOldName
									"UTF-8");	// fEncoding
				
				// The chars go into a Storage with "UTF-8" used only if a byte stream is
				// requested, and both names set to newName, so the tooltip names the output
				// itself.
				IWorkbenchPage page =
					XMLPlugin.getDefault().getWorkbench().
						getActiveWorkbenchWindow().getActivePage();
				// With no active page the result is not shown; an editor that fails to open is
				// logged and the loop continues.
				if (page != null) {
					try {
						page.openEditor(storage, id);
					}
					catch (PartInitException pie) {
						XMLPlugin.log(pie);
					}
				}
			}
		}	// end for loop over outputs
	}
	
	static private String getEncoding(char[] results)
	{
		return Encoding.getEncodingFromXmlDecl(results);
	}
	
	static private void error(String msg, XMLEditor editor)
	{
		// The status carries the plugin id and code 2, with the message repeated as its text.
		ErrorDialog.openError(
			editor.getViewer().getTextWidget().getShell(),
			Local.getString("Transform output error"),
			msg,
			new Status(Status.ERROR,
					   "com.ralnonor.xmleditor",
					   2,
					   msg,
					   null));
	}
	
	static private XMLTree getXMLTree(XMLEditor editor, String uri)
	{
		// If we have an XSLT file already in memory, use its XML tree.
		if (editor.getEditorKind() == 6) {
			// An XSLT editor supplies its own in-memory tree, and the uri argument is then
			// ignored.
			return editor.getXMLTree();
		}
		
		// Build one from a possibly late-bound input uri.
		IDocumentReaderFactory factory =
			PluginFactoryExtension.getFactory();
		
		// The base entity sits at the editor's URL, so a relative input uri resolves against the
		// edited document.
		ExternalEntity exent =
			new ExternalEntity(null, null,
							   editor.getUrl(), factory);
		
		ExternalEntity fent = (ExternalEntity)
			exent.getEntity(null, uri);
		
		try {
			char[] buffer = fent.getContents();

			XMLParser parser = new XMLParser();
			XMLTree tree = parser.parse(buffer);

			return tree;
		}
		catch (IOException ioe) {
			// A read failure is logged and null is returned, which makes doTransform stop before
			// delivering any output.
			XMLPlugin.log(ioe);
		}
		
		return null;
	}
	
	static private String checkOutputDeclaration(XMLTree xmlTree)
	{
		// If nothing applies, it will be plain xml.
		String defoutype = "xml";
		
		// Walks the root's child elements; each xsl:output found overwrites the result, so the
		// last one wins, and an unrecognised method leaves the previous value.
		XMLNode dn = xmlTree.getRoot();
		if (dn != null) {
			// Check for xsl:output	
			for (XMLNode n = dn.getFirstChild(); n != null;
				 n = n.getNextElementSibling())
			{
				String local = n.getLocalname();
				String nsuri = n.getNamespace();
				
				if ("output".equals(local)
					&& nsuri != null
					&& "http://www.w3.org/1999/XSL/Transform".equals(nsuri))
				{
					String m = n.getAttributeValue("method");
					if (m == null) {
						// No method. Let's see if this is an XHTML file.
						
						boolean doitX = true;
						
						for (XMLNode docNode = xmlTree.getHead();
							 docNode != null && docNode != dn;
							 docNode = docNode.getNextSibling())
						{
							// Any non-whitespace text node before the root disables the XHTML
							// check.
							if (docNode.getType().equals("com.ralnonor.xmltext")
								&& !XMLCharacter.isWhitespace(
										docNode.getContents()))
							{
								// Found some content before the root element.
								// Don't do the "doitX" block.
								doitX = false;
								break;
							}
						}
						
						if (doitX) {
							local = dn.getLocalname();
							nsuri = dn.getNamespace();
							
							if ("html".equals(local)
								&& "http://www.w3.org/1999/xhtml".equals(nsuri))
							{
								// Only an "html" root in the XHTML namespace yields "xhtml"; an
								// un-namespaced "html" or "HTML" root stays "xml".
								defoutype = "xhtml";
							}
							else if ("html".equalsIgnoreCase(local)
									 && (nsuri == null || nsuri.length() == 0)
									)
							{
								// May be "html" is actually "HTML".
								defoutype = "xml";
							}
						}
					}
					else {
						if ("xml".equals(m)) {
							defoutype = "xml";
						}
						else if ("html".equals(m)) {
							// The HTML method maps to the three-letter "htm" extension.
							defoutype = "htm";
						}
						else if ("xhtml".equals(m)) {
							defoutype = "xhtml";
						}
						else if ("text".equals(m)) {
							// A wild guess
							defoutype = "txt";
						}
					}
				}
			}
		}
		
		return defoutype;
	}
	
	static private String plausibleNameBasedOnContents(String name,
													   char[] contents)
	{
		// Cuts at the last dot, e.g. "out.xml" gives "out.txt" and "README" gives "README.txt".
		int pos = name.lastIndexOf('.');
		String base = name;
		if (pos >= 0) {
			base = name.substring(0, pos);
		}
		
		return base + ".txt";
	}
	
}
