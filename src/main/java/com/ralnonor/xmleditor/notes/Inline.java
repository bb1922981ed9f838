/*
 * Empty base type for inline note content such as Tag and Text.
 */
package com.ralnonor.xmleditor.notes;

public class Inline {}
