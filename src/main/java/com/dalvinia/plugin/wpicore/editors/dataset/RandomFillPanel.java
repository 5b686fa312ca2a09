/*
 * Lets the user set up random data generation: a width or, with the range checkbox on, a minimum
 * and a maximum width, alpha or numeric data, and an optional prefix and suffix. Each key release
 * in either width field and each toggle of the range checkbox reruns validateFields and reports
 * the result through the superclass's notify methods, while validate runs the same check on
 * demand. getGenerator reads the fields into a new RandomDataGenerator. Without a range it passes
 * the width as both minimum and maximum, and the constructor treats an equal width and max width
 * as no range, showing the checkbox off and the max field empty.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.aldelix.util.TextFactory;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.generators.DataGenerator;
import com.dalvinia.util.generators.RandomDataGenerator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RandomFillPanel extends FillMethodPanel implements KeyListener, SelectionListener {

    /**
     * Upper bound for both width fields in validateFields and the number inserted into the
     * too-wide messages; it is a mutable static, so changing it affects every panel.
     */
    public static int MAX_WIDTH = 16;

    /**
     * Creates a new <code>RandomFillPanel</code>
     * 
     * @param parent the parent
     * @param generator the data generator
     */
    public RandomFillPanel(final Composite parent, final DataGenerator generator) {
        super(parent, generator);

        RandomDataGenerator g = null;

        // Two columns: labels or the range checkbox on the left, inputs on the right.
        this.setLayout(new GridLayout(2, false));

        // Initialize components
        {
            if (generator instanceof RandomDataGenerator)
                g = (RandomDataGenerator) generator;
        }

        // 
        // Min width
        // 
        {
            final Label width_label = new Label(this, SWT.NONE);
            width_label.setText(TextFactory.getText("RandomFillPanel.label.width"));
            width_label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
            _width = new ValidatedText(this, SWT.BORDER);
            // The verifier filters the characters typed; the checks against 1 and MAX_WIDTH happen
            // later, in validateFields on key release.
            _width.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
            _width.addKeyListener(this);
            _width.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
            _width.forceFocus();
            _width.setToolTipText(TextFactory.getText("RandomFillPanel.tooltip.width"));
            if (g == null)
                _width.setText("");
            else
                _width.setText(Integer.toString(g._width));
        }

        // 
        // Width to
        // 
        {
            _to_button = new Button(this, SWT.CHECK);
            _to_button.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
            _to_button.setText(TextFactory.getText("RandomFillPanel.label.max_width"));
            _to_button.addSelectionListener(this);
            _to_button.setToolTipText(TextFactory.getText("RandomFillPanel.tooltip.to"));
            // A generator whose width equals its max width has no range, so the checkbox starts
            // off: width 8 with max 8 leaves it unchecked, width 4 with max 10 checks it.
            if (g == null) {
                _to_button.setSelection(false);
            } else if (g._width == g._max_width) {
                _to_button.setSelection(false);
            } else {
                _to_button.setSelection(true);
            }

            // 
            // Max Width
            // 
            {
                _max_width = new ValidatedText(this, SWT.BORDER);
                _max_width.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
                _max_width.addKeyListener(this);
                _max_width.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
                _max_width.forceFocus();
                // Enabled only while the range checkbox is on; widgetSelected keeps this in step
                // afterwards.
                _max_width.setEnabled(_to_button.getSelection());
                _max_width.setToolTipText(TextFactory.getText("RandomFillPanel.tooltip.max_width"));
                if (g == null) {
                    _max_width.setText("");
                } else if (g._width == g._max_width) {
                    _max_width.setText("");
                } else {
                    _max_width.setText(Integer.toString(g._max_width));
                }
            }
        }

        // 
        // Alpha or numeric
        // 
        {
            final Label data_label = new Label(this, SWT.NONE);
            data_label.setText(TextFactory.getText("RandomFillPanel.label.data"));
            // Spans two rows so the Alpha and Numeric radios stack one above the other in the
            // right column.
            data_label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 2));
            data_label.setToolTipText(TextFactory.getText("RandomFillPanel.tooltip.data"));

            _alpha = new Button(this, SWT.RADIO);
            _alpha.setText(TextFactory.getText("RandomFillPanel.label.alpha"));
            _alpha.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
            _alpha.setToolTipText(TextFactory.getText("RandomFillPanel.tooltip.alpha"));
            if (g == null) {
                _alpha.setSelection(true);
            } else {
                _alpha.setSelection(g._alpha);
            }
        }
        {
            final Button numeric = new Button(this, SWT.RADIO);
            numeric.setText(TextFactory.getText("RandomFillPanel.label.numeric"));
            numeric.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
            // With no generator, Numeric starts off and Alpha on; as radios in one composite they
            // are exclusive, so getGenerator reads only _alpha.
            numeric.setSelection(g != null && !g._alpha);
            numeric.setToolTipText(TextFactory.getText("RandomFillPanel.tooltip.numeric"));
        }

        // 
        // Prefix
        // 
        {
            final Label prefix_label = new Label(this, SWT.NONE);
            prefix_label.setText(TextFactory.getText("Prefix"));
            prefix_label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
            _prefix = new Text(this, SWT.BORDER);
            _prefix.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
            _prefix.setToolTipText(TextFactory.getText("RandomFillPanel.tooltip.prefix"));
            // A null prefix leaves the field empty, and getGenerator turns an empty field back
            // into null, so the value survives a round trip; the suffix works the same way.
            if (g != null && g._prefix != null)
                _prefix.setText(g._prefix);
        }

        // 
        // Suffix
        // 
        {
            final Label suffix_label = new Label(this, SWT.NONE);
            suffix_label.setText(TextFactory.getText("Suffix"));
            suffix_label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
            _suffix = new Text(this, SWT.BORDER);
            _suffix.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
            _suffix.setToolTipText(TextFactory.getText("RandomFillPanel.tooltip.suffix"));
            if (g != null && g._suffix != null)
                _suffix.setText(g._suffix);
        }
    }

    @Override
    public DataGenerator getGenerator() {
        String prefix = _prefix.getText();
        if (prefix.length() < 1)
            prefix = null;

        String suffix = _suffix.getText();
        if (suffix.length() < 1)
            suffix = null;

        // The width text is parsed directly, so this is meaningful only after validate returns
        // null; a blank field makes the Integer constructor throw NumberFormatException.
        if (_to_button.getSelection())
            return new RandomDataGenerator(_alpha.getSelection(), new Integer(_width.getText()),
                    new Integer(_max_width.getText()), prefix, suffix);
        // Without a range the width is passed twice, e.g. width 6 gives a generator with minimum 6
        // and maximum 6.
        return new RandomDataGenerator(_alpha.getSelection(), new Integer(_width.getText()),
                new Integer(_width.getText()), prefix, suffix);
    }

    @Override
    public String validate() {
        return validateFields();
    }

    public void keyPressed(final KeyEvent e) {
    }

    public void keyReleased(final KeyEvent e) {
        // Revalidates after each key so the panel's validation state follows the text while it is
        // typed.
        validateAndNotify();
    }

    /**
     * Null from validateFields means success; any other string is passed on as the failure
     * message.
     */
    private void validateAndNotify() {
        final String message = validateFields();
        if (message == null) {
            notifyValidationSucceeded();
        } else {
            notifyValidationFailed(message);
        }
    }

    // Return an error message or null if all is well
    private String validateFields() {
        // Checks run in a fixed order and the first failure wins: blank, unparsable, below 1,
        // above MAX_WIDTH. A number too large for int fails to parse and so gets the too-wide
        // message.
        final String width_string = _width.getText().trim();
        if (width_string.length() <= 0)
            return TextFactory.getText("RandomFillPanel.message.enter_width");

        final int width;
        try {
            width = new Integer(width_string);
        } catch (final NumberFormatException ex) {
            return TextFactory.getText("RandomFillPanel.message.width_max", new Object[] {new Integer(MAX_WIDTH)});
        }
        if (width < 1)
            return TextFactory.getText("RandomFillPanel.message.width_min");
        if (width > MAX_WIDTH || width < 1)
            return TextFactory.getText("RandomFillPanel.message.width_max", new Object[] {new Integer(MAX_WIDTH)});

        // If we're filling in a range, make sure that the max width is okay
        if (!_to_button.getSelection())
            return null;

        // Reached only when the range checkbox is on; the max width goes through the same steps
        // plus one more, since it must exceed the width. With MAX_WIDTH 16, width 5 and max 5
        // gives max_greater, width 5 and max 20 gives max_width_max, and width 5 and max 9 passes.
        final String max_width_string = _max_width.getText().trim();
        if (max_width_string.length() <= 0)
            return TextFactory.getText("RandomFillPanel.message.enter_max_width");

        final int amount;
        try {
            amount = new Integer(max_width_string);
        } catch (final NumberFormatException ex) {
            return TextFactory.getText("RandomFillPanel.message.max_width_max", new Object[] {new Integer(MAX_WIDTH)});
        }
        if (amount < 1)
            return TextFactory.getText("RandomFillPanel.message.max_width_min");
        if (amount > MAX_WIDTH || amount < 1)
            return TextFactory.getText("RandomFillPanel.message.max_width_max", new Object[] {new Integer(MAX_WIDTH)});
        if (amount <= width)
            return TextFactory.getText("RandomFillPanel.message.max_greater");

        return null;
    }

    // Components
    private Button _alpha;
    private ValidatedText _width;
    private ValidatedText _max_width;
    private Text _prefix;
    private Text _suffix;

    /**
     * Its selection decides whether getGenerator and validateFields use the max width field.
     */
    public Button _to_button;

    public void widgetDefaultSelected(final SelectionEvent e) {
    }

    //
    // _to_button listener which updates enabled state of max width
    @Override
    public void widgetSelected(final SelectionEvent e) {
        // Toggling the range changes which rules apply, so the field's enabled state and the
        // validation result are both refreshed straight away.
        _max_width.setEnabled(_to_button.getSelection());
        validateAndNotify();
    }

}
