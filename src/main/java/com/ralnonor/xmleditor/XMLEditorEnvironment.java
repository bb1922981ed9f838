/*
 * Supplies the XML editor's syntax-coloring scanners, colors and bold/normal styles. Each scanner
 * is built on first request and cached in its own field. getScannerForType then maps partition
 * type strings onto those cached instances, so several types share one scanner. Colors come from
 * one lazily created XMLColorProvider, either from RGB values or from RGB preferences read through
 * the XMLTextTools store. clear() drops every cached scanner, the type map and the color provider,
 * so the next request rebuilds them.
 */
package com.ralnonor.xmleditor;

import com.ralnonor.xmleditor.coloring.XMLAnyScanner;
import com.ralnonor.xmleditor.coloring.XMLCDataScanner;
import com.ralnonor.xmleditor.coloring.XMLDeclScanner;
import com.ralnonor.xmleditor.coloring.XMLDtdTagScanner;
import com.ralnonor.xmleditor.coloring.XMLElementScanner;
import com.ralnonor.xmleditor.coloring.XMLJASPDeclScanner;
import com.ralnonor.xmleditor.coloring.XMLJASPScanner;
import com.ralnonor.xmleditor.coloring.XMLPIScanner;
import com.ralnonor.xmleditor.util.XMLColorProvider;

import java.net.URL;
import java.util.HashMap;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class XMLEditorEnvironment extends BaseEditorEnvironment {
    /**
     * Single source of Color objects for this environment; created by getXMLColorProvider,
     * disposed and nulled by clear().
     */
    private XMLColorProvider fgColorProvider;

    /**
     * Scanner caches: null means not built yet or reset by clear(), and the matching getter fills
     * the field on its next call.
     */
    private XMLAnyScanner fgCommentScanner;
    private XMLElementScanner fgElementScanner;
    private XMLElementScanner fgTagScanner;
    private XMLDtdTagScanner fgEntityDeclScanner;
    private XMLDtdTagScanner fgElementDeclScanner;
    private XMLDtdTagScanner fgAttlistDeclScanner;
    private XMLCDataScanner fgCDataScanner;
    private XMLDeclScanner fgDeclScanner;
    private XMLPIScanner fgPIScanner;
    private XMLJASPScanner fgJASPScanner;
    private XMLJASPDeclScanner fgJASPDeclScanner;
    private XMLAnyScanner fgTextScanner;
    private XMLAnyScanner fgIncludeScanner;
    private XMLElementScanner fgDoctypeScanner;
    private XMLElementScanner fgNotationScanner;
    private XMLAnyScanner fgGERefScanner;
    private XMLAnyScanner fgPERefScanner;

    private URL fInstallUrl; // the url from which the plugin was installed
    private XMLTextTools fTools;
    private HashMap fImageMap; // storage for various images
    /**
     * Partition type to scanner map, built on the first getScannerForType call and reset to null
     * by clear().
     */
    private HashMap fScanners = null;

    public XMLEditorEnvironment(XMLTextTools tools) {
	super();
	// Root entry of the plugin bundle, looked up once at construction.
	fInstallUrl = XMLPlugin.getDefault().getBundle().getEntry("/");
	fTools = tools;
    }
    
    public XMLTextTools getTools() {
	return fTools;
    }

    public IPreferenceStore getStore() {
	return (fTools.getStore());
    }

    /**
     * Nothing to prepare up front, because scanners and colors are created on demand by their
     * getters.
     */
    protected void initialize() {
    }

    /**
     * The map must be nulled along with the fields, or getScannerForType would keep returning the
     * scanners this method discarded.
     */
    protected void clear() {
	fgCommentScanner = null;
	fgElementScanner = null;
	fgTagScanner = null;
	fgEntityDeclScanner = null;
	fgElementDeclScanner = null;
	fgAttlistDeclScanner = null;
	fgCDataScanner = null;
	fgDeclScanner = null;
	fgPIScanner = null;
	fgJASPScanner = null;
	fgJASPDeclScanner = null;
	fgTextScanner = null;
	fgIncludeScanner = null;
	fgDoctypeScanner = null;
	fgNotationScanner = null;
	fgGERefScanner = null;
	fgPERefScanner = null;

	// The provider is disposed before the reference is dropped; a later getXMLColorProvider call
	// creates a new one.
	fgColorProvider.dispose();
	fgColorProvider = null;

	fScanners = null;
    }


    /**
     * Each keyed scanner receives this environment plus a key string of the form
     * getPreferenceStyle documents; the CDATA, declaration, PI and JASP scanners take no key.
     */
    public RuleBasedScanner getXMLTextScanner() {
	if (fgTextScanner == null) {
	    fgTextScanner = new XMLAnyScanner(this, "com.ralnonor.xmleditor.color.default");
	}
	return fgTextScanner;
    }

    public RuleBasedScanner getXMLCDataScanner() {
	if (fgCDataScanner == null) {
	    fgCDataScanner = new XMLCDataScanner(this);
	}
	return fgCDataScanner;
    }

    public RuleBasedScanner getXMLCommentScanner() {
	if (fgCommentScanner == null) {
	    fgCommentScanner = new XMLAnyScanner(this, "com.ralnonor.xmleditor.color.comment");
	}
	return fgCommentScanner;
    }

    /**
     * Start tags and generic tags use two separate XMLElementScanner instances that differ only in
     * their key.
     */
    public RuleBasedScanner getXMLElementScanner() {
	if (fgElementScanner == null) {
	    fgElementScanner = new XMLElementScanner(this, "com.ralnonor.xmleditor.color.starttag");
	}
	return fgElementScanner;
    }

    public RuleBasedScanner getXMLTagScanner() {
	if (fgTagScanner == null) {
	    fgTagScanner = new XMLElementScanner(this, "com.ralnonor.xmleditor.color.tag");
	}
	return fgTagScanner;
    }

    /**
     * The entity, element and attlist declaration scanners are three XMLDtdTagScanner instances
     * distinguished only by key.
     */
    public RuleBasedScanner getXMLEntityDeclScanner() {
	if (fgEntityDeclScanner == null) {
	    fgEntityDeclScanner = new XMLDtdTagScanner(this, "com.ralnonor.xmleditor.color.entitydecl");
	}
	return fgEntityDeclScanner;
    }

    public RuleBasedScanner getXMLElementDeclScanner() {
	if (fgElementDeclScanner == null) {
	    fgElementDeclScanner = new XMLDtdTagScanner(this, "com.ralnonor.xmleditor.color.elementdecl");
	}
	return fgElementDeclScanner;
    }

    public RuleBasedScanner getXMLAttlistDeclScanner() {
	if (fgAttlistDeclScanner == null) {
	    fgAttlistDeclScanner = new XMLDtdTagScanner(this, "com.ralnonor.xmleditor.color.attlistdecl");
	}
	return fgAttlistDeclScanner;
    }

    public RuleBasedScanner getXMLDeclScanner() {
	if (fgDeclScanner == null) {
	    fgDeclScanner = new XMLDeclScanner(this);
	}
	return fgDeclScanner;
    }

    public RuleBasedScanner getXMLPIScanner() {
	if (fgPIScanner == null) {
	    fgPIScanner = new XMLPIScanner(this);
	}
	return fgPIScanner;
    }

    public RuleBasedScanner getXMLJASPScanner() {
	if (fgJASPScanner == null) {
	    fgJASPScanner = new XMLJASPScanner(this);
	}
	return fgJASPScanner;
    }

    public RuleBasedScanner getXMLJASPDeclScanner() {
	if (fgJASPDeclScanner == null) {
	    fgJASPDeclScanner = new XMLJASPDeclScanner(this);
	}
	return fgJASPDeclScanner;
    }

    public RuleBasedScanner getXMLIncludeScanner() {
	if (fgIncludeScanner == null) {
	    fgIncludeScanner = new XMLAnyScanner(this, "com.ralnonor.xmleditor.color.include");
	}
	return fgIncludeScanner;
    }

    public RuleBasedScanner getXMLDoctypeScanner() {
	if (fgDoctypeScanner == null) {
	    fgDoctypeScanner = new XMLElementScanner(this, "com.ralnonor.xmleditor.color.doctype");
	}
	return fgDoctypeScanner;
    }

    public RuleBasedScanner getXMLGERefScanner() {
	if (fgGERefScanner == null) {
	    fgGERefScanner = new XMLAnyScanner(this, "com.ralnonor.xmleditor.color.entity");
	}
	return fgGERefScanner;
    }

    public RuleBasedScanner getXMLNotationScanner() {
	if (fgNotationScanner == null) {
	    fgNotationScanner = new XMLElementScanner(this, "com.ralnonor.xmleditor.color.notation");
	}
	return fgNotationScanner;
    }

    public RuleBasedScanner getXMLPERefScanner() {
	if (fgPERefScanner == null) {
	    fgPERefScanner = new XMLAnyScanner(this, "com.ralnonor.xmleditor.color.peref");
	}
	return fgPERefScanner;
    }

    /**
     * Created lazily, so getColor and getPreferenceColor work even before any scanner exists.
     */
    public XMLColorProvider getXMLColorProvider() {
	if (fgColorProvider == null) {
	    fgColorProvider = new XMLColorProvider();
	}
	return fgColorProvider;
    }

    /**
     * Reads the RGB stored under id in the preference store and asks the shared provider for the
     * matching Color.
     */
    public Color getPreferenceColor(String id) {
	RGB rgb = PreferenceConverter.getColor(getStore(), id);
	return getXMLColorProvider().getColor(rgb);
    }

    /**
     * Builds an RGB from the three components and resolves it through getColor(RGB).
     */
    public Color getColor(int red, int green, int blue) {
	return getColor(new RGB(red, green, blue));
    }

    /**
     * Bold is stored as a separate boolean under the id plus the suffix "#bold". For example,
     * "com.ralnonor.xmleditor.color.tag#bold" controls the tag style.
     */
    public int getPreferenceStyle(String id) {
	return getStore().getBoolean(id + "#bold") ? SWT.BOLD : SWT.NORMAL;
    }
    /**
     * The first call builds every scanner at once by going through the getters. Several types
     * share one instance: start, empty and end tags all get the element scanner; doctype,
     * doctypestart and doctypeend get the doctype scanner; general and parameter entity
     * declarations get the entity declaration scanner.
     */
    public RuleBasedScanner getScannerForType(String type) {
	if (fScanners == null) {
	    fScanners = new HashMap(11);
	    fScanners.put("com.ralnonor.xmlcomment", getXMLCommentScanner());
	    fScanners.put("com.ralnonor.xmltag", getXMLTagScanner());
	    fScanners.put("com.ralnonor.xmlstarttag", getXMLElementScanner());
	    fScanners.put("com.ralnonor.xmlemptytag", getXMLElementScanner());
	    fScanners.put("com.ralnonor.xmlendtag", getXMLElementScanner());
	    fScanners.put("com.ralnonor.xmlcdata", getXMLCDataScanner());
	    fScanners.put("com.ralnonor.xmlxml", getXMLDeclScanner());
	    fScanners.put("com.ralnonor.xmldoctype", getXMLDoctypeScanner());
	    fScanners.put("com.ralnonor.xmldoctypestart", getXMLDoctypeScanner());
	    fScanners.put("com.ralnonor.xmldoctypeend", getXMLDoctypeScanner());
	    fScanners.put("com.ralnonor.xmlpi", getXMLPIScanner());
	    fScanners.put("com.ralnonor.xmljasp", getXMLJASPScanner());
	    fScanners.put("com.ralnonor.xmljaspdecl", getXMLJASPDeclScanner());
	    fScanners.put("com.ralnonor.xmlgentity", getXMLEntityDeclScanner());
	    fScanners.put("com.ralnonor.xmlpentity", getXMLEntityDeclScanner());
	    fScanners.put("com.ralnonor.xmlelement", getXMLElementDeclScanner());
	    fScanners.put("com.ralnonor.xmlattlist", getXMLAttlistDeclScanner());
	    fScanners.put("com.ralnonor.xmlinclude", getXMLIncludeScanner());
	    fScanners.put("com.ralnonor.xmltext", getXMLTextScanner());
	    fScanners.put("com.ralnonor.xmlnotation", getXMLNotationScanner());
	    fScanners.put("com.ralnonor.xmlgentityref", getXMLGERefScanner());
	    fScanners.put("com.ralnonor.xmlpentityref", getXMLPERefScanner());
	}

	// Returns null for a type that has no entry; for example "com.ralnonor.xmlendtag" yields the
	// element scanner, but an unlisted type yields null.
	return (RuleBasedScanner) fScanners.get(type);
    }

	/**
	 * Goes through getXMLColorProvider, so the provider is created if it doesn't exist yet.
	 */
	public Color getColor(RGB rgb) {
		return getXMLColorProvider().getColor(rgb);
	}

	/**
	 * Releases nothing here; the scanners and the color provider are released in clear().
	 */
	public void dispose() {
	}

}
