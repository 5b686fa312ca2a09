/*
 * Abstract base for a preference panel that registers itself as the listener on its table,
 * buttons, texts and labels, and forwards each callback to the matching abstract method on
 * mySubclass. Buttons are built from string descriptions into the button column of the
 * WPPreferencePage set with setPage, so setPage must come before addButtons. Widgets passed to
 * addButtons, addListener and addModifyListener are also kept in public lists.
 */
package com.dalvinia.swt;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

public abstract class PreferenceWidget extends Composite implements ModifyListener, Listener, SelectionListener,
        MouseListener {
    public Composite mainComposite;

    /**
     * Every forwarded callback dereferences this, so it must be set before any event, initialize,
     * apply or setDefaults call arrives.
     */
    public PreferenceWidget mySubclass;

    public ArrayList listenList;

    public ArrayList selectionList;

    public ArrayList modifyList;

    public ArrayList<Button> myButtons;

    public TableViewer _tableViewer;

    public WPPreferencePage _page;

    public Table _table;

    public boolean _showWarnings = true;

    public PreferenceWidget(Composite parent) {
        super(parent, SWT.NONE);
        mainComposite = parent;
        listenList = new ArrayList();
        selectionList = new ArrayList();
        modifyList = new ArrayList();
        myButtons = new ArrayList<Button>();
    }

    /**
     * Listens for selections in the table and creates its viewer
     */
    public void createList() {
        // _table must already be assigned; the viewer wraps it, and this panel receives its
        // selection events through widgetSelected.
        _table.addSelectionListener(this);
        _tableViewer = new TableViewer(_table);
    }

    /**
     * Adds the buttons to the page's button column. Each entry is a String array holding the text key of the
     * button, whether the button is enabled ("true"/"false") and optionally a tool tip
     * 
     * @param array the button descriptions
     */
    public void addButtons(final ArrayList array) {
        final Iterator it = array.iterator();
        Button b;
        Composite right = _page.getButtonColumn();
        while (it.hasNext()) {
            // Each element must be a String[]. Index 0 is a text key. Index 1 is parsed with
            // Boolean.parseBoolean, so anything but "true" in any case disables the button. Index
            // 2, when present, is used as the tool tip as given, not as a key.
            String[] strings = (String[]) it.next();
            b = new Button(right, SWT.NONE);
            b.setText(TextFactory.getText(strings[0]));
            b.addSelectionListener(this);
            b.setEnabled(Boolean.parseBoolean(strings[1]));

            // A two-element description has no tool tip; the out-of-bounds exception is what marks
            // that case.
            try {
                if (strings[2] != null) {
                    b.setToolTipText(strings[2]);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
            }

            myButtons.add(b);
            selectionList.add(b);
        }
        // Raises the column's minimum height to fit all its buttons, so a GridLayout does not
        // squeeze them.
        Object o = right.getLayoutData();
        if (o instanceof GridData) {
            Point size = right.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
            ((GridData) o).minimumHeight = size.y;
        }

    }

    public void setPage(WPPreferencePage page) {
        _page = page;
    }

    /**
     * Sets the help context, if any, and calls initialize
     */
    public void initialize(String strHelpId) {
        // The help context goes on the parent composite rather than on this widget.
        if (strHelpId != null) {
            // add help context
            PlatformUI.getWorkbench().getHelpSystem().setHelp(mainComposite, strHelpId);
        }
        mySubclass.initialize();

    }

    public abstract void initialize();

    public abstract void addButtons();

    public abstract void layoutDetailsArea();

    public void addListener(int type, Widget c) {
        c.addListener(type, this);
        listenList.add(c);
    }

    /**
     * Unlike addButtons, registers the button without adding it to selectionList.
     */
    public void addSelectionListener(Button b) {
        b.addSelectionListener(this);

    }

    public void addModifyListener(ValidatedText t) {
        t.addModifyListener(this);
        modifyList.add(t);

    }

    /**
     * getLabelProvider default is null, can override
     * 
     * @return the label provider, or null
     */
    public LabelProvider getLabelProvider() {
        return null;
    }

    public void addMouseListener(Label label) {
        label.addMouseListener(this);

    }

    /**
     * Every button and the table share this one handler, so itemSelected receives events from all
     * of them and can tell them apart by e.widget.
     */
    public void widgetSelected(SelectionEvent e) {
        mySubclass.itemSelected(e);
    }

    public abstract void itemSelected(SelectionEvent e);

    public void widgetDefaultSelected(SelectionEvent e) {

    }

    /**
     * Only double clicks reach mouseClicked; single presses and releases are ignored.
     */
    public void mouseDoubleClick(MouseEvent e) {
        mySubclass.mouseClicked(e);

    }

    public abstract void mouseClicked(MouseEvent e);

    public void handleEvent(Event e) {
        mySubclass.widgetEvent(e);

    }

    public abstract void widgetEvent(Event e);

    public void modifyText(ModifyEvent e) {
        mySubclass.textModified(e);

    }

    public abstract void textModified(ModifyEvent e);

    public void mouseDown(MouseEvent e) {

    }

    public void mouseUp(MouseEvent e) {

    }

    public abstract void okPressed();

    /**
     * Pressed when the apply button is selected
     */
    public void apply() {
        mySubclass.applyPressed();
    }

    public abstract void applyPressed();

    /**
     * Sets the default values for the preference page
     */
    public void setDefaults() {
        mySubclass.setDefaultData();
    }

    public abstract void setDefaultData();

    /*
     * Allows adjustment of warnings to user.
     */
    public void setShowWarnings(boolean test) {
        _showWarnings = test;
    }

}
