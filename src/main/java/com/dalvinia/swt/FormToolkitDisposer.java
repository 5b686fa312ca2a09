package com.dalvinia.swt;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * FormToolkitDisposer disposes a FormToolkit with a resource.
 */
public class FormToolkitDisposer implements DisposeListener {

    /**
     * @param toolkit the toolkit to dispose
     */
    public FormToolkitDisposer(FormToolkit toolkit) {
        super();

        // The toolkit is disposed once for each dispose event this listener receives.
        _toolkit = toolkit;
    }

    /*
     * @see org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
     */
    @Override
	public void widgetDisposed(DisposeEvent event) {
        _toolkit.dispose();
    }

    /**
     * Disposes the toolkit when the widget is disposed.
     * @param toolkit the toolkit to dispose
     * @param widget the widget whose disposal triggers it
     */
    public static void disposeWithWidget(FormToolkit toolkit, Widget widget) {

        widget.addDisposeListener(new FormToolkitDisposer(toolkit));
    }

    /**
     * Creates a toolkit using the widget's display and background.
     * @param widget
     * @return disposed when the widget provided is disposed.
     */
    public static FormToolkit prepareToolkitFor(Control widget) {

        // The toolkit lives exactly as long as the widget. Callers get it ready-made and are told
        // it is disposed with the widget.
        final FormToolkit result = new FormToolkit(widget.getDisplay());

        // The background is copied once. Later changes to the widget background do not reach the
        // toolkit.
        result.setBackground(widget.getBackground());

        disposeWithWidget(result, widget);

        return result;
    }

    /** The managed SWT toolkit, disposed on widget dispose signal */
    final private FormToolkit _toolkit;
}
