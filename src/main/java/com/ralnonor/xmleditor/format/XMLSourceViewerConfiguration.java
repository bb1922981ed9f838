/*
 * Configures a JFace source viewer for XML. It supplies content assist, coloring, hovers,
 * double-click selection, auto-indent and annotation hovers, all keyed by the partition types in
 * XMLConstants.TYPES under the "com.ralnonor.xmlpartitioner" partitioning. getContentAssistant
 * gives every type one of five processors. getPresentationReconciler pairs every type with a
 * damager/repairer built on the scanner that the editor environment returns for that type. The
 * partitioning string is written out in getContentAssistant, getPresentationReconciler and
 * getConfiguredDocumentPartitioning, so all three must change together. fEnv and the assistant
 * field come from BaseSourceViewerConfiguration.
 */
package com.ralnonor.xmleditor.format;

import com.ralnonor.util.TabCalculator;
import com.ralnonor.xmleditor.BaseSourceViewerConfiguration;
import com.ralnonor.xmleditor.IEditorEnvironment;
import com.ralnonor.xmleditor.XMLDoubleClickSelector;
import com.ralnonor.xmleditor.contentassist.XMLContentAssistProcessor;
import com.ralnonor.xmleditor.partition.DamagerRepairer;
import com.ralnonor.xmleditor.partition.SpecialCaseDamagerRepairer;
import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.rewrite.XMLTextHover;

import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IAutoIndentStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.internal.text.html.HTMLTextPresenter;
import org.eclipse.jface.text.source.DefaultAnnotationHover;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.examples.javaeditor.java.JavaAutoIndentStrategy;

/**
 * Most getters build a new object on each call, so viewers don't share helpers. The one exception
 * is the static Java indent strategy.
 */
public class XMLSourceViewerConfiguration
    extends BaseSourceViewerConfiguration {      
    
    /**
     * This one instance is static, so every editor that uses this configuration shares it for
     * "com.ralnonor.xmljasp" partitions.
     */
    private static JavaAutoIndentStrategy fJavaStrategy = 
        new JavaAutoIndentStrategy();
        
    /**
     * Both arguments go straight to the superclass, which keeps the environment as fEnv.
     */
    public XMLSourceViewerConfiguration(
        IEditorEnvironment env, 
        TabCalculator tabCalc) {
        super(env, tabCalc);
    }          
            
    /**
     * Each call builds a new assistant and processors, replaces the inherited assistant field, and
     * then resets it. Each processor takes two character arrays. The first differs by partition
     * kind; the second is either {'>'} or empty.
     */
    public IContentAssistant getContentAssistant(ISourceViewer viewer) {                
        ContentAssistant assistant = new ContentAssistant();                
        
        // Serves the default content type and every type not matched in the loop below.
        XMLContentAssistProcessor other = new XMLContentAssistProcessor(
            new char[]{'&', '%', '\'', '\"'},
            new char[]{'>'}
        );
        
        // Same as the default set plus '/' and space; shared by start tags and empty tags.
        XMLContentAssistProcessor attrname = new XMLContentAssistProcessor(
            new char[]{'&', '%', '/', '\'', '\"', ' '},
            new char[]{'>'}
        );
        
        // Only '<' is given here, with an empty second set.
        XMLContentAssistProcessor text = new XMLContentAssistProcessor(
            new char[]{'<'}, 
            new char[0]
        );
        
        XMLContentAssistProcessor el = new XMLContentAssistProcessor(
            new char[]{'(', '|', ','},
            new char[0]
        );
        
        // Both sets are empty for comments.
        XMLContentAssistProcessor comment = new XMLContentAssistProcessor(
            new char[0],
            new char[0]
        );

        // The default type is registered before the loop, because XMLConstants.TYPES is not
        // assumed to contain it.
        assistant.setContentAssistProcessor(
            other,
            IDocument.DEFAULT_CONTENT_TYPE);
        
        // The first matching branch wins, so each type gets exactly one processor. For example,
        // "com.ralnonor.xmlemptytag" gets attrname, and a type such as "com.ralnonor.xmljasp"
        // falls through to other.
        for (int i = 0; i < XMLConstants.TYPES.length; i++) {            
            String type = XMLConstants.TYPES[i];
            if (type == "com.ralnonor.xmltext") {                
                assistant.setContentAssistProcessor(
                    text,
                    type
                );
            } else if (type == "com.ralnonor.xmlcomment") {            	
            	assistant.setContentAssistProcessor(
            		comment,
            		type
            	);
            } else if (type == "com.ralnonor.xmlelement") {
                assistant.setContentAssistProcessor(
                    el,
                    type
                );
            } else if (
                    type == "com.ralnonor.xmlstarttag" ||
                    type == "com.ralnonor.xmlemptytag"){
                assistant.setContentAssistProcessor(
                    attrname,
                    type
                );            
            } else {                
                assistant.setContentAssistProcessor(
                    other,
                    type
                );
            }
        }
                 
        assistant.setProposalPopupOrientation(
            ContentAssistant.PROPOSAL_OVERLAY
        );

        assistant.setContextInformationPopupOrientation(
            ContentAssistant.CONTEXT_INFO_ABOVE
        );
        
        // The color comes from the environment's color provider, not from a new Color, so its
        // disposal is left to that provider.
        assistant.setContextInformationPopupBackground(
            fEnv.getXMLColorProvider().getColor(new RGB(150,150,0))
        );
        
        // Uses the cut-down creator, meaning the hover controls have no scroll bars.
        assistant.setInformationControlCreator(        
            getInformationControlCreator(viewer)
        );
               
        // Must match the partitioning used by the reconciler and
        // getConfiguredDocumentPartitioning, or the processors are looked up against different
        // partitions.
        assistant.setDocumentPartitioning(
            "com.ralnonor.xmlpartitioner"
        );                   
                
        // The new assistant is stored before resetAssistant runs, and it replaces any assistant
        // from an earlier call.
        this.assistant = assistant;
        
        resetAssistant();
                
        return assistant;
    }    
        
    /**
     * Only the default content type gets "//". Any other type, such as "com.ralnonor.xmltext",
     * gets null.
     */
    public String getDefaultPrefix(
        ISourceViewer sourceViewer, 
        String contentType) {
        
        return IDocument.DEFAULT_CONTENT_TYPE.equals(contentType) ? "//" : null; //$NON-NLS-1$
    }
          
    /**
     * The same selector class is used whatever the content type.
     */
    public ITextDoubleClickStrategy getDoubleClickStrategy(
        ISourceViewer viewer, 
        String contentType) {
        return new XMLDoubleClickSelector();
    }
        
    /**
     * Damagers and repairers are registered for exactly the types in XMLConstants.TYPES. The
     * default content type is registered here only if that array contains it.
     */
    public IPresentationReconciler getPresentationReconciler(
        ISourceViewer viewer) {        
        PresentationReconciler reconciler = new PresentationReconciler();  
              
        reconciler.setDocumentPartitioning(
            "com.ralnonor.xmlpartitioner"
        );
                        
        // With three entries in TYPES, the loop makes three damager/repairers, each built on its
        // own scanner from fEnv.
        int size = XMLConstants.TYPES.length;
        for (int i = 0; i < size; i++) {
            String type = XMLConstants.TYPES[i];
            setdr(
                reconciler, 
                getDamagerRepairer(type),
                type);
        }  


        return reconciler;  
    }  
    
    /**
     * Comment and text partitions get SpecialCaseDamagerRepairer. Every other type gets
     * DamagerRepairer. Both are built on the scanner that fEnv returns for the type.
     */
    private DefaultDamagerRepairer getDamagerRepairer(String type) {           
        DefaultDamagerRepairer dr;        
        RuleBasedScanner scanner = 
            fEnv.getScannerForType(type);                                    
            
        if ((type == "com.ralnonor.xmlcomment") ||
            (type == "com.ralnonor.xmltext")){            
            dr = new SpecialCaseDamagerRepairer(scanner); 
        } else {
            dr = new DamagerRepairer(scanner);                      
        }        
        return dr;
    }       
            
    /**
     * The same object is registered as both damager and repairer for the type, so it handles both
     * steps.
     */
    private void setdr(
        PresentationReconciler reconciler,
        DefaultDamagerRepairer dr,
        String type) {                
        reconciler.setDamager(dr, type);                  
        reconciler.setRepairer(dr, type);            
    }   
    
    /**
     * The same hover class is used for every content type.
     */
    public ITextHover getTextHover(
        ISourceViewer sourceViewer,            
        String contentType) {      
        return new XMLTextHover();                   
          
    }   
        
    /**
     * Returns the XMLConstants.TYPES array itself, so a caller that writes into it changes it for
     * every use.
     */
    public String [] getConfiguredContentTypes(ISourceViewer viewer) {
        return XMLConstants.TYPES;
    }
    
    
    /**
     * The public form always asks for the cut-down control.
     */
    public IInformationControlCreator getInformationControlCreator(            
        ISourceViewer sourceViewer) {        
        return getInformationControlCreator(sourceViewer, true);            
    }
             
    /**
     * With cutDown true the control is built with SWT.NONE, which gives no scroll bars. With false
     * it gets both scroll bars. The flag is also passed to HTMLTextPresenter.
     */
    private IInformationControlCreator getInformationControlCreator(
        final ISourceViewer sourceViewer,
        final boolean cutDown) {   
                    
        return new IInformationControlCreator() {

            public IInformationControl createInformationControl(
                Shell parent) {                    
                int shellStyle = cutDown ? SWT.NONE : SWT.V_SCROLL | SWT.H_SCROLL;
                return new DefaultInformationControl(
                    parent, 
                    shellStyle,                                     
                    new HTMLTextPresenter(cutDown));
            }            
            
        };
        
    }         
    
    public IAutoIndentStrategy getAutoIndentStrategy(
        ISourceViewer viewer,
        String type) {       
        
        // Only "com.ralnonor.xmljasp" partitions indent the Java way. Every other type gets the XML
        // strategy.
        if (type == "com.ralnonor.xmljasp") {
            return fJavaStrategy;                    
        } else {
            return XMLAutoIndentStrategy.getStrategy();
        }                                        

    }

    /**
     * A new default annotation hover is made on each call.
     */
    public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
        return new DefaultAnnotationHover();                
    }

    /**
     * This is the same partitioning name given to the assistant and the reconciler above.
     */
    public String getConfiguredDocumentPartitioning(
        ISourceViewer sourceViewer) {
        return "com.ralnonor.xmlpartitioner";
    }
    
}
