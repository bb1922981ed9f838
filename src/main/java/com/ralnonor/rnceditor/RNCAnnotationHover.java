/*
 * Reuses the default annotation hover with no changes of its own.
 */
package com.ralnonor.rnceditor;

import org.eclipse.jface.text.source.DefaultAnnotationHover;

public class RNCAnnotationHover extends DefaultAnnotationHover {
}
