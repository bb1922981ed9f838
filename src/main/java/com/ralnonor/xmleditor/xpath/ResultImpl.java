package com.ralnonor.xmleditor.xpath;

/**
 * A result row with the offset in the editor's document of the node it stands for (0 when
 * there is none).
 */
public class ResultImpl implements Result {

    private int fType;
    private String fDisplayName;
    private String fDisplayValue;
    private int fOffset;

    /**
     * The offset is a position in the editor's document. Pass 0 for a row with no node, such as an
     * error or a value.
     */
    public ResultImpl(int type, String displayName, String displayValue, int offset) {
        fType = type;
        fDisplayName = displayName;
        fDisplayValue = displayValue;
        fOffset = offset;
    }

    public int getType() {
        return fType;
    }

    public String getDisplayName() {
        return fDisplayName;
    }

    public String getDisplayValue() {
        return fDisplayValue;
    }
}
