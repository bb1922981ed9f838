package com.ralnonor.xml.io;

/**
 * A resolver with the place it asked for among the resolvers and the id it was contributed
 * under.
 */
public class ResolverConfiguration {
    private ResolverExtension fResolver;
    /**
     * resolve never reads this value; it asks resolvers in array order, so the array must already
     * run first, any, last.
     */
    private int fIorder;
    private String fId;

    /**
     * @param resolver the resolver
     * @param iorder 0 = first, 1 = any, 2 = last
     * @param id the id of the contribution
     */
    public ResolverConfiguration(ResolverExtension resolver, int iorder, String id) {
        fResolver = resolver;
        fIorder = iorder;
        fId = id;
    }

    public ResolverExtension getResolver() {
        return fResolver;
    }

    public int getIorder() {
        return fIorder;
    }

    public String getId() {
        return fId;
    }
}
