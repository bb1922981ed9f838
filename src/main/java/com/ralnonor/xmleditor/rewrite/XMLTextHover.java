/*
 * Supplies tooltip text for entity references in the XML editor. getHoverInfo finds the tree node
 * at the region's start and resolves parameter or general entity references through the editor's
 * walker: an internal entity shows its string, an external one its SYSTEM or PUBLIC id.
 */
package com.ralnonor.xmleditor.rewrite;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.schema.IExternalEntity;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.swt.graphics.Point;

/**
 * Called by workbench to handle tooltips.
 */

public class XMLTextHover implements ITextHover {
  public String getHoverInfo(ITextViewer viewer, IRegion region) {
    if (region!=null)
    {
      XMLEditor editor = (XMLEditor)(XMLEditor.getEditorForDocument(viewer.getDocument()));
      if (editor!=null) {
        IWalker walker = editor.getWalker();
        XMLNode node = editor.getXMLTree().findExactNode(region.getOffset());
        Object o = null;
        if (node.getType()=="com.ralnonor.xmlpentityref")
          o = walker.getPE(node.getQName());
        else if (node.getType()=="com.ralnonor.xmlgentityref")
          o = walker.getGE(node.getQName());
        
        if (o!=null) {
          if (o instanceof String)
            return (String)o;
          else if (o instanceof IExternalEntity) {
            IExternalEntity e = (IExternalEntity)o;
            String s = e.getSystemId();
            // The system id wins when both are set; an entity with only a public id shows "PUBLIC
            // " plus that id.
            if (s!=null && s.length()>0)
              return new StringBuffer("SYSTEM ").append(s).toString();
            s = e.getPublicId();
            if (s!=null && s.length()>0)
              return new StringBuffer("PUBLIC ").append(s).toString();
          }
        }
      }
    }
    return null;
  }

  public IRegion getHoverRegion(ITextViewer viewer, int offset) {
    Point p = viewer.getSelectedRange();
    // Hovering works only inside a non-empty selection, both ends included: a selection at 10 of
    // length 5 accepts offsets 10 through 15, and the region returned is the whole selection.
    if (p.y>0 && offset>=p.x && offset<=p.x+p.y) {
      return new Region(p.x, p.y);
    }
    return null;
  }

}
