/*
 * Edits four colors (text, border, background, gradient) for each kind of graph item, stored under
 * keys made of a per-item prefix plus "FG", "Border", "BG" or "Gradient". createContents builds
 * three arrays: fItems, the working values sorted to match the list rows; fInitialItems, a copy
 * used to undo saved values on cancel; and fDefaultItems, the store defaults in name order.
 * Selecting a row, ticking "Use defaults" or picking a color changes fItems and then calls
 * populate, which fills the selectors and sets which controls are enabled. performOk writes every
 * item back and remembers the chosen row.
 */
package com.ralnonor.xmleditor.preferences;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.actions.ActionUtils;
import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.wizards.WizardUtils;

import java.util.Arrays;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

/**
 * A page to configure the colors of graph items.
 */
public class GraphicColorsPreferencePage extends ValidatingPreferencePage {

    public GraphicColorsPreferencePage() {
    }

    public GraphicColorsPreferencePage(String title) {
        super(title);
    }

    public GraphicColorsPreferencePage(String title, ImageDescriptor image) {
        super(title, image);
    }

    protected void validate() {
    }

    protected Control createContents(Composite parent) {
        ActionUtils.isActionable();

        Composite composite = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        IPreferenceStore store = getPreferenceStore();

        // Each ItemData keeps its position in GRAPH_ITEM_NAMES in index, which survives the sort
        // below and is how defaults and key prefixes are found later.
        fItems = new ItemData[XMLConstants.GRAPH_ITEM_NAMES.length];
        for (int fi = 0; fi < fItems.length; fi++) {
            fItems[fi] = makeItemData(store, XMLConstants.GRAPH_ITEM_NAMES[fi], fi);
        }
        // Sorting by localized name makes fItems line up with the list rows added below, so a list
        // selection index can index fItems directly. Example: if the item built at position 3
        // sorts first, fItems[0].index is 3 and its defaults are fDefaultItems[3].
        Arrays.sort(fItems);

        fInitialItems = new ItemData[XMLConstants.GRAPH_ITEM_NAMES.length];
        for (int fi = 0; fi < fItems.length; fi++) {
            fInitialItems[fi] = fItems[fi].copy();
        }

        // Kept in GRAPH_ITEM_NAMES order, unlike fItems, so entries must be looked up by
        // ItemData.index, never by list row.
        fDefaultItems = new ItemData[XMLConstants.GRAPH_ITEM_NAMES.length];
        for (int fi = 0; fi < fItems.length; fi++) {
            fDefaultItems[fi] = makeDefaultItemData(store, XMLConstants.GRAPH_ITEM_NAMES[fi], fi);
        }

        Label l = new Label(composite, SWT.NULL);
        l.setText(Local.getString("Item type:"));
        GridData ld = new GridData(GridData.FILL_HORIZONTAL);
        ld.horizontalSpan = 2;
        l.setLayoutData(ld);

        fItemList = new List(composite, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
        GridData listd = new GridData();
        listd.horizontalSpan = 2;
        listd.heightHint = 50;
        fItemList.setLayoutData(listd);
        for (int li = 0; li < fItems.length; li++) {
            ItemData id = fItems[li];
            fItemList.add(id.localName);
        }

        // The last chosen row is stored by its unlocalized name; with no stored name the "element"
        // item is chosen.
        String previousSelectionName = WizardUtils.getDialogSetting("com.ralnonor.graphitem");
        if (previousSelectionName == null || previousSelectionName.length() == 0) {
            previousSelectionName = "element";
        }
        // -1 matches no real row, so the first populate call compares the selected item with its
        // defaults.
        fSelection = -1; // ensure we will invalidate
        // findItem gives -1 when no item has the stored name.
        int selection = findItem(previousSelectionName, fItems);
        fItemList.setSelection(selection);
        fItemList.setTopIndex(selection);

        insertSpacer(composite,2);

        fDefault = new Button(composite, SWT.CHECK);
        fDefault.setText(Local.getString("Use defaults"));
        ld = new GridData();
        ld.horizontalSpan = 2;
        fDefault.setLayoutData(ld);

        fTextColorLabel = new Label(composite, SWT.NULL);
        fTextColorLabel.setLayoutData(new GridData());
        fTextColorLabel.setText(Local.getString("Text color:"));
        fTextColor = new ColorSelector(composite);
        fTextColor.getButton().setLayoutData(new GridData());

        fBorderColorLabel = new Label(composite, SWT.NULL);
        fBorderColorLabel.setLayoutData(new GridData());
        fBorderColorLabel.setText(Local.getString("Border color:"));
        fBorderColor = new ColorSelector(composite);
        fBorderColor.getButton().setLayoutData(new GridData());

        fBackgroundColorLabel = new Label(composite, SWT.NULL);
        fBackgroundColorLabel.setLayoutData(new GridData());
        fBackgroundColorLabel.setText(Local.getString("Background color:"));
        fBackgroundColor = new ColorSelector(composite);
        fBackgroundColor.getButton().setLayoutData(new GridData());

        fGradientColorLabel = new Label(composite, SWT.NULL);
        fGradientColorLabel.setLayoutData(new GridData());
        fGradientColorLabel.setText(Local.getString("Gradient color:"));
        fGradientColor = new ColorSelector(composite);
        fGradientColor.getButton().setLayoutData(new GridData());

        // First fill of the selectors for the restored row; because fSelection is still -1, the
        // Use defaults box gets its real state.
        populate(false);

        fItemList.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                populate(false);
            }
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        fDefault.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                // Ticking replaces the selected row's working colors with a fresh copy of its
                // defaults, and populate(true) then finds them equal and disables the color
                // controls. Unticking keeps the current colors; since the row is unchanged,
                // populate(false) leaves the box clear and the controls enabled.
                if (fDefault.getSelection()) {
                    int curSelection = fItemList.getSelectionIndex();
                    // With no row selected there is nothing to reset.
                    if (curSelection < 0) {
                        return;
                    }
                    fItems[curSelection] = fDefaultItems[fItems[curSelection].index].copy();
                }
                populate(fDefault.getSelection());
            }
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        fTextColor.getButton().addSelectionListener(fColorListener);
        fBorderColor.getButton().addSelectionListener(fColorListener);
        fBackgroundColor.getButton().addSelectionListener(fColorListener);
        fGradientColor.getButton().addSelectionListener(fColorListener);

        return parent;
    }

    /**
     * Shows the selected row's colors and enables controls to match. isDefault is only worked out
     * when force is true or the row differs from fSelection; otherwise it stays false, so after a
     * color change on the same row the Use defaults box is cleared and the color controls are
     * enabled (text color only if the item has text).
     */
    private void populate(boolean force) {
        // fPopulating makes a nested call return at once; the finally block clears it even if an
        // update throws.
        if (fPopulating) {
            return;
        }
        fPopulating = true;
        try {
            int lastSelection = fItemList.getSelectionIndex();
            // With no selected row every control, the Use defaults box included, is disabled.
            if (lastSelection < 0) {
                fDefault.setEnabled(false);
                fTextColorLabel.setEnabled(false);
                fTextColor.getButton().setEnabled(false);

                fBorderColorLabel.setEnabled(false);
                fBorderColor.getButton().setEnabled(false);

                fBackgroundColorLabel.setEnabled(false);
                fBackgroundColor.getButton().setEnabled(false);

                fGradientColorLabel.setEnabled(false);
                fGradientColor.getButton().setEnabled(false);
            } else {
                ItemData id = fItems[lastSelection];
                fTextColor.setColorValue(id.textColor);
                fBorderColor.setColorValue(id.borderColor);
                fBackgroundColor.setColorValue(id.backgroundColor);
                fGradientColor.setColorValue(id.gradientColor);

                int index = id.index;
                boolean isDefault = false;
                if (force || (fSelection != lastSelection)) {
                    ItemData dd = fDefaultItems[index];
                    isDefault = id.equals(dd);
                    fSelection = lastSelection;
                }

                // Items without text keep the text color controls disabled even when defaults are
                // not in use.
                boolean textAvailable = XMLConstants.GRAPH_ITEM_HAS_TEXT[index];

                if (isDefault != fDefault.getSelection()) {
                    fDefault.setSelection(isDefault);
                }
                fDefault.setEnabled(true);

                fTextColorLabel.setEnabled(!isDefault && textAvailable);
                fTextColor.getButton().setEnabled(!isDefault && textAvailable);

                fBorderColorLabel.setEnabled(!isDefault);
                fBorderColor.getButton().setEnabled(!isDefault);

                fBackgroundColorLabel.setEnabled(!isDefault);
                fBackgroundColor.getButton().setEnabled(!isDefault);

                fGradientColorLabel.setEnabled(!isDefault);
                fGradientColor.getButton().setEnabled(!isDefault);
            }
        } finally {
            fPopulating = false;
        }
    }

    /**
     * Matches on the unlocalized name and returns the first matching position, or -1 if none.
     */
    private int findItem(String name, ItemData[] items) {
        for (int fi = 0; fi < items.length; fi++) {
            if (name.equals(items[fi].name)) {
                return fi;
            }
        }
        return -1;
    }

    /**
     * One graph item's working colors together with its position in GRAPH_ITEM_NAMES and both
     * forms of its name.
     */
    private static class ItemData implements Comparable {
        int index;
        String name;
        String localName;
        RGB textColor;
        RGB borderColor;
        RGB backgroundColor;
        RGB gradientColor;

        ItemData() {
        }

        /**
         * Equality looks only at the four colors, not at names or index, so it answers whether an
         * item currently matches its default colors.
         */
        public boolean equals(Object o) {
            if (!(o instanceof ItemData)) {
                return false;
            }
            ItemData otherItem = (ItemData) o;
            if (textColor.equals(otherItem.textColor) &&
                borderColor.equals(otherItem.borderColor) &&
                backgroundColor.equals(otherItem.backgroundColor) &&
                gradientColor.equals(otherItem.gradientColor)) {
                return true;
            }
            return false;
        }

        /**
         * Orders by localized name for the sort in createContents; this item orders before
         * anything that is not an ItemData.
         */
        public int compareTo(Object o) {
            if (!(o instanceof ItemData)) {
                return -1;
            }
            ItemData otherItem = (ItemData) o;
            return localName.compareTo(otherItem.localName);
        }

        /**
         * Copies field by field; the RGB objects are shared with the source item rather than
         * duplicated.
         */
        public ItemData copy() {
            ItemData d = new ItemData();
            d.index = index;
            d.name = name;
            d.localName = localName;
            d.textColor = textColor;
            d.borderColor = borderColor;
            d.backgroundColor = backgroundColor;
            d.gradientColor = gradientColor;
            return d;
        }
    }

    /**
     * One instance serves all four color buttons and tells them apart by comparing the event
     * source with each selector's button.
     */
    private class ColorSelectionListener implements SelectionListener {
        ColorSelectionListener() {
        }
        public void widgetSelected(SelectionEvent e) {
            int lastSelection = fItemList.getSelectionIndex();
            if (lastSelection < 0) {
                return;
            }
            // The new color goes into the working item only; the store is written in performOk.
            ItemData id = fItems[lastSelection];
            Button eventSource = (Button) e.getSource();
            if (fTextColor.getButton() == eventSource) {
                id.textColor = fTextColor.getColorValue();
            } else if (fBorderColor.getButton() == eventSource) {
                id.borderColor = fBorderColor.getColorValue();
            } else if (fBackgroundColor.getButton() == eventSource) {
                id.backgroundColor = fBackgroundColor.getColorValue();
            } else if (fGradientColor.getButton() == eventSource) {
                id.gradientColor = fGradientColor.getColorValue();
            }
            populate(false);
        }
        public void widgetDefaultSelected(SelectionEvent e) {
        }
    }

    private ItemData[] fDefaultItems;

    private Label fGradientColorLabel;
    private ColorSelector fGradientColor;
    private Label fBackgroundColorLabel;
    private ColorSelector fBackgroundColor;
    private Label fBorderColorLabel;
    private ColorSelector fBorderColor;
    private Label fTextColorLabel;
    private ColorSelector fTextColor;

    /**
     * Row whose default state populate last worked out; -1 until the first populate.
     */
    private int fSelection;
    private ItemData[] fItems;
    private List fItemList;
    private Button fDefault;
    private ColorSelectionListener fColorListener = new ColorSelectionListener();
    private ItemData[] fInitialItems;
    /**
     * Set by performOk so performCancel knows the store holds values from this page that may need
     * undoing.
     */
    private boolean fApplied;
    private boolean fPopulating;

    /**
     * Reads the store's default values for the item's four keys; makeItemData below does the same
     * with current values. Both rely on GRAPH_ITEM_PREFIXES lining up with GRAPH_ITEM_NAMES by
     * position.
     */
    private ItemData makeDefaultItemData(IPreferenceStore store, String name, int index) {
        ItemData d = new ItemData();
        d.index = index;
        d.name = name;
        d.localName = Local.getString(name);
        String prefix = XMLConstants.GRAPH_ITEM_PREFIXES[index];
        d.textColor = PreferenceConverter.getDefaultColor(store, prefix + "FG");
        d.borderColor = PreferenceConverter.getDefaultColor(store, prefix + "Border");
        d.backgroundColor = PreferenceConverter.getDefaultColor(store, prefix + "BG");
        d.gradientColor = PreferenceConverter.getDefaultColor(store, prefix + "Gradient");
        return d;
    }

    private ItemData makeItemData(IPreferenceStore store, String name, int index) {
        ItemData d = new ItemData();
        d.index = index;
        d.name = name;
        d.localName = Local.getString(name);
        String prefix = XMLConstants.GRAPH_ITEM_PREFIXES[index];
        d.textColor = PreferenceConverter.getColor(store, prefix + "FG");
        d.borderColor = PreferenceConverter.getColor(store, prefix + "Border");
        d.backgroundColor = PreferenceConverter.getColor(store, prefix + "BG");
        d.gradientColor = PreferenceConverter.getColor(store, prefix + "Gradient");

        return d;
    }

    /**
     * Once performOk has written values, cancel writes back the colors captured when the page was
     * built; otherwise the store is left alone. The current row is remembered either way.
     */
    public boolean performCancel() {
        if (fApplied) {

            IPreferenceStore store = getPreferenceStore();

            for  (int i = 0; i < fInitialItems.length; i++) {
                ItemData d = fInitialItems[i];
                String prefix = XMLConstants.GRAPH_ITEM_PREFIXES[d.index];
                PreferenceConverter.setValue(store, prefix + "FG", d.textColor);
                PreferenceConverter.setValue(store, prefix + "Border", d.borderColor);
                PreferenceConverter.setValue(store, prefix + "BG", d.backgroundColor);
                PreferenceConverter.setValue(store, prefix + "Gradient", d.gradientColor);
            }
        }
        rememberSelection();
        return true;
    }

    protected void performDefaults() {
        getPreferenceStore();
        // Each working item is swapped for a copy of its defaults, found by index because fItems
        // is sorted; populate(true) then ticks Use defaults for the selected row. The store
        // changes only on OK.
        for (int fi = 0; fi < fItems.length; fi++) {
            ItemData dfltd = fItems[fi];
            fItems[fi] = fDefaultItems[dfltd.index].copy();
        }
        populate(true);
    }

    public boolean performOk() {
        IPreferenceStore store = getPreferenceStore();

        // Writes every item, not only edited ones, under its four prefixed keys.
        for  (int i = 0; i < fItems.length; i++) {
            ItemData d = fItems[i];
            String prefix = XMLConstants.GRAPH_ITEM_PREFIXES[d.index];
            PreferenceConverter.setValue(store, prefix + "FG", d.textColor);
            PreferenceConverter.setValue(store, prefix + "Border", d.borderColor);
            PreferenceConverter.setValue(store, prefix + "BG", d.backgroundColor);
            PreferenceConverter.setValue(store, prefix + "Gradient", d.gradientColor);
        }
        rememberSelection();
        fApplied = true;
        return true;
    }

    private void rememberSelection() {
        int rememberSelection = fItemList.getSelectionIndex();
        if (rememberSelection >= 0) {
            // Saves the unlocalized name rather than the row number, because rows are ordered by
            // localized name.
            WizardUtils.putDialogSetting("com.ralnonor.graphitem", XMLConstants.GRAPH_ITEM_NAMES[fItems[rememberSelection].index]);
        }
    }
}
