package com.ralnonor.xmleditor.xerces;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xmleditor.validate.IFlattener;

/**
 * Flattens the grammar of a walker: the result walks the grammar in the simplified form Jing
 * gives it, one start and one definition for each element, with includes, external references
 * and definitions other than elements resolved. The walker read from a RELAX NG grammar walks
 * that form already, so the result walks the same patterns, from the root; the grammar of any
 * other walker is explored into that form first (see RELAXNGWalkerDumper).
 */
public class JingFlattener implements IFlattener {

    public JingFlattener() {
    }

    public IWalker flatten(IWalker walker) {
        // rngWalker may return walker itself, hence the clone. Any other walker is explored from
        // its root and then set back to its position.
        return RELAXNGWalkerDumper.rngWalker(walker).clone(null);
    }
}
