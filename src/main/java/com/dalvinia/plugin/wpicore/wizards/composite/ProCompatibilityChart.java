package com.dalvinia.plugin.wpicore.wizards.composite;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A chart that shows the version of the applications supported by various features in the 
 * application.
 */
public class ProCompatibilityChart
{
    /**
     * Default constructor.
     */
    public ProCompatibilityChart()
    {
    }
    
    /**
     * Constructor initializes chart with the given flags.
     * @param parent the parent composite
     * @param flags the style flags of the chart composite
     * @see #createControl(Composite, int)
     */
    public ProCompatibilityChart(Composite parent, int flags)
    {
        // Builds the control at once. With the default constructor, nothing exists until
        // createControl is called.
        createControl(parent, flags);
    }
    
    /**
     * Creates the control referenced by {@link #getControl()} and returns it.
     * @param parent the parent composite
     * @param flags the style flags of the chart composite
     * @return a composite that shows the demo-ability of a feature
     */
    public Control createControl(Composite parent, int flags)
    {
        _control = new Composite(parent, SWT.BORDER|flags);
        _control.setBackground(ColorCache.WHITE);
        
        // Two equal-width columns: each row holds an edition label followed by its check image.
        final GridLayout layout = new GridLayout(2, true);
        _control.setLayout(layout);
        
        Label header_label = new Label(_control, SWT.CENTER);
        // The header spans both columns.
        header_label.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
        header_label.setBackground(ColorCache.WHITE);
        header_label.setText(
            TextFactory.getText("ProCompatibilityChart.feature_compatibility_chart"));
        
        final Label demo_label = new Label(_control, SWT.RIGHT);
        demo_label.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
        demo_label.setBackground(ColorCache.WHITE);
        demo_label.setText(
            TextFactory.getText("ProCompatibilityChart.load_tester_demo"));
        // The label for the edition currently running is shown in bold. The same test is repeated
        // for Lite and Pro.
        if (ApplicationMode.getInstance().getCurrentMode() == ApplicationMode.Mode.DEMO)
            demo_label.setFont(
                JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        
        final Label demo_check = new Label(_control, SWT.NONE);
        demo_check.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
        demo_check.setBackground(ColorCache.WHITE);
        // Demo and Pro always show a pass image. Only the Lite cell depends on whether the feature
        // requires Pro.
        demo_check.setImage(
                WPImageCache.getInstance().getImage("pass.gif"));
        
        final Label lite_label = new Label(_control, SWT.RIGHT);
        lite_label.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
        lite_label.setBackground(ColorCache.WHITE);
        lite_label.setText(
            TextFactory.getText("ProCompatibilityChart.load_tester_lite"));
        if (ApplicationMode.getInstance().getCurrentMode() == ApplicationMode.Mode.LITE)
            lite_label.setFont(
                JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        
        // The image is left unset here; setLabels chooses pass or fail.
        _lite_check = new Label(_control, SWT.NONE);
        _lite_check.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
        _lite_check.setBackground(ColorCache.WHITE);
        
        final Label pro_label = new Label(_control, SWT.RIGHT);
        pro_label.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
        pro_label.setBackground(ColorCache.WHITE);
        pro_label.setText(
            TextFactory.getText("ProCompatibilityChart.load_tester_pro"));
        if (ApplicationMode.getInstance().getCurrentMode() == ApplicationMode.Mode.PROFESSIONAL)
            pro_label.setFont(
                JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        
        final Label pro_check = new Label(_control, SWT.NONE);
        pro_check.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
        pro_check.setBackground(ColorCache.WHITE);
        pro_check.setImage(
                WPImageCache.getInstance().getImage("pass.gif"));
        
        // The asset bar spans both columns and takes the remaining space. It holds an edition icon
        // followed by the warning text.
        final Composite asset_bar =
            new Composite(_control, SWT.NONE);
        asset_bar.setBackground(ColorCache.WHITE);
        asset_bar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        
        GridLayout gl = new GridLayout(2, false);
        asset_bar.setLayout(gl);
        
        _icon_label = new Label(asset_bar, SWT.NONE);
        _icon_label.setBackground(ColorCache.WHITE);
        _icon_label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
        
        _warning_label = new Label(asset_bar, SWT.NONE);
        _warning_label.setBackground(ColorCache.WHITE);
        _warning_label.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
        
        // Applies any state stored by setTextLabel before the control was created.
        setLabels();
        
        return _control;
    }
    
    /**
     * Returns the chart control that being wrapped.
     * @return the control created with {@link #createControl(Composite, int)}
     */
    public Control getControl()
    {
        return _control;
    }
    
    /**
     * Sets the text of the text label.
     * @param text_label the text shown when Pro is required
     * @param is_required whether the feature requires Pro
     */
    public void setTextLabel(final String text_label, final boolean is_required)
    {
        // When is_required is true, the text must be non-null once the control exists, because
        // SWT's Label.setText rejects null.
        _requires_pro_text = text_label;
        _is_required = is_required;
        // Before createControl, the values are only stored; createControl applies them.
        if (_control == null)
            return;
        
        setLabels();
    }
    
    /**
     * Sets the labels and the appropriate icons to the icon asset.
     */
    private void setLabels()
    {
        // A feature that requires Pro is highlighted in red only in Lite mode, where it is
        // unavailable. The Lite cell shows fail.
        if (_is_required)
        {
            if (ApplicationMode.getInstance().getCurrentMode() == ApplicationMode.Mode.LITE)
                _warning_label.setForeground(ColorCache.RED);
            else
                _warning_label.setForeground(ColorCache.BLACK);
            _warning_label.setText(_requires_pro_text);
            _icon_label.setImage(WPImageCache.getInstance().getImage("ProIcon-25x16.png"));
            _lite_check.setImage(WPImageCache.getInstance().getImage("fail.gif"));
        }
        else
        {
            // A feature that does not require Pro always shows the fixed "works with Lite" text
            // and ignores _requires_pro_text.
            _warning_label.setForeground(ColorCache.BLACK);
            _warning_label.setText(
                TextFactory.getText("ProRequirementSynchronizer.works_with_lite"));
            _icon_label.setImage(WPImageCache.getInstance().getImage("LiteIcon-25x16.png"));
            _lite_check.setImage(WPImageCache.getInstance().getImage("pass.gif"));
        }
    }
    
    /** the required text label */
    private String _requires_pro_text;
    /** whether the Pro feature is required for this feature */
    private boolean _is_required;
    /** the wrapping control in the form */
    private Composite _control;
    /**
     * These labels and _control are null until createControl runs.
     */
    private Label _icon_label;
    private Label _warning_label;
    private Label _lite_check;
}
