package com.ralnonor.xmleditor.xpath;

import com.ralnonor.util.Misc;
import com.ralnonor.xml.io.DefaultDocumentReaderFactory;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.partition.scanner.XMLParser;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Reads workspace files into trees for the navigator, with the editor's partition rules.
 */
public class DocumentFinder {

    /**
     * Reads the file through its URL, so its encoding is found as for any XML document. A file
     * that cannot be read adds an error to status and gives null.
     */
    TreeMapEntry find(IFile file, MultiStatus status) {
        // The file must have a local location, since getLocation returns null for a file without
        // one.
        String url = Misc.absPathToUrl(file.getLocation().toOSString());
        ExternalEntity entity = new ExternalEntity(null, null, url,
            DefaultDocumentReaderFactory.getFactory());
        try {
            // Reading and parsing share one try, and only an IOException is caught and recorded.
            return new TreeMapEntry(new XMLParser().parse(entity.getContents()), url);
        } catch (IOException e) {
            // Code 0. The exception's message goes into status, so the reason for the failure is
            // shown.
            status.add(new Status(IStatus.ERROR, XMLPlugin.getPluginId(), 0,
                e.getLocalizedMessage(), e));
        }
        return null;
    }
}
