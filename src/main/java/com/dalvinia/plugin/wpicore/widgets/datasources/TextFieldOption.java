/*
 * Serves as the base for options whose selection control is a single Text widget. Both creation
 * paths build the text with the current style and attach a modify listener, so every edit notifies
 * the selector's listeners. getText and setText go through the created control, so they need
 * createControls to have run.
 */
package com.dalvinia.plugin.wpicore.widgets.datasources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class TextFieldOption extends DataFieldOption
{
    protected Control createSelectionControl(final DataFieldSelector selector, Composite container)
    {
        Text result = new Text(container, getTextStyle());
        initializeTextControl(selector, result);
        return result;
    }


    protected Control createSelectionControl(DataFieldSelector selector, Composite container, FormToolkit toolkit)
    {
        Text result = toolkit.createText(container, "", getTextStyle());
        initializeTextControl(selector, result);
        return result;
    }

    public boolean appearsValid()
    {
        // Any non-empty text counts as valid, including text that is only spaces.
        return getText().length() > 0;
    }

    private static void initializeTextControl(final DataFieldSelector selector, Text result)
    {
        result.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e)
            {
                selector.notifyListeners();
            }

        });
    }


    /**
     * The style is read only when the control is created, so setTextStyle affects only controls
     * built afterwards.
     */
    public final int getTextStyle()
    {
        return _text_style;
    }

    public void setTextStyle(int textStyle)
    {
        _text_style = textStyle;
    }

    public String getText()
    {
        return getTextControl().getText();
    }

    public void setText(String text)
    {
        getTextControl().setText(text);
    }

    public Text getTextControl()
    {
        return (Text) _selection_control;
    }

    /**
     * Defaults to a single-line text with a border.
     */
    private int _text_style = SWT.SINGLE | SWT.BORDER;

}
