package com.dalvinia.swt.async;

import com.novocode.naf.swt.custom.LiveSashForm;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Control;

/**
 * SashFormUpdate is a utility class used for updating SashForms. Both Eclipse's SWT
 * SashForm and NAF's LiveSashForm are supported as are both SashForm adjustments. You
 * can not currently adjust both the sash weights and the maximized control with one
 * update.
 * 
 *@see org.eclipse.swt.custom.SashForm
 *@see com.novocode.naf.swt.custom.LiveSashForm
 */
public class SashFormUpdate implements AsyncUpdateTarget {

    public SashFormUpdate(SashForm form, int[] weights) {
        _form    = form;
        _weights = weights;
    }
    
    public SashFormUpdate(SashForm form, Control control) {
        _form    = form;
        _control = control;
    }
    
    public SashFormUpdate(LiveSashForm form, Control control) {
        _custom_form = form;
        _control     = control;
    }
    
    @Override
    public void execute() {
        if (_form != null) {
            if (_form.isDisposed()) return;
            // Weights take priority: when both fields are set, only setWeights runs. SWT requires
            // one weight per child control.
            if (_weights != null) _form.setWeights(_weights);
            else if (_control != null) _form.setMaximizedControl(_control);
        } else if (_custom_form != null) {
            // Reached only when no SashForm was given. Here the maximized control is always set,
            // even when it is null.
            if (_custom_form.isDisposed()) return;
            _custom_form.setMaximizedControl(_control);
        }
    }
    
    private SashForm     _form;
    private LiveSashForm _custom_form;
    private int[]        _weights;
    private Control      _control;

}
