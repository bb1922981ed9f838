/*
 * Builds the outline tree for an XML text editor by walking the document's partitions in order.
 * Start partitions are nested under an open-element stack kept in fParent, and a level closes when
 * a matching end partition arrives. Each node's range is a Position in a private document category
 * with a DefaultPositionUpdater, so ranges follow later edits without a reparse. Selecting a node
 * highlights its range in the editor, while update and changeSelection work the other way,
 * selecting the deepest node that contains the caret. Icons are loaded per partition type on first
 * request and cached until the label provider is disposed.
 */
package com.ralnonor.xmleditor;

import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.partition.PartitionUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.DefaultPositionUpdater;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IPositionUpdater;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

public class XMLContentOutlinePage extends ContentOutlinePage {

    protected Object fInput;
    protected IDocumentProvider fDocumentProvider;
    protected ITextEditor fTextEditor;

    /**
     * Handling categories for partition types, used as switch cases in addTag; only TAGNAME and
     * END change the tree.
     */
    protected static final int FIRSTNWS = 0;
    protected static final int TAGNAME = 1;
    protected static final int SKIP = 2;
    protected static final int JSP = 3;
    protected static final int JSPDECL = 4;
    protected static final int END = 5;

    /**
     * Boxed copies so the categories can be stored as values of fNameMap.
     */
    protected static final Integer IFIRSTNWS = new Integer(FIRSTNWS);
    protected static final Integer ITAGNAME = new Integer(TAGNAME);
    protected static final Integer ISKIP = new Integer(SKIP);
    protected static final Integer IJSP = new Integer(JSP);
    protected static final Integer IJSPDECL = new Integer(JSPDECL);
    protected static final Integer IEND = new Integer(END);

    /**
     * Maps a partition type to its handling category; addTag ignores any type missing from this
     * map.
     */
    protected HashMap fNameMap = new HashMap();

    public XMLContentOutlinePage(IDocumentProvider _documentProvider,
				 ITextEditor _textEditor) {
	super();

	fNameMap.put("com.ralnonor.xmlcomment", IFIRSTNWS);
	fNameMap.put("com.ralnonor.xmltag", ITAGNAME);
	fNameMap.put("com.ralnonor.xmlstarttag", ITAGNAME);
	fNameMap.put("com.ralnonor.xmlemptytag", ITAGNAME);
	fNameMap.put("com.ralnonor.xmlendtag", IEND);
	fNameMap.put("com.ralnonor.xmlcdata", ISKIP);
	fNameMap.put("com.ralnonor.xmlxml", ITAGNAME);
	fNameMap.put("com.ralnonor.xmldoctype", ITAGNAME);
	fNameMap.put("com.ralnonor.xmlpi", ITAGNAME);
	fNameMap.put("com.ralnonor.xmljasp", IJSP);
	fNameMap.put("com.ralnonor.xmljaspdecl", IJSPDECL);
	fNameMap.put("com.ralnonor.xmltext", ISKIP);
	fNameMap.put("com.ralnonor.xmlelement", ITAGNAME);
	fNameMap.put("com.ralnonor.xmlgentity", ITAGNAME);
	fNameMap.put("com.ralnonor.xmlpentity", ITAGNAME);
	fNameMap.put("com.ralnonor.xmlattlist", ITAGNAME);
	fNameMap.put("com.ralnonor.xmldoctype", ITAGNAME);
	fNameMap.put("com.ralnonor.xmldoctypestart", ITAGNAME);
	fNameMap.put("com.ralnonor.xmldoctypeend", IEND);

	fDocumentProvider = _documentProvider;
	fTextEditor = _textEditor;
    }

    public void dispose() {
	super.dispose();
    }

    public void createControl(Composite _parent) {
	super.createControl(_parent);

	TreeViewer viewer= getTreeViewer();
	viewer.setContentProvider(new ContentProvider());
	viewer.setLabelProvider(new TagLabelProvider(this));
	viewer.addSelectionChangedListener(this);

	if(fInput != null) {
	    viewer.setInput(fInput);
	}
    }

    /**
     * Outline to editor: highlights the whole range of the selected tag, and clears the highlight
     * instead if the editor rejects that range.
     */
    public void selectionChanged(final SelectionChangedEvent _event) {

	super.selectionChanged(_event);

	ISelection selection = _event.getSelection();
	if(selection.isEmpty()) {
	    fTextEditor.resetHighlightRange();
	}
	else {
	    Tag tag = (Tag) ((IStructuredSelection) selection).getFirstElement();
	    int start = tag.fPosition.getOffset();
	    int length = tag.fPosition.getLength();
	    try {
		fTextEditor.setHighlightRange(start, length, true);
	    }
	    catch(IllegalArgumentException x) {
		fTextEditor.resetHighlightRange();
	    }
	}
    }

    public void setInput(Object _input) {
	fInput = _input;
	update();
    }

    /**
     * Rebuilds the tree from fInput and selects the tag around the caret. Does nothing before
     * createControl has made the viewer or after its control is disposed; redraw is suspended so
     * that resetting the input and the selection paints only once.
     */
    public void update() {

	TreeViewer viewer = getTreeViewer();

	if(viewer != null) {

	    Control control = viewer.getControl();
	    if(control != null && !control.isDisposed()) {

		control.setRedraw(false);
		viewer.setInput(fInput);

		ContentProvider contentProvider = (ContentProvider) viewer.getContentProvider();
		ITextSelection selection = (ITextSelection) fTextEditor.getSelectionProvider().getSelection();
		Tag tag = contentProvider.findTag(selection.getOffset());

		viewer.setSelection((tag == null ? StructuredSelection.EMPTY : new StructuredSelection(tag)), true);
		control.setRedraw(true);

		if(tag != null) {
		    viewer.reveal(tag);
		}
	    }
	}
    }

    /**
     * Event handler to update the Tree selection when the Editor
     * selection has changed.
     */
    public void changeSelection() {

	TreeViewer viewer = getTreeViewer();

	if(viewer != null) {

	    Control control = viewer.getControl();
	    if(control != null && !control.isDisposed()) {

		Tag prev = (Tag) ((IStructuredSelection) viewer.getSelection()).getFirstElement();

		ContentProvider contentProvider = (ContentProvider) viewer.getContentProvider();
		ITextSelection selection = (ITextSelection) fTextEditor.getSelectionProvider().getSelection();
		Tag tag = contentProvider.findTag(selection.getOffset());

		// Compared by identity: setSelection is skipped while the caret stays inside the tag that
		// is already selected, but reveal still runs.
		if(prev != tag) {
		    ISelection treeSelection = (tag == null ? StructuredSelection.EMPTY : new StructuredSelection(tag));
		    control.setRedraw(false);
		    viewer.setSelection(treeSelection, true);
		    control.setRedraw(true);
		}
		if(tag != null) {
		    viewer.reveal(tag);
		}
	    }
	}
    }

    /**
     * One outline node. An element start tag is built with fBeg/fLen and gets its Position only
     * once its end tag, or the end of the document, is found; other nodes get a Position at once.
     * The list-only constructor makes the invisible root.
     */
    static protected class Tag {
	public String fType;
	public String fName;
	public Position fPosition;
	public ArrayList fContent;
	public Tag fParent;
	public int fBeg;
	public int fLen;

	public Tag(String _type, String _name, Position _position, Tag _parent) {
	    fType = _type;
	    fName = _name;
	    fPosition = _position;
	    fParent = _parent;
	}
	public Tag(String _type, String _name, int _beg, int _len, Tag _parent) {
	    fType = _type;
	    fName = _name;
	    fBeg = _beg;
	    fLen = _len;
	    fParent = _parent;
	}
	public Tag(ArrayList _content) {
	    fContent = _content;
	}
	public String toString() {
	    return fName;
	}
	/**
	 * Both bounds count from just after the start offset. A tag at offset 10 with length 5
	 * contains 11 to 14, while a one-character tag at offset 10 contains only 11; the start offset
	 * itself never matches.
	 */
	public boolean contains(int _offset) {
	    if(fPosition.getLength() == 1) {
		if(fPosition.getOffset() < _offset && _offset <= fPosition.getOffset() + fPosition.getLength()) {
		    return true;
		}
	    }
	    else {
		if(fPosition.getOffset() < _offset && _offset < fPosition.getOffset() + fPosition.getLength()) {
		    return true;
		}
	    }
	    return false;
	}
    }

    protected class ContentProvider implements ITreeContentProvider {

	/**
	 * Position category that holds every node range, kept current by fPositionUpdater.
	 */
	protected static final String TAGS = "com.ralnonor.tag";

	protected IPositionUpdater fPositionUpdater = new DefaultPositionUpdater(TAGS);
	/**
	 * The list that new nodes are added to. During parse it points at the children of the open
	 * element fParent, and afterwards it points back at the root list.
	 */
	protected ArrayList fContent = new ArrayList();
	protected Tag fRoot = new Tag(fContent);
	protected Tag fParent;

	protected void parse(IDocument _document) {

	    // pos advances by each partition's length to reach the next partition; a failure is logged
	    // and keeps whatever was built so far.
	    int length = _document.getLength();

	    int pos = 0;
	    fParent = fRoot;

	    try {
		while(pos < length) {
		    ITypedRegion partition = PartitionUtils.
			getPartition(_document,
				     "com.ralnonor.xmlpartitioner",
				     pos,
				     false);
		    String type = partition.getType();
		    int beg = partition.getOffset();
		    int len = partition.getLength();

		    addTag(_document, length, type, beg, len);

		    pos += len;
		}
	    }
	    catch(Exception x) {
		XMLPlugin.log(x);
	    }

	    // Start tags that were never closed get a range running to the end of the document,
	    // walking from the innermost open element out to the root.
	    try {
		while(fParent != fRoot) {
		    Position p = new Position(fParent.fBeg, (length - fParent.fBeg));
		    _document.addPosition(TAGS,p);
		    fParent.fPosition = p;
		    fParent = fParent.fParent;
		}
	    }
	    catch(BadLocationException x) {
		XMLPlugin.log(x);
	    } catch (BadPositionCategoryException e) {
		XMLPlugin.log(e);
	    }

	    // Restores the top-level list, which getElements and findTag read.
	    fContent = fRoot.fContent;
	}

	protected void addTag(IDocument _document,
			      int _length,
			      String _type,
			      int _beg,
			      int _len) throws Exception {

	    Integer purpose = (Integer) fNameMap.get(_type);

	    if(purpose == null) {
		return;
	    }

	    switch(purpose.intValue()) {
	    case TAGNAME:
		{
		    String name = collectTagName(_document, _beg, _len);

		    // A start tag opens a new level: it is appended to the current list and then becomes
		    // fParent, and its own new list receives the nodes that follow.
		    if(_type.equals("com.ralnonor.xmlstarttag") || _type.equals("com.ralnonor.xmldoctypestart")) {

			Tag tag = new Tag(_type, name, _beg, _len, fParent);
			fContent.add(tag);

			ArrayList content = new ArrayList();
			fContent = content;
			tag.fContent = content;

			tag.fParent = fParent;
			fParent = tag;
		    }
		    else {
			// Empty tags, processing instructions, declarations and the like are leaves whose
			// range covers just the partition.
			Position position = new Position(_beg, _len);
			_document.addPosition(TAGS, position);
			Tag tag = new Tag(_type, name, position, fParent);
			fContent.add(tag);
		    }
		}
		break;
	    case END:
		{
		    // Skipping one character lets collectTagName read past the slash. For "</foo>" at
		    // offset 0 with length 6, it is called with offset 1 and length 5, and it reads "foo".
		    String name = collectTagName(_document, _beg + 1, _len - 1);
		    
		    if(fParent != null) {

			// An end tag closes the innermost open element only when the names match, or when a
			// doctype end meets a doctype start; otherwise it is ignored and the level stays open.
			// The closed range runs from the start tag through the end of this partition.
			if((_type == "com.ralnonor.xmldoctypeend" && fParent.fType == "com.ralnonor.xmldoctypestart") ||
			   (fParent.fName != null &&
			    name.equals(fParent.fName))) {

			    Position position = new Position(fParent.fBeg, _beg + _len - fParent.fBeg);
			    _document.addPosition(TAGS, position);
			    fParent.fPosition = position;

			    fParent = fParent.fParent;
			    fContent = fParent.fContent;
			}
		    }
		}
		break;
	    case JSP:
		if(_len > 2) {
		    _document.getChar(_beg + 2);
		}
		break;
	    default:
		break;
	    }
	}

	/**
	 * Reads the name from a markup partition, skipping the first character (the opening bracket)
	 * and stopping before the last. For "<foo bar>" at offset 0 with length 9, it starts at offset
	 * 1 and stops at the space, giving "foo". A leading whitespace character, or a partition
	 * shorter than two characters, yields an empty name.
	 */
	protected String collectTagName(IDocument _document,
					int _beg,
					int _len) throws Exception {

	    char ch;
	    StringBuffer tagName = new StringBuffer();

	    if(_len > 1) {

		_beg++;

		char first = _document.getChar(_beg);
		_len -= 2;

		switch(first) {

		case ' ':
		case '\t':
		case '\n':
		case '\r':
		    break;
		// Processing instruction: the name follows '?' and ends at whitespace or '?', so "<?xml
		// version..." gives "xml".
		case '?':
		    tagName.setLength(0);
		    while(_len-- > 0) {
			ch = _document.getChar(++_beg);
			if(XMLCharacter.isWhitespace(ch) || ch == '?') {
			    break;
			}
			tagName.append(ch);
		    }
		    break;
		// Declaration: a keyword such as "!ENTITY" is read first, then whitespace is skipped, and
		// the declared name is returned instead of the keyword.
		case '!':

		    ch = first;
		    tagName.append(first);
		    while(_len-- > 0) {
			ch = _document.getChar(++_beg);
			if(XMLCharacter.isWhitespace(ch)) {
			    break;
			}
			else {
			    tagName.append(ch);
			}
		    }

		    String keyword = tagName.toString();
		    while(_len-- > 0) {
			ch = _document.getChar(++_beg);
			if(XMLCharacter.isWhitespace(ch)) {
			    continue;
			}
			break;
		    }
		    tagName.setLength(0);
		    // For a parameter entity the '%' and the whitespace after it are skipped, so "<!ENTITY
		    // % p ..." yields "p".
		    if(keyword.equals("!ENTITY") && ch == '%') {
			while(_len-- > 0) {
			    ch = _document.getChar(++_beg);
			    if(!XMLCharacter.isWhitespace(ch)) {
				break;
			    }
			}
		    }
		    if(XMLCharacter.isIDStart(ch)) {
			tagName.append(ch);
			while(_len-- > 0) {
			    ch = _document.getChar(++_beg);
			    if(!XMLCharacter.isIDPart(ch)) {
				break;
			    }
			    tagName.append(ch);
			}
		    }
		    break;
		default:
		    tagName.append(first);
		    while(_len-- > 0) {
			ch = _document.getChar(++_beg);
			if(XMLCharacter.isWhitespace(ch) || ch == '/' || ch == '>') {
			    break;
			}
			tagName.append(ch);
		    }
		    break;
		}
	    }

	    return tagName.toString();
	}

	public Tag findTag(int _offset) {
	    return findTag(fContent, null, _offset);
	}

	/**
	 * Depth-first, with children searched before their parent, so the deepest containing tag wins.
	 * For <a><b/></a>, an offset inside b returns b, not a.
	 */
	private Tag findTag(ArrayList _array, Tag _parent, int _offset) {
	    int size = _array.size();
	    for(int i = 0 ; i < size ; i++) {
		Tag tag = findTag((Tag) _array.get(i), _offset);
		if(tag != null) {
		    return tag;
		}
	    }
	    return null;
	}

	private Tag findTag(Tag _tag, int _offset) {
	    Tag child = null;
	    ArrayList content = _tag.fContent;
	    if(content != null) {
		child = findTag(content, _tag, _offset);
	    }
	    if(child == null) {
		if(_tag.contains(_offset)) {
		    child = _tag;
		}
	    }
	    return child;
	}

	public void dispose() {
	    if(fContent != null) {
		fContent.clear();
		fContent = null;
	    }
	}

	/**
	 * Moves the position category and its updater from the old document to the new one, then
	 * parses the new document; removing the category also discards the old document's positions.
	 */
	public void inputChanged(Viewer _v, Object _oldInput, Object _newInput) {

	    if(_oldInput != null) {
		IDocument document = fDocumentProvider.getDocument(_oldInput);
		if(document != null) {
		    try {
			document.removePositionCategory(TAGS);
		    }
		    catch(BadPositionCategoryException x) {
			XMLPlugin.log(x);
		    }
		    document.removePositionUpdater(fPositionUpdater);
		}
	    }

	    fContent.clear();

	    if(_newInput != null) {
		IDocument document = fDocumentProvider.getDocument(_newInput);
		if(document != null) {
		    document.addPositionCategory(TAGS);
		    document.addPositionUpdater(fPositionUpdater);
		    parse(document);
		}
	    }
	}

	/**
	 * Discards all tracked ranges and rebuilds the tree from the current document of fInput.
	 */
	public void reparse() {
	    IDocument document = fDocumentProvider.getDocument(fInput);
	    if(document != null) {
		try {
		    document.removePositionCategory(TAGS);
		}
		catch(BadPositionCategoryException x) {
		    XMLPlugin.log(x);
		}
		document.removePositionUpdater(fPositionUpdater);

		document.addPositionCategory(TAGS);
		document.addPositionUpdater(fPositionUpdater);
		fContent.clear();
		parse(document);
	    }
	}

	public boolean isDeleted(Object _element) {
	    return false;
	}

	public Object[] getElements(Object _inputElement) {
	    return fContent.toArray();
	}

	public boolean hasChildren(Object _element) {
	    Tag tag = (Tag) _element;
	    if(tag.fContent != null && tag.fContent.size() > 0) {
		return true;
	    }
	    return false;
	}

	public Object getParent(Object _element) {
	    Tag tag = (Tag) _element;
	    return tag.fParent;
	}

	public Object[] getChildren(Object _parentElement) {
	    Tag tag = (Tag) _parentElement;
	    if(tag.fContent != null) {
		return tag.fContent.toArray();
	    }
	    return new Object[0];
	}
    }

    private static class TagLabelProvider extends LabelProvider {

	/**
	 * Pairs of a partition type and an icon path relative to the plug-in's root entry; types that
	 * are not listed get no image.
	 */
	String[] fRelUrls = {
	    "com.ralnonor.xmlattlist", "icons/basic/obj16/attlist.gif",
	    "com.ralnonor.xmldoctype", "icons/basic/obj16/doctype.gif",
	    "com.ralnonor.xmldoctypestart", "icons/basic/obj16/doctype.gif",
	    "com.ralnonor.xmlelement", "icons/basic/obj16/elementdef.gif",
	    "com.ralnonor.xmlemptytag", "icons/basic/obj16/emptytag.gif",
	    "com.ralnonor.xmlgentity", "icons/basic/obj16/gent.gif",
	    "com.ralnonor.xmlpentity", "icons/basic/obj16/pent.gif",
	    "com.ralnonor.xmlgentityref", "icons/basic/obj16/gentref.gif",
	    "com.ralnonor.xmljasp", "icons/basic/obj16/jsp.gif",
	    "com.ralnonor.xmljaspdecl", "icons/basic/obj16/jsp.gif",
	    "com.ralnonor.xmlnotation", "icons/basic/obj16/notation.gif",
	    "com.ralnonor.xmlpentityref", "icons/basic/obj16/pentref.gif",
	    "com.ralnonor.xmlpi", "icons/basic/obj16/pi.gif",
	    "com.ralnonor.xmlstarttag", "icons/basic/obj16/starttag.gif",
	    "com.ralnonor.xmltag", "icons/basic/obj16/tag.gif",
	    "com.ralnonor.xmlxml", "icons/basic/obj16/xmldecl.gif"
	};

	HashMap fImageMap = new HashMap();
	URL fInstallUrl;
	final XMLContentOutlinePage fOutlinePage;

	TagLabelProvider(XMLContentOutlinePage _outlinePage) {
	    fInstallUrl = XMLPlugin.getDefault().getBundle().getEntry("/");
	    fOutlinePage = _outlinePage;
	}

	/**
	 * Disposes every cached image, since SWT images hold system resources until they are disposed.
	 */
	public void dispose() {
	    for(Iterator i = fImageMap.values().iterator(); i.hasNext() ; ) {
		((Image) i.next()).dispose();
	    }
	    fImageMap.clear();
	    super.dispose();
	}
	/**
	 * Images are created on first request for each type and then cached; a malformed URL is logged
	 * and not cached, so it is tried again on the next call.
	 */
	public Image getImage(Object _element) {
	    Tag tag = (Tag) _element;
	    String type = tag.fType;

	    Image image = (Image) fImageMap.get(type);
	    if(image == null) {
		for(int i = 0 ; i < fRelUrls.length ; i += 2) {
		    if(fRelUrls[i].equals(type)) {
			String relUrl = fRelUrls[i + 1];
			try {
			    URL url = new URL(fInstallUrl, relUrl);
			    image = ImageDescriptor.createFromURL(url).createImage();
			    fImageMap.put(type, image);
			}
			catch(MalformedURLException x) {
			    XMLPlugin.log(x);
			}
			break;
		    }
		}
	    }

	    return image;
	}
    }
}
