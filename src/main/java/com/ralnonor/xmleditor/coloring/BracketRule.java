package com.ralnonor.xmleditor.coloring;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Rule matching text from a start sequence to an end sequence, like a PatternRule. Each character
 * read between the two is handed to midPattern, which may consume a whole construct with read()
 * (a quoted value, say) or give the character back with unread(); a character given back is plain
 * content. The end sequence is only looked for between constructs, so an end sequence inside a
 * construct that midPattern consumed does not end the match.
 */
public abstract class BracketRule implements IRule {
    private IToken  fToken;
    private char[]  fStart;
    private char[]  fEnd;
    private boolean fBreaksOnEOF;
    /**
     * The scanner being evaluated; read() and unread() act on it.
     */
    private ICharacterScanner fScanner;
    /**
     * Characters read so far by this evaluation, so a failed match can give them all back.
     */
    private int fCount;

    /**
     * BracketRule class constructor.
     * @param token       The token for a match.
     * @param start       The start sequence.
     * @param end         The end sequence.
     * @param breaksOnEOF Whether EOF ends a match successfully. If false, a match that reaches EOF
     *                    before the end sequence fails.
     */
    public BracketRule(final IToken token, final String start, final String end,
                       final boolean breaksOnEOF) {
        fToken = token;
        fStart = start.toCharArray();
        fEnd = end.toCharArray();
        fBreaksOnEOF = breaksOnEOF;
    }

    /**
     * Evaluate the current rule.
     * @param scanner  The scanner.
     * @return The token, or Token.UNDEFINED with every character given back.
     */
    public IToken evaluate( final ICharacterScanner scanner ) {
        // Evaluation state is kept in fields, so one instance must not evaluate two scanners at
        // once.
        fScanner = scanner;
        fCount = 0;
        // sequence gives back its own partial read, so a failed start leaves the scanner as it was
        // found.
        if ( !sequence( fStart ) ) {
            return Token.UNDEFINED;
        }
        // The end sequence is tried before each character. An empty end sequence therefore matches
        // at once.
        while ( !sequence( fEnd ) ) {
            final int c = read();
            if ( c == ICharacterScanner.EOF ) {
                if ( fBreaksOnEOF ) {
                    // The EOF read is given back, and the text read so far becomes the token.
                    unread();
                    return fToken;
                }
                // Give back everything, the start sequence included.
                while ( fCount > 0 ) {
                    unread();
                }
                return Token.UNDEFINED;
            }
            // count is fCount just after c was read. A drop below it can only mean that midPattern
            // gave characters back.
            final int count = fCount;
            midPattern( c );
            // midPattern gave c back, so it is plain content: consume it.
            if ( fCount < count ) {
                read();
            }
        }
        return fToken;
    }

    /**
     * Called with each character read between the start and the end sequence.
     * @param c The character just read.
     */
    protected abstract void midPattern( int c );

    /**
     * Reads the next character from the scanner being evaluated.
     */
    protected int read() {
        // Counting here and in unread lets evaluate give back everything on failure. Subclasses
        // must read through these methods, not through the scanner.
        fCount++;
        return fScanner.read();
    }

    /**
     * Gives the last character read back to the scanner being evaluated.
     */
    protected void unread() {
        fCount--;
        fScanner.unread();
    }

    /**
     * Reads seq if it comes next. On a mismatch every character read for it is given back.
     */
    private boolean sequence( final char[] seq ) {
        for ( int i = 0; i < seq.length; i++ ) {
            if ( read() != seq[ i ] ) {
                // j <= i because the mismatching character was read too: i + 1 reads are undone.
                for ( int j = 0; j <= i; j++ ) {
                    unread();
                }
                return false;
            }
        }
        return true;
    }
}
