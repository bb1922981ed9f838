package com.ralnonor.xml;

/**
 * A LocatorInfo that can be set again, so one object may serve a run of errors; whoever keeps an
 * error past that run copies it.
 */
public class DefaultLocatorInfo implements LocatorInfo {
    private String fPublicId;
    private String fSystemId;
    private int fLineNo;
    private int fBegOffset;

    /**
     * A position with no identifiers.
     */
    public DefaultLocatorInfo(int lineNo, int begOffset) {
        // Both identifiers are null, which readers take as unknown.
        this(null, null, lineNo, begOffset);
    }

    public DefaultLocatorInfo(String publicId, String systemId, int lineNo, int begOffset) {
        setInfo(publicId, systemId, lineNo, begOffset);
    }

    /**
     * Overwrites all four fields in place. A callback that keeps an error must copy these values
     * first, because a later setInfo changes them.
     */
    public void setInfo(String publicId, String systemId, int lineNo, int begOffset) {
        fPublicId = publicId;
        fSystemId = systemId;
        fLineNo = lineNo;
        fBegOffset = begOffset;
    }

    public String getPublicId() {
        return fPublicId;
    }

    public String getSystemId() {
        return fSystemId;
    }

    public int getLineNo() {
        return fLineNo;
    }

    public int getBegOffset() {
        return fBegOffset;
    }
}
