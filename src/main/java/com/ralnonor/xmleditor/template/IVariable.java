package com.ralnonor.xmleditor.template;

/**
 * A variable of a completion template, written ${name} in the pattern.
 */
public interface IVariable {
    /**
     * The name between "${" and "}", for example "cursor".
     */
    public String getName();

    /**
     * The text that replaces the variable in the expanded template.
     */
    public String evaluate(TemplateContext context);
}
