/*
 * Tests ParameterParser on name = value files of the kind used for format rules. Indented lines
 * continue the previous value, # lines are comments even when indented inside a value, a byte
 * order mark is skipped, and problems go to an ErrorCollector whose maximum severity tells the
 * caller whether to use the result. The strict flag makes malformed lines errors instead of
 * warnings, and the collector's own flag decides whether messages are kept.
 */
package com.ralnonor.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import com.ralnonor.util.Misc;
import com.ralnonor.util.config.event.ErrorCollector;
import com.ralnonor.xmleditor.actions.FormatRules;

public class ParameterParserTest {
	private static InputStream utf8(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	private static List params(POMDocument doc) {
		List out = new ArrayList();
		for (Iterator it = doc.getParameters(); it.hasNext();) out.add(it.next());
		return out;
	}

	/** The last parameter with this name (the one that wins), or null. */
	private static Parameter last(POMDocument doc, String id) {
		Parameter found = null;
		for (Iterator it = doc.getParameters(); it.hasNext();) {
			Parameter p = (Parameter) it.next();
			if (p.getId().equals(id)) found = p;
		}
		return found;
	}

	@Test
	public void readsAFormatRuleFile() {
		String fmt = "\uFEFF# XHTML rules\n"
				+ "ruleNamespace = h:html\n"
				+ "namespaces = h http://www.w3.org/1999/xhtml\n"
				+ "\n"
				+ "keepStartTagsOnSameLine = h:a h:b\n"
				+ "    h:code h:em\r\n"
				+ "    # a comment inside the list\n"
				+ "\th:span\n"
				+ "textRuler=100\n"
				+ "flowText =   true   \n"
				+ "keepContentsAsIs =\n"
				+ "  h:pre h:script #not a comment\n";
		ErrorCollector ec = new ErrorCollector(true);
		POMDocument doc = ParameterParser.parseDocument(utf8(fmt), ec, true);
		assertEquals(-1, ec.getMaxSeverity());
		List p = params(doc);
		// Six names give six parameters; the blank line and comment lines give none.
		assertEquals(6, p.size());
		Parameter first = (Parameter) p.get(0);
		assertEquals("ruleNamespace", first.getId());
		assertEquals("h:html", first.getTrimText());
		// Lines count from 1 and the byte order mark does not shift them.
		assertEquals(2, first.getLine());
		Parameter keep = (Parameter) p.get(2);
		assertEquals("keepStartTagsOnSameLine", keep.getId());
		// The space after =, the continuation lines joined by \n with \r\n reduced, and no
		// indented comment or trailing newline.
		assertEquals(" h:a h:b\n    h:code h:em\n\th:span", keep.getText());
		assertEquals(5, Misc.ssvToArray(keep.getTrimText()).length);
		assertEquals(100, Integer.parseInt(last(doc, "textRuler").getTrimText()));
		assertEquals("true", last(doc, "flowText").getTrimText());
		// An empty value continues on the next line, and # after a value belongs to the value.
		assertEquals("h:pre h:script #not a comment", last(doc, "keepContentsAsIs").getTrimText());
		// every name is one FormatRuleRegistry knows
		for (Iterator it = p.iterator(); it.hasNext();) {
			Parameter q = (Parameter) it.next();
			// The id is the assertion message, so a failure names the parameter.
			assertTrue(q.getId(), FormatRules.ruleIndex(q.getId()) >= 0);
		}
	}

	@Test
	public void malformedLineIsAnErrorWhenStrict() {
		String fmt = "flowText = false\nthis line has no equals sign\nbad name = 1\n";
		ErrorCollector ec = new ErrorCollector(true);
		POMDocument doc = ParameterParser.parseDocument(utf8(fmt), ec, true);
		assertEquals(ErrorCollector.ERROR, ec.getMaxSeverity());
		assertTrue(ec.getMaxSeverity() > 0); // FormatRuleRegistry then ignores the file
		// Each message gives its line, severity and reason, joined by newlines with none at the
		// end.
		assertEquals("line 2: error: expected name = value: this line has no equals sign\n"
				+ "line 3: error: bad parameter name: \"bad name\"", ec.toString());
		// Parsing goes on past errors, so the valid first line is still returned.
		assertNotNull(last(doc, "flowText"));
	}

	@Test
	public void lenientParsingWarnsAndSkips() {
		// An indented first line with nothing to continue, flowText given twice, and junk with no
		// = each give a warning when not strict.
		String fmt = "  continuation first\nflowText = false\nflowText = true\njunk\n";
		ErrorCollector ec = new ErrorCollector(false);
		POMDocument doc = ParameterParser.parseDocument(utf8(fmt), ec, false);
		// WARNING is not above 0, so a caller testing for severity above 0 still uses the result.
		assertEquals(ErrorCollector.WARNING, ec.getMaxSeverity());
		assertFalse(ec.getMaxSeverity() > 0);
		// This collector was built with false, so it keeps no messages.
		assertEquals("", ec.toString()); // nothing kept
		ErrorCollector kept = new ErrorCollector(true);
		ParameterParser.parseDocument(utf8(fmt), kept, false);
		assertEquals(3, kept.toString().split("\n").length);
		// Both flowText lines become parameters; last() finds the later value.
		assertEquals(2, params(doc).size());
		assertEquals("true", last(doc, "flowText").getTrimText());
	}

	@Test
	public void unreadableInputIsFatal() {
		// A stream failing on its first read makes the parse FATAL with no parameters.
		InputStream broken = new InputStream() {
			public int read() throws IOException {
				throw new IOException("disk gone");
			}
		};
		ErrorCollector ec = new ErrorCollector(true);
		POMDocument doc = ParameterParser.parseDocument(broken, ec, true);
		assertEquals(ErrorCollector.FATAL, ec.getMaxSeverity());
		assertEquals(0, params(doc).size());
		ec = new ErrorCollector(true);
		// The input is read as UTF-8, where byte 0xff is never valid, so decoding fails and that
		// is FATAL too.
		ParameterParser.parseDocument(new ByteArrayInputStream(new byte[] { 'a', '=', (byte) 0xff, '\n' }), ec, true);
		assertEquals(ErrorCollector.FATAL, ec.getMaxSeverity());
	}
}
