package com.ralnonor.rnceditor;

import com.ralnonor.util.Local;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xml.schema.SchemaConstants;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.contentassist.XMLCompletionProposal;
import com.ralnonor.xmleditor.partition.PartitionUtils;
import com.ralnonor.xmleditor.template.IVariable;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.contentassist.ContextInformation;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationPresenter;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.swt.graphics.Point;

public class RNCContentAssistProcessor implements IContentAssistProcessor
{
	private IContextInformationValidator fValidator = new Validator();
	private ITextViewer fViewer;
	private RNCEditor fEditor;
	private RNCTree fTree;
	private int fBeg;
	private int fEnd;
	private int fStart;
	private String fError;
	private static final String[] NONE = new String[0];
	private static final int IN_WHITESPACE = 0;
	private ITypedRegion fPartition;
	private static final int
	//	declaration keywords
		DEC    = 0,
	//	pattern
		PAT    = 1,
	//	after a pattern: , | & ? * +
		POP    = 2,
	//	between patterns: , | &
		PIP    = 3,
	//	grammar contents: start | div | include
		GRM    = 4,
	//	include contents: start | div
		INC    = 5,
	//	datatypes
		TYP    = 6,
	//	simple types
		SIM    = 7,
	//	keywords and defined names
		KID    = 8,
	//	defined names only
		IDO    = 9,
	//	keywords only
		KEY    = 10,
	//	nothing, with an error message
		NOT    = 11,
	//	nothing, silently
		NOQ    = 12;
	
	public RNCContentAssistProcessor()
	{
	}
	
	public ICompletionProposal[] computeCompletionProposals (
		ITextViewer viewer, int offset)
	{
		fError = null;
		fViewer = viewer;
		fEditor = (RNCEditor)RNCEditor.getEditorForDocument(fViewer.getDocument());
		fTree = fEditor.getRNCTree();

		try
		{
			Point p = viewer.getSelectedRange();
			int a = p.x;
			int b = p.x + p.y;
			if (offset != a)
			{
				a = b = offset;
			}
			fBeg = a;
			fEnd = b;
			return computeCompletionProposals();
		}
		finally
		{
			fViewer = null;
			fEditor = null;
			fTree = null;
		}
	}

	public IContextInformation[] computeContextInformation (
		ITextViewer viewer, int offset)
	{
		IContextInformation[] result = new IContextInformation[0];
		for (int i = 0; i < result.length; ++ i)
		{
			result[i] = new ContextInformation (
				Local.format (
					"CompletionProcessor.ContextInfo.display.pattern",
					new Integer(i),
					new Integer (offset)
				),
				Local.format (
					"CompletionProcessor.ContextInfo.value.pattern",
					new Integer(i),
					new Integer (offset - 5),
					new Integer (offset + 5)
				)
			);
		}
		return result;
	}

	public char[] getCompletionProposalAutoActivationCharacters ()
	{
		return new char[0];
	}

	public char[] getContextInformationAutoActivationCharacters ()
	{
		return new char[0];
	}

	public String getErrorMessage ()
	{
		return fError;
	}

	public IContextInformationValidator getContextInformationValidator ()
	{
		return fValidator;
	}

	private ICompletionProposal[] computeCompletionProposals ()
	{

		char[] trigger = new char[1];

		String[] proposals = NONE;
		String[] replacements = NONE;
		fStart = fBeg;
		int type = computeContext();

		switch (type)
		{
			case DEC:
			case PAT:
			case POP:
			case PIP:
			case GRM:
			case INC:
			case TYP:
			case SIM:
			case KID:
			case IDO:
			case KEY:
			{
				trigger = RNCCompletionProposal.TRIGGER;
				fStart = computeStart (fStart);

				proposals = computeProposals (type);
				replacements = computeReplacements (type, proposals);
				if (fStart < fBeg)
				{
					LinkedList<String> m = new LinkedList<String>();
					LinkedList<String> r = new LinkedList<String>();
					String actual = "";
					try
					{
						actual = fViewer.getDocument().get(
							fStart, fBeg-fStart);
					}
					catch (BadLocationException e)
					{
						XMLPlugin.log (e);
					}
					for (int i=0; i<proposals.length; ++i)
					{
						String proposal = proposals[i];
						if (proposal.startsWith (actual))
						{
							m.add (proposal);
							r.add (replacements[i]);
						}
					}
					if (m.size() == 0)
					{
						fError = noProposals();
						return new ICompletionProposal[0];
					}
					proposals = m.toArray (
						new String[m.size()]);
					replacements = r.toArray (
						new String[r.size()]);
				}
				int size = proposals == null ? 0 : proposals.length;
				ICompletionProposal[] result = new 
					ICompletionProposal[size];
				IVariable[] variables = XMLCompletionProposal.BUILTINVARIABLES;
				if (size > 0)
				{
					fEditor.setWatchPos (fEnd);
				}
				for (int i=0; i<size; ++i)
				{
					String proposal = proposals [i];
					result[i] = new RNCCompletionProposal(
						proposal, 
						replacements[i], 
						fStart, 
						trigger,
						variables
					);
				}
				// identifiers sort before punctuation, then case-insensitively
				Arrays.sort (
					result, 
					new Comparator ()
					{
						public int compare (Object a, Object b)
						{
							ICompletionProposal fa = (ICompletionProposal)a;
							ICompletionProposal fb = (ICompletionProposal)b;
							String sa = fa.getDisplayString();
							String sb = fb.getDisplayString();
							char ca = sa.charAt (0);
							char cb = sb.charAt (0);
							boolean xa = XMLCharacter.isIDPart(ca);
							boolean xb = XMLCharacter.isIDPart(cb);
							if (xa && ! xb) return -1;
							if (!xa && xb) return 1;
							return sa.compareToIgnoreCase (sb);
						}
					}
				);
				return result;
			}
			case NOT:
				fError = noProposals();
				break;
			case NOQ:
				break;
		}
		return new ICompletionProposal[0];
	}
	
	private String noProposals ()
	{
		return Local.getString ("completion_No_proposals_available_1");
	}
	
	private String[] computeProposals (int offset)
	{
		switch (offset)
		{
			case DEC:
				return computeDeclarationProposals ();
			case PAT:
				return computePatternProposals ();
			case POP:
				return new String[]{ ",", "|", "&", "?", "*", "+" };
			case PIP:
				return new String[]{ ",", "|", "&" };
			case GRM:
				return computeGrammarContentProposals();
			case INC:
				return computeIncludeContentProposals();
			case TYP:
				return computeTypeProposals();
			case SIM:
				return computeSimpleTypeProposals();
			case KID:
				return computeKeyIdProposals();
			case IDO:
				return computeIdProposals();
			case KEY:
				return computeKeyProposals();
			default:
				return NONE;
		}
	}
	
	private String[] computeDeclarationProposals ()
	{
		LinkedList<String> l = new LinkedList<String>();
		addArray (
			l, 
			RNCConstants.DECLARATION_KEYWORDS
		);
		if (getPrev (fBeg-1) == null && getNext(fBeg) == null)
		{
			addPatternProposals(l);
		}
		return l.toArray (new String[l.size()]);
	}
	
	private void addPatternProposals (
		LinkedList<String> l
	)
	{
		addKeyProposals (l);
		addDefineNameProposals (l);
	}
	
	private void addDefineNameProposals (
		LinkedList<String> l
	)
	{
		Position[] nodes = fTree.getPositions();
		for (int i=0; i<nodes.length; ++i)
		{
			RNCNode n = (RNCNode) nodes[i];
			if (n.getType() == "com.ralnonor.rncdefine")
			{
				String a = n.getContents();
				StringBuffer b = new StringBuffer();
				int z = a.length();
				for (int p=0; p<z; ++p)
				{
					char c = a.charAt (p);
					if (!XMLCharacter.isIDPart (c))
					{
						break;
					}
					b.append(c);
				}
				if (b.length() > 0)
				{
					l.add (b.toString());
				}
			}
		}
	}

	private void addArray(
		LinkedList<String> l,
		String[] items)
	{
		for (int i=0; i<items.length; ++i)
		{
			l.add (items[i]);
		}
	}
	
	private String[] computePatternProposals ()
	{
		LinkedList<String> l = new LinkedList<String>();
		addPatternProposals (l);
		addDatatypeProposals (l);
		return l.toArray (new String[l.size()]);
	}
	
	private void addDatatypeProposals (
		LinkedList<String> l
	)
	{
		Position[] nodes = fTree.getPositions();
		String prefix = "xsd";
		final String nsNeeded = "http://www.w3.org/2001/XMLSchema-datatypes";
		final int nsNeededLength = nsNeeded.length();
		kill:
		{
			for (int i=0; i<nodes.length; ++i)
			{
				RNCNode n = (RNCNode) nodes[i];
				if (n.getType() == "com.ralnonor.rncdatatypes")
				{
					String a = n.getContents();
					int o = "datatypes".length();
					int z = a.length();
					int p = skipWS (a, o);
					char c;
					if (p < z)
					{
						c = a.charAt(p);
						if (XMLCharacter.isIDStart (c))
						{
							StringBuffer b = new StringBuffer();
							b.append(c);
							++p;
							while (p < z)
							{
								c = a.charAt (p);
								if (!XMLCharacter.isIDPart (c))
								{
									break;
								}
								++p;
								b.append(c);
							}
							String q = b.toString();
							if (q.length() > 0)
							{
								int r = skipWS (a, p) + 1;
								r = skipWS (a, r);
								if (r < z)
								{
									c = a.charAt (r);
									if (c == '"' || c == '\'')
									{
										if (getQuoteContents (a, r+1, c)
											.equals (nsNeeded))
										{
											prefix = q;
											break kill;
										}
									}
								}
								// "xsd" is bound to another namespace
								if (q.equals("xsd"))
								{
									prefix = null;
								}
							}
						}
					}
				}
				else
				{
					if (isPattern (n) || isGrammarContents (n))
					{
						break kill;
					}
				}
			}
		}
		if (prefix != null)
		{
			for (int i=0; i<SchemaConstants.TYPES.length; ++i)
			{
				l.add (
					new StringBuffer (prefix)
						.append(':')
						.append(SchemaConstants.TYPES[i])
						.toString()
				);
			}
			
		}
	}
	
	private int skipWS (
		String a,
		int p
	)
	{
		int z = a.length();
		while (p < z)
		{
			char c = a.charAt (p);
			if (! XMLCharacter.isWhitespace(c))
			{
				break;
			}
			++p;
		}
		return p;
	}
	
	// p points just past the opening quote; handles triple-quoted strings too
	private String getQuoteContents(
		String a,
		int p,
		char c
	)
	{
		int z = a.length();
		StringBuffer b = new StringBuffer();
		if (p < z && a.charAt (p) == c)
		{
			++p;
			if (p < z && a.charAt(p) == c)
			{
				++p;
				while (p < z)
				{
					char d = a.charAt (p);
					if (d == c
						&& p+1 < z && a.charAt(p+1) == c
						&& p+2 < z && a.charAt(p+2) == c)
					{
						break;
					}
					b.append(d);
					++p;
				}
			}
		}
		else
		{
			while (p < z)
			{
				char d = a.charAt (p);
				if (d == c)
				{
					break;
				}
				b.append(d);
				++p;
			}
		}
		return b.toString();
	}
	
	private String[] computeGrammarContentProposals ()
	{
		return new String[]{ "start", "div", "include" };
	}
	
	private String[] computeIncludeContentProposals ()
	{
		return new String[]{ "start", "div" };
	}
	
	private String[] computeTypeProposals ()
	{
		LinkedList<String> l = new LinkedList<String>();
		addDatatypeProposals (l);
		return l.toArray (new String[l.size()]);
	}
	
	private String[] computeSimpleTypeProposals ()
	{
		LinkedList<String> l = new LinkedList<String>();
		addDatatypeProposals (l);
		return l.toArray (new String[l.size()]);
	}
	
	private void addKeyProposals (
		LinkedList<String> l
	)
	{
		addArray (
			l,
			RNCConstants.PATTERN_KEYWORDS
		);
	}
	
	private String[] computeKeyProposals ()
	{
		LinkedList<String> l = new LinkedList<String>();
		addKeyProposals (l);
		return l.toArray (new String[l.size()]);
	}
	
	private String[] computeKeyIdProposals ()
	{
		LinkedList<String> l = new LinkedList<String>();
		addKeyProposals (l);
		addDefineNameProposals (l);
		return l.toArray (new String[l.size()]);
	}
	
	private String[] computeIdProposals ()
	{
		LinkedList<String> l = new LinkedList<String>();
		addDefineNameProposals (l);
		return l.toArray (new String[l.size()]);
	}
	
	private String[] computeReplacements(int type, String[] proposals)
	{
		String[] replacements = new String[proposals.length];
		System.arraycopy(proposals,0,replacements,0,proposals.length);
		return replacements;
	}
	
	// moves back to the start of the identifier ending at pos
	private int computeStart (int pos)
	{
		if (pos > 0)
		{
			IDocument d = fViewer.getDocument();
			boolean go = false;
			try
			{
				int p = pos - 1;
				while (p >= 0
					&& XMLCharacter.isIDPart (d.getChar (p)))
				{
					--p;
					go = true;
				}
				if (go)
				{
					pos = p + 1;
				}
			}
			catch (BadLocationException e)
			{
				XMLPlugin.log (e);
			}
		}
		return pos;
	}
	
	private int computeContext()
	{
		IDocument d = fViewer.getDocument();
		if (fBeg == 0 && d.getLength() == 0)
		{
			return DEC;
		}
		String f = "\u00000";
		try
		{
			if (fBeg > 0)
			{
				f = d.get (fBeg-1, 1);
			}
		}
		catch (BadLocationException e)
		{
			XMLPlugin.log (e);
		}
		char c = f.charAt(0);
		boolean spaceBefore = c == ' ';
		RNCNode node = fTree.fastFindNode (fBeg);
		if (node == null)
		{
			return sayNo (spaceBefore);
		}
		boolean anchored = node.getOffset() == fBeg;
		int nt = RNCConstants.getIntType (node.getType());
		if (XMLCharacter.isIDPart (c))
		{
			return computeIdContext (
				spaceBefore, anchored, node, nt);
		}
		else
		{
			if (nt == 33
				&& c == '\\')
			{
				switch (computeBeforeContext (fBeg-1))
				{
					case DEC:
					case PAT:
					case POP:
					case PIP:
					case GRM:
					case INC:
					case TYP:
					case SIM:
					case KID:
					case IDO:
					case KEY:
						return KEY;
				}
			}
			else if (anchored 
				|| nt == 1 
				|| (nt == 33
					&& c == '\\'))
			{
				return computeBeforeContext (fBeg);
			}
		}
		return sayNo (spaceBefore);
	}
	
	private int computeBeforeContext (int pos)
	{
		RNCNode prev = getPrev (pos);
		if (prev == null)
		{
			return DEC;
		}
		int nt = RNCConstants.getIntType (prev.getType());
		char c = lastChar (prev);
		switch (nt)
		{
			case 2:
				if (isPatternEnd (prev))
				{
					return POP;
				}
				if (nt == 26)
				{
					RNCNode parent = (RNCNode) prev.getParent();
					if (parent != null)
					{
						if (parent.getType() == "com.ralnonor.rncgrammar")
						{
							return GRM;
						}
						if (parent.getType() == "com.ralnonor.rncinclude")
						{
							return INC;
						}
					}
				}
				break;
			case 3:
			case 4:
			case 18:
			case 24:
			case 32:
			{
				RNCNode parent = (RNCNode) prev.getParent();
				if (parent != null
					&& parent.getType() != "com.ralnonor.rncattribute")
				{
					return POP;
				}
				break;
			}
			case 5:
			case 6:
			case 14:
				if (c == '{')
				{
					return PAT;
				}
				break;
			case 7:
			case 8:
			case 9:
			case 21:
			case 25:
				return PAT;
			case 10:
			case 11:
			case 12:
			{
				RNCNode n = getPrev(prev.getOffset());
				RNCNode parent = (RNCNode) prev.getParent();
				if (n != null && isPatternEnd (n)
					&& n.getType() != "com.ralnonor.rncattribute")
				{
					return PIP;
				}
				break;
			}
			case 13:
				if (c == '{')
				{
					return SIM;
				}
				break;
			case 15:
				if (c == '{')
				{
					return GRM;
				}
				break;
			case 16:
				return PAT;
			case 17:
				return POP;
			case 22:
				return PIP;
			case 23:
				return PIP;
			case 26:
			case 27:
				if (c == '{')
				{
					return INC;
				}
				/* fall through */
			case 28:
			case 29:
			case 30:
				return DEC;
		}
		return sayNo(false);
	}
	
	private int computeIdContext (
		boolean spaceBefore, 
		boolean anchored,
		ITypedRegion partition,
		int nt
	)
	{
		if (anchored)
		{
			RNCNode prev = 
				(RNCNode) PartitionUtils.getPartition (fViewer.getDocument(),
					"com.ralnonor.rncpartitioner", 
					partition.getOffset(), true);
			lastChar (prev);
			switch (RNCConstants.getIntType(prev.getType()))
			{
				case 3:
				case 4:
				case 18:
					return IDO;
				case 5:
					if (isKeyContinue (
						prev, "element"))
					{
						return IDO;
					}
					return sayNo (spaceBefore);
				case 6:
					if (isKeyContinue (
						prev, "attribute"))
					{
						return IDO;
					}
					return sayNo (spaceBefore);
				case 13:
					if (isKeyContinue (
						prev, "list"))
					{
						return IDO;
					}
					return sayNo (spaceBefore);
				case 14:
					if (isKeyContinue (
						prev, "mixed"))
					{
						return IDO;
					}
					break;
				case 15:
					break;
				case 21:
				case 24:
				case 25:
				case 26:
				case 27:
					return KID;
				default:
					return sayNo (spaceBefore);
			}
			if (isKeyContinue (
				prev, "grammar"))
			{
				return IDO;
			}
		}
		else
		{
			switch (nt)
			{
				case 3:
				case 4:
				case 18:
					return KID;
				case 5:
					if (inKey (
						partition, "element"))
					{
						return KID;
					}
					break;
				case 6:
					if (inKey (
						partition, "attribute"))
					{
						return KID;
					}
					break;
				case 13:
					if (inKey (
						partition, "list"))
					{
						return KID;
					}
					break;
				case 14:
					if (inKey (
						partition, "mixed"))
					{
						return KID;
					}
					break;
				case 15:
					if (inKey (
						partition, "grammar"))
					{
						return KID;
					}
					break;
				case 21:
					if (lastChar(
						(RNCNode) partition) != '=')
					{
						return KID;
					}
					break;
				case 24:
					return KID;
				case 25:
					if (lastChar(
						(RNCNode) partition) != '=')
					{
						return KID;
					}
					break;
				case 26:
					if (lastChar(
						(RNCNode) partition) != '{')
					{
						return KID;
					}
					break;
				case 27:
					if (inKey (
						partition, "include"))
					{
						return KID;
					}
					break;
			}
		}
		return sayNo (spaceBefore);
	}	

	private boolean inKey (
		ITypedRegion partition, String s
	)
	{
		int myPos = partition.getOffset();
		int len = s.length();
		return myPos < fBeg && fBeg <= myPos + len
			&& partition.getLength() <= len;
	}
	
	private boolean isKeyContinue (
		RNCNode prev, String s
	)
	{
		int myPos = prev.getOffset();
		int len = prev.getLength();
		return fBeg == myPos + len && len 
			== s.length();
	}
	
	private boolean isGrammarContents (
		RNCNode node
	)
	{
		if (node == null) return false;
		switch (RNCConstants.getIntType (node.getType()))
		{
			case 21:
			case 25:
			case 26:
			case 27:
				return true;
			default:
				return false;
		}
	}

	private boolean isPatternEnd (
		RNCNode node
	)
	{
		if (node == null) return false;
		switch (RNCConstants.getIntType (node.getType()))
		{
			case 0:
			case 1:
			case 10:
			case 11:
			case 12:
			case 17:
			case 19:
			case 31:
				return isPatternEnd (getPrev (node.getOffset()));
			case 2:
				return isPattern (node.getParent());
			case 3:
			case 4:
			case 18:
			case 22:
			case 23:
			case 24:
			case 32:
				return true;
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 13:
			case 14:
			case 15:
			case 16:
			case 21:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 33:
				return false;
			default:
				return false;
		}
	}
	
	private boolean isPattern (
		XMLNode node
	)
	{
		if (node == null) return false;
		switch (RNCConstants.getIntType (node.getType()))
		{
			case 3:
			case 4:
			case 5:
			case 6:
			case 13:
			case 14:
			case 15:
			case 18:
			case 22:
			case 23:
			case 24:
				return true;
			default:
				return false;
		}
	}
	
	private boolean isInteresting (
		XMLNode node
	)
	{
		if (node == null) return false;
		String type = node.getType();
		if (type != "com.ralnonor.rnccomment"
			&& type != "com.ralnonor.rncws"
			&& type != "com.ralnonor.rncanno"
			&& type != "com.ralnonor.rncdocumentation"
		)
		{
			return true;
		}
		return false;
	}
	
	private char lastChar (RNCNode node)
	{
		int pos = node.getOffset() + 
			node.getLength() - 1;
		try
		{
			return fViewer.getDocument().getChar (pos);
		}
		catch (BadLocationException e)
		{
			XMLPlugin.log (e);
		}
		return 0;
	}
	
	private RNCNode getNext (int pos)
	{
		int len = fViewer.getDocument().getLength();
		while (pos < len)
		{
			RNCNode node = (RNCNode)
				fTree.fastFindNode(pos);
			if (isInteresting (node))
			{
				return node;
			}
			pos = node.getOffset() + node.getLength();
		}
		return null;
	}
	
	private RNCNode getPrev (int pos)
	{
		--pos;
		while (pos >= 0)
		{
			RNCNode node = (RNCNode)
				fTree.fastFindNode(pos);
			if (isInteresting (node))
			{
				return node;
			}
			pos = node.getOffset();
			--pos;
		}
		return null;
	}
	
	private int sayNo (boolean spaceBefore)
	{
		return spaceBefore ? NOQ : NOT;
	}
	
	protected static class Validator 
		implements IContextInformationValidator, 
		IContextInformationPresenter
	{
		protected int fOffset;
		protected ITextViewer fViewer;
		protected IContextInformation fInfo;
		
		public boolean isContextInformationValid (int offset)
		{
			return false;
		}
		
		public void install (
			IContextInformation info,
			ITextViewer viewer,
			int offset
		)
		{
			fInfo = info;
			fViewer = viewer;
			fOffset = offset;
		}
		
		public boolean updatePresentation(
			int offset, 
			TextPresentation pres
		)
		{
			return false;
		}
	}

}
