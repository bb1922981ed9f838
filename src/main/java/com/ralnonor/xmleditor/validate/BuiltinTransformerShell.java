/*
 * Runs an XSLT transform through a transformer class loaded by name from the plugin and collects
 * its messages in an ErrorCollector. When any message is above OK, the messages are shown in an
 * error dialog. The editor's kind decides whether its URL is the stylesheet, or the document with
 * the stylesheet taken from the arguments. A ParserContext swaps the thread's class loader and
 * parser property around the call and restores them in the finally block, even if the transform
 * throws. The transformer class is loaded before that context is set up.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;

public class BuiltinTransformerShell implements TransformerShell {
	
		private static final String SAXON7_TRANSFORM = 
										"com.ralnonor.xmleditor.xerces.Saxon7Transform";
	
		public ITransformResult[] transform(
									XMLEditor editor,
									TransformArguments arguments,
									ResourceWatcherCallback rwCallback) {
			ITransformResult[] results = null;
			ErrorCollector     cb      = new ErrorCollector();
			editor.getUrl();
			ITransform         xform;
			
			xform = (ITransform) XMLPlugin.getDefault().loadInternalClass(
																	SAXON7_TRANSFORM);
			
			ParserContext ctx = new ParserContext();
			try {			
				// kind 6: the editor holds the stylesheet itself
				if (editor.getEditorKind() == 6)
					results = xform.transform(editor.getUrl(), arguments, cb, rwCallback);
				else
					results = xform.transform(editor.getUrl(), arguments.inputUri, 
														arguments, cb, rwCallback);
				LinkedList errors = cb.getErrors();
				int        n      = errors.size();
				
				// The maximum starts at -1, so this needs at least one message reported with a
				// severity above IStatus.OK.
				if (cb.getMaxSeverity() > IStatus.OK && n > 0) {
					
					//---- convert errors to status objects or a multistatus object
					
					int max = (n == 1) ? 1 : n-1;	// last message is summary
					IStatus status;
					// The last tuple's message becomes the dialog title. For example, with 4
					// tuples the first 3 become child statuses and the fourth is used only as the
					// title. With a single tuple, that tuple is both the title and the status.
					String  title = ((ErrorTuple) errors.getLast()).message;
					
					if (max == 1) {
						status = errorTupleToStatus((ErrorTuple) errors.getFirst());
					}
					else {
						IStatus[] array = new IStatus[max];
						
						Iterator iter = errors.iterator();
						for (int i=0; i<max; ++i) {
							array[i] = errorTupleToStatus((ErrorTuple) iter.next());
						}
						status = new MultiStatus("com.ralnonor.xmleditor", 
										 IStatus.OK, array, title, null);
					}
					ErrorDialog.openError(editor.getViewer().getTextWidget().getShell(), 
										  Local.getString("Transform problems"), title, 
										  status);
				}
			} finally {
				ctx.restore();
			}
			return results;
		}
	
		private IStatus errorTupleToStatus(ErrorTuple tuple) {
			
			return new Status(convertToStatusLevel(tuple.level), 
							  "com.ralnonor.xmleditor",
							  IStatus.OK, tuple.message, null);
		}
		
		/**
		 * Each tuple maps to ERROR regardless of its own level.
		 */
		private int convertToStatusLevel(int level) {
			return IStatus.ERROR;
		}
		
		void backgroundParse(String one, String two, String three) {
			
		}
}
