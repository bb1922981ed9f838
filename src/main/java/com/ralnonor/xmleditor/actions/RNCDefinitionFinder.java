/*
 * Locates where a referenced name is defined in trees built by RNCParser. getDefinitionTarget
 * turns a reference node into an "rncref" target, getHead supplies a tree for a head name, and
 * findDefinition tests each node against the target.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.rnceditor.RNCEditor;
import com.ralnonor.rnceditor.RNCNode;
import com.ralnonor.rnceditor.partition.RNCParser;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xml.io.DefaultDocumentReaderFactory;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import java.io.IOException;

import org.eclipse.swt.graphics.Point;

public class RNCDefinitionFinder extends DefinitionFinder {

  public RNCDefinitionFinder(RNCEditor editor) {
    super(editor);
  }

  public DefinitionLocation findDefinition(DefinitionTarget target, XMLNode n, String head) {
    String nType = n.getType();
    // A define matches when its text starts with the name and the next character cannot continue
    // an identifier; e.g. "foo" matches "foo = x" but not "foobar", nor text that is exactly
    // "foo".
    if (target.getType() == "rncref" && nType == "com.ralnonor.rncdefine") {
      String contents = n.getContents();
      String targetName = target.getName();
      if (contents.startsWith(targetName) &&
          (contents.length() > targetName.length() &&
          !XMLCharacter.isIDPart(contents.charAt(targetName.length()))))
        return new DefinitionLocation(n.getOffset(), target.getName().length());
    }
    return null;
  }

  protected XMLNode getHead(String head) {
    XMLNode node = editor.findHead(head);
    if (node instanceof RNCNode)
      return node;
    // When the editor has no RNC tree for head, head is loaded as an external entity and parsed.
    // Read errors are logged and give null.
    ExternalEntity externalEntity = new ExternalEntity(null, null, head, DefaultDocumentReaderFactory.getFactory());
    try {
      char[] chars = externalEntity.getContents();
      return new RNCParser().parse(chars).getHead();
    }
    catch (IOException e) {
      XMLPlugin.log(e);
      return null;
    }
  }

  protected DefinitionTarget getDefinitionTarget(Point point, XMLNode n) {
    String nType = n.getType();
    DefinitionTarget target = null;
    if (nType == "com.ralnonor.rncref") {
      String contents = n.getContents();
      // Trims trailing whitespace only; e.g. "start  " becomes "start", and an all-whitespace
      // reference becomes an empty name.
      if (contents.length() > 0 && XMLCharacter.isWhitespace(contents.charAt(contents.length() - 1))) {
        int i = contents.length() - 1;
        while (i > 0 && XMLCharacter.isWhitespace(contents.charAt(i - 1)))
          --i;
        contents = contents.substring(0, i);
      }
      target = new DefinitionTarget("rncref", contents);
    }
    return target;
  }
}
