/*
 * Supplies an editor that edits nothing: its control is an empty composite with a vertical row
 * layout, getSource and isValid both return null, and setSource ignores its argument.
 * createUnconfiguredEntry wraps it in a DataSource editor entry labelled "Nothing" whose canEdit
 * accepts a selection only when it holds no non-null data source.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditor;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorSelectionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * This is a place holder class which represents a data source that is not configured.
 */
public class UnconfiguredDatasourceEditor extends DatasourceEditor
{
    public UnconfiguredDatasourceEditor(DatasourceEditorInitializationContext context, Composite top_level_parent)
    {
        super(context, top_level_parent);
        // The composite is built here, in the constructor, so getControl has a widget to return
        // even though this class never adds children to it.
        _control = new Composite(top_level_parent, SWT.NONE);
        _control.setLayout(new RowLayout(SWT.VERTICAL));
    }

    @Override
    public DataSource getSource()
    {
        return null;
    }

    @Override
    public Control getControl()
    {
        return _control;
    }

    @Override
    public void setSource(DatasourceEditorSelectionContext ds)
    {
    }

    @Override
    protected String isValid()
    {
        return null;
    }

    public static DataSourceEditorEntry createUnconfiguredEntry()
    {
        DataSourceEditorEntry dse = new DataSourceEditorEntry(DataSource.class, UnconfiguredDatasourceEditor.class, "Nothing")
            {
                @Override
                public boolean canEdit(DatasourceEditorSelectionContext dsc)
                {
                    // Starts true, so an empty collection or one holding only nulls is accepted;
                    // for example [null, null] gives true, while [null, ds] gives false as soon as
                    // ds is reached.
                    boolean can_edit = true;
                    
                    Collection<? extends DataSource> datasources = dsc.getSources();
                    
                    if(!datasources.isEmpty())
                    {
                        for(DataSource ds : datasources)
                        {
                            if(ds != null)
                            {
                                can_edit = false;
                                break;
                            }
                        }
                    }
                    
                    return can_edit;
                }
            };
            
        return dse;
    }
    
    private final Composite _control;
}
