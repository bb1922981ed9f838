package com.ralnonor.xmleditor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Contains classes in common between XML and DTD Editor.
 */
public abstract class BaseEditorEnvironment implements IEditorEnvironment {

    private HashMap fImageMap;

    private URL fInstallUrl;

    // Use reference counting to keep track of how many editors
    // are currently open
    protected int fgRefCount = 0;

    public BaseEditorEnvironment() {
        fInstallUrl = XMLPlugin.getDefault().getBundle().getEntry("/");
    }

    public void connect(Object client) {
        fgRefCount++;
        // The first connect creates the image cache and subclass resources; getImage before that
        // fails on a null map.
        if (fgRefCount == 1) {
            //Create all the objects and images here
            fImageMap = new HashMap();
            initialize();
        }
    }

    // IEditorEnvironment
    public void disconnect(Object client) {
        fgRefCount--;
        // The last disconnect releases images and subclass resources; an unmatched extra
        // disconnect drives the count negative and skips cleanup.
        if (fgRefCount == 0) {
            disposeImages();
            clear();
        }
    }

    protected abstract void initialize();

    protected abstract void clear();

    /**
     * Gets the image for the given URL
     * If an image for this URL has already been created just
     * return it, otherwise create one.
     * Needs to be disposed when environment is disposed.
     * @param url Relative URL (relative to the plugin install folder) to the image.
     * @return Image
     */
    public Image getImage(String url) {
        Image image = (Image) fImageMap.get(url);

        if (image == null) {
            //Load the image from the URL into an Image object.
            try {
                // The URL is resolved against the plugin install folder; a malformed one is logged
                // and null returned, uncached.
                ImageDescriptor descriptor = ImageDescriptor.createFromURL(new URL(fInstallUrl, url));
                image = descriptor.createImage();
                fImageMap.put(url, image);
            }
            catch (MalformedURLException e) {
                XMLPlugin.log(e);
            }
        }

        return image;
    }

    /**
     * Disposes all images in the cache.
     * Only needs to be called once.
     */
    private void disposeImages() {
        //Dispose all of the images here -- they can only be disposed once
        if (fImageMap != null) {
            for (Iterator iterator = fImageMap.values().iterator(); iterator.hasNext();) {
                Image image = (Image) iterator.next();
                image.dispose();
            }
            // Nulling the map makes a second call a no-op, so images are never disposed twice.
            fImageMap = null;
        }
    }
}
