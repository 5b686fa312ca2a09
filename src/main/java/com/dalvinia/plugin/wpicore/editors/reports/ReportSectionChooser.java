/*
 * Compound control that shows the selected report section's title in a read-only text field, with
 * an arrow button beside it. The button opens a popup tree built from the report's navigable
 * sections, whose checkboxes mark which sections are shown. A choice resolves the item's section
 * id against the report and is passed, with the checked items' data, to registered
 * ReportSectionChooserListeners. As a navigation listener, the chooser also follows sections
 * reached inside the viewer. addSections must supply a report before the button is used, because
 * both the popup and the lookup read _report.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.builder.RootSection;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.PopupTreeSelector;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.util.MethodDispatcher;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A read-only text field with a button that brings up a popup
 * control which lets the user choose which section of a
 * report to display.
 */
public class ReportSectionChooser extends Composite implements SelectionListener, ReportNavigationListener
{
    //-- Constructor --

    public ReportSectionChooser(Composite parent)
    {
        super(parent, SWT.NONE);
        setLayout(new BorderLayout(0, 0));

        _current_section = new ValidatedText(this, SWT.BORDER | SWT.READ_ONLY);
        _current_section.setLayoutData(BorderLayout.CENTER);
        _current_section.setPreferredWidth(20);

        _choose_button = new Button(this, SWT.DOWN | SWT.ARROW);
        _choose_button.setLayoutData(BorderLayout.EAST);
        _choose_button.addSelectionListener(this);
    }

    public void dispose()
    {
        super.dispose();
        // References are dropped after the widget is disposed.
        _report = null;
        _selected_section = null;
    }

    public void addSections(CompoundReport report)
    {
        _report = report;
    }

    //-- ReportNavigationListener --

    public void navigationChanged(ReportSection section)
    {
        // Viewer navigation updates only the shown title and the selection; chooser listeners are
        // not notified.
        select(section);
    }

    //-- Select a section --

    public void select(ReportSection section)
    {
        // A null section clears the text and the selection.
        String section_title = "";
        if(section != null)
        {
            section_title = section.getTitle();
        }
        _current_section.setText(section_title);
        _selected_section = section;
    }

    public ReportSection getSelectedSection()
    {
        return _selected_section;
    }

    /**
     * An empty override of SWT's subclass check allows this Composite subclass to be created.
     */
    protected void checkSubclass()
    {
    }

    //-- ReportSectionChooserListener --

    /**
     * Adds a new ReportSectionChooserListener
     * @param listener the listener to add
     */
    public void addReportSectionChooserListener(ReportSectionChooserListener listener)
    {
        _listener_manger.addTarget( listener );
    }

    /**
     * Removes a previously added ReportSectionChooserListener
     * @param listener the listener to remove
     */
    public void removeReportSectionChooserListener(ReportSectionChooserListener listener)
    {
        _listener_manger.removeTarget( listener );
    }

    //-- Dynamic java.* proxies --
    private MethodDispatcher _listener_manger = new MethodDispatcher( ReportSectionChooserListener.class );
    /**
     * This proxy dispatches to the listeners that are added and removed through _listener_manger,
     * which must be initialized before it.
     */
    protected ReportSectionChooserListener _listener = (ReportSectionChooserListener )MethodDispatcher.getImplementation( _listener_manger );

    //-- SelectionListener --

    public void widgetDefaultSelected(SelectionEvent e)
    {
    }

    public void widgetSelected(SelectionEvent e)
    {
        if(e.getSource() == _choose_button)
        {
            PopupTreeSelector picker = createPopupSelector(_selected_section);
            // The popup is placed over this control's bounds, converted from parent coordinates to
            // display coordinates.
            picker.open(getShell().getDisplay().map(getParent(), null, getBounds()));

            // The choice is read once open returns. Null means no item was picked, so no listener
            // is notified and the selection stays as it was.
            Object section_id = picker.getSelectedData();
            if(section_id != null)
            {
                // Tree item data holds section ids set in createTreeItems, so the cast holds. The
                // id is resolved from the report's root section.
                _selected_section = _report.getRootSection().getSection((String)section_id);
                _listener.reportSectionChosen(_selected_section, picker.getCheckedItemData());
            }
        }
    }

    private PopupTreeSelector createPopupSelector(ReportSection selected_section)
    {
        PopupTreeSelector picker = new PopupTreeSelector(getShell());

        TreeItem root_item = new TreeItem(picker.getTree(), SWT.NONE);
        // Returns the tree item of the currently selected section, or null when that section is
        // not in the tree; in that case nothing is preselected.
        TreeItem selected_item = createTreeItems(root_item, _report.getRootSection(), null, selected_section);

        // Depth starts at 1 with a limit of 1. The root is expanded, and each child at depth 2 is
        // expanded and then stops, so two levels open.
        expandItems(root_item, 1, 1);

        picker.setRootItem(root_item);
        if(selected_item != null)
        {
            picker.select(selected_item);
        }
        return picker;
    }

    /**
     * Recursive. The matching item, found by identity with selected_section, is threaded through
     * every call and returned.
     */
    private TreeItem createTreeItems(TreeItem item, ReportSection model, TreeItem selected_tree_item, ReportSection selected_section)
    {
        item.setText(model.getTitle());
        item.setData(model.getId());

        //-- Root compound section is always checked --
        if(model instanceof RootSection)
        {
            item.setChecked(true);
        }
        else
        {
            // Checked state mirrors isShownInParent. The checked items' data is later sent to
            // listeners as the visibility list.
            item.setChecked(model.isShownInParent());
        }

        if(model == selected_section)
        {
            selected_tree_item = item;
        }

        if(model instanceof CompoundSection)
        {
            CompoundSection compound_model = (CompoundSection)model;
            // The raw section list is cast through List to get typed elements.
            for(ReportSection child_model : (List<ReportSection>)(List)compound_model.getSectionList())
            {
                // A non-navigable child and its whole subtree are left out of the tree.
                if(child_model.isNavigable())
                {
                    TreeItem child_item = new TreeItem(item, SWT.NONE);
                    selected_tree_item = createTreeItems(child_item, child_model, selected_tree_item, selected_section);
                }
            }
        }
        return selected_tree_item;
    }

    /**
     * @param item the item to expand
     * @param depth current depth 
     * @param keep_open depth down to which child items are expanded
     */
    private void expandItems(TreeItem item, int depth, int keep_open)
    {
        item.setExpanded(true);
        if(depth > keep_open)
        {
            return;
        }

        TreeItem[] items = item.getItems();
        for(TreeItem i : items)
        {
            expandItems(i, depth + 1, keep_open);
        }
    }

    private ValidatedText _current_section;
    private ReportSection _selected_section;
    private CompoundReport _report;

    private Button _choose_button;
}
