/*
 * Opens a .dtd file in the running workbench and checks that it gets a DTDEditor, and that each
 * declaration and the comment lie in a partition of their own kind.
 */
package com.ralnonor.xmleditor;

import static com.ralnonor.xmleditor.XMLEditorHostTest.open;
import static com.ralnonor.xmleditor.XMLEditorHostTest.type;
import static org.junit.Assert.assertEquals;

import org.eclipse.jface.text.IDocument;
import org.junit.After;
import org.junit.Test;

import com.ralnonor.xmleditor.resources.XMLConstants;

/** The DTD editor as the IDE opens it for a .dtd file. */
public class DTDEditorHostTest {

    /**
     * Closes every editor without saving, so the next test starts with none open.
     */
    @After
    public void closeEditors() {
        HostTests.activePage().closeAllEditors(false);
    }

    @Test
    public void dtdFileOpensInDTDEditorWithDeclarationPartitions() throws Exception {
        // Each declaration sits on its own line so indexOf can find it.
        String dtd = "<!ELEMENT root (item*)>\n"
                + "<!ATTLIST root a CDATA #IMPLIED>\n"
                + "<!ENTITY who \"world\">\n"
                + "<!ENTITY % pe \"x\">\n"
                + "<!-- c -->\n";
        BaseEditor editor = open("a.dtd", dtd);
        assertEquals(DTDEditor.class, editor.getClass());
        IDocument doc = editor.getDocument();
        // Each probe is two characters in, past "<!", so it falls inside its declaration; offset 2
        // is the ELEMENT line.
        assertEquals(XMLConstants.XML_ELEMENT, type(doc, 2));
        assertEquals(XMLConstants.XML_ATTLIST, type(doc, dtd.indexOf("<!ATTLIST") + 2));
        assertEquals(XMLConstants.XML_GENTITY, type(doc, dtd.indexOf("<!ENTITY who") + 2));
        assertEquals(XMLConstants.XML_PENTITY, type(doc, dtd.indexOf("<!ENTITY %") + 2));
        assertEquals(XMLConstants.XML_COMMENT, type(doc, dtd.indexOf("<!--") + 2));
    }
}
