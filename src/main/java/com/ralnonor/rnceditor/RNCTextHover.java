package com.ralnonor.rnceditor;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;

/**
 * Text hover for RNC documents; supplies no hover information.
 */

public class RNCTextHover implements ITextHover {

    public RNCTextHover() {
    }
    /*
     * @see ITextHover#getHoverInfo(ITextViewer, IRegion)
     */
    public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
        // Null hover info and a null region mean no hover appears for any offset.
        return null;
    }

    /*
     * @see ITextHover#getHoverRegion(ITextViewer, int)
     */
    public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
        return null;
    }

}
