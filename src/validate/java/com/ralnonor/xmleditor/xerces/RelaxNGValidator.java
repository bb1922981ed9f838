package com.ralnonor.xmleditor.xerces;

import com.ralnonor.util.Local;
import com.ralnonor.xml.DefaultLocatorInfo;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xml.io.IDocumentReaderFactory;
import com.ralnonor.xmleditor.resources.PluginFactoryExtension;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.validate.JingValidator;
import com.ralnonor.xmleditor.validate.Validator;

import java.io.IOException;
import java.io.Reader;

import com.thaiopensource.relaxng.input.InputFailedException;
import com.thaiopensource.relaxng.input.parse.compact.CompactParseInputFormat;
import com.thaiopensource.relaxng.translate.util.InvalidParamsException;
import com.thaiopensource.resolver.Identifier;
import com.thaiopensource.resolver.Input;
import com.thaiopensource.resolver.Resolver;
import com.thaiopensource.resolver.xml.ExternalIdentifier;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.SchemaReader;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.ValidationDriver;
import com.thaiopensource.validate.auto.AutoSchemaReader;
import com.thaiopensource.validate.rng.CompactSchemaReader;
import com.thaiopensource.validate.rng.SAXSchemaReader;
import com.thaiopensource.xml.sax.XMLReaderCreator;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Checks a schema with Jing (RELAX NG in XML or compact syntax; W3C XML Schema and NRL found by
 * the namespace of their root), and a document against it when one is given. Documents are read
 * with Xerces' own parser. Includes, external references and DTDs are read through the plug-in's
 * document reader factory, and each one read is reported to the resource watcher. Every warning
 * and error goes to the ErrorCallback with its entity, line and column.
 */
public class RelaxNGValidator implements JingValidator {

    public RelaxNGValidator() {
    }

    /**
     * The arguments as the validation shell passes them: the schema (its URL, text and encoding),
     * its kind (RNG, RNC, RNC_FRAGMENT...), then the document (URL, text, encoding), which is null
     * when only the schema is checked. Of an RNC_FRAGMENT, a file included by another one, only
     * the syntax is checked. A schema that can't be read is reported as fatal, a DTD or entity of
     * the document that can't be read as an error.
     */
    public void validate(
                        String schemaUrl, 
                        Reader schemaReader, 
                        String schemaEncoding,
                        int kind, 
                        String docUrl, 
                        Reader docReader,
                        String docEncoding,
                        ErrorCallback errCallback,
                        ResourceWatcherCallback rwCallback) {
        FactoryResolver resolver = new FactoryResolver(rwCallback);
        Handler handler = new Handler(errCallback);
        PropertyMapBuilder properties = new PropertyMapBuilder();
        properties.put(ValidateProperty.ERROR_HANDLER, handler);
        properties.put(ValidateProperty.RESOLVER, resolver);
        // Every reader Jing asks for is a new Xerces parser, so no parser is shared between the
        // schema, its includes and the document.
        properties.put(ValidateProperty.XML_READER_CREATOR, new XMLReaderCreator() {
            public XMLReader createXMLReader() {
                return new SAXParser();
            }
        });
        SchemaReader schemaReaderImpl;
        switch (kind) {
        case RNG:
            schemaReaderImpl = SAXSchemaReader.getInstance();
            break;
        case RNC:
            schemaReaderImpl = CompactSchemaReader.getInstance();
            break;
        // RNC_FRAGMENT also lands here, but it is never given to the driver. Other kinds are told
        // apart by the namespace of their root.
        default:
            schemaReaderImpl = new AutoSchemaReader();
        }
        ValidationDriver driver = new ValidationDriver(properties.toPropertyMap(), 
                                                       schemaReaderImpl);
        InputSource schema = new InputSource(schemaReader);
        schema.setSystemId(schemaUrl);
        schema.setEncoding(schemaEncoding);
        // A schema in a file of its own is watched; the editor's own text is not.
        if (docReader != null)
            rwCallback.watchResource(schemaUrl);
        // What can't be read: the schema (or what it includes) is fatal, the document's DTD or
        // entities an error.
        int severity = Validator.FATAL;
        String url = schemaUrl;
        try {
            if (kind == RNC_FRAGMENT) {
                // Only the syntax is checked (the fragment and what it includes), so neither a
                // missing start nor a reference to a pattern of the including grammar is an error.
                resolver.fSchemaUrl = schemaUrl;
                // The resolver hands this reader out only once, and only for a URI equal to
                // schemaUrl, so the fragment is read from the editor's text. A later open of that
                // URI goes through the factory.
                resolver.fSchemaReader = schemaReader;
                new CompactParseInputFormat().load(schemaUrl, new String[0], null, handler, 
                                                   resolver);
            }
            else if (driver.loadSchema(schema) && docReader != null) {
                // These are set before validate, so an IOException while reading the document or
                // its DTD is an error at docUrl. One raised while loading the schema stays fatal
                // at schemaUrl.
                severity = Validator.ERROR;
                url = docUrl;
                InputSource doc = new InputSource(docReader);
                doc.setSystemId(docUrl);
                doc.setEncoding(docEncoding);
                driver.validate(doc);
            }
        } catch (InputFailedException e) {
            // the errors are already reported
        } catch (SAXParseException e) {
            // already reported as a fatal error
        } catch (SAXException e) {
            errCallback.error(Validator.FATAL, e.toString(), 
                new DefaultLocatorInfo(null, url, 0, 0));
        } catch (IOException e) {
            errCallback.error(severity,
                Local.format("Can''t read: {0}", e.toString()),
                new DefaultLocatorInfo(null, url, 0, 0));
        } catch (InvalidParamsException e) {
            // no parameters are given
        }
    }

    /**
     * Passes Jing's and the parser's warnings, errors and fatal errors on with their position; an
     * unknown line or column (-1) becomes 0.
     */
    private static class Handler implements ErrorHandler {
        private ErrorCallback fErrors;
        /**
         * One locator is refilled on every report, so a callback that keeps it will see only the
         * latest position.
         */
        private DefaultLocatorInfo fInfo = new DefaultLocatorInfo(0, 0);

        Handler(ErrorCallback errors) {
            fErrors = errors;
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

        private void report(int severity, SAXParseException e) {
            fInfo.setInfo(e.getPublicId(), e.getSystemId(),
                Math.max(e.getLineNumber(), 0), Math.max(e.getColumnNumber(), 0));
            fErrors.error(severity, e.getMessage(), fInfo);
        }
    }

    /**
     * Finds and opens what the schema and the document refer to through the plug-in's document
     * reader factory, so that catalogs and the text of open editors are used, and reports each
     * one opened to the watcher. The RNC fragment, which is found by its URL, is read from its
     * reader.
     */
    private static class FactoryResolver implements Resolver {
        private ResourceWatcherCallback fWatcher;
        private IDocumentReaderFactory fFactory = PluginFactoryExtension.getFactory();
        String fSchemaUrl;
        Reader fSchemaReader;

        FactoryResolver(ResourceWatcherCallback watcher) {
            fWatcher = watcher;
        }

        public void resolve(Identifier id, Input input) throws IOException {
            // An input resolved elsewhere is left as it is and is not opened here.
            if (input.isResolved())
                return;
            // Only an external identifier, as of a DTD or entity, has a public id. Includes and
            // references go by URI alone.
            String pub = id instanceof ExternalIdentifier ? 
                    ((ExternalIdentifier) id).getPublicId() : null;
            input.setUri(fFactory.resolve(pub, id.getUriReference(), id.getBase()));
            open(input);
        }

        public void open(Input input) throws IOException {
            // With no URI, nothing is opened here.
            if (input.isOpen() || input.getUri() == null)
                return;
            // The match is an exact string match on the fragment's URL. The fragment's own text is
            // never reported to the watcher.
            if (fSchemaReader != null && input.getUri().equals(fSchemaUrl)) {
                input.setCharacterStream(fSchemaReader);
                fSchemaReader = null;
                return;
            }
            input.setCharacterStream(fFactory.getReader(input.getUri()));
            // This is reached only after getReader returns, so a resource that can't be opened is
            // not watched.
            fWatcher.watchResource(input.getUri());
        }
    }
}
