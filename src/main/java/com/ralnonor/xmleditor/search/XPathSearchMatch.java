/*
 * Runs one XPath expression over workspace files and turns each selected result into a match
 * report for an IResultCollector. For each file, the shared DocumentNavigator loads the file into
 * an XMLTree, the expression is parsed, and the selected nodes are mapped by kind: the tree
 * itself, an XMLNode or an XMLAttr. Each kind gives an offset, length, line number and line text.
 * Errors from parsing, evaluation and offset lookups are added to the caller's MultiStatus rather
 * than thrown, so match returns normally for them.
 */
package com.ralnonor.xmleditor.search;

import com.ralnonor.util.Local;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.partition.IAbstractDocument;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLTree;
import com.ralnonor.xmleditor.xpath.DocumentFinder;
import com.ralnonor.xmleditor.xpath.DocumentNavigator;
import com.ralnonor.xmleditor.xpath.XMLAttr;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.saxpath.SAXPathException;

public class XPathSearchMatch
{

    /**
     * Reused across files: each match call loads its file into this navigator through setDocument
     * before the expression runs.
     */
    private DocumentNavigator navigator;

    private String xpathExpr;

    /**
     * Filled from SearchUtils.getActiveEditors on the first findEditorFor call and kept for the
     * life of this object, so editors opened later are not seen.
     */
    private IEditorPart[] editors;

    private int matchCount, linebeg;

    public XPathSearchMatch(String xpathExpr)
    {
        this.navigator = new DocumentNavigator(new DocumentFinder());
        this.xpathExpr = xpathExpr;
    }

    /**
     * Searches in one file with the XPath expression and reports each
     * selected node to the given result collector.
     * 
     * @param file The file to be searched
     * @param status Status object holding the errors that occured while searching
     * @param collector The call back object 
     * @throws CoreException When error occurs during search
     */
    public void match(final IFile file, MultiStatus status,
        final IResultCollector collector) throws CoreException
    {
        // A null tree ends the search of this file without reporting any match.
        XMLTree tree = this.navigator.setDocument(file, status);
        if (tree == null)
            return;

        XPath path = null;
        try
        {
            // The expression is parsed again for every file. A syntax error is added to status
            // and skips the file.
            path = this.navigator.parseXPath(this.xpathExpr);
        } catch (SAXPathException e)
        {
            Status fileSearchStatus = new Status(IStatus.ERROR, XMLPlugin
                .getPluginId(), 0, Local.getString("Invalid XPath expression"), e);
            status.add(fileSearchStatus);
        }

        // Null only after a parse error, which is already recorded in status.
        if (path == null)
            return;

        List nodes = null;
        try
        {
            // An evaluation error is likewise added to status, and the file is skipped.
            nodes = path.selectNodes(tree);
        } catch (JaxenException e)
        {
            // The evaluation error's own message becomes the status text.
            status.add(new Status(IStatus.ERROR, XMLPlugin.getPluginId(), 0, e.getMessage(), e));
        }

        if (nodes == null)
            return;

        for (Iterator it = nodes.iterator(); it.hasNext();)
        {
            int lineNumber;
            int matchStart;
            int matchLength;
            String lineContents;

            Object result = it.next();

            if (result instanceof XMLTree)
            {
                // A null or empty position array leaves the line text empty; otherwise the first
                // position is cast to XMLNode to reach the document.
                Position[] pos = tree.getPositions();
                lineContents = "";

                if (pos != null && pos.length > 0)
                {
                    IAbstractDocument doc = ((XMLNode) pos[0]).getDocument();
                    IRegion lineInfo = getLineInformation(doc, 0, status);
                    // The failed lookup is already recorded in status; this result is dropped.
                    if (lineInfo == null)
                        continue;

                    lineContents = get(doc, lineInfo.getOffset(), lineInfo
                        .getLength(), status).trim();
                }

                lineNumber = 0;
                matchStart = 0;
                matchLength = 0;
            } else if (result instanceof XMLNode)
            {
                XMLNode node = (XMLNode) result;
                IAbstractDocument doc = node.getDocument();
                // For element nodes the highlight region gives the match range. Trimmed, its text
                // is also shown as the line contents, so that text can be more or less than one
                // line.
                IRegion hlr = node.getHighlightRegion();

                // Looked up only to check that the offset is valid; an invalid offset drops the
                // result.
                IRegion lineInfo = getLineInformation(doc, hlr.getOffset(),
                    status);
                if (lineInfo == null)
                    continue;

                lineContents = get(doc, hlr.getOffset(), hlr.getLength(),
                    status).trim();
                matchStart = hlr.getOffset();
                matchLength = hlr.getLength();

                node.getType();

                lineNumber = getLineOfOffset(doc, matchStart, status);
            } else if (result instanceof XMLAttr)
            {
                XMLAttr attr = (XMLAttr) result;
                IAbstractDocument doc = attr.getParent().getDocument();

                // An attribute is matched by its name: the range starts at the attribute's offset
                // and runs for the length of its qualified name. For example, offset 40 and QName
                // xml:lang cover offsets 40 through 47.
                matchStart = attr.getOffset();
                matchLength = attr.getQName().length();

                IRegion lineInfo = getLineInformation(doc, matchStart, status);
                if (lineInfo == null)
                    continue;

                // Unlike elements, attributes show the whole trimmed line that holds them.
                lineContents = get(doc, lineInfo.getOffset(),
                    lineInfo.getLength(), status).trim();

                lineNumber = getLineOfOffset(doc, matchStart, status);
            } else
            {
                // Results of any other type are skipped without a status entry.
                continue;
            }

            // A CoreException from the collector is not caught here; it leaves match and the
            // remaining nodes are not reported.
            collector.accept(file, lineContents, matchStart, matchLength,
                lineNumber);
        }
    }

    /**
     * Wrapper around getLineofOffset() without throwing exceptions.
     * Reports a status if there is the error.
     */
    private int getLineOfOffset(IAbstractDocument doc, int offset,
        MultiStatus status)
    {
        try
        {
            return doc.getLineOfOffset(offset);
        } catch (BadLocationException e)
        {
            Status fileSearchStatus = new Status(IStatus.ERROR, XMLPlugin
                .getPluginId(), 0, Local
                .getString("Internal error getLineOfOffset()"), e);
            status.add(fileSearchStatus);
        }
        return 0;
    }

    /**
     * Wrapper around getLineInformationOfOffset() without throwing exceptions.
     * Reports a status if there is the error.
     */
    private IRegion getLineInformation(IAbstractDocument doc, int offset,
        MultiStatus status)
    {
        try
        {
            return doc.getLineInformationOfOffset(offset);
        } catch (BadLocationException e)
        {
            Status fileSearchStatus = new Status(IStatus.ERROR, XMLPlugin
                .getPluginId(), 0, Local
                .getString("Internal error getLineInformationOfOffset()"), e);
            status.add(fileSearchStatus);
        }
        // Callers treat null as the signal to skip the result.
        return null;
    }

    /**
     * Wrapper around IAbstractDocument.get() without throwing exceptions.
     * Reports a status if there is the error.
     */
    private String get(IAbstractDocument doc, int offset, int length,
        MultiStatus status)
    {
        try
        {
            return doc.get(offset, length);
        } catch (BadLocationException e)
        {
            Status fileSearchStatus = new Status(IStatus.ERROR, XMLPlugin
                .getPluginId(), 0, Local.getString("Internal error get()"), e);
            status.add(fileSearchStatus);
        }
        // Returning empty text rather than null keeps the callers' trim() calls working.
        return "";
    }

    /**
     * Determine whether a text can be XML: its first non-whitespace
     * character must be '<'.
     */
    private boolean canBeXML(char[] string)
    {
        int i, length;
        length = string.length;
        // Skips leading XML whitespace. For example, "  <a/>" stops at index 2, which holds '<',
        // and gives true, while empty or all-whitespace text leaves i at length and gives false.
        for (i = 0; i < length; i++)
            if (!XMLCharacter.isWhitespace(string[i]))
                break;
        if (i < length && string[i] == '<')
            return true;
        return false;
    }

    /**
     * Returns the text editor corresponding to a ifile
     * Will return null if none.
     */
    private ITextEditor findEditorFor(IFile ifile)
    {
        if (this.editors == null)
        {
            this.editors = SearchUtils.getActiveEditors();
        }

        // Editors are matched by comparing this file-system location with each editor input's
        // path.
        IPath path = ifile.getLocation();

        for (int i = 0; i < this.editors.length; i++)
        {
            IEditorPart ep = this.editors[i];
            IEditorInput ei = ep.getEditorInput();
            // Only path-based inputs open in a text editor count; the first such editor in the
            // cached list wins.
            if (ei instanceof IPathEditorInput
                && ep instanceof ITextEditor
                && ((IPathEditorInput) ei).getPath().equals(path))
                return (ITextEditor) ep;
        }
        return null;
    }
}
