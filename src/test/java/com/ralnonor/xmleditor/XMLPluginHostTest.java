package com.ralnonor.xmleditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.osgi.framework.Bundle;

import com.ralnonor.util.Local;

/** The plug-in starts in the IDE: its activator ran start() to the end without logging an error. */
public class XMLPluginHostTest {

    @Test
    public void pluginIsActiveWithItsEnvironment() throws Exception {
        Bundle bundle = Platform.getBundle("com.ralnonor.xmleditor");
        // ACTIVE means the activator's start() returned.
        assertEquals(Bundle.ACTIVE, bundle.getState());
        XMLPlugin plugin = XMLPlugin.getDefault();
        assertNotNull(plugin);
        assertNotNull(plugin.getEnvironment());
        // preference defaults set in start()
        assertTrue(plugin.getPreferenceStore().contains("com.ralnonor.xmleditor.cacheon"));
        // the writable document cache in the state location
        assertNotNull(plugin.getCacheLocation());
        // Local reads the plug-in's bundle
        assertEquals("Document Resolvers", Local.getString("resolver"));
        assertFalse("the licence check gives a user without a key the Lite behaviour", Config.pro());
        // Nothing logged while the IDE started may mention this bundle's id.
        assertFalse(HostTestRunner.logAtStart.contains("com.ralnonor.xmleditor"));
    }
}
