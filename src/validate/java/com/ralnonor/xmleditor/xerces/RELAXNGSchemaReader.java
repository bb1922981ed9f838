package com.ralnonor.xmleditor.xerces;

import com.ralnonor.walker.EmptyWalker;
import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.DefaultLocatorInfo;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xml.io.DefaultDocumentReaderFactory;
import com.ralnonor.xml.io.IDocumentReaderFactory;
import com.ralnonor.xml.schema.impl.SchemaError;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.validate.ISchemaReader;
import com.ralnonor.xmleditor.validate.Validator;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.xerces.impl.dtd.DTDGrammar;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import com.thaiopensource.datatype.DatatypeLibraryLoader;
import com.thaiopensource.relaxng.parse.IllegalSchemaException;
import com.thaiopensource.relaxng.parse.Parseable;
import com.thaiopensource.relaxng.parse.compact.CompactParseable;
import com.thaiopensource.relaxng.parse.sax.SAXParseable;
import com.thaiopensource.relaxng.pattern.Pattern;
import com.thaiopensource.relaxng.pattern.PatternDumper;
import com.thaiopensource.relaxng.pattern.SchemaBuilderImpl;
import com.thaiopensource.relaxng.pattern.SchemaPatternBuilder;
import com.thaiopensource.resolver.Identifier;
import com.thaiopensource.resolver.Input;
import com.thaiopensource.resolver.Resolver;
import com.thaiopensource.resolver.xml.sax.SAXResolver;

/**
 * Reads a RELAX NG grammar (XML or compact syntax) with Jing, or a DTD with Xerces, into an
 * RNGWalker. Jing checks and simplifies the grammar, and its simplified form is what the walker
 * walks. Included grammars, external DTD modules and the external subset are read through the
 * plug-in's document reader factory (catalogs, unsaved editors) and watched through the
 * callback. Errors go to the callback and stay with the walker; a grammar that cannot be read
 * gives an EmptyWalker that carries them.
 */
public class RELAXNGSchemaReader implements ISchemaReader {

    /** The parameter entity that brings the external subset in after the internal one. */
    private static final String EXTERNAL_SUBSET = "rng.walker.external.subset";

    public RELAXNGSchemaReader() {
    }

    /**
     * Reads a RELAX NG grammar.
     * @param encoding   not used: the reader gives characters
     * @param schemaKind 0 for the XML syntax, 1 for the compact syntax
     * @param dtdWalker  the walker of the document's DTD, whose entities and notations the
     *                   walker gives, or null
     */
    public IWalker read(String url, Reader inputStream, String encoding, int schemaKind,
                        IWalker dtdWalker, ErrorCallback error,
                        ResourceWatcherCallback rwCallback) {
        // Errors is kept for the walker whether reading succeeds or not.
        Errors errors = new Errors(error);
        Resolver resolver = new FactoryResolver(rwCallback);
        // The grammar itself is watched, besides what it includes.
        if (url != null && rwCallback != null)
            rwCallback.watchResource(url);
        try {
            // Read in full, as the text is parsed and also scanned for prefixes.
            String text = readAll(inputStream);
            Input input = new Input();
            // The URI is the base that includes and external references resolve against.
            input.setUri(url);
            input.setCharacterStream(new StringReader(text));
            Parseable parseable;
            // 1 is the compact syntax; any other value is read as XML.
            if (schemaKind == 1)
                parseable = new CompactParseable(input, resolver, errors);
            else {
                SAXResolver saxResolver = new SAXResolver(resolver);
                parseable = new SAXParseable(saxResolver.createSAXSource(input), saxResolver,
                    errors);
            }
            // Errors found go to errors; IllegalSchemaException follows once any was reported.
            Pattern start = SchemaBuilderImpl.parse(parseable, errors, new DatatypeLibraryLoader(),
                new SchemaPatternBuilder(), false);
            RNGPatternBuilder builder = new RNGPatternBuilder();
            // Jing's simplified pattern, as text, is read back into the walker's own patterns.
            RNGPattern p = new RNGGrammarReader(builder).read(PatternDumper.toString(start));
            // false: not a DTD. Entities and notations come from dtdWalker.
            RNGWalker walker = new RNGWalker(builder, p, false, prefixes(text, schemaKind), null,
                null, null);
            walker.setEntityWalker(dtdWalker);
            walker.setErrors(errors.fSchemaErrors);
            return walker;
        }
        catch (IllegalSchemaException e) {
            // the errors have been reported
        }
        catch (SAXException e) {
            // A parse error given to the handler already is not reported twice.
            errors.reportUnreported(e, url);
        }
        catch (IOException e) {
            errors.reportUnreported(e, url);
        }
        EmptyWalker walker = new EmptyWalker();
        walker.setErrors(errors.fSchemaErrors);
        return walker;
    }

    /**
     * Reads a DTD: the internal subset, then the external one, whose declarations come second.
     * @param internalSubset the internal subset, or null
     * @param uri            the URL of the document the internal subset is in
     * @param externalSubset the external subset, or null
     * @param pubId          the public identifier of the external subset, or null
     * @param externalUri    the URL of the external subset
     * @return the DTD's walker, or null when both subsets are null
     */
    public IWalker read(char[] internalSubset, String uri, char[] externalSubset, String pubId,
                        String externalUri, ErrorCallback error,
                        ResourceWatcherCallback rwCallback) {
        // no DTD at all (XMLEditor.doAuto when no DTD could be generated): nothing is read
        if (internalSubset == null && externalSubset == null)
            return null;
        // Collects the errors of preparsing for the walker, or for the EmptyWalker given when
        // preparsing fails.
        Errors errors = new Errors(error);
        XMLInputSource source;
        // With no internal subset, the external one is read alone, under its own identifiers.
        if (internalSubset == null)
            source = new XMLInputSource(pubId, externalUri, null,
                new CharArrayReader(externalSubset), null);
        else {
            StringBuffer text = new StringBuffer();
            text.append(internalSubset);
            // The external subset is declared and referenced as a parameter entity at the end. The
            // internal declarations thus come first and win. For example: <!ENTITY %
            // rng.walker.external.subset SYSTEM "ext.dtd">%rng.walker.external.subset;
            if (externalSubset != null)
                text.append("<!ENTITY % ").append(EXTERNAL_SUBSET).append(" SYSTEM \"")
                    .append(externalUri).append("\">%").append(EXTERNAL_SUBSET).append(';');
            // The document's URL is the system id, so relative references in the internal subset
            // resolve against the document.
            source = new XMLInputSource(null, uri, null, new StringReader(text.toString()),
                null);
        }
        // Watched here, because DTDResolver gives its text without opening the URL.
        if (externalSubset != null && rwCallback != null)
            rwCallback.watchResource(externalUri);
        XMLGrammarPreparser preparser = new XMLGrammarPreparser();
        // null selects the default DTD loader.
        preparser.registerPreparser(XMLGrammarDescription.XML_DTD, null);
        preparser.setErrorHandler(errors);
        preparser.setEntityResolver(new DTDResolver(externalSubset, externalUri, rwCallback));
        try {
            DTDGrammar grammar = (DTDGrammar) preparser.preparseGrammar(
                XMLGrammarDescription.XML_DTD, source);
            // Skipping the helper entity keeps it out of the DTD's parameter entities.
            RNGWalker walker = new DTDPatternReader(factory()).read(grammar, EXTERNAL_SUBSET);
            walker.setErrors(errors.fSchemaErrors);
            return walker;
        }
        catch (XNIException e) {
            // The source's system id is the external URL or the document's URL, depending on which
            // subset came first.
            errors.reportUnreported(e, source.getSystemId());
        }
        catch (IOException e) {
            errors.reportUnreported(e, source.getSystemId());
        }
        EmptyWalker walker = new EmptyWalker();
        walker.setErrors(errors.fSchemaErrors);
        return walker;
    }

    /**
     * The plug-in's factory: catalogs, and the text of unsaved editors.
     */
    static IDocumentReaderFactory factory() {
        return DefaultDocumentReaderFactory.getFactory();
    }

    /**
     * Reads until read returns -1. The reader is not closed here.
     */
    private static String readAll(Reader reader) throws IOException {
        StringBuffer buf = new StringBuffer();
        char[] chars = new char[8192];
        for (int n; (n = reader.read(chars)) >= 0; )
            buf.append(chars, 0, n);
        return buf.toString();
    }

    /**
     * Returns the prefixes the grammar declares, namespace URI -> prefix (the first one for a
     * namespace): xmlns:p="uri" in the XML syntax, namespace p = "uri" in the compact one.
     */
    private static Map prefixes(String text, int schemaKind) {
        // Both patterns need a prefix: xmlns="…" and a default namespace without a name give no
        // entry. For example, namespace a = "urn:x" gives "urn:x" -> "a".
        java.util.regex.Pattern decl = java.util.regex.Pattern.compile(schemaKind == 1
            ? "namespace\\s+([\\w.-]+)\\s*=\\s*[\"']([^\"']*)[\"']"
            : "xmlns:([\\w.-]+)\\s*=\\s*[\"']([^\"']*)[\"']");
        Map prefixes = new HashMap();
        for (Matcher m = decl.matcher(text); m.find(); )
            if (!prefixes.containsKey(m.group(2)))
                prefixes.put(m.group(2), m.group(1));
        return prefixes;
    }

    /**
     * Passes the errors of Jing and Xerces on to the callback, and keeps them as SchemaErrors
     * (severity one less than the callback's, as ErrorCollector maps them back).
     */
    private static class Errors implements ErrorHandler, XMLErrorHandler {
        private final ErrorCallback fCallback;
        final List fSchemaErrors = new ArrayList();

        Errors(ErrorCallback callback) {
            fCallback = callback;
        }

        private void report(int severity, String message, String publicId, String systemId,
                            int line, int column) {
            // Errors are kept even when there is no callback.
            if (fCallback != null)
                fCallback.error(severity, message,
                    new DefaultLocatorInfo(publicId, systemId, line, column));
            // Kept one level lower; ErrorCollector maps them back.
            fSchemaErrors.add(new SchemaError(severity - 1, message, line, column));
        }

        private void report(int severity, SAXParseException e) {
            // An unknown line or column (-1) becomes 0.
            report(severity, e.getMessage(), e.getPublicId(), e.getSystemId(),
                Math.max(e.getLineNumber(), 0), Math.max(e.getColumnNumber(), 0));
        }

        private void report(int severity, XMLParseException e) {
            report(severity, e.getMessage(), e.getPublicId(), e.getExpandedSystemId(),
                Math.max(e.getLineNumber(), 0), Math.max(e.getColumnNumber(), 0));
        }

        /**
         * Reports an exception that ended the reading, unless it has been reported as a fatal
         * error already.
         */
        void reportUnreported(Exception e, String systemId) {
            // A parse exception has reached the handler as a fatal error, so it is reported only
            // while nothing is kept. Any other exception is always reported.
            if (!(e instanceof SAXParseException) && !(e instanceof XMLParseException)
                || fSchemaErrors.isEmpty()) {
                String message = e.getMessage();
                // toString gives at least the exception's class when there is no message.
                report(Validator.FATAL, message != null ? message : e.toString(), null, systemId,
                    0, 0);
            }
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

        public void warning(String domain, String key, XMLParseException e) {
            report(Validator.WARNING, e);
        }

        public void error(String domain, String key, XMLParseException e) {
            report(Validator.ERROR, e);
        }

        public void fatalError(String domain, String key, XMLParseException e) {
            report(Validator.FATAL, e);
        }
    }

    /**
     * Finds and opens the grammars a RELAX NG grammar includes or refers to. They are opened as
     * soon as they are found, as Jing leaves the opening of an XML grammar to the XML parser.
     */
    private static class FactoryResolver implements Resolver {
        private final ResourceWatcherCallback fWatcher;

        FactoryResolver(ResourceWatcherCallback watcher) {
            fWatcher = watcher;
        }

        public void resolve(Identifier id, Input input) throws IOException {
            // Inputs that are resolved already are left as they are.
            if (input.isResolved())
                return;
            // The factory resolves the reference against its base, through catalogs.
            input.setUri(factory().resolve(null, id.getUriReference(), id.getBase()));
            open(input);
        }

        public void open(Input input) throws IOException {
            if (input.isOpen())
                return;
            // The resolved URI is opened and watched, so an included grammar that changes can be
            // noticed.
            input.setCharacterStream(factory().getReader(input.getUri()));
            if (fWatcher != null)
                fWatcher.watchResource(input.getUri());
        }
    }

    /**
     * Gives Xerces the external subset, already read, and finds and opens the external
     * parameter entities.
     */
    private static class DTDResolver implements XMLEntityResolver {
        private final char[] fExternal;
        private final String fExternalUrl;
        private final ResourceWatcherCallback fWatcher;

        DTDResolver(char[] external, String externalUrl, ResourceWatcherCallback watcher) {
            fExternal = external;
            fExternalUrl = externalUrl;
            fWatcher = watcher;
        }

        public XMLInputSource resolveEntity(XMLResourceIdentifier id) throws IOException {
            // The generated reference writes externalUri literally, so it matches the literal
            // system id. The characters already read are given instead of reading the URL again.
            if (fExternal != null && fExternalUrl != null
                && fExternalUrl.equals(id.getLiteralSystemId()))
                return new XMLInputSource(id.getPublicId(), fExternalUrl, null,
                    new CharArrayReader(fExternal), null);
            String url = factory().resolve(id.getPublicId(), id.getLiteralSystemId(),
                id.getBaseSystemId());
            // Null leaves Xerces to open the entity itself.
            if (url == null)
                return null;
            Reader reader = factory().getReader(url);
            if (fWatcher != null)
                fWatcher.watchResource(url);
            // The base system id is kept so nested relative references resolve.
            return new XMLInputSource(id.getPublicId(), url, id.getBaseSystemId(), reader, null);
        }
    }
}
