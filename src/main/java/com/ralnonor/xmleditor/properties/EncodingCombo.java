package com.ralnonor.xmleditor.properties;

import com.ralnonor.util.CaselessMap;
import com.ralnonor.util.Misc;
import com.ralnonor.xml.io.Encoding;

import java.util.Arrays;
import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
* Encapsulation of a read-only drop-down <code>Combo</code> that allows
* users to select encoding names.  Also keeps track of a default
* value, and notifies a listener when changes are made.
*/

public class EncodingCombo {
  /**
   * Interface that may be notified when a new encoding is selected.
   */
  public interface EncodingComboListener {
    public void encodingChanged();
  }
    
  private Combo fSpecified;
  private CaselessMap fEncodings;
  private String[] fEncodingArray;
  
  private EncodingComboListener fListener;
  private String fDefault;
  
  /**
   * Creates a selectable <code>Combo</code> with an associated
   * <code>EncodingComboListener</code> and default encoding.
   *
   * @param parent Composite in which to create this combo.
   * @param listener A listener to notify when selection events occur.
   * @param defaultEncoding The default encoding string to use, or null.
   */

  public EncodingCombo(Composite parent, EncodingComboListener listener,
                       String defaultEncoding) {
    fSpecified = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
    fListener = listener;
    fDefault = defaultEncoding;
    fEncodings = Encoding.getMostlyStandardEncodingMap();
    Collection c = fEncodings.values();
    // The combo lists only the values of the encoding map, sorted without regard to case so names
    // differing in case sort together.
    fEncodingArray = (String[])c.toArray(new String[c.size()]);
    Arrays.sort(fEncodingArray, String.CASE_INSENSITIVE_ORDER);
    fSpecified.setItems(fEncodingArray);
    // The default is selected before the listener is attached, so this initial selection does not
    // call encodingChanged.
    selectDefault();
    MultiplexListener ml = new MultiplexListener();
    fSpecified.addSelectionListener(ml);
    fSpecified.addModifyListener(ml);
  }
  
  public Combo getCombo() {
    return fSpecified;
  }
  
  /**
  * Selects an encoding name if it exists in the combo. Does nothing if
  *	the encoding does not exist.
  *
  * @param name A possible encoding name
  */
  
  public void setSelection(String name) {
    // The lookup uses the sorted array, whose indices match the combo items; a null or unknown
    // name gives a negative index and leaves the selection unchanged.
    int n = Misc.indexOf(fEncodingArray, name, Misc.STRING_COMPARATOR);
    if (n>=0)
      fSpecified.select(n);
  }  
  
  /**
  * Selects the default encoding.
  */
  
  public void selectDefault() {
    setSelection(fDefault);
  }
  
	/**
	* A multiplexing listener, combining <code>SelectionListener</code> 
  * and <code>ModifyListener</code> into a single class.
	*/
	
	private class MultiplexListener implements SelectionListener, ModifyListener {
		/**
		 * Default selection (for example Enter on the combo) resets to the default encoding rather
		 * than reporting a change.
		 */
		public void widgetDefaultSelected(SelectionEvent e) {
      selectDefault();
		}
		/**
		 * Both selection and text modification report to the same listener, so one user choice may
		 * call encodingChanged more than once.
		 */
		public void widgetSelected(SelectionEvent e) {
      fListener.encodingChanged();
    }
    public void modifyText(ModifyEvent e) {
      fListener.encodingChanged();
    }
	}
}
