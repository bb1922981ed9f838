package com.ralnonor.rnceditor.partition;

import com.ralnonor.rnceditor.RNCDocumentProvider;
import com.ralnonor.xmleditor.partition.scanner.BufferPartitionScanner;

import org.eclipse.jface.text.IDocument;

/**
 * Reuses the shared RNC rules over a char buffer or document range, reading each complete \x{...}
 * escape as one character.
 */
public class RNCBufferPartitionScanner
                extends BufferPartitionScanner
    {
	//
	// Reuses the RNC partition scanner rules, decoding \x{...} hex
	// escapes into single characters. The start and end of each decoded
	// escape are remembered so that moving back inside one resets to its start.
	//
	private int fStartPos;
	/**
	 * Holds pairs of escape start and end offsets in scan order. fPosIndex counts the used slots
	 * and is always even.
	 */
	private int[] fPositions;
	private int fPosIndex;

    public RNCBufferPartitionScanner()
	{
		super(RNCDocumentProvider.getRNCPartitionScanner());
	}

    public void setRange( final char[] chars )
	    {
		super.setRange(chars);
		// Recorded escapes refer to the previous buffer, so the stack is cleared.
		fStartPos = 0;
		fPositions = new int[ 4 ];
		fPosIndex = 0;
	}

    public int getPos()
	{
		return fOffset;
	}

    /**
     * Drops every recorded escape that ends after pos. Landing inside an escape moves to its
     * start: for an escape at 10 to 16, unread from 16 calls setPos(15) and the offset becomes 10.
     */
    public void setPos( int pos )
	{
		int safePos = pos;
		while (fPosIndex > 0 && pos < fPositions[ fPosIndex - 1 ]) {
			fPosIndex -= 2;
			// Inside an rnc hex escape so reset..
			safePos = fPositions[ fPosIndex ];
		}
		// The min keeps a target that lies before the escape start.
		fOffset = Math.min(pos, safePos);
	}

    public int getStartPos()
    {
		return fStartPos;
    }
	
    public void setRange( IDocument document, int startPos, int length )
	{
		super.setRange(document, startPos, length);
		fStartPos = startPos;
		fPositions = new int[ 4 ];
		fPosIndex = 0;
	}

    private void pushPos( int pos )
	{
		if (fPositions.length < fPosIndex + 2) {
			int[] tmp = new int[ Math.max(fPositions.length * 2, fPosIndex + 2) ];
			System.arraycopy(fPositions, 0, tmp, 0, fPosIndex);
			fPositions = tmp;
		}
		fPositions[ fPosIndex++ ] = pos;
		fPositions[ fPosIndex++ ] = getPos(); // End of escape..
	}

    public int read()
	{
		//
		// Decodes hex escapes of the form \x{...}
		// into the character they denote..
		//
		int pos = getPos();
		int c = super.read();
		if (c < 0) c = -1;
		if (c == '\\') {
			if (super.read() == 'x'
			    && super.read() == '{') {

				int value = 0;
				int save;
				int hex;
				// The loop stops at the first non-hex character, and hex gives -1 for EOF too.
				while ( (hex = hex(save = super.read())) >= 0) {
					value *= 16;
					value += hex;
				}
				if (save == '}') {
					pushPos( pos ); // Start of escape...
					return value;
				}
			}
			// This is not a complete escape, so the backslash is returned alone and scanning
			// resumes at the character after it.
			setPos(pos+1); // Move past first char
		}
		return c;

	}

    protected int hex( int c )
	{
        if ( c >= '0' && c <= '9') {
            return c - '0';
        } else if ( c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        } else if ( c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
	}


    public void unread()
	{
		setPos(getPos() - 1);
	}

}
