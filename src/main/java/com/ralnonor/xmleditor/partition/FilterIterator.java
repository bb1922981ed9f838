/*
 * Walks the sibling chain of XMLNode children, yielding only nodes whose type is in the filter
 * set; a null filter, as in ALL, yields every node. Call setParent or setFirstChild first, then
 * alternate hasNext and next; next already advances to the following passing sibling. getMark and
 * setMark save and restore the current position.
 */
package com.ralnonor.xmleditor.partition;

import com.ralnonor.xmleditor.xmltree.XMLNode;

import java.util.HashSet;

public class FilterIterator {
  private HashSet fFilter;
  private XMLNode fChild;
  
  public static final FilterIterator ALL = new FilterIterator(null);
  
  public FilterIterator(HashSet filter) {
    fFilter = filter;  
  }
  
  public void setParent(XMLNode parent) {
    fChild = filter(parent.firstChild);
  }
  
  public void setFirstChild(XMLNode child) {
    fChild = filter(child);
  }
  
  public boolean hasNext() {
    if (fChild != null) {
      return true;
    }
    else {
      return false;
    }
  }
  
  public XMLNode next() {
    XMLNode retval = fChild;
    fChild = filter(fChild.nextSibling);
    return retval;
  }
  
  private XMLNode filter(XMLNode child) {
    while (child != null && fFilter != null && !pass(child)) {
      child = child.nextSibling;
    }
    return child;
  }
  
  public boolean pass(XMLNode child) {
    if (child == null || fFilter == null || fFilter.contains(child.getType())) {
      return true;
    } 
    else {
      return false;
    }
  }
  
  public XMLNode getMark() {
    return fChild;
  }
  
  public void setMark(XMLNode mark) {
    fChild = mark;    
  }
  
  protected HashSet getFilter() {
    return fFilter;
  }
};
