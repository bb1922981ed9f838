/*
 * Shared editor environment giving the editors their preference store, colors, color provider and
 * token scanners. Clients pair connect with disconnect; BaseEditorEnvironment counts connections,
 * creating resources on the first and disposing images on the last.
 */
package com.ralnonor.xmleditor;

import com.ralnonor.xmleditor.util.XMLColorProvider;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.swt.graphics.Color;

/**
 * Shared environment of the editors: preferences, colors and scanners.
 */
public interface IEditorEnvironment extends ISharedTextColors {
    public IPreferenceStore getStore();

    public void connect(Object object);

    public void disconnect(Object object);

    public XMLColorProvider getXMLColorProvider();

    public Color getPreferenceColor(String prefName);

    public int getPreferenceStyle(String prefName);

    public RuleBasedScanner getScannerForType(String type);
}
