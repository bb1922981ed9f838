package com.ralnonor.xmleditor.xerces;

import com.ralnonor.memio.MemFiles;
import com.ralnonor.xml.DefaultLocatorInfo;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.validate.SchemaTranslator;
import com.ralnonor.xmleditor.validate.Validator;

import com.thaiopensource.relaxng.edit.SchemaCollection;
import com.thaiopensource.relaxng.input.InputFailedException;
import com.thaiopensource.relaxng.input.InputFormat;
import com.thaiopensource.relaxng.input.dtd.DtdInputFormat;
import com.thaiopensource.relaxng.input.parse.compact.CompactParseInputFormat;
import com.thaiopensource.relaxng.input.parse.sax.SAXParseInputFormat;
import com.thaiopensource.relaxng.input.xml.XmlInputFormat;
import com.thaiopensource.relaxng.output.OutputDirectory;
import com.thaiopensource.relaxng.output.OutputFailedException;
import com.thaiopensource.relaxng.output.OutputFormat;
import com.thaiopensource.relaxng.output.dtd.DtdOutputFormat;
import com.thaiopensource.relaxng.output.rnc.RncOutputFormat;
import com.thaiopensource.relaxng.output.rng.RngOutputFormat;
import com.thaiopensource.relaxng.output.xsd.XsdOutputFormat;
import com.thaiopensource.relaxng.parse.Parseable;
import com.thaiopensource.relaxng.translate.util.InvalidParamsException;
import com.thaiopensource.resolver.BasicResolver;
import com.thaiopensource.resolver.Identifier;
import com.thaiopensource.resolver.Input;
import com.thaiopensource.resolver.Resolver;
import com.thaiopensource.resolver.ResolverException;
import com.thaiopensource.resolver.xml.sax.SAXResolver;
import com.thaiopensource.xml.out.CharRepertoire;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Translates a schema with Trang. The source is read from the given reader under the given URI
 * (files it includes are read from their own URIs); every file Trang writes goes into the
 * MemFiles, the main one under the given output URI, the others beside it.
 * Kinds are the editor kinds: the source is 0 (an XML instance, whose schema Trang infers), 1 DTD,
 * 2 RELAX NG or 3 RELAX NG compact; the output 1, 2, 3 or 4 XML Schema.
 */
public class TrangTranslator implements SchemaTranslator {

    // of the outputs, unless Trang names another, and of the copy of an XML instance
    private static final String DEFAULT_ENCODING = "UTF-8";
    private static final int LINE_LENGTH = 72;
    private static final int INDENT = 2;

    /**
     * Indexed by the editor kinds, 0 XML instance to 4 XML Schema; also the extension of the
     * outputs.
     */
    private static final String[] KIND_NAMES = { "xml", "dtd", "rng", "rnc", "xsd" };

    public TrangTranslator() {
    }

    /**
     * schemaEncoding carries the source URI, schemaPubid the URI of the main output and
     * transFlags the output kind, as SchemaTranslatorShell passes them. Returns false when the
     * source or the output failed; the errors have gone to errCallback.
     */
    public boolean translate(Reader schemaReader, String schemaEncoding, int schemaKind,
            String schemaPubid, int transFlags, ErrorCallback errCallback, MemFiles result) {
        String inUri = schemaEncoding;
        String outUri = schemaPubid;
        // Both formats are made before the try, so a kind outside their ranges throws
        // IllegalArgumentException to the caller instead of reaching errCallback; 0 is no output
        // kind.
        InputFormat inFormat = getInputFormat(schemaKind, inUri, schemaReader);
        OutputFormat outFormat = getOutputFormat(transFlags);
        File temp = null;
        ErrorForwarder handler = new ErrorForwarder(errCallback, inUri);
        try {
            String loadUri = inUri;
            String[] inParams = new String[0];
            // Trang reads an XML instance only from its URI, so it gets a copy in a file
            if (schemaKind == 0) {
                temp = copyToTempFile(schemaReader);
                loadUri = temp.toURI().toString();
                // Matches the encoding copyToTempFile writes.
                inParams = new String[] { "encoding=" + DEFAULT_ENCODING };
                // Errors in the copy are then reported under the source URI, not the temporary
                // file's.
                handler.fLoadUri = loadUri;
            }
            // The output kind's name goes to the input format and the source kind's name to the
            // output format; both index KIND_NAMES by editor kind.
            SchemaCollection schemas = inFormat.load(loadUri, inParams, KIND_NAMES[transFlags],
                    handler, new SourceResolver(inUri, schemaReader));
            OutputDirectory dir = new MemOutputDirectory(schemas.getMainUri(), outUri,
                    KIND_NAMES[transFlags], result);
            outFormat.output(schemas, dir, new String[0], KIND_NAMES[schemaKind], handler);
            return true;
        }
        catch (InputFailedException x) {
            // the reasons have already gone to the error handler
        }
        catch (OutputFailedException x) {
            // the reasons have already gone to the error handler
        }
        catch (InvalidParamsException x) {
            // the parameters passed are valid
        }
        catch (SAXParseException x) {
            // the parser has handed it to the error handler before throwing it
            if (!handler.fFatal)
                handler.fatalError(x);
        }
        catch (SAXException x) {
            // No position is known here, so the error is placed at the start of the source.
            errCallback.error(Validator.FATAL, messageOf(x), new DefaultLocatorInfo(null, inUri, 0, 0));
        }
        catch (IOException x) {
            errCallback.error(Validator.FATAL, messageOf(x), new DefaultLocatorInfo(null, inUri, 0, 0));
        }
        finally {
            // The copy is removed whether the translation succeeded or failed.
            if (temp != null)
                temp.delete();
        }
        // Reached only after one of the caught exceptions, which have been reported.
        return false;
    }

    /**
     * Reads the reader to its end, so it can't be read again; the copy is written in UTF-8.
     */
    private static File copyToTempFile(Reader reader) throws IOException {
        File file = File.createTempFile("trang", ".xml");
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), DEFAULT_ENCODING);
        try {
            char[] buf = new char[8192];
            for (int n; (n = reader.read(buf)) > 0; )
                writer.write(buf, 0, n);
        }
        finally {
            writer.close();
        }
        return file;
    }

    /**
     * The source URI is opened on the reader through the resolver, except for RELAX NG, whose
     * document Trang parses straight from an InputSource.
     */
    private static InputFormat getInputFormat(int kind, final String uri, final Reader reader) {
        switch (kind) {
        case 0:
            return new XmlInputFormat();
        case 1:
            return new DtdInputFormat();
        case 2:
            return new SAXParseInputFormat() {
                public Parseable makeParseable(InputSource in, SAXResolver resolver,
                        ErrorHandler eh) throws SAXException {
                    // Only the input whose system id is the source URI reads from the caller's
                    // reader; included documents are read from their own URIs.
                    if (uri.equals(in.getSystemId()))
                        in.setCharacterStream(reader);
                    return super.makeParseable(in, resolver, eh);
                }
            };
        case 3:
            return new CompactParseInputFormat();
        default:
            throw new IllegalArgumentException("schema kind " + kind);
        }
    }

    private static OutputFormat getOutputFormat(int kind) {
        switch (kind) {
        case 1:
            return new DtdOutputFormat();
        case 2:
            return new RngOutputFormat();
        case 3:
            return new RncOutputFormat();
        case 4:
            return new XsdOutputFormat();
        default:
            throw new IllegalArgumentException("schema kind " + kind);
        }
    }

    private static String messageOf(Exception x) {
        String message = x.getMessage();
        // Falls back to the exception's class name when it has no message.
        return message != null ? message : x.toString();
    }

    /**
     * Passes Trang's errors on with the Validator severities, naming the source by its own URI
     * where Trang read it under another.
     */
    private static class ErrorForwarder implements ErrorHandler {
        private final ErrorCallback fCallback;
        private final String fUri;
        // the URI Trang read the source under
        String fLoadUri;
        // set once a fatal error has been passed on
        boolean fFatal;

        ErrorForwarder(ErrorCallback callback, String uri) {
            fCallback = callback;
            fUri = uri;
            fLoadUri = uri;
        }

        private void report(int severity, SAXParseException x) {
            String systemId = fLoadUri.equals(x.getSystemId()) ? fUri : x.getSystemId();
            // SAX gives -1 for an unknown line or column; the locator gets 0.
            fCallback.error(severity, messageOf(x), new DefaultLocatorInfo(x.getPublicId(),
                    systemId, Math.max(x.getLineNumber(), 0), Math.max(x.getColumnNumber(), 0)));
        }

        public void warning(SAXParseException x) {
            report(Validator.WARNING, x);
        }

        public void error(SAXParseException x) {
            report(Validator.ERROR, x);
        }

        public void fatalError(SAXParseException x) {
            // Set before reporting, so the SAXParseException catch in translate does not pass the
            // same fatal error on again.
            fFatal = true;
            report(Validator.FATAL, x);
        }
    }

    /**
     * Opens the source URI on the reader the caller gave; every other URI is resolved and opened
     * as usual.
     */
    private static class SourceResolver implements Resolver {
        private final Resolver fBase = BasicResolver.getInstance();
        private final String fUri;
        private Reader fReader;

        SourceResolver(String uri, Reader reader) {
            fUri = uri;
            fReader = reader;
        }

        public void resolve(Identifier id, Input input) throws IOException, ResolverException {
            fBase.resolve(id, input);
        }

        public void open(Input input) throws IOException, ResolverException {
            // The caller's reader is handed out once, only for the source URI and only to an input
            // not yet opened; fReader is then cleared, so a later open of that URI goes through
            // the base resolver.
            if (fReader != null && !input.isOpen() && fUri.equals(input.getUri())) {
                input.setCharacterStream(fReader);
                fReader = null;
            }
            else {
                fBase.open(input);
            }
        }
    }

    /**
     * Trang's output directory over MemFiles. The output of the main source gets the main output
     * URI; each other source gets its file name with the output extension, made unique, in the
     * same directory.
     */
    private static class MemOutputDirectory implements OutputDirectory {
        private final String fDirectory;
        private final String fExtension;
        private final MemFiles fFiles;
        private final Map fNames = new HashMap();
        private String fEncoding = DEFAULT_ENCODING;
        private int fLineLength = LINE_LENGTH;
        private int fIndent = INDENT;

        MemOutputDirectory(String mainSourceUri, String mainOutputUri, String extension,
                MemFiles files) {
            // With no '/' in the output URI, slash is -1: the directory is "" and the name is the
            // whole URI. "file:/a/out.xsd" gives "file:/a/" and "out.xsd".
            int slash = mainOutputUri.lastIndexOf('/');
            fDirectory = mainOutputUri.substring(0, slash + 1);
            fExtension = extension;
            fFiles = files;
            // The main source is named first, so its output keeps the name of the main output URI
            // and the other names are made unique against it.
            fNames.put(mainSourceUri, mainOutputUri.substring(slash + 1));
        }

        public Stream open(String sourceUri, String encoding) throws IOException {
            // Null means the directory's encoding, UTF-8 unless Trang set another.
            if (encoding == null)
                encoding = fEncoding;
            CharArrayWriter writer = new CharArrayWriter();
            fFiles.addFile(fDirectory + getName(sourceUri), writer, encoding);
            return new Stream(writer, encoding, CharRepertoire.getInstance(encoding));
        }

        public String reference(String fromSourceUri, String toSourceUri) {
            // Every output goes in the one directory, so a reference is the bare file name.
            return getName(toSourceUri);
        }

        /**
         * "a/b/common.rng" gives "common.xsd", or "common2.xsd" when that name is taken.
         */
        private String getName(String sourceUri) {
            // Names are kept per source URI, so open and reference give a source the same name.
            String name = (String) fNames.get(sourceUri);
            if (name == null) {
                String base = sourceUri.substring(sourceUri.lastIndexOf('/') + 1);
                int dot = base.lastIndexOf('.');
                // dot > 0 keeps a name whose only dot is its first character whole: ".rng" gives
                // ".rng.xsd".
                if (dot > 0)
                    base = base.substring(0, dot);
                name = base + "." + fExtension;
                // Suffixes start at 2 and are tested against every name given so far, the main
                // output's included: "common.xsd" taken gives "common2.xsd", then "common3.xsd".
                for (int i = 2; fNames.containsValue(name); i++)
                    name = base + i + "." + fExtension;
                fNames.put(sourceUri, name);
            }
            return name;
        }

        public String getLineSeparator() {
            return System.getProperty("line.separator");
        }

        public int getLineLength() {
            return fLineLength;
        }

        public void setLineLength(int length) {
            fLineLength = length;
        }

        public int getIndent() {
            return fIndent;
        }

        public void setIndent(int indent) {
            fIndent = indent;
        }

        public void setEncoding(String encoding) {
            fEncoding = encoding;
        }
    }
}
