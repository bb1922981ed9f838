package com.ralnonor.walker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;

import org.junit.Test;

/**
 * The editor of a document with no grammar walks it with an EmptyWalker: content assist finds
 * every element (and asserts each proposed element is accepted), the formatter restores the
 * walker through its contexts, and the generator stops when nothing is required.
 */
public class EmptyWalkerTest {

    @Test
    public void acceptsAnyDocumentAndProposesNothing() {
        IWalker walker = new EmptyWalker();
        walker.setRootContext();
        assertTrue(walker.acceptElement("urn:a", "root", "a:root"));
        // The context is taken inside root, after its start tag, and restored below.
        IWalkerContext context = walker.getContext();
        assertTrue(walker.acceptAttribute("", "id", "id", "1", new DummyContext()));
        assertTrue(walker.acceptAttributeSkipValue("urn:b", "x", "b:x"));
        assertTrue(walker.acceptEndAttributes());
        assertTrue(walker.acceptElement("", "child", "child"));
        walker.skipContents();
        assertTrue(walker.acceptEndTag("urn:a", "root", "a:root"));

        assertSame(walker, context.getWalker());
        walker.setContext(context);
        assertEquals(0, walker.getElements().length);
        assertEquals(0, walker.getRequiredElements().length);
        assertEquals(0, walker.getAttributes().length);
        assertEquals(0, walker.getTextValues().length);
        // Text is allowed anywhere, but it need not be the only content.
        assertTrue(walker.canContainText());
        assertFalse(walker.isTextOnly());
    }

    @Test
    public void hasErrorsOnlyWithSomeError() {
        IWalker walker = new EmptyWalker();
        // With no error list set there are no errors.
        assertFalse(walker.hasErrors());
        LinkedList errors = new LinkedList();
        // hasErrors looks at the list it was given, so errors added later count.
        walker.setErrors(errors);
        assertFalse(walker.hasErrors());
        errors.add("Can't read schema");
        assertTrue(walker.hasErrors());
    }
}
