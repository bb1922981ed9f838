/*
 * Adapts the shared definition finder to RELAX NG XML syntax. getDefinitionTarget turns a ref or
 * parentRef start or empty tag in the RELAX NG structure namespace into an rng.ref target holding
 * its trimmed name attribute. findDefinition then matches define elements whose trimmed name
 * equals that target name.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.RNGEditor;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import org.eclipse.swt.graphics.Point;

public class RNGDefinitionFinder extends XMLDefinitionFinder {

	public RNGDefinitionFinder(RNGEditor editor) {
		super(editor);
	}


	protected DefinitionTarget getDefinitionTarget(Point selRange, XMLNode node) {
		DefinitionTarget target = null;
		String nodeType = node.getType();
		if (nodeType == "com.ralnonor.xmlstarttag"
		 	|| nodeType == "com.ralnonor.xmlemptytag") {
			String namespace = node.getNamespace();
			if (namespace != null && namespace.equals("http://relaxng.org/ns/structure/1.0")) {
				String localName = node.getLocalname();
				if ("ref".equals(localName) || "parentRef".equals(localName)) {
					String name = node.getAttributeValue("name");
					if (name != null) {
						target = new DefinitionTarget("rng.ref", name.trim());
					}
				}
			}
		}
		return target;
	}

	protected DefinitionLocation findDefinition(DefinitionTarget target, XMLNode node, String location) {
		DefinitionLocation defLocation = null;			
		String nodeType = node.getType();
		if (nodeType == "com.ralnonor.xmlstarttag"
		 	|| nodeType == "com.ralnonor.xmlemptytag") {
			String namespace = node.getNamespace();
			if (namespace != null && namespace.equals("http://relaxng.org/ns/structure/1.0")) {
				String localName = node.getLocalname();
				if ("define".equals(localName)) {
					String name = node.getAttributeValue("name");
					if (name != null && name.trim().equals(target.getName())) {
						XMLNode.AttributeData attData = node.getAttributeData("name");
						// The range lies inside the name attribute's quotes and is measured from
						// the tag's offset; for quoteBeg 10 and quoteEnd 15 it starts at offset+11
						// with length 3. With no recorded quoteEnd, no location is returned.
						if (attData.quoteEnd > 0) {
							int beg = attData.quoteBeg + 1;
							int length = attData.quoteEnd - 1 - beg;
							defLocation = new DefinitionLocation(node.getOffset() + beg, length);
						}
					}
				}
			}
		}
		return defLocation;
	}

}
