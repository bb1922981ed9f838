/*
 * Builds IWalker objects for schemas, loading each reader class by name through the plugin and
 * casting it to ISchemaReader. The main path, readThisSchema, first turns DTDParams into an
 * optional DTD walker from an internal subset and an external entity. It then picks a second
 * reader by numeric text type and either passes the DTD walker to it as predecessor or merges the
 * two with clone. In schema-of-schema mode it instead uses walkers built from the bundled
 * relaxng.rng, xsd.rng or xslt.rnc, cached in SoftReferences. Read errors gather in an
 * ErrorCollector and are attached to the walker at the end.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.util.Local;
import com.ralnonor.walker.EmptyWalker;
import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.DefaultLocatorInfo;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xml.Util;
import com.ralnonor.xml.io.IDocumentReaderFactory;
import com.ralnonor.xml.schema.IExternalEntity;
import com.ralnonor.xml.schema.UnknownPublicIdentifierException;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.DTDParams;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.PluginFactoryExtension;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.SoftReference;

public class XMLSchemaReaderShell {

    /**
     * Walker built from the bundled xslt.rnc. Unlike the two static caches below, it is held per
     * instance, so each new shell builds it again on first use; a cleared reference only forces a
     * rebuild.
     */
    private SoftReference xslWalker;

    /*
     * These don't change, so keep them as SoftReferences
     */
    private static SoftReference xsdWalker;
    private static SoftReference rngWalker;

    /**
     * Class names handed to loadInternalClass on each use. RELAXNGREADER and XERCESREADER must
     * name ISchemaReader implementations and WALKERDUMPER an IWalkerDumper, or the casts fail.
     */
    public static final String RELAXNGREADER = 
        "com.ralnonor.xmleditor.xerces.RELAXNGSchemaReader";
    public static final String XERCESREADER = 
        "com.ralnonor.xmleditor.xerces.XercesSchemaReader";
    public static final String WALKERDUMPER = 
        "com.ralnonor.xmleditor.xerces.RELAXNGWalkerDumper";

    /**
     * Reads a DTD from raw parts: contents is the internal subset, and afterContents is the
     * external part found at afterUri with public ID pubId. All of them go straight to the reader
     * loaded from RELAXNGREADER.
     */
    public IWalker backgroundReadSchema(char[] contents, String uri,
                                        char[] afterContents, 
                                        String pubId, 
                                        String afterUri,
                                        ResourceWatcherCallback watcher) {
        ErrorCollector errors = new ErrorCollector();

        ISchemaReader reader =  
            (ISchemaReader) XMLPlugin.getDefault().loadInternalClass(RELAXNGREADER);
        
        IWalker walker = reader.read(contents, uri, afterContents, pubId, afterUri, 
            errors, watcher);

        return walker;
    }

    /**
     * Returns null for text type 3 without reading anything. Any other type goes through
     * readThisSchema in schema-of-schema mode, so types 2, 4 and 6 yield the bundled relaxng.rng,
     * xsd.rng or xslt.rnc walker, chained after any DTD walker.
     */
    public IWalker backgroundReadSchema(int textType, DTDParams dtdParams, 
        String uri, String detectedUri, String text,
                                        ResourceWatcherCallback watcher) {
        IWalker walker = null;
        if (textType != 3)
            walker = readThisSchema(true, textType, dtdParams, uri, detectedUri, text,
                watcher);
        return walker;
    }

    /**
     * Given some user options, read the appropriate schemas for a document.
     * @param textType document type
     * @param dtdParams DTDParams object, containing user choices
     * @param uri uri of document
     * @param detectedUri not used
     * @param text contents of actual document
     * @param watcher callback for watcher scan.
     * @return a walker, or null.
     */
    public IWalker backgroundReadThisSchema(int textType, DTDParams dtdParams, 
        String uri, String detectedUri, String text,
                                            ResourceWatcherCallback watcher) {
        // Document mode: types 2, 3, 4 and 6 parse the document's own text as a schema instead of
        // using a bundled one.
        return readThisSchema(false, textType, dtdParams, uri, detectedUri, text,
            watcher);
    }

    /**
     * Two stages share the walker variable. The DTD stage may set it, and the textType stage then
     * passes it as the predecessor argument or merges it with clone. Type 1, and any value without
     * a case (5, or anything outside 0 to 6), keeps only the DTD stage result, which may be null.
     */
    private IWalker readThisSchema(boolean includeSchemaSchemas, int textType,
                DTDParams dtdParams, String uri, String detectedUri,
                                   String text, ResourceWatcherCallback watcher) {
        ErrorCollector errors = new ErrorCollector();
        IDocumentReaderFactory readerFactory = PluginFactoryExtension
            .getFactory();
        // Entity for the document itself. The DTD and schema locations are looked up through its
        // getEntity, and in document mode, for types 2, 3, 4 and 6, its own contents are read as
        // the schema.
        IExternalEntity after = new ExternalEntity(null, null, uri, readerFactory);
        
        IWalker walker = null;
        // if none of the DTD boxes are filled in, then use the
        // DETECTED values.
        boolean hasInternalDtd = dtdParams.beg != dtdParams.end;
        String ePub = dtdParams.epub;
        String eSys = dtdParams.esys;
        // Detection also requires tdtd to be set. With text type 1 the document uri is then
        // cleared, so the DTD read below receives a null uri.
        if (ePub == null && eSys == null &&  ! hasInternalDtd && dtdParams.tdtd) {
            ePub = dtdParams.pub;
            eSys = dtdParams.sys;
            if (textType == 1)
                uri = null;
        }

        if (ePub != null || eSys != null || hasInternalDtd) {
            char[] internal = null;
            // Copies text from beg up to end; for example, beg 10 and end 25 give 15 chars. beg
            // must not exceed end and end must lie within text, or the copy throws.
            if (dtdParams.beg != dtdParams.end) {
                char[] all = text.toCharArray();
                internal = new char[dtdParams.end - dtdParams.beg];
                System.arraycopy(all, dtdParams.beg, internal, 0, dtdParams.end
                    - dtdParams.beg);
            }

            char[] afterText = null;
            // Stays the entered system ID when loading fails; otherwise it is replaced by the
            // entity's absolute URL.
            String afterUri = eSys;
            if (ePub != null || eSys != null) {
                try {
                    IExternalEntity entity = after.getEntity(ePub, eSys);
                    afterUri = entity.getAbsUrl();
                    afterText = entity.getContents();
                } catch (IOException e) {
                    errors.error(Validator.ERROR, Local.format(
                        "Error reading external DTD: {0}", e.toString()),
                        new DefaultLocatorInfo(ePub, eSys, 1, 0));
                }
            }
            
            // Nothing is read when neither part has text, for example a failed external DTD with
            // no internal subset; walker then stays null.
            if (internal != null || afterText != null) {
                walker = ((ISchemaReader) XMLPlugin.getDefault()
                    .loadInternalClass(RELAXNGREADER)).read(internal, uri, afterText,
                    ePub, afterUri, errors, watcher);
            }
        }
        
        switch (textType) {
        case 1:
            break;
        case 0:
            // trnc or trng reads the schema at dtdParams.url with the RELAX NG reader class, using
            // schema type 1 when trnc is set and 0 otherwise, so trnc wins if both are set.
            if (dtdParams.trnc || dtdParams.trng) {
                
                int schemaType = dtdParams.trnc ? 1 : 0;
                        
                String detectedSystemUri = dtdParams.url;

                // Here the whole url is taken as one location, unlike the txsd/exsd branch below,
                // which splits it as a list.
                IExternalEntity schemaDoc = after.getEntity(null, detectedSystemUri);

                Reader reader = getSchemaDocReader(schemaDoc, errors);
                ISchemaReader schemaReader = (ISchemaReader) XMLPlugin
                    .getDefault().loadInternalClass(RELAXNGREADER);
                try {
                    if (reader != null)
                        walker = schemaReader.read(
                            schemaDoc.getAbsUrl(), reader, null, schemaType, walker,
                            errors, watcher);
                } catch (UnknownPublicIdentifierException e) {
                    // shouldn't happen
                    XMLPlugin.log(e);
                }
                break;
            }
            // With neither txsd nor exsd set, the DTD stage result stands.
            if (!dtdParams.txsd && !dtdParams.exsd)
                break;
            String[] listUris = Util.xmlListToArray(dtdParams.url);
            String detectedSystemUri;
            // A single entry is used as is. With two or more entries the second is taken and later
            // ones are ignored; for example, a list ["urn:a", "a.xsd"] gives "a.xsd". An empty
            // list falls back to the raw url.
            if (listUris.length == 1) {
                detectedSystemUri = listUris[0];
            } else if (listUris.length > 1) {
                detectedSystemUri = listUris[1];
            } else {
                detectedSystemUri = dtdParams.url;
            }
            IExternalEntity schemaDoc = after.getEntity(null, detectedSystemUri);

            Reader reader = getSchemaDocReader(schemaDoc, errors);
            ISchemaReader schemaReader = (ISchemaReader) XMLPlugin
                .getDefault().loadInternalClass(XERCESREADER);
            try {
                if (reader != null)
                    walker = schemaReader.read(
                        schemaDoc.getAbsUrl(), reader, null, 0, walker,
                        errors, watcher);
            } catch (UnknownPublicIdentifierException e) {
                // shouldn't happen
                XMLPlugin.log(e);
            }
            
            break;
        case 2:
        case 3:
            
            // Schema-of-schema mode: a cache hit reuses the relaxng.rng walker, clones it onto the
            // DTD walker when there is one, and breaks out of the switch so nothing is read again.
            if (includeSchemaSchemas) {
                if (rngWalker != null) {
                    IWalker relWalker = (IWalker) rngWalker.get();
                    if (relWalker != null) {
                        if (walker == null)
                            walker = relWalker;
                        else 
                            walker = relWalker.clone(walker);
                        break;
                    }
                }
                // On a cache miss or cleared reference, the bundled relaxng.rng beside this class
                // is read with a null predecessor. The cached walker therefore holds only that
                // schema, and the DTD walker is chained on afterwards by clone.
                java.net.URL url = getClass().getResource("relaxng.rng");
                String schemaUri = url.toExternalForm();

                // Open the reader.
                InputStream is = getClass().getResourceAsStream("relaxng.rng");
                BufferedReader reader2 = new BufferedReader(new InputStreamReader(is));
                IWalker schemaWalker = null;
                if (reader2 != null)
                    schemaWalker = ((ISchemaReader) XMLPlugin
                        .getDefault().loadInternalClass(RELAXNGREADER)).read(
                        schemaUri, reader2, null, 0, null, errors,
                        watcher);
                if (schemaWalker != null) {
                    rngWalker = new SoftReference(schemaWalker);
                    walker = (walker == null) ? schemaWalker : schemaWalker.clone(walker);
                }
                break;
            }
            // Document mode: the document's own text is the schema, read as schema type 1 for text
            // type 3 and 0 for type 2, with any DTD walker as predecessor.
            int schemaType = (textType == 3) ? 1 : 0;
            
            // reader and schemaReader are the variables declared under case 0. All cases of a
            // switch share one scope, so later cases assign them without declaring them again.
            reader = getSchemaDocReader(after, errors);
            if (reader != null)
                walker = ((ISchemaReader) XMLPlugin.getDefault()
                    .loadInternalClass(RELAXNGREADER)).read(
                    uri, reader, null, schemaType, walker, errors, watcher);
            break;
        case 4:
            // Same caching scheme as case 2, with xsd.rng held in the static xsdWalker. In
            // document mode the Xerces reader class reads the document with schema type 0.
            if (includeSchemaSchemas) {
                if (xsdWalker != null) {
                    IWalker relWalker = (IWalker) xsdWalker.get();
                    if (relWalker != null) {
                        if (walker == null)
                            walker = relWalker;
                        else 
                            walker = relWalker.clone(walker);
                        break;
                    }
                }
                java.net.URL url = getClass().getResource("xsd.rng");
                String schemaUri = url.toExternalForm();

                // Open the reader.
                InputStream is = getClass().getResourceAsStream("xsd.rng");
                BufferedReader reader2 = new BufferedReader(new InputStreamReader(is));
                IWalker schemaWalker = null;
                if (reader2 != null)
                    schemaWalker = ((ISchemaReader) XMLPlugin
                        .getDefault().loadInternalClass(RELAXNGREADER)).read(
                        schemaUri, reader2, null, 0, null, errors,
                        watcher);
                if (schemaWalker != null) {
                    xsdWalker = new SoftReference(schemaWalker);
                    walker = (walker == null) ? schemaWalker : schemaWalker.clone(walker);
                }
                break;
            }
        
            reader = getSchemaDocReader(after, errors);
            schemaReader = (ISchemaReader) XMLPlugin
                .getDefault().loadInternalClass(XERCESREADER);
            if (reader != null)
                walker = schemaReader.read(
                    uri, reader, null, 0, walker,
                    errors, watcher);
            break;
       case 6:
            // Same scheme again for xslt.rnc, read as schema type 1 and cached per instance in
            // xslWalker. Document mode uses the Xerces reader class, as case 4 does.
            if (includeSchemaSchemas) {
                if (xslWalker != null) {
                    IWalker relWalker = (IWalker) xslWalker.get();
                    if (relWalker != null) {
                        if (walker == null)
                            walker = relWalker;
                        else 
                            walker = relWalker.clone(walker);
                        break;
                    }
                }
                java.net.URL url = getClass().getResource("xslt.rnc");
                String schemaUri = url.toExternalForm();

                // Open the reader.
                InputStream is = getClass().getResourceAsStream("xslt.rnc");
                BufferedReader reader2 = new BufferedReader(new InputStreamReader(is));
                IWalker schemaWalker = null;
                if (reader2 != null)
                    schemaWalker = ((ISchemaReader) XMLPlugin
                        .getDefault().loadInternalClass(RELAXNGREADER)).read(
                        schemaUri, reader2, null, 1, null, errors,
                        watcher);
                if (schemaWalker != null) {
                    xslWalker = new SoftReference(schemaWalker);
                    walker = (walker == null) ? schemaWalker : schemaWalker.clone(walker);
                }
                break;
            }
            reader = getSchemaDocReader(after, errors);
            schemaReader = (ISchemaReader) XMLPlugin
                .getDefault().loadInternalClass(XERCESREADER);
            if (reader != null)
                walker = schemaReader.read(
                    uri, reader, null, 0, walker,
                    errors, watcher);
            break;
       }

        // Add any errors encountered to the walker.
        addErrors(walker, errors);
        return walker;
    }

    /**
     * On a hit, returns the cached xsd.rng walker itself, so all callers share one object. On a
     * miss it builds and caches the walker, sending read errors to the caller's collector without
     * attaching them.
     */
    public IWalker getXsdSchemaWalker(ErrorCollector errors, ResourceWatcherCallback watcher) {
        IWalker walker = null;
        IWalker relWalker;
        if (xsdWalker != null && (relWalker = (IWalker) xsdWalker.get()) != null) {
            if (walker == null)
                walker = relWalker;
            else 
                walker = relWalker.clone(walker);
        } else {
            /*
             * walker == null
             */
            java.net.URL url = getClass().getResource("xsd.rng");
            String schemaUri = url.toExternalForm();

            // Open the reader.
            InputStream is = getClass().getResourceAsStream("xsd.rng");
            BufferedReader reader2 = new BufferedReader(new InputStreamReader(is));
            if (reader2 != null) {
                ISchemaReader relReader =  (ISchemaReader) XMLPlugin.getDefault().loadInternalClass(RELAXNGREADER);
                walker=  relReader.read(schemaUri, reader2, null, 0, null, errors, watcher);
                if (walker != null) 
                    xsdWalker = new SoftReference(walker);
            }
        }
        return walker;
    }

    /**
     * Callback whose watchResource does nothing for any system ID; readSchema passes it to every
     * read.
     */
    private static class DummyCallback extends ResourceWatcherCallback {
        public DummyCallback() {
            super(null);
        }
        public void watchResource(String systemId) {
            // nothing to watch
        }
    }
    
    /**
     * Read a schema of the given type from an entity.
     */
    public IWalker readSchema(IExternalEntity entity, int type) {
        IWalker walker = null;

        ErrorCollector errors = new ErrorCollector();
        
        ResourceWatcherCallback watcher = new DummyCallback();
        
        Reader reader = null;

        // Type 4 uses the Xerces reader, type 1 reads the entity as the external part of a DTD,
        // and types 2 and 3 use the RELAX NG reader with schema type 0 or 1. Any other type, or an
        // unreadable entity, returns null.
        switch (type) {
        case 4:
            reader = getSchemaDocReader(entity, errors);
            ISchemaReader schemaReader = (ISchemaReader) XMLPlugin
                .getDefault().loadInternalClass(XERCESREADER);

            try {
                if (reader != null)
                    walker = schemaReader.read(
                        entity.getAbsUrl(), reader, null, 0, walker,
                        errors, watcher);
            } catch (UnknownPublicIdentifierException e) {
                // shouldn't happen
                XMLPlugin.log(e);
            }

            break;
        case 1:

            try {
                String systemId = entity.getAbsUrl();
                char[] contents = entity.getContents();
                ISchemaReader relReader =  (ISchemaReader) XMLPlugin.getDefault().loadInternalClass(RELAXNGREADER);
                // Argument layout matches backgroundReadSchema: no internal subset, null uri and
                // public ID, and the contents as the external part at systemId.
                walker =  relReader.read(null, null, contents, null, systemId, errors, watcher);
            } catch (UnknownPublicIdentifierException e) {
                // shouldn't happen
                XMLPlugin.log(e);
            } catch (IOException e) {
                XMLPlugin.log(e);
            }
            
            break;
        case 2:
        case 3:
            int schemaType = (type == 3) ? 1 : 0;

            reader = getSchemaDocReader(entity, errors);
            schemaReader = (ISchemaReader) XMLPlugin
                .getDefault().loadInternalClass(RELAXNGREADER);
            try {
                if (reader != null)
                    walker = schemaReader.read(
                        entity.getAbsUrl(), reader, null, schemaType, walker,
                        errors, watcher);
            } catch (UnknownPublicIdentifierException e) {
                // shouldn't happen
                XMLPlugin.log(e);
            }

            break;
        }

        return walker;
    }

    /**
     * Reads the file at systemId with the Xerces reader class. If the file cannot be read, an
     * EmptyWalker is returned in place of null, carrying the FATAL read error through addErrors.
     */
    public IWalker getWalkerForXsd(String systemId, ResourceWatcherCallback watcher) {
        IWalker walker = null;
        IDocumentReaderFactory readerFactory = PluginFactoryExtension
        .getFactory();
        IExternalEntity entity = new ExternalEntity(null, null, systemId, readerFactory);
    
        ErrorCollector errors = new ErrorCollector();
        Reader reader = getSchemaDocReader(entity, errors);
        
        ISchemaReader schemaReader = (ISchemaReader) XMLPlugin
        .getDefault().loadInternalClass(XERCESREADER);
        if (reader == null) {
            walker = new EmptyWalker();
        } else {
            walker = schemaReader.read(
            systemId, reader, null, 0, null, 
            errors, watcher);
        }

        addErrors(walker, errors);
        return walker;
    }

    /**
     * Both dump methods load the dumper class on every call and return its CharArrayWriter
     * unchanged.
     */
    public CharArrayWriter dumpWalker(IWalker walker, String walkerURI,
            boolean printErrors, int schemaType) {
        return ((IWalkerDumper) XMLPlugin.getDefault().loadInternalClass(WALKERDUMPER)).dump(walker, walkerURI, printErrors, schemaType);
    }
    
    public CharArrayWriter literalDumpWalker(IWalker walker) {
        return ((IWalkerDumper) XMLPlugin.getDefault().loadInternalClass(WALKERDUMPER)).literalDump(walker);
    }

    private Reader getSchemaDocReader(
            IExternalEntity schemaDoc, ErrorCallback errors) {
        // Reads the whole entity into memory. On IOException it reports a FATAL error and returns
        // null, which every caller checks before reading.
        char contents[];
        try {
            contents = schemaDoc.getContents();
            
        } catch (IOException e) {
            cantReadSchemaError(schemaDoc.getSystemId(), e, errors);
            return null;
        }
        
        return new CharArrayReader(contents);
    }
    private void cantReadSchemaError(String systemId, IOException e, ErrorCallback errors) {
        DefaultLocatorInfo loc = new DefaultLocatorInfo(null, systemId, 1, 0);
        errors.error(Validator.FATAL, Local.format(
            "Can''t read schema: {0} - {1}",systemId, e.toString()), loc);

    }

    /**
     * A null walker has nowhere to hold errors, so they are dropped; otherwise the walker receives
     * the collector's list.
     */
    private void addErrors(IWalker walker, ErrorCollector errors) {
        if (walker == null) {
            return;
        }
        walker.setErrors(errors.getErrors());
    }

}
