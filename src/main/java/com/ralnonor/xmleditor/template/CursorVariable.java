package com.ralnonor.xmleditor.template;

/**
 * The ${cursor} variable. It expands to nothing; Template.replace records where it stood, so the
 * caret can be put there once the text is inserted.
 */
public class CursorVariable implements IVariable {
    /**
     * The variable holds no state, so one shared instance serves every template.
     */
    public static final IVariable CURSOR_VARIABLE = new CursorVariable();

    public String getName() {
        return "cursor";
    }

    public String evaluate(TemplateContext context) {
        return "";
    }
}
