/*
 * Wires RNC editing into an Eclipse source viewer: content assist, per-partition syntax colouring,
 * hovers, double-click selection, auto-indent and annotation hover. Every partition-aware piece is
 * keyed to the partitioning name "com.ralnonor.rncpartitioner" and to the partition types listed
 * in RNCConstants.TYPES. The scanners for colouring and the colour for context information come
 * from the editor environment held by the base class.
 */
package com.ralnonor.rnceditor;

import com.ralnonor.util.TabCalculator;
import com.ralnonor.xmleditor.BaseSourceViewerConfiguration;
import com.ralnonor.xmleditor.IEditorEnvironment;
import com.ralnonor.xmleditor.partition.DamagerRepairer;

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
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Shell;

/**
 * The configuration for an RNC source viewer.
 */
public class RNCSourceViewerConfiguration extends BaseSourceViewerConfiguration {

    private int fCacheWidth = 4;
    private String fCacheSpaces = "    ";
    /**
     * Creates an RNC source viewer configuration.
     * 
     * @param env the editor environment
     * @param tabs the tab calculator
     */
    public RNCSourceViewerConfiguration(IEditorEnvironment env, TabCalculator tabs) {
        super(env, tabs);
    }

    /*
     * @see ISourceViewerConfiguration#getContentAssistant(ISourceViewer)
     */
    public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
        // One processor instance serves the default content type and every partition type in
        // RNCConstants.TYPES, so the same proposals logic runs wherever the caret is.
        ContentAssistant assistant= new ContentAssistant();
        RNCContentAssistProcessor assistProcessor = new RNCContentAssistProcessor();
        assistant.setContentAssistProcessor(assistProcessor, IDocument.DEFAULT_CONTENT_TYPE);
        for (int i = 0; i < RNCConstants.TYPES.length; i++)
            assistant.setContentAssistProcessor(assistProcessor, RNCConstants.TYPES[i]);
        assistant.setProposalPopupOrientation(ContentAssistant.PROPOSAL_OVERLAY);
        assistant.setContextInformationPopupOrientation(ContentAssistant.CONTEXT_INFO_ABOVE);
        assistant.setContextInformationPopupBackground(fEnv.getXMLColorProvider().getColor(new RGB(150, 150, 0)));
        assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
        // This name must equal the one used in getPresentationReconciler and
        // getConfiguredDocumentPartitioning, since the assistant looks up content types under it.
        assistant.setDocumentPartitioning("com.ralnonor.rncpartitioner");
        // The new assistant is stored in the inherited field before resetAssistant() is called, so
        // each call replaces whatever assistant an earlier call stored.
        this.assistant = assistant;
        resetAssistant();
        return assistant;
    }
    /*
     * @see ISourceViewerConfiguration#getDefaultPrefix(ISourceViewer, String)
     */
    public String getDefaultPrefix(ISourceViewer sourceViewer, String contentType) {
        // Only default-type text gets the "#" line prefix; other partitions return null and get
        // no prefix.
        return (IDocument.DEFAULT_CONTENT_TYPE.equals(contentType) ? "#" : null);
    }

    /*
     * @see ISourceViewerConfiguration#getDoubleClickStrategy(ISourceViewer, String)
     */
    public ITextDoubleClickStrategy getDoubleClickStrategy(ISourceViewer sourceViewer, String contentType) {
        // A fresh selector is created for every content type and every call.
        return new RNCDoubleClickSelector();
    }

    /*
     * @see ISourceViewerConfiguration#getPresentationReconciler(ISourceViewer)
     */
    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {

        // Each partition type gets its own damager/repairer, built on the scanner the environment
        // supplies for that type and registered under the same partitioning name as content
        // assist.
        PresentationReconciler reconciler= new PresentationReconciler();
        reconciler.setDocumentPartitioning("com.ralnonor.rncpartitioner");
        int i = 0;
        int l = RNCConstants.TYPES.length;
        for (; i < l; i++)
            setdr(reconciler, getDamagerRepairer(RNCConstants.TYPES[i]), RNCConstants.TYPES[i]);  
        return reconciler;
    }

    /**
     * Wraps the environment's scanner for one type in a DamagerRepairer, which is assignable to
     * DefaultDamagerRepairer.
     */
    private DefaultDamagerRepairer getDamagerRepairer(String type) {
        RuleBasedScanner scanner = fEnv.getScannerForType(type);
        DefaultDamagerRepairer dr = new DamagerRepairer(scanner);
        return dr;
    }

    /**
     * Registering one object in both roles means damage and repair for a partition are computed by
     * the same scanner.
     */
    private void setdr(PresentationReconciler reconciler,
                                DefaultDamagerRepairer dr,
                                String partition) {      
        reconciler.setDamager(dr, partition);
        reconciler.setRepairer(dr, partition);
    }
    
    
    /*
     * @see SourceViewerConfiguration#getTextHover(ISourceViewer, String)
     */
    public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
        // RNCTextHover returns null for both the region and the info, so no hover text is shown.
        return new RNCTextHover();
    }
    
    /*
     * @see SourceViewerConfiguration#getConfiguredContentTypes(ISourceViewer)
     */
    public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
        // Returns the shared constant array itself, not a copy.
        return RNCConstants.TYPES;
    }

    /*
     * @see SourceViewerConfiguration#getInformationControlCreator(ISourceViewer)
     */
    public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer) {
        // The viewer-facing creator always asks for the cut-down form.
        return getInformationControlCreator(sourceViewer, true);
    }

    /**
     * With cutDown true the shell style is 0, giving no scroll bars, and the HTML presenter is cut
     * down; with false, vertical and horizontal scroll bars are added.
     */
    private IInformationControlCreator getInformationControlCreator(final ISourceViewer sourceViewer, final boolean cutDown) {
        return new IInformationControlCreator() {
            public IInformationControl createInformationControl(Shell parent) {
                int shellStyle= cutDown ? 0 : SWT.V_SCROLL | SWT.H_SCROLL;
                return new DefaultInformationControl(parent, shellStyle, new HTMLTextPresenter(cutDown));
            }
        };
    }

    /*
     * @see SourceViewerConfiguration#getAutoIndentStrategy(ISourceViewer, String)
     */
    public IAutoIndentStrategy getAutoIndentStrategy(ISourceViewer sourceViewer, String contentType) {
        // Every content type receives whatever RNCAutoIndentStrategy.getStrategy() returns.
        return RNCAutoIndentStrategy.getStrategy();
    }

    /*
     * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getAnnotationHover(org.eclipse.jface.text.source.ISourceViewer)
     */
    public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
        return new RNCAnnotationHover();
    }

    /*
     * @see SourceViewerConfiguration#getConfiguredDocumentPartitioning(ISourceViewer)
     */
    public String getConfiguredDocumentPartitioning(ISourceViewer sourceViewer) {
        // This must stay equal to the partitioning name used in getContentAssistant and
        // getPresentationReconciler.
        return "com.ralnonor.rncpartitioner";
    }

 
}
