/*
 * Declares one operation: run a transform for an editor with the given arguments and resource
 * watcher, returning an array of results.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

/**
 * Interface to transform files.
 */
public interface TransformerShell {
    public ITransformResult[] transform(XMLEditor editor,
            TransformArguments args, ResourceWatcherCallback resourceWatchManager);
}
