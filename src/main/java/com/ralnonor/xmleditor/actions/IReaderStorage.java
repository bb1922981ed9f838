/*
 * Supplies a Reader over stored character content.
 */
package com.ralnonor.xmleditor.actions;

import java.io.Reader;

public interface IReaderStorage {
    Reader getCharContents();
}
