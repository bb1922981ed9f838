/*
 * Plain data holder for a version record: the current IDs and labels, plus Delta arrays of
 * upgrades and updates, each entry with its own IDs, labels, reason, url and compatibility flag.
 */
package com.ralnonor.xmleditor.actions;

public class Version {
    public String eclipseId;
    public String eclipseLabel;
    public String skuId;
    public String skuLabel;
    public Delta[] upgrades;
    public Delta[] updates;
    public static class Delta {
        public String eclipseId;
        public String eclipseLabel;
        public String skuId;
        public String skuLabel;
        public String reason;
        public String url;
        public boolean compatible;
    }
}
