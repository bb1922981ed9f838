package com.ralnonor.xmleditor.actions;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.contentassist.ContentAssistUtil;
import com.ralnonor.xmleditor.notes.Name;
import com.ralnonor.xmleditor.validate.XMLSchemaReaderShell;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLTree;

import java.io.CharArrayWriter;
import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * Dumps the walker positioned at the cursor's context. It then appends an XML comment listing what
 * the walker offers there: element names, element values, attribute names or attribute values.
 */
public class DumpWalkerContextAction extends Action
{
	// Types of context:
	private static final int ELEMENT_NAMES = 0;
	private static final int ATTRIBUTE_NAMES = 1;
	private static final int ATTRIBUTE_VALUES = 2;
	private static final int ELEMENT_VALUES = 3;

	/**
	 * These are single-entry arrays so each can be stored directly as sections[0], the heading
	 * line of the comment.
	 */
	private static final String[] ELEMENTNAMES = { "Element names" };
	private static final String[] ELEMENTVALUS = { "Element values" };
	private static final String[] ATTRIBUNAMES = { "Attribute names" };
	private static final String[] ATTRIBUVALUS = { "Attribute values" };
	private static final String[] TOPLEVELNAME = { "Top-level element names" };

	private XMLEditor fEditor;

	public DumpWalkerContextAction(XMLEditor editor, String title) {
		fEditor = editor;
		setText(title);
	}
	
	public void run() {
		String eName = fEditor.getEditorInput().getName();
		
		// Determine a good name for the walker:
		String walkerName = eName;
		int extensionIndex = eName.lastIndexOf('.');
		String walkerXMLName = null;
		// Worked example: "a.xsd" gives "a_walker_context.xml".
		if (extensionIndex > 0) {
			// Has a file extension:
			walkerXMLName = eName.substring(0, extensionIndex) + "_walker_context." + "xml";
		}
		else {
			walkerXMLName = eName + "_walker_context.xml";
		}
		
		// getWalkerInContext always fills both entries. sections[0] holds the heading and
		// sections[1] the offered items.
		String [][] sections = new String [2][];
		
		IWalker fWalker = getWalkerInContext(sections);
		XMLSchemaReaderShell fShell = new XMLSchemaReaderShell();
		
		CharArrayWriter walkerContent = fShell.literalDumpWalker(fWalker);
		
		// Append the context description as one comment
		
		String lineSep = System.getProperty("line.separator");
		
		try {
			// The comment is written after the dump, so it ends up at the end of the new document.
			walkerContent.write("<!--");
			walkerContent.write(lineSep);
			walkerContent.write(sections[0][0]);
			walkerContent.write(lineSep);
			for (int i = 0; i < sections[1].length; i++) {
				walkerContent.write(sections[1][i]);
				walkerContent.write(lineSep);
			}
			walkerContent.write("-->");
			walkerContent.write(lineSep);
		}
		catch (IOException ex) {
			XMLPlugin.log(ex);
		}
		
		char [] content = walkerContent.toCharArray();
		
		Storage imse = new Storage(content, walkerXMLName, walkerName, "UTF-8");
		IWorkbenchPage page = XMLPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if (page != null) {
			try {
				page.openEditor(imse, "com.ralnonor.xmleditor.XMLEditor");
			}
			catch (PartInitException ex) {
				XMLPlugin.log(ex);
			}
		}
	}
	
	private IWalker getWalkerInContext(String [][] sections) {
		XMLTree tree = fEditor.getXMLTree();
		XMLNode treeRoot = tree.getRoot();
		Point selRange = fEditor.getViewer().getTextWidget().getSelectionRange();
		
		IWalker w = null;
		
		// With no root, or the cursor before the root element, the top-level element names are
		// listed.
		if (treeRoot == null || selRange.x < treeRoot.getOffset()) {
			// If cursor is outside the root node:
			w = fEditor.getWalker();
			w.setRootContext();
			
			sections[0] = TOPLEVELNAME;
			sections[1] = w.getElements();
		}
		else {
			// Cursor in tree
			Context ctx = getWalkerContext(tree, selRange);
			
			if (ctx.type == ELEMENT_NAMES || ctx.type == ELEMENT_VALUES) {
				// Element contexts use the walker for the node itself. Attribute contexts use the
				// walker for the enclosing element.
				w = ContentAssistUtil.findNode(fEditor, treeRoot, ctx.node);
				if (w != null) {
					if (ctx.type == ELEMENT_NAMES) {
						sections[0] = ELEMENTNAMES;
						sections[1] = w.getElements();
					}
					else {
						sections[0] = ELEMENTVALUS;
						sections[1] = w.getTextValues();
					}
				}
			}
			else if (ctx.type == ATTRIBUTE_NAMES || ctx.type == ATTRIBUTE_VALUES) {
				w = ContentAssistUtil.findElement(fEditor, treeRoot, ctx.node);
				if (w != null) {
					if (ctx.type == ATTRIBUTE_NAMES) {
						// With null, every attribute of the tag is accepted before attribute names
						// are requested.
						acceptAttributesTo(null, ctx.node, w);
						sections[0] = ATTRIBUNAMES;
						sections[1] = w.getAttributes();
					}
					else {
						Name attrNameN = getAttrName(ctx.attrName, ctx.node);
						
						// Only the attributes before the edited one are accepted, because the loop
						// stops at it.
						acceptAttributesTo(attrNameN, ctx.node, w);
						
						sections[0] = ATTRIBUVALUS;
						sections[1] = w.getAttributeValues(attrNameN.namespace, attrNameN.localname, attrNameN.qname);
					}
				}
			}
		}
		
		// If no walker matched the context, this falls back to the root context, so w and both
		// sections are never left null.
		if (w == null) {
			// No walker found for the context, so fall back to the root context:
			w = fEditor.getWalker();
			w.setRootContext();
			
			sections[0] = TOPLEVELNAME;
			sections[1] = w.getElements();
		}
		
		return w;
	}
	
	private Name getAttrName(String attrStr, XMLNode node) {
		String localname = attrStr;
		String namespace = "";
		String qname = localname;
		
		// Worked example: "xs:type" gives prefix "xs" resolved through node, localname "type", and
		// qname "xs:type". Without a colon the namespace is "".
		int sepInd = localname.indexOf(':');
		if (sepInd >= 0) {
			String prf = localname.substring(0, sepInd);
			localname = localname.substring(sepInd + 1);
			
			namespace = node.getNamespace(prf);
		}
		
		return new Name(namespace, localname, qname);
	}
	
	private void acceptAttributesTo(Name edited, XMLNode node, IWalker w) {
		XMLNode.AttributeData adat [] = node.getAttributeData();
		for (int i = 0; i < adat.length; i++) {
			Name attrName = getAttrName(adat[i].name, node);
			// The matching attribute itself is not accepted, and neither is any attribute after
			// it.
			if (attrName.equals(edited)) break;
			w.acceptAttributeSkipValue(attrName.namespace, attrName.localname, attrName.qname);
		}
	}
	
	// The 'description' of the walker we need to create to get the context for 
	// content assist:
	private static class Context {
		// Type of the context: element names, attribute names or attribute values:
		public int type;
		
		// Node that defines the context:
		public XMLNode node;
		
		// Offset of selection in node's straight content:
		public int offsetInNode;
		
		// Attribute name (only relevant for some types)
		public String attrName;
	}
	
	// Determine the context (walker setup) from selection and tree.
	private Context getWalkerContext(XMLTree tree, Point selRange) {
		Context ctx = new Context();
		
		ctx.node = tree.findExactNode(selRange.x);
		// The offset is relative to the start of the node's text.
		ctx.offsetInNode = selRange.x - ctx.node.getOffset();
		
		// Determine type of cursor node
		
		String nodetype = ctx.node.getType();
		
		boolean treatAsElement = true;
		
		// Types are compared with ==, so getType must return these same literal (interned)
		// strings.
		if (nodetype == "com.ralnonor.xmlstarttag"
			|| nodetype == "com.ralnonor.xmlemptytag")
		{
		
			// see if we're on the tag name or not:
			
			String s = ctx.node.getContents();
			
			// The scan starts at 1 to skip '<'. For "<item x='1'>" it stops at index 5, so offsets
			// 0–4 count as the tag name.
			int ind = 1;
			int lll = s.length();
			for (;ind < lll;ind++) {
				if (!XMLCharacter.isIDPart(s.charAt(ind))) break;
			}
			if (ctx.offsetInNode < ind) {
				treatAsElement = true;
			}
			else {
				treatAsElement = false;
				
				XMLNode.AttributeData[] dat = ctx.node.getAttributeData();
				
				int i = 0;
				for (;i<dat.length;i++) {
					// nameEnd and quoteEnd are compared with offsetInNode, so they are offsets
					// within the node. The first attribute ending after the cursor decides the
					// context.
					if (ctx.offsetInNode < dat[i].nameEnd) {
						ctx.type = ATTRIBUTE_NAMES;
						break;
					}
					else if (ctx.offsetInNode < dat[i].quoteEnd) {
						ctx.type = ATTRIBUTE_VALUES;
						ctx.attrName = dat[i].name;
						break;
					}
				}
				// The cursor lies past every attribute, for example in trailing whitespace, and is
				// treated as a place for a new attribute.
				if (i == dat.length) {
					// Not in node itself, not in attributes,
					// assume we're in whitespace:
					ctx.type = ATTRIBUTE_NAMES;
				}
			}
		}
		else if (nodetype == "com.ralnonor.xmlendtag") {
			XMLNode paren = ctx.node.getParent();
			if (paren == null) {
				treatAsElement = true;
			}
			else if (paren != null
			&& (paren.getOffset() + paren.getLength()) == ctx.node.getOffset())
			{
				treatAsElement = false;
			}
			else {
				// paren can't be null here
				XMLNode prev = tree.findExactNode(selRange.x - 1);
				// This checks whether the character before the cursor is text ending the parent's
				// content.
				if (prev.getType() == "com.ralnonor.xmltext"
				&& (paren.getOffset() + paren.getLength()) == prev.getOffset()) {
					treatAsElement = false;
				}
				else {
					treatAsElement = true;
				}
			}
		}
		else if (nodetype == "com.ralnonor.xmltext") {
			XMLNode paren = ctx.node.getParent();
			if (paren == null) {
				treatAsElement = true;
			}
			else if (paren != null
			&& (paren.getOffset() + paren.getLength()) == ctx.node.getOffset())
			{
				// if this is the last child, then we're done here:
				XMLNode child = paren.getLastChild();
				if (paren.getOffset() + paren.getLength() == ctx.node.getOffset()) {
					if (child == ctx.node) {
						// this case is the textnode is the last child node,
						// nextSibling is null anyway:
						treatAsElement = false;
					}
					else if (child.getType() == "com.ralnonor.xmlendtag"
					&& (ctx.node.getOffset() + ctx.node.getLength()) == child.getOffset()) {
						// Alternate case, it is followed by the end tag,
						// which is also the same as last.
						treatAsElement = false;
					}
					else {
						// It's inserted at the end, I guess.
						treatAsElement = true;
					}
				}
				
			}
			else {
				// otherwise, we're not inside an element,
				// that's the whole purpose of a textnode
				treatAsElement = true;
			}
		}
		// if unhandled, assume it's just an element if we can't figure out what to do
		
		if (treatAsElement) {
			ctx.type = ELEMENT_NAMES;
		}
		else if (ctx.type != ATTRIBUTE_NAMES && ctx.type != ATTRIBUTE_VALUES) {
			// The type defaults to ELEMENT_NAMES (0), so only the non-attribute case is switched
			// to element values here.
			ctx.type = ELEMENT_VALUES;
		}
		
		return ctx;
	}
}
