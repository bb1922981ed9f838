/*
 * Severity constants shared by validators, ordered from INTERNAL (0) up to FATAL (3).
 */
package com.ralnonor.xmleditor.validate;

/**
 * common base
 */
public interface Validator {
    public static final int INTERNAL = 0;
    public static final int WARNING = 1;
    public static final int ERROR = 2;
    public static final int FATAL = 3;
}
