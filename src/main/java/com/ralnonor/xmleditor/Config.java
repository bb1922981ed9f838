package com.ralnonor.xmleditor;

/**
 * Edition switch: tells whether the PRO features are enabled.
 */
public class Config {
    private Config() {
    }

    /**
     * Reads the licence bits kept in XMLPlugin.log: true only when they say
     * PRO, that is PROMASK is set and LITEMASK is not.
     * 
     * @return true for the PRO edition, false for Lite
     */
    public static boolean pro() {
        // With both bits set, or neither, the result is Lite. Both masks are tested together, and
        // only PROMASK alone passes.
        return (XMLPlugin.log & (XMLPlugin.LITEMASK | XMLPlugin.PROMASK)) == XMLPlugin.PROMASK;
    }
}
