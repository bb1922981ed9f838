/*
 * Checks Template.replace with the cursor variable: a complete ${cursor} is dropped from the
 * expanded text and its offset is written into the given Point, while other dollar text passes
 * through unchanged.
 */
package com.ralnonor.xmleditor.template;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.graphics.Point;
import org.junit.Test;

public class TemplateTest {

    private static final IVariable[] VARIABLES = new IVariable[] {CursorVariable.CURSOR_VARIABLE};

    @Test
    public void cursorIsRemovedAndItsOffsetRecorded() {
        Template t = Template.REUSABLE_TEMPLATE;
        t.setPattern("<p>${cursor}</p>");
        Point point = new Point(-1, -1);
        assertEquals("<p></p>", t.replace(new TemplateContext(','), VARIABLES, point));
        // x is 3, the length of "<p>" before the cursor, and y becomes 0.
        assertEquals(new Point(3, 0), point);

        // the shared instance expands whatever pattern was set last
        t.setPattern("id=\"${cursor}\"");
        point = new Point(-1, -1);
        assertEquals("id=\"\"", t.replace(new TemplateContext('\n'), VARIABLES, point));
        // 4 is the length of id=" before the cursor.
        assertEquals(new Point(4, 0), point);
    }

    @Test
    public void otherDollarTextIsKeptAndPointUntouched() {
        Template t = new Template();
        t.setPattern("a$b $$ ${x} ${cursor");
        Point point = new Point(-1, -1);
        assertEquals("a$b $$ ${x} ${cursor", t.replace(new TemplateContext('\t'), VARIABLES, point));
        assertEquals(new Point(-1, -1), point);
    }
}
