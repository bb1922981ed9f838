package com.ralnonor.xmleditor.xerces;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.DefaultLocatorInfo;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xml.LocatorInfo;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.validate.ErrorTuple;
import com.ralnonor.xmleditor.validate.ISchemaReader;
import com.ralnonor.xmleditor.validate.Validator;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xerces.dom.DOMInputImpl;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSNamespaceItemList;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMLocator;

/**
 * Reads an XML Schema with Xerces into a XercesSchemaWalker. The schema's errors go to the
 * ErrorCallback and stay with the walker; a schema that can't be read gives a walker that accepts
 * no element.
 */
public class XercesSchemaReader implements ISchemaReader {

    /**
     * The namespace declarations are found in the raw text, so one inside a comment counts too; a
     * default declaration, xmlns="...", has no prefix and is not matched.
     */
    private static final Pattern XMLNS =
        Pattern.compile("xmlns:([^\\s=:]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    public XercesSchemaReader() {
    }

    /**
     * schemaKind is not used: this reader only reads XML Schema. xsdSchema is the document's DTD
     * walker, whose entities and notations the walker keeps.
     */
    public IWalker read(String url, Reader inputStream, String encoding, int schemaKind,
                        IWalker xsdSchema, ErrorCallback error, ResourceWatcherCallback rwCallback) {
        List errors = new LinkedList();
        ErrorForwarder forwarder = new ErrorForwarder(error, errors);
        String text;
        try {
            // The whole text is read once so it can be both loaded and scanned for prefixes.
            text = readAll(inputStream);
        } catch (IOException e) {
            // An unreadable source is treated as empty, so a walker is still returned, carrying
            // the error.
            text = "";
            forwarder.report(Validator.FATAL, e.toString(), new DefaultLocatorInfo(null, url, 0, 0));
        }
        XSModel model = load(url, text, encoding, false, forwarder);
        if (model != null)
            watchDocuments(model, null, rwCallback);
        IWalker walker = new XercesSchemaWalker(model, prefixes(text));
        if (xsdSchema != null)
            walker = walker.clone(xsdSchema);
        // Set after the clone so the walker returned carries them.
        walker.setErrors(errors);
        return walker;
    }

    /**
     * Reads the schema in xsdContent, whose system id is xsdExternalSystemID; ctxUrlContent and
     * dtdPubID (a DTD's internal subset and public id) have no meaning for XML Schema.
     */
    public IWalker read(char[] ctxUrlContent, String dtdPubID, char[] xsdContent,
                        String xsdContentEncoding, String xsdExternalSystemID,
                        ErrorCallback error, ResourceWatcherCallback rwCallback) {
        // Kind 0 is passed but not used: this reader reads only XML Schema.
        return read(xsdExternalSystemID, new CharArrayReader(xsdContent), xsdContentEncoding, 0,
            null, error, rwCallback);
    }

    /**
     * Loads a schema document, with its includes and imports, or returns null if it can't be
     * read. fullChecking adds the checks of particle restriction and unique particle attribution.
     */
    static XSModel load(String url, String text, String encoding, boolean fullChecking,
                        DOMErrorHandler errors) {
        XMLSchemaLoader loader = new XMLSchemaLoader();
        loader.getConfig().setParameter("error-handler", errors);
        loader.setFeature("http://apache.org/xml/features/validation/schema-full-checking",
            fullChecking);
        // Xerces does the full checking only when it has a pool to put the grammars in.
        if (fullChecking)
            loader.setProperty("http://apache.org/xml/properties/internal/grammar-pool",
                new XMLGrammarPoolImpl());
        // The url is the system id, so includes and imports resolve against it and errors carry
        // it.
        return loader.load(new DOMInputImpl(null, url, null, new StringReader(text), encoding));
    }

    /**
     * Watches the schema documents model was read from, except skip.
     */
    static void watchDocuments(XSModel model, String skip, ResourceWatcherCallback watcher) {
        XSNamespaceItemList items = model.getNamespaceItems();
        for (int i = 0; i < items.getLength(); i++) {
            StringList locations = items.item(i).getDocumentLocations();
            for (int j = 0; j < locations.getLength(); j++) {
                String location = locations.item(j);
                // Null locations and skip are not watched.
                if (location != null && !location.equals(skip))
                    watcher.watchResource(location);
            }
        }
    }

    /**
     * The prefixes the namespace declarations in text bind, by namespace URI (the first one for
     * each).
     */
    static Map prefixes(String text) {
        Map prefixes = new HashMap();
        Matcher m = XMLNS.matcher(text);
        while (m.find()) {
            // Only the group of the quote used matched; the other is null.
            String namespace = m.group(2) != null ? m.group(2) : m.group(3);
            // The first prefix bound to a namespace wins: xmlns:a="u" then xmlns:b="u" gives u to
            // a.
            if (!prefixes.containsKey(namespace))
                prefixes.put(namespace, m.group(1));
        }
        return prefixes;
    }

    static String readAll(Reader reader) throws IOException {
        StringWriter out = new StringWriter();
        char[] buffer = new char[8192];
        // read returns -1 at the end of the input.
        for (int n; (n = reader.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toString();
    }

    /**
     * Passes the errors of the schema loader on with the Validator severities, and keeps them as
     * ErrorTuples when given a list. A fatal error comes twice from Xerces, the second time
     * without a position: that one is dropped.
     */
    static class ErrorForwarder implements DOMErrorHandler {
        private final ErrorCallback fCallback;
        private final List fErrors;
        private String fLastMessage;

        ErrorForwarder(ErrorCallback callback, List errors) {
            fCallback = callback;
            fErrors = errors;
        }

        public boolean handleError(DOMError error) {
            DOMLocator location = error.getLocation();
            String message = error.getMessage();
            // A message repeated straight after, without a line, is the second report of a fatal
            // error; a different message with no line still goes through.
            if (location.getLineNumber() < 0 && message.equals(fLastMessage))
                return true;
            fLastMessage = message;
            int severity = error.getSeverity() == DOMError.SEVERITY_WARNING ? Validator.WARNING
                : error.getSeverity() == DOMError.SEVERITY_ERROR ? Validator.ERROR
                : Validator.FATAL;
            LocatorInfo info = new DefaultLocatorInfo(null, location.getUri(),
                Math.max(location.getLineNumber(), 0), Math.max(location.getColumnNumber(), 0));
            report(severity, message, info);
            // Returning true lets Xerces go on after every error.
            return true;
        }

        void report(int severity, String message, LocatorInfo info) {
            fCallback.error(severity, message, info);
            // fErrors is null where only the callback is wanted.
            if (fErrors != null)
                fErrors.add(new ErrorTuple(severity, message, info));
        }
    }
}
