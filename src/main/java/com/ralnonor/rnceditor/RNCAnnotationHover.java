package com.ralnonor.rnceditor;

import org.eclipse.moved.XMLAnnotationHover;

/**
 * Adds nothing of its own; RNC editors use the inherited hover behaviour unchanged.
 */
public class RNCAnnotationHover extends XMLAnnotationHover {
}
