/*
 * Builds one URLClassLoader over the validation libraries on the first call and returns that same
 * loader afterwards; the method is synchronized so that concurrent first calls build only one. If
 * any of the jars is packaged in the editor bundle, those jars are used. Otherwise each library
 * bundle contributes its jar, or else its bin folder, or else its root. Each entry is resolved
 * through the platform before use, and the new loader's parent is the loader of this class.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.xmleditor.XMLPlugin;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Class to load 'Validate' jar
 */
public class ValidatorLoader {
    private static final boolean PLUGIN_JARS = true;

    private static URLClassLoader fXercesLoader = null;

    /**
     * pluginIds and jarNames are parallel arrays: index i names a library bundle and the jar
     * expected inside it, so both arrays must keep the same length and order.
     */
    private static final String[] pluginIds = { 
        "com.ralnonor.validate",
        "com.ralnonor.xerces",
        "com.ralnonor.xmlapis",
        "com.ralnonor.saxon",
        "com.ralnonor.jing",
        "com.ralnonor.trang" };
    private static final String[] jarNames = { 
        "validate.jar",
        "xerces.jar",
        "xml-apis.jar",
        "saxon.jar",
        "jing.jar",
        "trang.jar" };
    
    static Class validatorClass;

    public static synchronized ClassLoader getValidatorClassLoader() {
        if (fXercesLoader == null) {
            List l = new ArrayList();
            Bundle thisPlugin = Platform.getBundle("com.ralnonor.xmleditor");
            // First try jars in this plugin (if there are any)
            for (int i = 0; i < jarNames.length; i++) {
                URL url = thisPlugin.getEntry(jarNames[i]);
                if (url != null) {
                    addUrl(url, l);
                }
            }
            // Finding even one jar in the editor bundle skips this fallback entirely, so a partial
            // set of jars there is used as it stands.
            if (l.isEmpty()) {
                // otherwise use the jar, the bin folder or the root of each library plugin
                for (int i = 0; i < pluginIds.length; i++) {
                    Bundle b = Platform.getBundle(pluginIds[i]);
                    URL url = b.getEntry(jarNames[i]);
                    if (url == null) {
                        url = b.getEntry("bin");
                    }
                    if (url == null) {
                        url = b.getEntry("/");
                    }
                    if (url != null) {
                        addUrl(url, l);
                    }
                }
            }
            URL[] pluginDirs = (URL[]) l.toArray(new URL[l.size()]);

            Class myClass = validatorClass;
            if (myClass == null) {
                try {
                    myClass = Class
                            .forName("com.ralnonor.xmleditor.validate.ValidatorLoader");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                validatorClass = myClass;
            }
            fXercesLoader = new URLClassLoader(pluginDirs, myClass.getClassLoader());
        }

        return fXercesLoader;
    }

    private static void addUrl(URL url, List l) {
        try {
            // A URL that fails to resolve is logged and left out, and the loader is built from the
            // remaining entries.
            l.add(Platform.resolve(url));
        } catch (IOException e) {
            XMLPlugin.log(e);
        }
    }
}
