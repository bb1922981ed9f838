package com.ralnonor.xmleditor.template;

import org.eclipse.swt.graphics.Point;

/**
 * A completion template: a pattern in which each ${name} naming one of the given variables is
 * replaced by that variable's value. Any other text, including a '$' that does not start a known
 * variable, is copied as is.
 */
public class Template {
    /**
     * One shared instance for the completion proposals. Its pattern is overwritten on every use,
     * so setPattern must come right before replace.
     */
    public static final Template REUSABLE_TEMPLATE = new Template();

    /**
     * This must be set before replace. A null pattern makes replace throw NullPointerException.
     */
    private String fPattern;

    public void setPattern(String pattern) {
        fPattern = pattern;
    }

    /**
     * Expands the pattern. When it holds the cursor variable, point.x receives the offset of the
     * first one in the returned text and point.y is set to 0 (an empty selection); otherwise point
     * is left as it was. For example "<a>${cursor}</a>" gives "<a></a>" with point (3, 0).
     */
    public String replace(TemplateContext context, IVariable[] variables, Point point) {
        StringBuffer buf = new StringBuffer();
        boolean cursorSet = false;
        int length = fPattern.length();
        int i = 0;
        while (i < length) {
            char c = fPattern.charAt(i);
            // There must be a character after '$' to check for '{'. A trailing '$' is copied as
            // is.
            if (c == '$' && i + 1 < length && fPattern.charAt(i + 1) == '{') {
                // The search for the closing brace starts after "${". Without one, the text is
                // copied literally.
                int end = fPattern.indexOf('}', i + 2);
                IVariable variable = null;
                if (end >= 0) {
                    // The name is exactly the text between the braces, spaces included, and must
                    // equal a variable's name.
                    variable = findVariable(variables, fPattern.substring(i + 2, end));
                }
                if (variable != null) {
                    // Only the first cursor position is recorded. Later ones still expand, to
                    // nothing.
                    if (variable instanceof CursorVariable && !cursorSet) {
                        // buf.length() is an offset in the output, not in the pattern, since
                        // earlier variables may have changed the length.
                        point.x = buf.length();
                        point.y = 0;
                        cursorSet = true;
                    }
                    buf.append(variable.evaluate(context));
                    i = end + 1;
                    continue;
                }
            }
            // An unknown or unclosed variable ends up here. Only the '$' is copied and scanning
            // resumes at the next character, so in "${a${cursor}}" the inner ${cursor} still
            // expands.
            buf.append(c);
            ++i;
        }
        return buf.toString();
    }

    private static IVariable findVariable(IVariable[] variables, String name) {
        // When names repeat, the first variable with a matching name wins.
        for (int i = 0; i < variables.length; i++) {
            if (variables[i].getName().equals(name)) {
                return variables[i];
            }
        }
        return null;
    }
}
