package com.ralnonor.rnceditor;

import com.ralnonor.rnceditor.partition.RNCPartitioner;
import com.ralnonor.rnceditor.partition.RuleUtils;
import com.ralnonor.rnceditor.partition.StringScanner;
import com.ralnonor.util.Local;
import com.ralnonor.util.Misc;
import com.ralnonor.util.TabCalculator;
import com.ralnonor.xml.Util;
import com.ralnonor.xmleditor.BaseContentOutlinePage;
import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.BaseSourceViewerConfiguration;
import com.ralnonor.xmleditor.DTDParams;
import com.ralnonor.xmleditor.IEditorEnvironment;
import com.ralnonor.xmleditor.IOutlineTree;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.actions.DependencyManager;
import com.ralnonor.xmleditor.actions.RNCDefinitionFinder;
import com.ralnonor.xmleditor.extensions.RNCDocumentSetupParticipant;
import com.ralnonor.xmleditor.partition.PartitionUtils;
import com.ralnonor.xmleditor.preferences.XMLGeneralSettings;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLNodeTree;
import com.ralnonor.xmleditor.xmltree.XMLTree;

import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.editors.text.FileDocumentProvider;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.TextOperationAction;

/**
 * RNC Editor
 *
 */

public class RNCEditor extends BaseEditor
	{
   // A set of all editor windows
   protected static HashSet fEditors=new HashSet();
   // RNC Parse tree
   private RNCTree fTree=new RNCTree();
   /**
    * Used only to ask whether the edited file is schema primary.
    */
   private XMLGeneralSettings fXMLPrimary;
   
 	/**
 	 * Constructor
	 */
	public RNCEditor()
      {
      super(true);
      // Every editor is held in the static set until dispose() removes it. invalidatePresentations
      // reaches editors only through this set.
      fEditors.add(this);
      fXMLPrimary=new XMLGeneralSettings();
     	}

	// Return RNC Editor kind
	public int getEditorKind()
      {
      return 3;
      }
      
	// Return RNC Editor ID as a string
	public String getEditorId()
      {
      return "com.ralnonor.rnceditor.RNCEditor";
      }
      
   // Set RNC editor environment
   protected void setEditorEnvironment()
      {
      fEnv=XMLPlugin.getDefault().getRNCEditorEnvironment();
      }

	/**
	 * Creates a document provider
	 *
	 * @return RNC Document Provider
	 */
	protected FileDocumentProvider createDocumentProvider()
      {
      return new RNCDocumentProvider();
      }

	/**
	 * Creates a source viewer configuration
	 *
   * @param env Editor Environment
   * @param tabCalc Convert Tabs to spaces
	 * @return RNCSourceViewerConfiguration
	 */
	protected BaseSourceViewerConfiguration createSourceViewerConfiguration(
      IEditorEnvironment env, TabCalculator tabCalc)
      {
		return new RNCSourceViewerConfiguration(env, tabCalc);
      }
     
   public void dispose()
      {
      fEditors.remove(this);
      super.dispose();
      }
      
	/**
	 * Creates editor actions, including content assist
	 *
	 */  
   protected void createActions()
      {
      super.createActions();
      
   	ResourceBundle bundle=Local.getBundle();
      
      // Create actions for content assist
   	IAction action = new TextOperationAction(bundle,
   		"ContentAssistProposal.", this,
         ISourceViewer.CONTENTASSIST_PROPOSALS);
   	// The definition IDs tie these actions to the workbench's standard content-assist commands, so
   	// the key bindings for those commands trigger them.
   	action.setActionDefinitionId("org.eclipse.ui.edit.text.contentAssist.proposals");
   	setAction("ContentAssistProposal", action);
   		
   	action = new TextOperationAction(bundle,
   		"ContentAssistTip.", this,
         ISourceViewer.CONTENTASSIST_CONTEXT_INFORMATION);
   	action.setActionDefinitionId("org.eclipse.ui.edit.text.contentAssist.contextInformation");
   	setAction("ContentAssistTip", action);
      }

   /**
    * Creates our content outline page
    * 
    * @return Content outline page
    */
   protected BaseContentOutlinePage createContentOutlinePage()
      {
      return new RNCContentOutlinePage(getDocumentProvider(), this);
      }
      
   public IOutlineTree getOutlineTree()
      {
      return fTree;
      }
      
    /**
   	 * Returns the RNC parse tree
   	 */
   public RNCTree getRNCTree()
      {
      return fTree;
      }
             
   /**
    * @see com.ralnonor.xmleditor.BaseEditor#getDTDParams()
    */
   public DTDParams getDTDParams()
      {
      DTDParams prms=new DTDParams();
      IFile editorFile=getFile();
      // With no workspace file, prim is false.
      prms.prim=(editorFile==null? false:fXMLPrimary.isSchemaPrimary(editorFile));
      return prms;
      }

   /**
    * No validation is done for RNC
    * 
    * @param forceFullValParse true if have to do a full validation, false if can just stop at a syntax error       
    */
   protected void checkValidate(boolean forceFullValParse)
      {
      
      }
                  
   // Document changed
   protected void documentChanged(Position[] dirtyBlurbs,
      IDocument doc, int offset, int rmLength, int addLength, boolean fromReconciler)
      {

      }
      
   // Editor reloaded - nothing to reset
   protected void resetParseParams()
      {
    
      }
      
   // No content assist update
   protected void updateContentAssist()
      {
      
      }

   /**
    * Moves right; the position is left unchanged
    *
    * @param cur Current insertion offset
    * @return New Current insertion offset
    */
   protected int posRight(IDocument doc, int cur)
      {
      whereAreWe(cur);
   	return cur;      
      }
      
   private int whereAreWe(int prev)
      {
   	int where=0;
   	return where;
      }
   
   /**
    * Moves left; the position is left unchanged
    *
    * @param cur Current insertion offset
    * @return New Current insertion offset
    */
   protected int posLeft(IDocument doc, int cur)
      {
   	return cur;
      }
      
   /**
    * Key verification; no handling
    *
    * @param keyEvent Event
    */
   protected void verifyKey(VerifyEvent keyEvent)
      {

      }

   /**
    * Gets schema dependencies for editor in the background
    *
    * @param lastSaved Timestamp of last save
    */
   protected void backgroundHandleDependencies(long lastSaved)
      {
      // The whole RNC tree is rescanned for include and external references on every call.
      setDependencies(DependencyManager.getSingletonManager(), getUrl(), getRNCTree(), lastSaved);
      }
   
   /**
    * Adds included/externalreferenced schema relationship to dependency manager
    *
    * @param keyword Snippet to look for
    * @param node XML Parse Node
    * @param dependencyMgr DependencyManager to update
    * @param key Name of editor world url
    */     
   private static void recordDependency(String keyword, XMLNode node,
      DependencyManager dependencyMgr, String key)
      {
      // The scan skips keyword.length() characters, so the node contents must start with the
      // keyword. It then takes the first ' or " found after that point.
      String co=node.getContents();
      int pos=keyword.length();
      int len=co.length();
      char quote='\0';
      
      while(pos<len)
         {
         char ch=co.charAt(pos);
         if(ch=='\'' || ch=='\"')
            {
            quote=ch;
            break;
            }
         pos++;
         }
         
         // Without a quote nothing is recorded. A null or empty literal is skipped as well.
         if(pos<len)
            {
            // pos+1 starts the scan just past the opening quote. For `include "a.rnc"`, the quote
            // is at index 8 and the scan starts at 9.
            StringScanner scan=new StringScanner(co, pos+1);
            String schUrl=RuleUtils.scanLiteral(quote, scan);
            if(schUrl!=null && schUrl.length()>0)
         		{
         		// The relative literal is resolved against this editor's URL.
         		dependencyMgr.addDependency(key,Misc.getAbsUrl(key,schUrl));
         		}
         	}
      }
             
   /**
    * Update dependencies with last save
    * 
    * @param dm Dependency manager to update
    * @param url Name of editor world url
    * @param tree RNCTree to visit
    * @param modified Timestamp of last save
    * 
    */
   public static void setDependencies(final DependencyManager dm,
                                final String url,
                                RNCTree tree,
                                long modified)
      {
      // The old entries for url are dropped first, so the set is rebuilt from scratch. remember
      // runs in finally, so every forget is paired with it even if the visit throws. With a null
      // tree, url ends up with no dependencies.
      dm.forget(url);
      try
         {
         if(tree!=null)
            {
            tree.visit(new XMLNodeTree.Visitor()
            	{
             	public void visit(XMLNode node)
                  {
                  String type=node.getType();
         
                  // == compares references. It matches only when the node type is the same String
                  // instance as this literal, and the same holds for the other type checks in this
                  // class.
                  if(type=="com.ralnonor.rncinclude")
                     {
                     recordDependency("include", node, dm, url);
                     }
                  else if(type=="com.ralnonor.rncexternal")
                     {
                     recordDependency("external", node, dm, url);
                     }
                  }       	
               });
            }
         }
      finally
         {
         dm.remember(url);
         }
      }

   /** 
    * Checks whether the selection is on a reference
    */
   public boolean canOpenDefinition()
   	{
  		Point sel=getViewer().getSelectedRange();
       
      // Only the selection start decides the node.
      XMLNode node=getRNCTree().findNode(sel.x);
      if(node!=null && node.getType()=="com.ralnonor.rncref")
      	{
      	return true;
      	}

      return false;			
      }

   /**
    * Get definition of reference.
    */
   public void openDefinition()
   	{
      (new RNCDefinitionFinder(this)).openDefinition();
   	}
      
   /**
    * Invalidates presentations for all editor windows.
    */
   public static void invalidatePresentations()
      {
      // Repaints every live editor. Creating or disposing an editor while this loop runs would
      // break the iterator.
      for(Iterator itr=fEditors.iterator(); itr.hasNext(); )
         {
         RNCEditor edt=(RNCEditor)itr.next();
         edt.getSourceViewer().invalidateTextPresentation();
         }
      }
   
   
   /** 
    * Checks whether the selection is on an include or external URI
    */
   public boolean canOpenUri()
   	{
  		String uri=getUri();
      
      // An empty URI counts as none.
      if(uri!=null && uri.length()>0)
      	{
      	return true;
      	}

      return false;			
      }

   /**
    * Finds the quoted URI of an include or external at the selection
    */
   private String getUri() 
   	{
      String uri=null;
  		Point sel=getViewer().getSelectedRange();
       
      XMLNode node=getRNCTree().findNode(sel.x);
      if(node!=null)
      	{
         int offset = node.getOffset();
         // The selection must lie strictly inside the node. For a node at offset 10 with length
         // 20, it needs sel.x > 10 and sel.x+sel.y < 30.
         if (sel.x > offset && sel.x + sel.y < offset + node.getLength()) 
         	{
  				String type=node.getType();
     			int skip=0;
        		String co=null;
        		char quote='\0';
     			
        		if(type=="com.ralnonor.rncinclude")
        			{
        			// The contents must start with the keyword. Node types other than include and
        			// external leave skip at 0 and return null.
        			skip="include".length();
        			}
        		else if(type=="com.ralnonor.rncexternal")
        			{
        			skip="external".length();
        			}
     		
        		if(skip>0)
        			{        		
        			co=node.getContents();
        			int len=co.length();
        			// Only whitespace may come between the keyword and the opening quote. Any
        			// other character leaves quote at '\0', so the method returns null.
        			int pos=Util.skipWhitespace(co, skip, len);
       			
        			if(pos<len)
        				{
        				char ch=co.charAt(pos);
        				if(ch=='\'' || ch=='\"')
        					{
        					quote=ch;
        					}
        				}
        		
        			if(quote!='\0')
        				{
        				if(pos<len)
        					{
        					StringScanner scan=new StringScanner(co, pos+1);
        					uri=RuleUtils.scanLiteral(quote, scan);
        					}
        				}
        			}
   				}
   			}
      return uri;
      }
             
   /** 
    * Opens the URI at the selection
    */
   public void openUri()
   	{
  		String uri=getUri();
      if(uri!=null && uri.length()>0)
    	  {
    	  openUri(uri);
      	}
      }
   
   protected void editorContextMenuAboutToShow(IMenuManager menu) 
   	{
      super.editorContextMenuAboutToShow(menu);
      }
         
   // Find XMLNode corresponding to offset
   protected XMLNode findNode(int offset)
      {
      return getRNCTree().fastFindNode(offset);
      }
   
   /**
    * Make sure have an RNC partitioner
    */
   protected void checkPartitioner(IDocument doc)
      {
      // Any partitioner under this name that is not an RNCPartitioner, including none, makes the
      // partitioner be set up again.
      if(PartitionUtils.getPartitioner(doc, "com.ralnonor.rncpartitioner")
         instanceof RNCPartitioner)
         {
         // Do nothing
         }
      else
         {
         // Oops - set the RNC partitioner
         RNCDocumentSetupParticipant.setupPartitioner(doc);
         }
      }
      
   /**
    * Check if the document provider is an RNC provider
    */
   protected boolean isMyProvider(IDocumentProvider provider)
      {
      return provider instanceof RNCDocumentProvider;
      }

   /**
    * Get contents
    * 
    * @return Always null
    */
   public char[] getContents()
      {
      // Callers must handle null, because this editor never supplies a character buffer.
      return null;
      }

   public XMLTree getXMLTree()
      {
      // Always null. The RNC tree is reached through getRNCTree or getOutlineTree.
      return null;
      }
	}
