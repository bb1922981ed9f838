/*
 * Lets a page report an error and a warning message together.
 */
package com.ralnonor.xmleditor.preferences;

public interface IAbstractPage {
    void setMessages(String errorMessage, String warningMessage);
}
