package com.ralnonor.xmleditor.xerces;

import com.ralnonor.util.Local;
import com.ralnonor.util.Misc;
import com.ralnonor.xml.DefaultLocatorInfo;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xml.io.IDocumentReaderFactory;
import com.ralnonor.xmleditor.resources.PluginFactoryExtension;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.validate.Validator;

import java.io.IOException;
import java.io.Reader;

import org.apache.xerces.impl.ExternalSubsetResolver;
import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.grammars.XMLDTDDescription;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Checks documents with Xerces' own parser: well-formedness, validity against the DTD the document
 * declares (or one given separately) and against the XML Schemas named by its xsi:schemaLocation
 * and xsi:noNamespaceSchemaLocation attributes. External entities, DTDs and schemas are read
 * through the plug-in's document reader factory, and each one read is reported to the resource
 * watcher. Every warning and error goes to the ErrorCallback with its entity, line and column;
 * a fatal error ends the check.
 */
public class XercesValidator implements com.ralnonor.xmleditor.validate.XercesValidator {

    private static final String VALIDATION = "http://xml.org/sax/features/validation";
    private static final String DYNAMIC = "http://apache.org/xml/features/validation/dynamic";
    private static final String SCHEMA = "http://apache.org/xml/features/validation/schema";
    private static final String ERROR_HANDLER =
        "http://apache.org/xml/properties/internal/error-handler";
    private static final String ENTITY_RESOLVER =
        "http://apache.org/xml/properties/internal/entity-resolver";

    public XercesValidator() {
    }

    /**
     * Checks a DTD by itself: reader holds its text, systemId and publicId name it, a relative
     * systemId is taken against baseId. docElement, the document element the DTD is meant for,
     * is not needed for that.
     */
    public void validateSchema(Reader reader, ErrorCallback errors, 
        String docElement, 
        String systemId,
        String publicId,
        String baseId, 
        ResourceWatcherCallback watcher) {
        // Both identifiers are null, so getExternalSubset returns null and only references made
        // inside the DTD go through the resolver.
        Resolver resolver = new Resolver(null, null, watcher);
        XMLGrammarPreparser preparser = new XMLGrammarPreparser();
        // A null loader registers Xerces' default DTD loader.
        preparser.registerPreparser(XMLGrammarDescription.XML_DTD, null);
        preparser.setFeature(VALIDATION, true);
        preparser.setErrorHandler(new Handler(errors));
        preparser.setEntityResolver(resolver);
        try {
            // After a fatal error reaches the Handler, Xerces also throws XMLParseException. The
            // catch below ignores it so the error isn't reported twice.
            preparser.preparseGrammar(XMLGrammarDescription.XML_DTD,
                new XMLInputSource(publicId, systemId, baseId, reader, null));
        } catch (XMLParseException e) {
            // already reported as a fatal error
        } catch (IOException e) {
            errors.error(Validator.ERROR, 
                Local.format("Can''t read external entity: {0}", e.toString()),
                new DefaultLocatorInfo(publicId, Misc.getAbsUrl(baseId, systemId), 0, 0));
        }
    }

    /**
     * Checks a document as the validation shell passes it: pub and sys name the DTD, which is
     * used as the external subset when the document's DOCTYPE names none (or when it has no
     * DOCTYPE); base is the document's URL, which relative references are taken against;
     * doctype (the DOCTYPE's text) is not needed, the parser reads it from the document; exsd
     * asks for the XML Schemas that the xsi attributes name.
     */
    public void validate(Reader reader, ErrorCallback errors, 
        String pub, 
        String sys,
        String base,
        String encoding,
        String doctype,
        boolean exsd, ResourceWatcherCallback watcher) {
        // base is the system id of the input, so relative references in the document resolve
        // against it.
        parse(new XMLInputSource(null, base, null, reader, encoding), errors,
            new Resolver(pub, sys, watcher), useSchema(exsd));
    }
    
    /**
     * Checks a document that has no URL against the grammars it declares.
     */
    public void validate(Reader data, ErrorCallback errors, 
        ResourceWatcherCallback watcher) {
        // With no system id, Xerces expands relative references itself.
        parse(new XMLInputSource(null, null, null, data, null), errors,
            new Resolver(null, null, watcher), useSchema(false));
    }

    /**
     * Whether the XML Schemas named by the xsi attributes are used; this validator always uses
     * them.
     */
    protected boolean useSchema(boolean exsd) {
        // exsd is ignored. An override can make Schema use depend on it.
        return true;
    }

    /**
     * Parses with validation where the document (or the resolver) supplies a grammar. An
     * external entity that can't be read is reported as an error where it is referred to, and
     * ends the check.
     */
    private void parse(XMLInputSource input, ErrorCallback errors, Resolver resolver,
                       boolean schema) {
        SAXParser parser = new SAXParser();
        LocatorKeeper keeper = new LocatorKeeper();
        try {
            parser.setFeature(VALIDATION, true);
            // Dynamic validation reports validity errors only when the document names a grammar. A
            // document with no DOCTYPE and no xsi attributes gets only well-formedness checks.
            parser.setFeature(DYNAMIC, true);
            parser.setFeature(SCHEMA, schema);
            // These are set as internal XNI properties, not through the SAX setters, so Xerces
            // calls the Handler and Resolver directly. It also sees the Resolver as an
            // ExternalSubsetResolver.
            parser.setProperty(ERROR_HANDLER, new Handler(errors));
            parser.setProperty(ENTITY_RESOLVER, resolver);
            parser.setContentHandler(keeper);
            parser.parse(input);
        } catch (XMLParseException e) {
            // already reported as a fatal error
        } catch (SAXException e) {
            // This is a failure that is not an XMLParseException. It is placed at the last
            // position the parser's locator gave.
            errors.error(Validator.FATAL, e.toString(), keeper.where(input));
        } catch (IOException e) {
            errors.error(Validator.ERROR, 
                Local.format("Can''t read external entity: {0}", e.toString()),
                keeper.where(input));
        }
    }

    /**
     * Keeps the parser's locator, to place a failure that comes without one.
     */
    private static class LocatorKeeper extends DefaultHandler {
        private Locator fLocator;

        public void setDocumentLocator(Locator locator) {
            fLocator = locator;
        }

        /**
         * Before the parser hands over its locator, only the input's identifiers are known.
         */
        DefaultLocatorInfo where(XMLInputSource input) {
            if (fLocator == null)
                return new DefaultLocatorInfo(input.getPublicId(), input.getSystemId(), 0, 0);
            return new DefaultLocatorInfo(fLocator.getPublicId(), fLocator.getSystemId(),
                Math.max(fLocator.getLineNumber(), 0), Math.max(fLocator.getColumnNumber(), 0));
        }
    }

    /**
     * Passes Xerces' warnings, errors and fatal errors on with their position; an unknown line
     * or column (-1) becomes 0.
     */
    private static class Handler implements XMLErrorHandler {
        private ErrorCallback fErrors;
        /**
         * The same object is refilled for every report. A callback that keeps it will see later
         * positions.
         */
        private DefaultLocatorInfo fInfo = new DefaultLocatorInfo(0, 0);

        Handler(ErrorCallback errors) {
            fErrors = errors;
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

        private void report(int severity, XMLParseException e) {
            // The expanded system id gives an absolute location, even for entities referred to
            // relatively.
            fInfo.setInfo(e.getPublicId(), e.getExpandedSystemId(),
                Math.max(e.getLineNumber(), 0), Math.max(e.getColumnNumber(), 0));
            fErrors.error(severity, e.getMessage(), fInfo);
        }
    }

    /**
     * Finds and opens external entities through the plug-in's document reader factory, so that
     * catalogs and the text of open editors are used, and reports each one opened to the
     * watcher. Supplies the DTD given by fPub and fSys as the external subset of a document
     * that names none.
     */
    private static class Resolver implements ExternalSubsetResolver {
        private String fPub;
        private String fSys;
        private ResourceWatcherCallback fWatcher;
        private IDocumentReaderFactory fFactory = PluginFactoryExtension.getFactory();

        Resolver(String pub, String sys, ResourceWatcherCallback watcher) {
            fPub = pub;
            fSys = sys;
            fWatcher = watcher;
        }

        public XMLInputSource resolveEntity(XMLResourceIdentifier id)
                throws XNIException, IOException {
            // Without a base, Xerces' own expansion (against the current directory) is used.
            String sys = id.getBaseSystemId() != null ? id.getLiteralSystemId()
                                                      : id.getExpandedSystemId();
            return open(id.getPublicId(), sys, id.getBaseSystemId());
        }

        public XMLInputSource getExternalSubset(XMLDTDDescription description)
                throws XNIException, IOException {
            // Without a given DTD, a document that names no external subset keeps none.
            if (fPub == null && fSys == null)
                return null;
            return open(fPub, fSys, description.getBaseSystemId());
        }

        /**
         * Returns null (Xerces' own resolution) when the identifiers name no location, as for a
         * schema import without schemaLocation.
         */
        private XMLInputSource open(String pub, String sys, String base) throws IOException {
            String url = fFactory.resolve(pub, sys, base);
            // Returning null hands resolution back to Xerces.
            if (url == null)
                return null;
            Reader reader = fFactory.getReader(url);
            // The resource is watched only after its reader is open. An entity that fails to open
            // is never watched.
            fWatcher.watchResource(url);
            // The resolved URL becomes the system id, so references inside this entity resolve
            // against where it was found.
            return new XMLInputSource(pub, url, base, reader, null);
        }
    }
}
