/*
 * Keeps a static, lazily filled map from "element{namespace}" keys to FormatRules for looking up
 * the formatting rules of a document. The first lookup loads three bundled rule files through the
 * class loader, then each path listed in a plugin preference. Each file is parsed into a copy of
 * the defaults, its namespace and element lists are resolved through the file's own prefix map,
 * and the rules object is stored under every namespace key it resolves to. A lookup tries the
 * element key, then the namespace-only key, then FormatRules.DEFAULT_RULES. The public methods
 * synchronize on the class. addRules and getRules() expect the map to exist already, which a prior
 * getRules(namespace, element) or resetRules call guarantees.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.util.CaselessMap;
import com.ralnonor.util.Misc;
import com.ralnonor.util.config.POMDocument;
import com.ralnonor.util.config.Parameter;
import com.ralnonor.util.config.ParameterParser;
import com.ralnonor.util.config.event.ErrorCollector;
import com.ralnonor.xmleditor.Messages;
import com.ralnonor.xmleditor.XMLPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FormatRuleRegistry {
	/**
	 * Keys are makeQName strings and values are FormatRules; one rules object can sit under
	 * several keys.
	 */
	private static HashMap rulesByNamespace;
	/**
	 * Class object of this registry, looked up once by name and reused to reach its class loader.
	 */
	static Class cachedClass;
	
	/** Locate the set of formatting rules to be applied to a document
	 * with the given namespace, element name pair. If there are no rules
	 * for the specific element, the rules registered for the namespace
	 * alone are used.
	 * <p>If a particular namespace has no specific rules, then return
	 * the default rules.
	 */
	public static synchronized FormatRules getRules(String namespace, String elementName) {
		if (rulesByNamespace == null) {
			// The map is created before loading because readFormatRules(InputStream) puts into it.
			rulesByNamespace= new HashMap();
			readFormatRules();
		}
		// For namespace "ns" and element "p" this tries "p{ns}" first and then "{ns}".
		FormatRules rules= (FormatRules)rulesByNamespace.get(makeQName(namespace, elementName));
		if (rules == null) {
			rules= (FormatRules)rulesByNamespace.get(makeQName(namespace, ""));
		}
		if (rules != null) return rules;
		return FormatRules.DEFAULT_RULES;
	}
	
	public static synchronized void addRules(FormatRules rules) {
		if (rules.ruleNamespace != null && rules.ruleNamespace.length() > 0) {
			// Stored under the raw ruleNamespace string, not a resolved key; a null or empty
			// namespace is not registered.
			rulesByNamespace.put(rules.ruleNamespace, rules);
		}
	}
	
	public static synchronized FormatRules[] getRules() {
		// A rules object registered under several keys appears once per key in the returned array.
		Collection c= rulesByNamespace.values();
		return (FormatRules[])c.toArray(new FormatRules[c.size()]);
	}
	
	public static synchronized void resetRules() {
		rulesByNamespace= null;
		// Drops every entry, including those from addRules, and the dummy lookup reloads all rule
		// files at once.
		getRules("", "");
	}
	
	public static synchronized void readFormatRules(InputStream in) {
		FormatRules rules= readRules(in);
		// The stream is consumed and closed here, so callers pass a fresh, non-null stream.
		try {in.close();}catch(IOException ignore){}
		/*
		Namespaces and element names are processed here:
			ruleNamespace
			keepStartTagsOnSameLine
			keepEndTagsOnSameLine
			keepContentsAsIs
			startLeft
		*/
		Map namespaces= makePrefixMap(rules);
		// With ruleNamespace "urn:a:b html" the keys are "{urn:a:b}" and "html{}". When nothing
		// resolves, the rules are discarded unregistered; for example, a file that failed to parse
		// still has an empty ruleNamespace.
		String[] namespaceId= makeNamespace(rules.ruleNamespace, namespaces);
		if (namespaceId.length > 0) {
			// ruleNamespace is replaced by the space-separated resolved keys, and the element
			// lists are rewritten in key form.
			rules.ruleNamespace= Misc.arrayToSv(namespaceId, " ");
			rules.keepStartTagsOnSameLine= makeQNames(rules.keepStartTagsOnSameLine, namespaces);
			rules.keepEndTagsOnSameLine= makeQNames(rules.keepEndTagsOnSameLine, namespaces);
			rules.keepContentsAsIs= makeQNames(rules.keepContentsAsIs, namespaces);
			rules.startLeft= makeQNames(rules.startLeft, namespaces);
			for (int p= 0; p < namespaceId.length; ++p) {
				rulesByNamespace.put(namespaceId[p], rules);
			}
		}
		return;
	}

	public static Map makePrefixMap(FormatRules rules) {
		Map m= new HashMap();
		String[] parms= Misc.ssvToArray(rules.namespaces);
		// Rounds the token count down to even, so an odd trailing token is ignored: 5 tokens give
		// the pairs (0,1) and (2,3).
		int max= parms.length & ~1;
		for (int p= 0; p < max; p+= 2) {
			m.put(parms[p], parms[p+1]);
		}
		return m;
	}

	public static Set makeKeepSet(FormatRules rules, String elementNames) {
		HashMap hm= null;
		// Uses a CaselessMap when the rules ignore case in element names; only the keys matter, so
		// each name is its own value.
		if (rules.ignoreCaseInElementNames) {
			hm= new CaselessMap();
		} else {
			hm= new HashMap();
		}
		String[] names= Misc.ssvToArray(elementNames);
		for (int p= 0; p < names.length; ++p) {
			hm.put(names[p], names[p]);
		}
		return hm.keySet();
	}
	
	/** Create a combined namespace-URI + element name key; a null
	 * namespace is treated as the empty namespace.
	 */
	public static String makeQName(String namespace, String elementName) {
		if (namespace == null) namespace= "";
		// makeQName(null, "p") gives "p{}" and makeQName("ns", "") gives "{ns}".
		return elementName + '{' + namespace + '}';
	}
	
	/** Resolve the namespace for a single element name, returning null
	 * if the name is malformed or uses an undefined prefix.
	 */
	private static String makeElementQName(String eleName, Map map) {
		String realName;
		String namespace= "";  // default if no namespace, and no default namespace
		realName= eleName;
		// With an empty prefix map no prefix is split off, so "h:p" becomes "h:p{}".
		if (realName != null && realName.length() > 0 && map.size() > 0) {
			int chriter= realName.indexOf(':');
			if (chriter >= 0) {
				String nsName= realName.substring(0, chriter);
				realName= realName.substring(chriter+1);
				if (nsName.length() == 0 || realName.length() == 0) {
					// passed ":" or ":name" or "name:", know it's invalid
					return null;
				}
				// an undefined namespace prefix makes the name invalid
				namespace= (String)map.get(nsName);
				if (namespace == null) {
					return null;
				}
			}
		}
		return makeQName(namespace, realName);
	}
	
	/**
	 * Files are read in order (html, xhtml, docbook, then the preference paths), so a later file
	 * registering the same key replaces an earlier one.
	 */
	private static void readFormatRules() {
		Class thisClass= cachedClass;
		if (thisClass == null) {
			try {
				thisClass= Class.forName("com.ralnonor.xmleditor.actions.FormatRuleRegistry");
			} catch (ClassNotFoundException cnfe) {
				// A failed lookup of this very class is rethrown as NoClassDefFoundError.
				throw new NoClassDefFoundError(cnfe.getMessage());
			}
			cachedClass= thisClass;
		}
		// Load html rules
		readFormatRules(thisClass.getClassLoader().getResourceAsStream("com/ralnonor/xmleditor/actions/html.fmt"));
		// Load xhtml rules
		thisClass= cachedClass;
		if (thisClass == null) {
			try {
				thisClass= Class.forName("com.ralnonor.xmleditor.actions.FormatRuleRegistry");
			} catch (ClassNotFoundException cnfe) {
				throw new NoClassDefFoundError(cnfe.getMessage());
			}
			cachedClass= thisClass;
		}
		readFormatRules(thisClass.getClassLoader().getResourceAsStream("com/ralnonor/xmleditor/actions/xhtml.fmt"));
		// Load docbook rules
		thisClass= cachedClass;
		if (thisClass == null) {
			try {
				thisClass= Class.forName("com.ralnonor.xmleditor.actions.FormatRuleRegistry");
			} catch (ClassNotFoundException cnfe) {
				throw new NoClassDefFoundError(cnfe.getMessage());
			}
			cachedClass= thisClass;
		}
		readFormatRules(thisClass.getClassLoader().getResourceAsStream("com/ralnonor/xmleditor/actions/docbook.fmt"));
		// The preference holds comma-separated file paths; a missing file is logged and skipped.
		String[] names = Misc.csvToArray(XMLPlugin.getDefault()
				.getPreferenceStore().getString(
						"com.ralnonor.xmleditor.formatrules"));
		for (int p= 0; p < names.length; ++p) {
			try {
				readFormatRules(new FileInputStream(new File(names[p])));
			} catch (FileNotFoundException fnfe) {
				XMLPlugin.log(MessageFormat.format(Messages.rulesNotFound,
					names[p]));
			}
		}
	}

	private static String[] makeNamespace(String ruleNamespace, Map namespaceMap) {
		String[] namespaceIds= Misc.ssvToArray(ruleNamespace);
		ArrayList queuedNamespaces= new ArrayList();
		for (int p= 0; p < namespaceIds.length; ++p) {
			String s= namespaceIds[p];
			int firstColon= s.indexOf(':');
			int lastColon= s.lastIndexOf(':');
			String nsUri;
			// A token containing '/' or more than one colon is taken as a namespace URI as
			// written; anything else is resolved as a possibly prefixed name.
			if (s.indexOf('/') >= 0 || firstColon != lastColon) {
				// It's already a real namespace of some form
				nsUri= makeQName(s, "");
			} else {
				nsUri= makeElementQName(namespaceIds[p], namespaceMap);
			}
			if (nsUri != null) queuedNamespaces.add(nsUri);
		}
		return (String[])queuedNamespaces.toArray(new String[queuedNamespaces.size()]);
	}
	
	/** Similar to makeNamespace(), but for elements: every name is
	 * resolved as a possibly prefixed element name.
	 * @param s List of elements, space-separated
	 * @param namespaceMap Map of namespace prefixes to namespace names, can be
	 * empty if no prefixes defined.
	 * @return List of namespace-qualified elements; invalid names are dropped
	 */
	private static String makeQNames(String s, Map namespaceMap) {
		// With prefix map h to urn:x, "h:p div" gives "p{urn:x} div{}", and "q:p" with undefined
		// prefix q is dropped.
		String[] elements= Misc.ssvToArray(s);
		ArrayList queuedNamespaces= new ArrayList();
		for (int p= 0; p < elements.length; ++p) {
			String ele= makeElementQName(elements[p], namespaceMap);
			if (ele != null) queuedNamespaces.add(ele);
		}
		return Misc.CollectionToSv(queuedNamespaces, " ");
	}
	
	private static FormatRules readRules(InputStream in) {
		FormatRules rules= null;
		// A null stream yields null.
		if (in != null) {
			rules= FormatRules.copyDefaultRules();
			Parameter p;
			ErrorCollector ec= new ErrorCollector(true);
			POMDocument pomDoc= ParameterParser.parseDocument(in, ec, true);
			// Any reported parse error returns the unmodified default copy, which leaves
			// ruleNamespace empty so the caller registers nothing.
			if (ec.getMaxSeverity() > 0) return rules;
			Iterator iter= pomDoc.getParameters();
			while (iter.hasNext()) {
				p= (Parameter)iter.next();
				// Unknown parameter ids map to -1, match no case and are ignored.
				switch (FormatRules.ruleIndex(p.getId())) {
				case FormatRules.RULE_NAMESPACE:
					rules.ruleNamespace= p.getTrimText();
					break;
				case FormatRules.NAMESPACES:
					rules.namespaces= p.getTrimText();
					break;
				case FormatRules.INDENT_NESTED_ELEMENTS:
					// Boolean rules are true only for the exact trimmed text "true"; any other
					// text sets false.
					rules.indentNestedElements= p.getTrimText().equals("true");
					break;
				case FormatRules.KEEP_START_TAGS_ON_SAME_LINE:
					rules.keepStartTagsOnSameLine= p.getTrimText();
					break;
				case FormatRules.KEEP_END_TAGS_ON_SAME_LINE:
					rules.keepEndTagsOnSameLine= p.getTrimText();
					break;
				case FormatRules.KEEP_CONTENTS_AS_IS:
					rules.keepContentsAsIs= p.getTrimText();
					break;
				case FormatRules.START_LEFT:
					rules.startLeft= p.getTrimText();
					break;
				case FormatRules.IGNORE_CASE_IN_ELEMENT_NAMES:
					rules.ignoreCaseInElementNames= p.getTrimText().equals("true");
					break;
				case FormatRules.INDENT_NESTED_DECLARATIONS:
					rules.indentNestedDeclarations= p.getTrimText().equals("true");
					break;
				case FormatRules.FLOW_TEXT:
					rules.flowText= p.getTrimText().equals("true");
					break;
				case FormatRules.TEXT_RULER:
					// Values below 50 are raised to 50, so "40" gives 50. Non-numeric text throws
					// NumberFormatException, which is not caught here.
					rules.textRuler= Integer.parseInt(p.getTrimText());
					if (rules.textRuler < 50) rules.textRuler= 50;
					break;
				case FormatRules.INDENT_END_TAGS:
					rules.indentEndTags= p.getTrimText().equals("true");
					break;
				case FormatRules.PRESERVE_SPACE_IN_COMMENTS:
					rules.preserveSpaceInComments= p.getTrimText().equals("true");
					break;
				case FormatRules.FLOW_COMMENTS:
					rules.flowComments= p.getTrimText().equals("true");
					break;
				case FormatRules.FLOW_TAG_CONTENTS:
					rules.flowTagContents= p.getTrimText().equals("true");
					break;
				case FormatRules.KEEP_EMPTY_LINES:
					rules.keepEmptyLines= p.getTrimText().equals("true");
					break;
				case FormatRules.KEEP_ONE_EMPTY_LINE:
					rules.keepOneEmptyLine= p.getTrimText().equals("true");
					break;
				case FormatRules.INDENT_TO_TAB_BOUNDARIES:
					rules.indentToTabBoundaries= p.getTrimText().equals("true");
					break;
				}
			}
		}
		return rules;
	}
}
