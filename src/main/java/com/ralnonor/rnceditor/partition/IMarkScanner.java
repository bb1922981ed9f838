/*
 * Character scanner whose current offset can be read and restored.
 */
package com.ralnonor.rnceditor.partition;

import org.eclipse.jface.text.rules.ICharacterScanner;

public abstract interface IMarkScanner extends ICharacterScanner
{
  public abstract int getPos();

  public abstract void setPos(int pos);
}
