package com.ralnonor.xmleditor.xerces;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.DefaultLocatorInfo;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.validate.SchemaValidator;
import com.ralnonor.xmleditor.validate.Validator;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.impl.xs.util.StringListImpl;
import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.grammars.XSGrammar;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xs.XSModel;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Validates documents against XML Schemas, and XML Schema documents themselves, with Xerces.
 * <p>
 * The namespace map holds triples: namespace URI, schema location (relative to the document) and
 * the prefix to propose ("" for none). A schema mapped to the empty namespace is the no-namespace
 * schema, unless one is given.
 */
public class XercesSchemaValidator implements SchemaValidator {

    private static final String NAMESPACES = "http://xml.org/sax/features/namespaces";
    private static final String VALIDATION = "http://xml.org/sax/features/validation";
    private static final String SCHEMA = "http://apache.org/xml/features/validation/schema";
    private static final String GRAMMAR_POOL =
        "http://apache.org/xml/properties/internal/grammar-pool";
    private static final String ENTITY_RESOLVER =
        "http://apache.org/xml/properties/internal/entity-resolver";
    private static final String SCHEMA_LOCATION =
        "http://apache.org/xml/properties/schema/external-schemaLocation";
    private static final String NO_NAMESPACE_SCHEMA_LOCATION =
        "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation";

    public XercesSchemaValidator() {
    }

    /**
     * Parses the document at url from reader, validating it against its schemas when validate is
     * set: those of its xsi:schemaLocation and xsi:noNamespaceSchemaLocation attributes and those
     * of the namespace map, and noNamespaceSchema. Returns the walker of the schemas used, or null
     * if none was read.
     */
    public IWalker validate(String url, Reader reader, String[] namespaceMap,
                            String noNamespaceSchema, ErrorCallback errors, boolean validate,
                            ResourceWatcherCallback watcher) {
        StringBuffer locations = new StringBuffer();
        String noNamespace = noNamespaceSchema == null ? null : resolve(url, noNamespaceSchema);
        // Triples only: i + 2 < length drops a trailing incomplete one; seven entries give two
        // triples.
        for (int i = 0; i + 2 < namespaceMap.length; i += 3) {
            // Map locations are relative to the document, so they are resolved against url.
            String location = resolve(url, namespaceMap[i + 1]);
            if (namespaceMap[i].length() > 0)
                locations.append(namespaceMap[i]).append(' ').append(location).append(' ');
            else if (noNamespace == null)
                noNamespace = location;
        }
        // The pool keeps the grammars Xerces reads, so model can build the walker after the parse.
        XMLGrammarPoolImpl pool = new XMLGrammarPoolImpl();
        SchemaRecorder recorder = new SchemaRecorder(watcher);
        InputSource source = new InputSource(reader);
        source.setSystemId(url);
        try {
            SAXParser parser = new SAXParser();
            parser.setFeature(NAMESPACES, true);
            parser.setFeature(VALIDATION, validate);
            parser.setFeature(SCHEMA, validate);
            parser.setProperty(GRAMMAR_POOL, pool);
            parser.setProperty(ENTITY_RESOLVER, recorder);
            if (locations.length() > 0)
                parser.setProperty(SCHEMA_LOCATION, locations.toString().trim());
            if (noNamespace != null)
                parser.setProperty(NO_NAMESPACE_SCHEMA_LOCATION, noNamespace);
            parser.setErrorHandler(new SAXErrorForwarder(errors));
            parser.parse(source);
        } catch (SAXParseException e) {
            // already reported as a fatal error
        } catch (SAXException e) {
            // No position is known, so the error goes at the start of the document.
            errors.error(Validator.FATAL, e.toString(), new DefaultLocatorInfo(null, url, 0, 0));
        } catch (IOException e) {
            errors.error(Validator.FATAL, e.toString(), new DefaultLocatorInfo(null, url, 0, 0));
        }
        // The model is built even when the parse failed.
        XSModel model = model(pool, recorder.fSchemas);
        return model == null ? null : new XercesSchemaWalker(model, prefixes(namespaceMap, null));
    }

    /**
     * Checks the XML Schema document at url, with its includes and imports. The walker returned
     * has no grammar of its own: the walker of the schema for schemas is added to it.
     */
    public IWalker validateSchema(String url, Reader reader, String[] namespaceMap,
                                  String noNamespaceSchema, ErrorCallback errors,
                                  ResourceWatcherCallback watcher) {
        XercesSchemaReader.ErrorForwarder forwarder =
            new XercesSchemaReader.ErrorForwarder(errors, null);
        String text;
        try {
            text = XercesSchemaReader.readAll(reader);
        } catch (IOException e) {
            text = "";
            forwarder.report(Validator.FATAL, e.toString(), new DefaultLocatorInfo(null, url, 0, 0));
        }
        // Full checking adds particle restriction and unique particle attribution; no encoding is
        // given since the text is already characters.
        XSModel model = XercesSchemaReader.load(url, text, null, true, forwarder);
        // The checked document itself is not watched here.
        if (model != null)
            XercesSchemaReader.watchDocuments(model, url, watcher);
        // Its prefixes are those declared in the schema text, then those of the namespace map.
        return new XercesSchemaWalker(null, prefixes(namespaceMap, text));
    }

    /**
     * The prefixes declared in text (when given), then those of the namespace map.
     */
    private static Map prefixes(String[] namespaceMap, String text) {
        Map prefixes = text == null ? new HashMap() : XercesSchemaReader.prefixes(text);
        for (int i = 0; i + 2 < namespaceMap.length; i += 3) {
            // The namespace map overrides a prefix found in the text; "" proposes no prefix and
            // changes nothing.
            if (namespaceMap[i + 2].length() > 0)
                prefixes.put(namespaceMap[i], namespaceMap[i + 2]);
        }
        return prefixes;
    }

    /**
     * The schemas Xerces cached in pool; when the parse stopped before they were cached, the
     * schemas the document named, read again.
     */
    private static XSModel model(XMLGrammarPoolImpl pool, List schemas) {
        Grammar[] grammars = pool.retrieveInitialGrammarSet(XMLGrammarDescription.XML_SCHEMA);
        if (grammars.length > 0) {
            // toXSModel takes XSGrammar[]; the Grammar[] from the pool can't be cast to it, so its
            // elements are copied.
            XSGrammar[] xsGrammars = new XSGrammar[grammars.length];
            System.arraycopy(grammars, 0, xsGrammars, 0, grammars.length);
            // The first grammar builds one model over all the pooled grammars, so every namespace
            // read is in it.
            return xsGrammars[0].toXSModel(xsGrammars);
        }
        if (schemas.isEmpty())
            return null;
        XMLSchemaLoader loader = new XMLSchemaLoader();
        // Errors are dropped here because the parse reported them.
        loader.getConfig().setParameter("error-handler", new DOMErrorHandler() {
            public boolean handleError(DOMError error) {
                return true;
            }
        });
        try {
            return loader.loadURIList(new StringListImpl(
                (String[]) schemas.toArray(new String[schemas.size()]), schemas.size()));
        } catch (RuntimeException e) {
            // Xerces throws for a schema it can't read; the parse has reported it already
            return null;
        }
    }

    private static String resolve(String base, String location) {
        try {
            // A relative location is taken against base: "file:/d/doc.xml" and "s.xsd" give
            // "file:/d/s.xsd". On a bad URI the location stays as given.
            return new URI(base).resolve(location).toString();
        } catch (Exception e) {
            return location;
        }
    }

    /**
     * Watches the resources Xerces reads and notes the schema documents the instance names; then
     * lets Xerces read them as usual.
     */
    private static class SchemaRecorder implements XMLEntityResolver {
        private final ResourceWatcherCallback fWatcher;
        final List fSchemas = new ArrayList();

        SchemaRecorder(ResourceWatcherCallback watcher) {
            fWatcher = watcher;
        }

        public XMLInputSource resolveEntity(XMLResourceIdentifier resource) {
            String location = resource.getExpandedSystemId();
            if (location != null) {
                // Every resource Xerces reads is watched, DTDs and entities as well as schemas.
                fWatcher.watchResource(location);
                // Only schema references from the instance are recorded, each once; their includes
                // and imports are read again when model loads them.
                if (resource instanceof XSDDescription && ((XSDDescription) resource).fromInstance()
                    && !fSchemas.contains(location))
                    fSchemas.add(location);
            }
            // Null lets Xerces open the resource itself.
            return null;
        }
    }

    /**
     * Passes the parser's errors on with the Validator severities; SAX gives -1 for an unknown
     * line or column, LocatorInfo 0.
     */
    private static class SAXErrorForwarder implements ErrorHandler {
        private final ErrorCallback fCallback;

        SAXErrorForwarder(ErrorCallback callback) {
            fCallback = callback;
        }

        private void report(int severity, SAXParseException e) {
            fCallback.error(severity, e.getMessage(), new DefaultLocatorInfo(e.getPublicId(),
                e.getSystemId(), Math.max(e.getLineNumber(), 0), Math.max(e.getColumnNumber(), 0)));
        }

        public void warning(SAXParseException e) {
            report(Validator.WARNING, e);
        }

        public void error(SAXParseException e) {
            report(Validator.ERROR, e);
        }

        public void fatalError(SAXParseException e) {
            report(Validator.FATAL, e);
        }
    }
}
