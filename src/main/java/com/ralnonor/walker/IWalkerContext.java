package com.ralnonor.walker;

/**
 * A position of a walker, taken with IWalker.getContext and restored with IWalker.setContext.
 */
public interface IWalkerContext {
    /**
     * Returns the walker this position belongs to.
     */
    public IWalker getWalker();
}
