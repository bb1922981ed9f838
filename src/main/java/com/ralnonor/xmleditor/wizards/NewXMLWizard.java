/*
 * A new-XML-document wizard that declares the settings its three parameter pages edit, then writes
 * the chosen DTD or schema association onto the created file. fParams lists each setting with its
 * default, and initVariables loads them into the variables map that the pages share. After
 * creation, setProperties checks the external DTD and schema flags in a fixed order. The first one
 * set decides which settings are applied, and the other associations are turned off.
 */
package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.preferences.XMLDTDSettings;
import com.ralnonor.xmleditor.preferences.XMLSchemaSettings;

import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;

public class NewXMLWizard extends FileCreationWizard {

	/**
	 * Flat array of groups of four: a settings key, the map name that the pages read, a type and a
	 * default. For example, "xml.docon" maps to "docon", a Boolean that defaults to TRUE.
	 */
	private static final Object[] fParams = 
	{
	    "xml.root", "root", String.class, "root", 
	    "xml.namespace", "ns", String.class, "", 
	    "xml.prefix", "prefix", String.class, "", 
	    "xml.usefile", "usefile", Boolean.class, Boolean.FALSE, 
	    "xml.file", "file", String.class, "", 
	        
	    "xml.xmlon", "xmlon", Boolean.class, Boolean.FALSE, 
	    "xml.encoding", "encoding", String.class, "UTF-8", 
	    "xml.standalone", "standalone", Boolean.class, Boolean.FALSE, 
	    "xml.docon", "docon", Boolean.class, Boolean.TRUE, 

	    "xml.none", "noschema", Boolean.class, Boolean.TRUE, 
	    "xml.intdtd", "intdtd", Boolean.class, Boolean.FALSE, 
	    "xml.extdtd", "extdtd", Boolean.class, Boolean.FALSE, 
	    "xml.pubid", "pubid", String.class, "", 
	    "xml.sysid", "sysid", String.class, "", 
	    "xml.intxsd", "intxsd", Boolean.class, Boolean.FALSE, 
	    "xml.extxsd", "extxsd", Boolean.class, Boolean.FALSE, 
	    "xml.extrng", "extrng", Boolean.class, Boolean.FALSE, 
	    "xml.extrnc", "extrnc", Boolean.class, Boolean.FALSE,         
	    "xml.loc", "loc", String.class, "", 
	    "xml.locon", "locon", Boolean.class, Boolean.FALSE, 
	};
	
	/**
	 * The schema settings ids that clearSchemaProps cycles through.
	 */
	private static final String[] fSettingIds =
	{
	    "com.ralnonor.xmleditor.rng",
	    "com.ralnonor.xmleditor.rnc",
	    "com.ralnonor.xmleditor.xsd"
	};
	
	public NewXMLWizard() {
	    super(Local.getString("New document name:"), "newxml.template", ".xml");
	}

	public void addPages() {
		super.addPages();
		// All three pages share fVariables and are added in this order: template, DTD or schema,
		// declarations.
		NewXMLFileParametersPage1 ditaMapPage = new NewXMLFileParametersPage1(this, "params", fVariables);
		ditaMapPage.setTitle(Local.getString("Template"));
		addPage(ditaMapPage);

		NewXMLFileParametersPage2 ncPage = new NewXMLFileParametersPage2(this, "params", fVariables);
		ncPage.setTitle(Local.getString("DTD Or Schema"));
		addPage(ncPage);
		
		NewXMLFileParametersPage3 ditaPage = new NewXMLFileParametersPage3(this, "params", fVariables);
		ditaPage.setTitle(Local.getString("Declarations"));
		addPage(ditaPage);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		super.init(workbench, selection);
		setWindowTitle(Local.getString("New XML Document"));
	}

	protected Object[] getParams() {
		return fParams;
	}
	
	protected void initVariables() {
	    // Fills fVariables from fParams, which is why the pages can read keys like "xmlon" before
	    // the user touches anything.
	    WizardUtils.getDialogSettings(fVariables, fParams);
	}
	
	protected void setProperties(Map variables, IFile file) {
	    // The first flag equal to Boolean.TRUE wins, in the order extdtd, extxsd, extrng, extrnc.
	    // If none is set, the file's properties are left unchanged.
	    if (variables.get("extdtd") == Boolean.TRUE) {
	        XMLDTDSettings.DTDProps p = XMLDTDSettings.getCurrentProperties(file);
	        p.fHow = "this";
	        p.fPub = (String) variables.get("pubid");
	        p.fSys = (String) variables.get("sysid");
	        XMLDTDSettings.setCurrentProperties(file, p);
	        // A null exclude matches no id, so all three schema settings are set to "none".
	        clearSchemaProps(file, null);
	    }
	    else if (variables.get("extxsd") == Boolean.TRUE) {
	        setSchemaProps(file, "com.ralnonor.xmleditor.xsd", (String) variables.get("loc"));
	    }
	    else if (variables.get("extrng") == Boolean.TRUE) {
	        setSchemaProps(file, "com.ralnonor.xmleditor.rng", (String) variables.get("loc"));
	    }
	    else if (variables.get("extrnc") == Boolean.TRUE) {
	        setSchemaProps(file, "com.ralnonor.xmleditor.rnc", (String) variables.get("loc"));
	    }
	}
	
	/**
	 * Points the given schema kind at loc and switches the DTD off. For example, with extrng the
	 * rng setting gets "this" and loc, and xsd and rnc are set to "none".
	 */
	private void setSchemaProps(IFile file, String id, String loc) {
	    XMLSchemaSettings settings = new XMLSchemaSettings(id);
        XMLSchemaSettings.SchemaProps p = settings.getCurrentProperties(file);
        p.fUse = "this";
        p.fSys = loc;
        settings.setCurrentProperties(file, p);
        //Turn off the DTD
        XMLDTDSettings.DTDProps p1 = XMLDTDSettings.getCurrentProperties(file);
        p1.fHow = "none";
        XMLDTDSettings.setCurrentProperties(file, p1);
        clearSchemaProps(file, id);
	}
	
	private void clearSchemaProps(IFile file, String exclude) {
	    int count = fSettingIds.length;
	    for (int i = 0; i < count; i++) {
	        String id = fSettingIds[i];
	        // Skipping the excluded id keeps the schema that setSchemaProps has just set.
	        if (id.equals(exclude))
	            continue;
	        XMLSchemaSettings settings = new XMLSchemaSettings(id);
	        XMLSchemaSettings.SchemaProps p = settings.getCurrentProperties(file);
	        p.fUse = "none";
	        settings.setCurrentProperties(file, p);
	    }
	}
}
