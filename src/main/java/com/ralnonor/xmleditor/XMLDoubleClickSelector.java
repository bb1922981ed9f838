package com.ralnonor.xmleditor;

import com.ralnonor.xml.XMLCharacter;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;

/**
 * XML Double Click Strategy: selects the XML name (run of name characters)
 * around the caret, or a run of quote characters.
 */
public class XMLDoubleClickSelector implements ITextDoubleClickStrategy {
    /**
     * The character class of the run to select. UNK selects nothing.
     */
    private static final int UNK = 0;
    private static final int NAME = 1;
    private static final int QUOTE = 2;

    public XMLDoubleClickSelector() {
        super();
    }

    /**
     * @see ITextDoubleClickStrategy#doubleClicked
     */
    public void doubleClicked(ITextViewer viewer) {
        // Only the start of the selection is used. A negative offset leaves the selection
        // unchanged.
        int pos = viewer.getSelectedRange().x;
        if (pos < 0)
            return;

        IDocument doc = viewer.getDocument();
        String str;
        int lineStart;
        try {
            IRegion info = doc.getLineInformationOfOffset(pos);
            str = doc.get(info.getOffset(), info.getLength());
            lineStart = info.getOffset();
        } catch (BadLocationException e) {
            XMLPlugin.log(e);
            return;
        }

        // pos becomes the column within the line.
        pos -= lineStart;
        int len = str.length();

        // After a name, or where the character at the caret has no class (as at
        // the end of the line), the character before the caret decides the
        // class, so a double click just after a name's last character selects it.
        int mode = UNK;
        if (pos < len)
            mode = classOf(str.charAt(pos));
        // In "abc def" with the caret at column 3 (the space), the space has no class, so 'c'
        // before it gives NAME and "abc" is selected. A name before the caret also wins over a
        // quote at the caret.
        if (pos > 0 && (mode == UNK || classOf(str.charAt(pos - 1)) == NAME))
            mode = classOf(str.charAt(pos - 1));

        // [start, end) grows over characters of the same class.
        int start = pos;
        int end = pos;
        if (mode != UNK) {
            // Both loops stop at the bounds of the line, so the selection never spans lines.
            while (end < len && classOf(str.charAt(end)) == mode)
                end++;
            while (start > 0 && classOf(str.charAt(start - 1)) == mode)
                start--;
        }

        // An empty range just places the caret.
        viewer.setSelectedRange(start + lineStart, end - start);
    }

    /**
     * Both quote kinds form one class, so a mixed run such as '" is selected as a whole.
     */
    private static int classOf(char ch) {
        if (XMLCharacter.isIDPart(ch))
            return NAME;
        if (ch == '\'' || ch == '"')
            return QUOTE;
        return UNK;
    }
}
