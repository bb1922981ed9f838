package com.ralnonor.xmleditor.partition;

import com.ralnonor.util.Local;
import com.ralnonor.util.Misc;
import com.ralnonor.xmleditor.XMLPlugin;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;

import org.eclipse.jface.text.AbstractDocument;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IDocumentPartitionerExtension;
import org.eclipse.jface.text.IPositionUpdater;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TypedPosition;
import org.eclipse.jface.text.TypedRegion;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.core.runtime.Assert;

/**
 * This class connects documents to their Partitioners
 */
public abstract class Partitioner implements IDocumentPartitioner,
                                             IDocumentPartitionerExtension {

  /**
   * Every partition is stored as a position under this category. The category must exist before
   * any addPosition call on it.
   */
  public final static String PARTITION_CATEGORY = "com.ralnonor.partition_category";

  private IDocument fDocument;
  private ITokenScanner fScanner;
  private String[] fContentTypes;

  /**
   * Set of legal content types for this kind of Partitioner.
   */
  private HashSet fSupported = new HashSet(); 
  
  /**
   * Used so that nodes can listen to changes in their positions
   */
  private IPositionUpdater fPositionUpdater = new PositionUpdater(PARTITION_CATEGORY); 
  
  /**
   * legalTypes is kept as given and returned by getLegalContentTypes. nextPartition rejects any
   * token type outside this set.
   */
  public Partitioner(ITokenScanner scanner, String[] legalTypes) {
    fScanner = scanner;
    fContentTypes = legalTypes;
    
    //Build the set of supported types
    for (int i = 0; i < fContentTypes.length; i++) {
        fSupported.add(fContentTypes[i]);
    }
  }
  
  /**
   * utility method, walks through the position list and generates a region for 
   * every posiont it finds. 
   */
  public ITypedRegion[] computePartitioning(int offset, int length) {
    // Stored partitions are added whole, not clipped to the range. The gap before each one becomes
    // a DEFAULT_CONTENT_TYPE region. Example: range 0..100 with partitions 10..30 and 50..60 gives
    // default 0..10, 10..30, default 30..50, 50..60.
    LinkedList list = new LinkedList();
    try {
      int end = offset + length;
      int outerPartitionStart = offset;
      
      Position[] positions = fDocument.getPositions(PARTITION_CATEGORY);
      Position startPos = new Position(offset, 0);
      int idx = Misc.findRange(positions, startPos, POSITION_COMPARATOR);
      // A negative index means no partition starts at or before offset, so the walk starts from
      // the first stored partition.
      if (idx < 0) {
          idx = 0;
      }
      for (int i = idx; i < positions.length; i++) {
          TypedPosition position = (TypedPosition) positions[i];
          int partitionOffset = position.getOffset();
          int partitionLength = position.getLength();
    
          if (partitionOffset > outerPartitionStart) {
            // Clamps the gap to the requested range on both sides.
            int dflStart = Math.max(outerPartitionStart, offset);
            int dflLen = Math.min(partitionOffset, end) - dflStart;
            list.add(new TypedRegion(dflStart, dflLen, IDocument.DEFAULT_CONTENT_TYPE));
            if (partitionOffset >= end) {
              //Done
              break;
            }
          }
    
          list.add(new TypedRegion(partitionOffset, partitionLength, position.getType()));
    
          // The next gap starts where this partition ends. Stop once that reaches the end of the
          // range.
          outerPartitionStart = partitionOffset + partitionLength;
          if (outerPartitionStart >= end) {
            break;
          }
      }  
      // No stored partition touches the range, so the whole range is reported as default content.
      if (list.isEmpty()) {
        list.add(new TypedRegion(offset, length, IDocument.DEFAULT_CONTENT_TYPE));
      }
      
    } catch (BadPositionCategoryException e) {
        XMLPlugin.log(e);//should never be caught    
    }
    return (TypedRegion[]) list.toArray(new TypedRegion[list.size()]);
  }
  
  /* (non-Javadoc)
   * 
   * We use a Position/PositionCategory pair to store our partitions
   *
   * @see org.eclipse.jface.text.IDocumentPartitioner#connect(org.eclipse.jface.text.IDocument)
   */
  public void connect(IDocument document) {
      fDocument = document;
      // The category has to be added before initialPartition, or addPosition throws
      // BadPositionCategoryException.
      fDocument.addPositionCategory(PARTITION_CATEGORY);
      initialPartition();
  }


  /**
   * Given a document, its partitioner should already contain all partitions at
   * the same time. This makes connect a good place to partition the document.
   */
  private void initialPartition() {
      // Scans the whole document once and stores every token as a position until nextPartition
      // returns null at EOF.
      fScanner.setRange(fDocument, 0, fDocument.getLength());
      try {
          TypedPosition resultPosition;
          while ((resultPosition = nextPartition()) != null) {
            fDocument.addPosition(PARTITION_CATEGORY, resultPosition);
          }
      } catch (BadLocationException e) {
        XMLPlugin.log(e);
      } catch (BadPositionCategoryException e) {
        XMLPlugin.log(e);
      }
  }

  public void disconnect() {
      try {
          // Removing the category drops every stored partition with it.
          fDocument.removePositionCategory(PARTITION_CATEGORY);
      } catch (BadPositionCategoryException e) {
          XMLPlugin.log(e);
      }
      fDocument = null;
  }


  /**
   * Nothing is done before the change. All updating happens in documentChanged2.
   */
  public void documentAboutToBeChanged(DocumentEvent e) {
  }

  /**
   * Only documentChanged2 is supported.
   */
  public boolean documentChanged(DocumentEvent e) {
      // Throws so that a caller using the single-call protocol fails at once instead of working
      // from partitions that were never updated.
      throw new IllegalStateException("Old-style documentChanged() called");
  }

  public String getContentType(int offset) {
    return getPartition(offset).getType();
  }

  public String[] getLegalContentTypes() {
      return fContentTypes;
  }

  /*
   *  @see IDocumentPartitionerExtension#documentChanged2
   */
  public IRegion documentChanged2(DocumentEvent e) {

//    Partitioning works like this:
//    1) Move existing partitions if necessary. If insert is at front on partition,
//       then the partition should expand around it.
//    2) detect first region with a rescan
//      a) identical partition encountered. Mark as rescan end.
//      b) partitons no longer overlap
//    3) Diff augmented regions. Send repaired region.
    int damageOffset = e.getOffset();
    int insertLength = (e.getText() != null) ? e.getText().length() : 0;
    
    int origScanStart = damageOffset;
    
    int scanStart = origScanStart;    
    int scanEnd = origScanStart;
    
    try  {
        int docLength = fDocument.getLength();
        
        // An empty document holds no partitions. Drop them all and report an empty region at the
        // change offset.
        if (docLength == 0) { 
          removeAll();
          return getRegion(scanStart, scanEnd);
        }
        
        // Shift, shrink or drop the stored positions for this edit before reading them back.
        // PositionUpdater removes any position the edit covers completely.
        fPositionUpdater.update(e);  //XXX:  tags between these nodes no longer valid  
        
        Position[] positions = fDocument.getPositions(PARTITION_CATEGORY);
        Assert.isTrue(positions != null);
        int positionIdx = 0;
        
        // Looks up the partition holding the character before the change, so the partition ending
        // right at the edit is rescanned too.
        int startIdx = getScanIndex(positions, damageOffset);
        
        //Update the first partition, if it exists.
        if (startIdx >= 0) {
          TypedPosition firstPartition = (TypedPosition) positions[startIdx];
          int oldPartOffset = firstPartition.getOffset();
          int oldPartLength = firstPartition.getLength();

          // Rescan from the old start of the first affected partition. Only the first token is
          // taken, and it may now be longer or shorter.
          TypedPosition newPart = scanPartition(oldPartOffset, docLength);//Scan new 
          int newPartOffset = newPart.getOffset();
          int newPartLength = newPart.getLength();
          
          // Any change in offset, length or type replaces the old partition. The new one is
          // stored, and every old one it overlaps from startIdx on is removed.
          if (oldPartOffset != newPartOffset 
              || oldPartLength != newPartLength 
              || !(firstPartition.getType().equals(newPart.getType()))) {
              fDocument.addPosition(PARTITION_CATEGORY, newPart);
              //This position now overlaps with existing ones. Delete the overlapping ones.
              positionIdx = removeOverlappingPartitions(positions,
                                                        startIdx, 
                                                        newPartOffset, 
                                                        newPartLength);
              scanStart = newPartOffset;
              scanEnd = newPartOffset + newPartLength;
          }
          else { //If we didn't make a change, yet we are already damaged. This seems strange,
                 //but we need to force the UI to knit itself together again. So resend.
              scanStart = scanEnd = newPartOffset + newPartLength;
              // The partition is unchanged, so resume with the next stored one. The region so far
              // is empty at its end.
              positionIdx = startIdx+1;
          }
        }

        //At this point, we have fixed the any signficant partitions, up to and including this one.
        //Iterate through the remporting partitions:
        // find next scan start - the offset of the first position that doesn't overlap w/the last one
        // scan a new partition. Removing partitions that overlap this one.
        // if we've bumped into an undamaged partition, scan a new partition. (thats fine.)
        // the list will magically self-fix to the end.. (self harming?)
        // 
        //At the very end, we need to try to fill in the blank in front of the remaining portitions.
        while (positionIdx < positions.length) {
          TypedPosition oldPartition = (TypedPosition) positions[positionIdx];
          // Zero-length or already deleted positions are dropped, not rescanned.
          if (oldPartition.getLength() == 0 || oldPartition.isDeleted()) {
              //Damaged partition. Remove it
              oldPartition.delete();
              fDocument.removePosition(PARTITION_CATEGORY, oldPartition);
              positionIdx++;
              continue;
          }

          int currPosOffset = oldPartition.getOffset(); 

          //This pos precedes or follows the one we just created. 
          //If we are damaged, send a damage region. 
          if (currPosOffset == scanEnd && currPosOffset > damageOffset) {
            // A stored partition starting exactly where the last rescan ended, past the edit,
            // means the partitions line up again. Stop and report scanStart..scanEnd.
            return getRegion(scanStart, scanEnd);
          }
          
          //Create new partition
          TypedPosition newPosition = scanPartition(scanEnd, docLength);

          // Otherwise rescan from scanEnd. The new partition may swallow several old ones, which
          // are removed and skipped.
          int newPositionOffset = newPosition.getOffset();
          int newPositionLength = newPosition.getLength();

          fDocument.addPosition(PARTITION_CATEGORY, newPosition);
          // scanEnd only grows, so the reported damage region extends to the last rescanned
          // partition.
          scanEnd = newPositionOffset + newPositionLength;
          //Find partitions that this new one has encompassed. 
          positionIdx = removeOverlappingPartitions(positions, 
             positionIdx, newPositionOffset, newPositionLength);
        }

        //We've exhausted the list. Just finish scanning the document. 
        //XXX: Could optimize that there may be a hole between the scanner we are in
        //and the next one.
        while (scanEnd < docLength) {
          // Stored partitions ran out before the partitions lined up again. Scan the rest of the
          // document token by token.
          TypedPosition newPart = scanPartition(scanEnd, docLength);
          fDocument.addPosition(PARTITION_CATEGORY, newPart);
          scanEnd = newPart.getOffset() + newPart.getLength();
        }
    } catch (BadLocationException e1) {
      XMLPlugin.log(e1);
    } catch (BadPositionCategoryException e1) {
      XMLPlugin.log(e1);
    }
    return getRegion(scanStart, scanEnd);//TODO; If we changed nothing, we shouldn't fire.    
  }

    /**
     * Given a document offset and the list of positions, finds the position in the 
     * list where we should scan for a new partition
     *  
     * @param positions set of positions for partitions
     * @param offset possition in the document that has been modified
     * @return index into positions at which to scan. It may be a non-existant position
     */
    protected int getScanIndex(Position[] positions, int offset) {
        //TODO: This seems a bit too simple.  How do we handle positions that degenerate to zero length?
        //(it may be that we need to go further back than 1)
        offset = Math.max(offset - 1, 0);
        // Uses offset - 1, clamped at 0. Example: a change at 10 looks up 9, and a change at 0
        // looks up 0.
        Position startPos = new Position(offset, 0);
        return Misc.findRange(positions, startPos, POSITION_COMPARATOR);
    }

  private IRegion getRegion(int offset, int endOffset) {
    // endOffset must not be below offset, or the region length goes negative.
    return new Region(offset, endOffset - offset); 
  }
  
      /**
       * Removes any partition from the position list that cannot be legal because of what 
       * we've just effected. 
       * 
       * @param positions positions to add
       * @param idx index to start adding
       * @param offset document offset for this added position 
       * @param length of the partition added (it may be zero)
       * @return index into positions at which to start scanning next 
       */
  private int removeOverlappingPartitions(Position[] positions,
                                          int idx, 
                                          int offset, 
                                          int length) {
    // Deletes consecutive positions from idx that overlap offset..offset+length, and stops at the
    // first one that does not. This relies on positions being sorted by offset. Returns the index
    // after the last one removed, or idx if none overlapped.
    int lastPosIdx = idx;
    //XXX: This could be made more efficient since are know this list is sorted. 
    for (; idx < positions.length; idx++) {
      Position position = positions[idx];
      if (position.overlapsWith(offset, length)) {
        try {
          lastPosIdx = idx + 1;
          position.delete();
          fDocument.removePosition(PARTITION_CATEGORY, position);
        } catch (BadPositionCategoryException ex) {
            XMLPlugin.log(ex);//should never be caught
        }
      }
      else {
        break;//XXX: This assumes that the array is in ascending order. 
      }
    }
    return lastPosIdx;
  
  }

  private TypedPosition scanPartition(int offset, int docLength) {
    // The scanner range runs from offset to the end of the document, so the next token is the
    // partition that starts at offset.
    fScanner.setRange(fDocument, offset, docLength - offset);    
    return nextPartition();
  }
  
  private TypedPosition nextPartition() {
      // Returns null at EOF. Token data must be a String naming a legal content type, or
      // IllegalStateException is thrown. A token with null data, such as Token.UNDEFINED, fails
      // the String check.
      IToken token = fScanner.nextToken();
      if (token.isEOF()) {
        return null;
      }
      Object objType = token.getData();
      if (!(objType instanceof String)) {
        throw new IllegalStateException(Local.getString("partition token must be String type"));
      }
      String type = (String) objType;
      
      if (!fSupported.contains(type)) {
        throw new IllegalStateException(Local.format("token type {0} is not a legal content type", type));
      }
      TypedPosition pos = createPartition(fScanner.getTokenOffset(),
                  fScanner.getTokenLength(), type, fDocument);
      return pos;      
  }
  
  /**
   * Creates a TypedPosition to represent the partition.
   * 
   * @param offset position offset
   * @param length position length
   * @param type type string from the scanner token
   */
  protected abstract TypedPosition createPartition(int offset, int length, String type, IDocument doc);

  /**
   * getPartition builds every region it returns through this, including the default-content gaps.
   */
  protected abstract ITypedRegion createRegion(int offset, int length, String type, IDocument doc);

  /**
   * Deletes and removes every stored partition but keeps the category registered.
   */
  private void removeAll() {
        Position[] positions;
        try {
            positions = fDocument.getPositions(PARTITION_CATEGORY);
            for (int i = 0; i < positions.length; i++) {
              Position position = positions[i];
              position.delete();
              fDocument.removePosition(PARTITION_CATEGORY, position);
            }      
        } catch (BadPositionCategoryException e) {
            XMLPlugin.log(e);
        } //XXX: should not happen
  }

  /**
   * Return the partition given a document offset
   * 
   * @param offset offset of a partion in the document
   */
  public ITypedRegion getPartition(int offset) {
    // An offset in no stored partition gets a default region spanning the gap between its
    // neighbours. Example: partitions 0..10 and 20..30 with offset 15 give default (10, 10). With
    // no later partition, the gap runs to the end of the document.
    int docLength = fDocument.getLength();
    int partOffset = 0;
    int partLength = docLength;
    try {
      Position[] positions = fDocument.getPositions(PARTITION_CATEGORY);
      if (positions == null || positions.length == 0) {
        return createRegion(0, docLength, IDocument.DEFAULT_CONTENT_TYPE, fDocument);
      }      
      int order = Misc.findRange(positions, new Position(offset, 0), POSITION_COMPARATOR);
      if (order >= 0) { //order could be -1 if if there is no partition prior to this offset
        TypedPosition pos = (TypedPosition) positions[order];
        if (pos.includes(offset)) {//it could range over this partition
          return createRegion(pos.getOffset(), pos.getLength(), pos.getType(), fDocument);
        }
        partOffset = pos.getOffset() + pos.getLength();
      }
      if (order + 1 < positions.length) {
        // partLength holds the end offset of the gap here. It becomes a length after the try
        // block.
        partLength = ((TypedPosition) positions[order + 1]).getOffset();
      }
    } catch (BadPositionCategoryException e) {
      XMLPlugin.log(e);//should not happen
    }
    partLength = partLength - partOffset;
    return createRegion(partOffset, partLength, IDocument.DEFAULT_CONTENT_TYPE, fDocument);
  } 
  
  /**
   * Orders positions by offset only. Equal offsets compare as 0 whatever their lengths.
   */
  public static class PositionComparator implements Comparator {
      public int compare(Object o1, Object o2) {
          int offset1 = ((Position) o1).getOffset();
          int offset2 = ((Position) o2).getOffset();
          return (offset1 < offset2) ? (-1) : ((offset1 > offset2) ? (1) : (0));
      }
  }

  public static Comparator POSITION_COMPARATOR = new PositionComparator();

  AbstractDocument adoc;
}
