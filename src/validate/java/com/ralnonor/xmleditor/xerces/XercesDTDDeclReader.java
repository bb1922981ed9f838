package com.ralnonor.xmleditor.xerces;

import com.ralnonor.xml.DefaultLocatorInfo;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.dtd.AttributeDecl;
import com.ralnonor.xmleditor.dtd.DTDDecl;
import com.ralnonor.xmleditor.dtd.ElementDecl;
import com.ralnonor.xmleditor.dtd.EntityDecl;
import com.ralnonor.xmleditor.dtd.ExternalEntityDecl;
import com.ralnonor.xmleditor.dtd.InternalEntityDecl;
import com.ralnonor.xmleditor.dtd.NotationDecl;
import com.ralnonor.xmleditor.dtd.UnparsedEntityDecl;
import com.ralnonor.xmleditor.validate.DTDDeclReader;
import com.ralnonor.xmleditor.validate.Validator;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.DTDHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DeclHandler;

/**
 * Reads the DTD of a document with Xerces into DTDDecl. Xerces expands the parameter entities and
 * reads the external subset and the external parameter entities, so the declarations come out
 * flat: element models and attribute types as Xerces normalizes them, entity values as replacement
 * text. Parameter entities are named "% name" so that they print as parameter entity
 * declarations.
 */
public class XercesDTDDeclReader implements DTDDeclReader {

    private static final String DECL_HANDLER = "http://xml.org/sax/properties/declaration-handler";
    private static final String VALIDATION = "http://xml.org/sax/features/validation";

    public XercesDTDDeclReader() {
    }

    /**
     * The document's system id is name, or sys when name is null (a DTD editor, whose generated
     * document refers to the DTD by sys). Whatever was read before a fatal error is returned.
     */
    public DTDDecl parse(boolean validate, Reader reader, String name, String pub, String sys,
            ErrorCallback eb, String enc) {
        DeclCollector collector = new DeclCollector();
        InputSource source = new InputSource(reader);
        source.setPublicId(pub);
        // The system id also lets Xerces resolve the relative URIs of the external subset and
        // external entities.
        source.setSystemId(name != null ? name : sys);
        source.setEncoding(enc);
        try {
            SAXParser parser = new SAXParser();
            // The declarations are collected whether or not validate is set; it adds the validity
            // errors.
            parser.setFeature(VALIDATION, validate);
            // SAX sets the declaration handler as a property, not with a setter.
            parser.setProperty(DECL_HANDLER, collector);
            // Unparsed entities and notations come through DTDHandler; DeclHandler reports
            // neither.
            parser.setDTDHandler(collector);
            parser.setErrorHandler(new ErrorForwarder(eb));
            parser.parse(source);
        }
        catch (SAXParseException x) {
            // already reported as a fatal error
        }
        catch (SAXException x) {
            eb.error(Validator.FATAL, messageOf(x), new DefaultLocatorInfo(pub, source.getSystemId(), 0, 0));
        }
        catch (IOException x) {
            eb.error(Validator.FATAL, messageOf(x), new DefaultLocatorInfo(pub, source.getSystemId(), 0, 0));
        }
        // Never null: after a fatal or other error the declarations read so far are returned.
        return collector.fDecl;
    }

    private static String messageOf(Exception x) {
        String message = x.getMessage();
        return message != null ? message : x.toString();
    }

    /**
     * Turns Xerces' "%name" for a parameter entity into "% name".
     */
    private static String entityName(String name) {
        // "%para" gives "% para"; general entity names are left as they are.
        return name.startsWith("%") ? "% " + name.substring(1) : name;
    }

    private static class DeclCollector implements DeclHandler, DTDHandler {
        private final DTDDecl fDecl = new DTDDecl();
        // ElementDecls by name, also those an ATTLIST made before its ELEMENT
        private final Map fElements = new HashMap();

        /**
         * An element is made and added to fDecl at its first mention, ELEMENT or ATTLIST, so
         * elements keep the order of first mention and attributes declared before their ELEMENT
         * are kept.
         */
        private ElementDecl getElement(String name) {
            ElementDecl element = (ElementDecl) fElements.get(name);
            if (element == null) {
                element = new ElementDecl(name);
                fElements.put(name, element);
                fDecl.addElement(element);
            }
            return element;
        }

        private void addEntity(EntityDecl entity, boolean parameter) {
            if (parameter)
                fDecl.addParameterEntity(entity);
            else
                fDecl.addGeneralEntity(entity);
        }

        public void elementDecl(String name, String model) {
            // A repeated ELEMENT replaces the model set by the earlier one.
            getElement(name).model = model;
        }

        public void attributeDecl(String eName, String aName, String type, String mode,
                String value) {
            getElement(eName).addAttribute(new AttributeDecl(aName, type, mode, value));
        }

        public void internalEntityDecl(String name, String value) {
            // The "%" test is on Xerces' name, before entityName rewrites it.
            addEntity(new InternalEntityDecl(entityName(name), value), name.startsWith("%"));
        }

        public void externalEntityDecl(String name, String publicId, String systemId) {
            addEntity(new ExternalEntityDecl(entityName(name), publicId, systemId),
                    name.startsWith("%"));
        }

        public void unparsedEntityDecl(String name, String publicId, String systemId,
                String notationName) {
            // Unparsed entities are always general entities.
            fDecl.addGeneralEntity(new UnparsedEntityDecl(name, publicId, systemId, notationName));
        }

        public void notationDecl(String name, String publicId, String systemId) {
            fDecl.addNotation(new NotationDecl(name, publicId, systemId));
        }
    }

    /**
     * Passes Xerces' errors on with the Validator severities; SAX gives -1 for an unknown line
     * or column, LocatorInfo 0.
     */
    private static class ErrorForwarder implements ErrorHandler {
        private final ErrorCallback fCallback;

        ErrorForwarder(ErrorCallback callback) {
            fCallback = callback;
        }

        private void report(int severity, SAXParseException x) {
            fCallback.error(severity, messageOf(x), new DefaultLocatorInfo(x.getPublicId(),
                    x.getSystemId(), Math.max(x.getLineNumber(), 0),
                    Math.max(x.getColumnNumber(), 0)));
        }

        public void warning(SAXParseException x) {
            report(Validator.WARNING, x);
        }

        public void error(SAXParseException x) {
            report(Validator.ERROR, x);
        }

        public void fatalError(SAXParseException x) {
            report(Validator.FATAL, x);
        }
    }
}
