/*
 * Holds one set of formatting options as public mutable fields, with list options stored as
 * space-separated strings. It also provides a shared DEFAULT_RULES instance initialized statically
 * and copyDefaultRules for a fresh editable copy. A table maps rule-file parameter names to
 * integer constants for the registry's switch. Adding a rule means extending the fields, the
 * defaults, the copy, the constants, the name table and that switch together.
 */
package com.ralnonor.xmleditor.actions;

import java.util.HashMap;

public class FormatRules {
	/**
	 * After registry processing, holds the space-separated resolved namespace keys rather than the
	 * file's text.
	 */
	public String ruleNamespace;
	public boolean indentNestedElements;
	public String keepStartTagsOnSameLine;
	public String keepEndTagsOnSameLine;
	public String keepContentsAsIs;
	public String startLeft;
	public boolean ignoreCaseInElementNames;
	/**
	 * Space-separated prefix and URI pairs, such as "h urn:x", used to resolve prefixed names.
	 */
	public String namespaces;
	public boolean indentNestedDeclarations;
	public boolean flowText;
	/**
	 * Line width; defaults to 80 and is never below 50 when read from a rule file.
	 */
	public int textRuler;
	public boolean indentEndTags;
	public boolean preserveSpaceInComments;
	public boolean flowComments;
	public boolean flowTagContents;
	public boolean keepEmptyLines;
	public boolean keepOneEmptyLine;
	public boolean indentToTabBoundaries;
	
	/**
	 * Shared by every lookup that finds no rules, and its fields are public and mutable. Rule
	 * parsing therefore works on copyDefaultRules, so changes do not leak into the fallback.
	 */
	public static final FormatRules DEFAULT_RULES= new FormatRules();
	static {
		DEFAULT_RULES.ruleNamespace= "";
		DEFAULT_RULES.namespaces= "";
		DEFAULT_RULES.indentNestedElements= true;
		DEFAULT_RULES.keepStartTagsOnSameLine= "";
		DEFAULT_RULES.keepEndTagsOnSameLine= "";
		DEFAULT_RULES.keepContentsAsIs= "";
		DEFAULT_RULES.startLeft= "";
		DEFAULT_RULES.ignoreCaseInElementNames= false;
		DEFAULT_RULES.indentNestedDeclarations= false;
		DEFAULT_RULES.flowText= true;
		DEFAULT_RULES.textRuler= 80;
		DEFAULT_RULES.indentEndTags= false;
		DEFAULT_RULES.preserveSpaceInComments= false;
		DEFAULT_RULES.flowComments= false;
		DEFAULT_RULES.flowTagContents= true;
		DEFAULT_RULES.keepEmptyLines= false;
		DEFAULT_RULES.keepOneEmptyLine= true;
		DEFAULT_RULES.indentToTabBoundaries= true;
	}

	/** Make a copy of default rules */
	public static FormatRules copyDefaultRules() {
		// Copies field by field, so a field missing here would keep the Java default instead of
		// DEFAULT_RULES' value.
		FormatRules rules= new FormatRules();
		rules.ruleNamespace= DEFAULT_RULES.ruleNamespace;
		rules.namespaces= DEFAULT_RULES.namespaces;
		rules.indentNestedElements= DEFAULT_RULES.indentNestedElements;
		rules.keepStartTagsOnSameLine= DEFAULT_RULES.keepStartTagsOnSameLine;
		rules.keepEndTagsOnSameLine= DEFAULT_RULES.keepEndTagsOnSameLine;
		rules.keepContentsAsIs= DEFAULT_RULES.keepContentsAsIs;
		rules.startLeft= DEFAULT_RULES.startLeft;
		rules.ignoreCaseInElementNames= DEFAULT_RULES.ignoreCaseInElementNames;
		rules.indentNestedDeclarations= DEFAULT_RULES.indentNestedDeclarations;
		rules.flowText= DEFAULT_RULES.flowText;
		rules.textRuler= DEFAULT_RULES.textRuler;
		rules.indentEndTags= DEFAULT_RULES.indentEndTags;
		rules.preserveSpaceInComments= DEFAULT_RULES.preserveSpaceInComments;
		rules.flowComments= DEFAULT_RULES.flowComments;
		rules.flowTagContents= DEFAULT_RULES.flowTagContents;
		rules.keepEmptyLines= DEFAULT_RULES.keepEmptyLines;
		rules.keepOneEmptyLine= DEFAULT_RULES.keepOneEmptyLine;
		rules.indentToTabBoundaries= DEFAULT_RULES.indentToTabBoundaries;
		return rules;
	}
	
	/**
	 * These values are the cases of the registry's switch and must stay distinct; they run 0
	 * through 17.
	 */
	public static final int RULE_NAMESPACE= 0;
	public static final int NAMESPACES= 1;
	public static final int INDENT_NESTED_ELEMENTS= 2;
	public static final int KEEP_START_TAGS_ON_SAME_LINE= 3;
	public static final int KEEP_END_TAGS_ON_SAME_LINE= 4;
	public static final int KEEP_CONTENTS_AS_IS= 5;
	public static final int START_LEFT= 6;
	public static final int IGNORE_CASE_IN_ELEMENT_NAMES= 7;
	public static final int INDENT_NESTED_DECLARATIONS= 8;
	public static final int FLOW_TEXT= 9;
	public static final int TEXT_RULER= 10;
	public static final int INDENT_END_TAGS= 11;
	public static final int PRESERVE_SPACE_IN_COMMENTS= 12;
	public static final int FLOW_COMMENTS= 13;
	public static final int FLOW_TAG_CONTENTS= 14;
	public static final int KEEP_EMPTY_LINES= 15;
	public static final int KEEP_ONE_EMPTY_LINE= 16;
	public static final int INDENT_TO_TAB_BOUNDARIES= 17;
	private static final HashMap ruleMap;
	static {
		ruleMap= new HashMap();
		ruleMap.put("ruleNamespace", new Integer(RULE_NAMESPACE));
		ruleMap.put("namespaces", new Integer(NAMESPACES));
		ruleMap.put("indentNestedElements", new Integer(INDENT_NESTED_ELEMENTS));
		ruleMap.put("keepStartTagsOnSameLine", new Integer(KEEP_START_TAGS_ON_SAME_LINE));
		ruleMap.put("keepEndTagsOnSameLine", new Integer(KEEP_END_TAGS_ON_SAME_LINE));
		ruleMap.put("keepContentsAsIs", new Integer(KEEP_CONTENTS_AS_IS));
		ruleMap.put("startLeft", new Integer(START_LEFT));

		ruleMap.put("ignoreCaseInElementNames", new Integer(IGNORE_CASE_IN_ELEMENT_NAMES));
		ruleMap.put("indentNestedDeclarations", new Integer(INDENT_NESTED_DECLARATIONS));
		ruleMap.put("flowText", new Integer(FLOW_TEXT));
		ruleMap.put("textRuler", new Integer(TEXT_RULER));

		ruleMap.put("indentEndTags", new Integer(INDENT_END_TAGS));
		ruleMap.put("preserveSpaceInComments", new Integer(PRESERVE_SPACE_IN_COMMENTS));
		ruleMap.put("flowComments", new Integer(FLOW_COMMENTS));
		ruleMap.put("flowTagContents", new Integer(FLOW_TAG_CONTENTS));
		ruleMap.put("keepEmptyLines", new Integer(KEEP_EMPTY_LINES));
		ruleMap.put("keepOneEmptyLine", new Integer(KEEP_ONE_EMPTY_LINE));
		ruleMap.put("indentToTabBoundaries", new Integer(INDENT_TO_TAB_BOUNDARIES));
	}
	/** Return the rule index for a given rule specified as a string */
	public static int ruleIndex(String ruleName) {
		// An unknown or null name returns -1; ruleIndex("textRuler") returns 10.
		int value= -1;
		Integer iValue;
		if ((iValue= (Integer)ruleMap.get(ruleName)) != null) {
			value= iValue.intValue();
		}
		return value;
	}
}
