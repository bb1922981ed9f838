package com.ralnonor.xmleditor.partition.scanner;

import com.ralnonor.rnceditor.partition.BufferDocument;
import com.ralnonor.xmleditor.partition.IRuleContainer;

import org.eclipse.jface.text.rules.RuleBasedScanner;

/**
 * A scanner that runs the rules of another scanner, over a document range or a whole char buffer.
 */
public class BufferPartitionScanner extends RuleBasedScanner {

    /**
     * Shares the rule array of container; the rules are not copied.
     */
    public BufferPartitionScanner(IRuleContainer container) {
        // Because the array is shared, changing a rule in container's array also changes what this
        // scanner does.
        setRules(container.getRules());
    }

    /**
     * Scans the whole buffer, from offset 0 to its end.
     */
    public void setRange(char[] chars) {
        // BufferDocument lets the IDocument-based scanner read a plain char array.
        setRange(new BufferDocument(chars), 0, chars.length);
    }
}
