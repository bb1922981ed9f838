package com.ralnonor.xmleditor.validate;

/**
 * Translate one schema to another.
 */
public interface Translator {

}
