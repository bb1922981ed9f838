/*
 * Read-only view of an XML tree node: its type, first-child and next-sibling links, naming,
 * contents and attribute map.
 */
package com.ralnonor.xmleditor.partition;

import com.ralnonor.xml.schema.QName;

import java.util.Map;

public interface IXMLNode {
  public  String getType();
  public  IXMLNode nextSibling();
  public  IXMLNode firstChild();
  public  String getNamespace();
  public  String getLocalname();
  public  QName getQName(QName qname);
  public  String getQName();
  public  String getContents();
  public  Map getAttributes();
}
