package com.dalvinia.plugin.wpicore.widgets;

import com.aldelix.trainer.model.replay.ThinkTimeGenerator;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class TTGChooser extends Composite implements SelectionListener {

    private int _selection;
    private CCombo _chooser;
    
    public TTGChooser(Composite parent) {
        super(parent, SWT.NULL);
        setLayout(new FillLayout());
        
        _chooser = new CCombo(this, SWT.BORDER);
        _chooser.addSelectionListener(this);
        this.populateValues();
        _chooser.pack();
        _chooser.redraw();
        
        
    }
    
    private void populateValues() {
        for (ThinkTimeGenerator t : ThinkTimeGenerator.getGenerators()) {
            _chooser.add(t.toString());
        }
        _chooser.setEditable(false);
        _selection = ThinkTimeGenerator.getGenerators().indexOf(ThinkTimeGenerator.getDefaultGenerator());
        _chooser.select(_selection);
    }

    public void setTooltipText(String text) {
        _chooser.setToolTipText(text);
    }
    
    /**
     * Retrieves the selected think time generator.
     *
     * @return The generator at the last selected index
     */
    public ThinkTimeGenerator getSelection() {
        return ThinkTimeGenerator.getGenerators().get(_selection);
    }

    /**
     * Receives default selection events indicating a change in the editor
     * selection.
     *
     * @param e The event indicating a selection change in the editor.
     */
    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /**
     * Receives selection events indicating a change in the editor selection.
     *
     * @param e The event indicating a selection change in the editor.
     */
    public void widgetSelected(SelectionEvent e) {
        _selection = _chooser.getSelectionIndex();
    }
    
    public void selectIndex(int index) {
        _chooser.select(index);
        _selection = _chooser.getSelectionIndex();
    }
    public int getSelectedIndex() {
        return _chooser.getSelectionIndex();
    }
}
