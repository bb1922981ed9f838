package com.ralnonor.xmleditor.xerces;

import com.ralnonor.util.Local;
import com.ralnonor.util.Misc;
import com.ralnonor.xml.DefaultLocatorInfo;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.resources.PluginFactoryExtension;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.validate.ITransform;
import com.ralnonor.xmleditor.validate.ITransformResult;
import com.ralnonor.xmleditor.validate.TransformArguments;
import com.ralnonor.xmleditor.validate.TransformResult;
import com.ralnonor.xmleditor.validate.Validator;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XmlProcessingError;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltTransformer;

import org.xml.sax.InputSource;

/**
 * Runs an XSLT stylesheet with Saxon. Each diagnostic Saxon reports goes to the error callback with
 * its location; when the transform fails, the exception's message is reported last, as the summary
 * BuiltinTransformerShell shows as the dialog title. The principal output comes first in the
 * results, with no system id (the caller writes it to the output file); every xsl:result-document
 * follows with its absolute URI.
 */
public class Saxon7Transform implements ITransform {

    public Saxon7Transform() {
    }

    /**
     * The stylesheet is the editor's document; the input document is arguments.inputUri, relative
     * to the stylesheet.
     */
    public ITransformResult[] transform(String xsltUrl, TransformArguments arguments,
            ErrorCallback error, ResourceWatcherCallback rwCallback) {
        return run(arguments.inputUri, xsltUrl, xsltUrl, arguments, error, rwCallback);
    }

    /**
     * The input document is the editor's document; the stylesheet may be relative to it.
     */
    public ITransformResult[] transform(String xmlUrl, String xsltUrl, TransformArguments arguments,
            ErrorCallback error, ResourceWatcherCallback rwCallback) {
        return run(xmlUrl, xsltUrl, xmlUrl, arguments, error, rwCallback);
    }

    /**
     * Both URLs are resolved against base, the editor's URL. Returns null when nothing was produced
     * and the transform failed; partial output of a failed transform is kept.
     */
    private ITransformResult[] run(String xmlUrl, String xsltUrl, String base,
            TransformArguments arguments, ErrorCallback error, ResourceWatcherCallback rwCallback) {
        // The processor is final so the result-document handler can make serializers from it.
        final Processor processor = new Processor(false);
        Reporter reporter = new Reporter(error);
        Resolver resolver = new Resolver(rwCallback);
        CharArrayWriter out = new CharArrayWriter();
        // result-document URI -> its text, in the order the stylesheet opened them
        final Map documents = new LinkedHashMap();
        boolean failed = false;

        try {
            XsltCompiler compiler = processor.newXsltCompiler();
            // The same reporter serves compile and run, so both stages report through one callback
            // and share the already-reported check.
            compiler.setErrorReporter(reporter);
            compiler.setURIResolver(resolver);
            // A stylesheet that fails to compile throws here, before any output exists, so run
            // returns null.
            XsltTransformer transformer = compiler.compile(open(resolver, xsltUrl, base)).load();

            transformer.setErrorReporter(reporter);
            transformer.setURIResolver(resolver);
            // Relative xsl:result-document hrefs are taken next to the output file, or next to the
            // input document when the output goes to an editor.
            transformer.setBaseOutputURI(Misc.getAbsUrl(base,
                    arguments.outputFile != null ? arguments.outputFile : xmlUrl));
            transformer.setResultDocumentHandler(uri -> {
                CharArrayWriter writer = new CharArrayWriter();
                String url = uri.toString();
                // java.net.URI drops the empty authority of file:///x; TransformAction writes
                // only to file:/// URLs.
                if (url.startsWith("file:/") && !url.startsWith("file://"))
                    url = "file://" + url.substring(5);
                // A second result document with the same URI replaces the first one's text but
                // keeps its place. LinkedHashMap keeps the order of first insertion.
                documents.put(url, writer);
                return processor.newSerializer(writer);
            });
            setParams(transformer, arguments);
            transformer.setSource(open(resolver, xmlUrl, base));
            transformer.setDestination(processor.newSerializer(out));
            transformer.transform();
        }
        catch (SaxonApiException e) {
            // The errors were reported with their places; this is the summary.
            failed = true;
            error.error(Validator.ERROR, e.getMessage(),
                    new DefaultLocatorInfo(null, e.getSystemId(), Math.max(e.getLineNumber(), 0), 0));
        }

        // null is returned only when nothing was written. A successful transform with empty output
        // still gives one empty result.
        if (failed && out.size() == 0 && documents.isEmpty())
            return null;
        // Index 0 is always the principal output, and result documents follow from index 1.
        ITransformResult[] results = new ITransformResult[documents.size() + 1];
        results[0] = new TransformResult(out.toCharArray(), null);
        int i = 1;
        for (Iterator iter = documents.entrySet().iterator(); iter.hasNext(); ++i) {
            Map.Entry entry = (Map.Entry) iter.next();
            results[i] = new TransformResult(((CharArrayWriter) entry.getValue()).toCharArray(),
                    (String) entry.getKey());
        }
        return results;
    }

    /**
     * The stylesheet or the input document, through the resolver, or as a plain URL when the
     * resolver can't read it.
     */
    private Source open(Resolver resolver, String href, String base) {
        Source source = resolver.resolve(href, base);

        // Saxon then opens the URL itself and reports any failure through the reporter.
        return (source != null) ? source : new StreamSource(Misc.getAbsUrl(base, href));
    }

    /**
     * Names may be "{uri}local" Clark names. Values are untyped, so a parameter declared with a type
     * (as="xs:integer") gets the value cast to it.
     */
    private void setParams(XsltTransformer transformer, TransformArguments arguments)
            throws SaxonApiException {
        ArrayList params = arguments.params;

        if (params != null) {
            for (int i = 0, ni = params.size(); i < ni; ++i) {
                TransformArguments.Param param = (TransformArguments.Param) params.get(i);

                // A name without braces is in no namespace.
                transformer.setParameter(QName.fromClarkName(param.name),
                        new XdmAtomicValue(param.value, ItemType.UNTYPED_ATOMIC));
            }
        }
    }

    /**
     * The message with where it happened, when the line is known.
     */
    static String locate(String message, String systemId, int line, int column) {
        // A line of 0 or less means the place is unknown, and the message is returned alone.
        if (line <= 0)
            return message;
        if (column <= 0)
            return Local.format("{0} ({1}, line {2})", message, systemId, String.valueOf(line));
        return Local.format("{0} ({1}, line {2}, column {3})",
                new Object[] { message, systemId, String.valueOf(line), String.valueOf(column) });
    }

    /**
     * Passes Saxon's warnings and errors, static and dynamic, to the error callback.
     */
    private static class Reporter implements ErrorReporter {
        private ErrorCallback fCallback;

        Reporter(ErrorCallback callback) {
            fCallback = callback;
        }

        public void report(XmlProcessingError e) {
            // Saxon may report an error more than once (an unknown instruction is).
            if (e.isAlreadyReported())
                return;
            // The flag is set on the error object itself, so the same error reported again by the
            // compiler or the transformer is dropped.
            e.setAlreadyReported(true);
            // An error outside any file (an input that can't be read) has no location.
            Location loc = (e.getLocation() != null) ? e.getLocation() : Loc.NONE;
            int line = loc.getLineNumber();
            int column = loc.getColumnNumber();

            fCallback.error(e.isWarning() ? Validator.WARNING : Validator.ERROR,
                    locate(e.getMessage(), loc.getSystemId(), line, column),
                    new DefaultLocatorInfo(loc.getPublicId(), loc.getSystemId(),
                            Math.max(line, 0), Math.max(column, 0)));
        }
    }

    /**
     * Reads the stylesheet, its modules, the input document and document() loads through the
     * plug-in's reader factory (so unsaved editor text is used) and registers each URL read with
     * the watcher.
     */
    private static class Resolver implements URIResolver {
        private ResourceWatcherCallback fCallback;

        Resolver(ResourceWatcherCallback callback) {
            fCallback = callback;
        }

        public Source resolve(String href, String base) {
            // With no base, href is used as given.
            String url = (base != null) ? Misc.getAbsUrl(base, href) : href;
            StringBuffer buff = new StringBuffer();

            try {
                new ExternalEntity(null, null, url, PluginFactoryExtension.getFactory())
                        .getContents(buff);
            }
            catch (IOException e) {
                // Saxon then reads the URL itself and reports why it can't.
                return null;
            }
            // With a null watcher, registration is skipped.
            if (fCallback != null)
                fCallback.watchResource(url);
            // The whole text is read before Saxon parses it. The system id keeps relative hrefs
            // inside it resolving against url.
            InputSource insrc = new InputSource(new StringReader(buff.toString()));
            insrc.setSystemId(url);
            return new SAXSource(insrc);
        }
    }
}
