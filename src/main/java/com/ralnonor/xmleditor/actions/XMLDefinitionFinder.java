/*
 * Gives definition finders that work on an XMLEditor a way to load another file by name and parse
 * it into an XML node tree.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xml.io.DefaultDocumentReaderFactory;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.partition.scanner.XMLParser;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import java.io.IOException;

public abstract class XMLDefinitionFinder extends DefinitionFinder {

    public XMLDefinitionFinder(XMLEditor editor) {
        super(editor);
    }
    
    /**
     * Notifies the editor through findHead, then reads fileName afresh and returns the head of the
     * parsed tree. A read failure is logged, and null is returned.
     */
    protected XMLNode getHead(String fileName) {
        editor.findHead(fileName);
        ExternalEntity entity = new ExternalEntity(null, null, fileName, DefaultDocumentReaderFactory.getFactory());
        XMLNode xmltree = null;
        try {
            char[] data = entity.getContents();
            XMLNode nwhead = new XMLParser().parse(data).getHead();
            xmltree = nwhead;
        }
        catch (IOException x) {
            XMLPlugin.log(x);
        }
        return xmltree;
    }

}
