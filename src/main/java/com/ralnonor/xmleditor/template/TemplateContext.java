package com.ralnonor.xmleditor.template;

/**
 * What a template is expanded for: the character that triggered the completion.
 */
public class TemplateContext {
    /**
     * The trigger is set once, at construction, and never changes.
     */
    private char fTrigger;

    public TemplateContext(char trigger) {
        fTrigger = trigger;
    }

    public char getTrigger() {
        return fTrigger;
    }
}
