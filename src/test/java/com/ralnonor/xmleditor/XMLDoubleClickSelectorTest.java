package com.ralnonor.xmleditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.graphics.Point;
import org.junit.Test;

/**
 * Checks the double-click selection of names, quotes and blanks through a stand-alone viewer.
 */
public class XMLDoubleClickSelectorTest {
	/**
	 * Double-clicks at offset in text and returns the selection made, as {offset, length}.
	 */
	private static int[] click(String text, int offset) {
		final Document doc = new Document(text);
		final int[] caret = { offset };
		// If setSelectedRange is never called, the result stays {-1, -1}.
		final int[] sel = { -1, -1 };
		// The proxy answers only the three methods the selector is expected to call; any other
		// call throws.
		ITextViewer viewer = (ITextViewer) Proxy.newProxyInstance(ITextViewer.class.getClassLoader(),
				new Class[] { ITextViewer.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "getDocument":
						return doc;
					case "getSelectedRange":
						return new Point(caret[0], 0);
					case "setSelectedRange":
						sel[0] = (Integer) args[0];
						sel[1] = (Integer) args[1];
						return null;
					default:
						throw new UnsupportedOperationException(m.getName());
					}
				});
		new XMLDoubleClickSelector().doubleClicked(viewer);
		return sel;
	}

	@Test
	public void selectsTheNameAroundTheCaret() {
		String text = "<a/>\n<x:my-el.2 at='v'>";
		int name = text.indexOf("x:my-el.2");
		// Inside a name on the second line: the selection is in document offsets.
		int[] inside = click(text, name + 4);
		assertEquals(name, inside[0]);
		assertEquals(9, inside[1]);
		// At the end of a line the character before the caret decides.
		int[] end = click("<b>\nname", 8);
		assertEquals(4, end[0]);
		assertEquals(4, end[1]);
		// A run of quotes; and on a blank the caret just stays.
		assertEquals(2, click("a=''>", 3)[1]);
		int[] blank = click("a  b", 2);
		assertEquals(2, blank[0]);
		assertEquals(0, blank[1]);
	}

	@Test
	public void clickJustAfterANameSelectsTheName() {
		String text = "<a>world</a><b c=\"p1\"/>";
		int world = text.indexOf("world"), p1 = text.indexOf("p1");
		// The caret just past "world" (8) or "p1" (20) is on the next character, and the name
		// before it is still chosen.
		assertArrayEquals(new int[] { world, 5 }, click(text, world + 5));
		assertArrayEquals(new int[] { p1, 2 }, click(text, p1 + 2));
	}
}
