/*
 * Lets the user edit an AmiDescriptor's name, AMI ID, software version and instance type.
 * createDialogAreaControl fills each input from the descriptor, or from a default when the stored
 * value is null. okPressed writes the inputs back into that same descriptor, so the caller's
 * object is changed in place. If the dialog is cancelled, nothing is written. getImage returns the
 * object that was passed in.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.trainer.controller.engines.amazon.AmiDescriptor;
import com.aldelix.util.TextFactory;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.util.Version;
import com.xerox.amazonws.ec2.InstanceType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog implementation to edit the details of an AmiDescriptor.
 */
public class AmiDescriptorEditDialog extends WpiTitleAreaDialog {

    private Text   _name_field;

    private Text   _id_field;

    private Text   _version_field;

    private Combo  _instance_type;

    /**
     * The descriptor is held by reference and is not copied, so edits made on OK are visible to
     * whoever passed it in.
     */
    private AmiDescriptor _image;

    public AmiDescriptorEditDialog(Shell shell, AmiDescriptor image) {
        super(shell);
        _image = image;
    }

    @Override
    protected Control createDialogAreaControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));

        // Amazon image name
        Label label = new Label(composite, SWT.NONE);
        label.setText(TextFactory.getText("Name"));
        label.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));

        // Each input sits inside a ContextHelpContainer keyed by a help id, and that container,
        // not the text field, occupies the second grid column.
        ContextHelpContainer containerHelp = new ContextHelpContainer(composite, "com.dalvinia.analyzer.help.cloud_account_ec2_account_custom_ami_id_name");
        // make help area fill horizontal extra space
        containerHelp.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));

        _name_field = new Text(containerHelp, SWT.BORDER);
        // When the name is null it is a new descriptor, so a default name is shown. The ID and
        // version fields are left empty in the same case.
        if (_image.getName() != null) // editing existing image
            _name_field.setText(_image.getName());
        else
            _name_field.setText("Load Engine image"); // default name

        // AMI ID
        label = new Label(composite, SWT.NONE);
        label.setText(TextFactory.getText("AmiDescriptorEditDialog.AMI_ID"));
        label.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));

        containerHelp = new ContextHelpContainer(composite, "com.dalvinia.analyzer.help.cloud_account_ec2_account_custom_ami_id");
        containerHelp.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
        _id_field = new Text(containerHelp, SWT.BORDER);
        if (_image.getId() != null) // editing existing image
            _id_field.setText(_image.getId());

        // Software version
        label = new Label(composite, SWT.NONE);
        label.setText(TextFactory.getText("AmiDescriptorEditDialog.ltversion"));
        label.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));

        containerHelp = new ContextHelpContainer(composite, "com.dalvinia.analyzer.help.cloud_account_ec2_account_custom_ami_lt_version");
        containerHelp.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
        _version_field = new Text(containerHelp, SWT.BORDER);
        if (_image.getSoftwareVersion() != null) // editing existing image
            _version_field.setText(_image.getSoftwareVersion().toString());

        // instance type menu 
        label = new Label(composite, SWT.NONE);
        label.setText(TextFactory.getText("AmiDescriptorEditDialog.instance_type"));
        label.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));

        containerHelp = new ContextHelpContainer(composite, "com.dalvinia.analyzer.help.cloud_account_ec2_account_custom_ami_instance_type");
        containerHelp.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));

        // READ_ONLY limits the choice to the five types added below, and the user cannot type a
        // value or clear the selection.
        _instance_type = new Combo(containerHelp, SWT.DROP_DOWN | SWT.READ_ONLY);
        // populate instance types
        _instance_type.add(InstanceType.DEFAULT.getTypeId());
        _instance_type.add(InstanceType.MEDIUM_HCPU.getTypeId());
        _instance_type.add(InstanceType.LARGE.getTypeId());
        _instance_type.add(InstanceType.XLARGE.getTypeId());
        _instance_type.add(InstanceType.XLARGE_HCPU.getTypeId());

        // select instance type, or medium cpu if instance type is unset
        _instance_type.select(-1); // no selection
        // Example: when the stored type is null, the MEDIUM_HCPU id is used, and it matches item
        // 1, so item 1 is selected. When the stored type matches none of the five items, no item
        // is selected.
        String instance_type = _image.getInstanceType();
        if (instance_type == null)
            instance_type = InstanceType.MEDIUM_HCPU.getTypeId(); // default
        // The loop does not stop at the first match; because the five ids differ, at most one item
        // is selected.
        for (int i = 0; i < _instance_type.getItemCount(); i++) {
            if (_instance_type.getItem(i).equals(instance_type)) {
                _instance_type.select(i);
            }
        }

        return composite;
    }

    @Override
    protected void okPressed() {
        // Name and ID are written exactly as typed, and empty text is stored as an empty string.
        _image.setName(_name_field.getText());
        _image.setId(_id_field.getText());
        // The version text is always passed to Version, even when the field was left empty.
        _image.setSoftwareVersion(new Version(_version_field.getText()));
        // The index can only be negative when the stored type matched none of the five items,
        // because the user cannot deselect a read-only combo.
        if (_instance_type.getSelectionIndex() >= 0) // keep the stored type if none was chosen
            _image.setInstanceType(_instance_type.getItem(_instance_type.getSelectionIndex()));
        
        // The widgets are read before super.okPressed runs, because in JFace that call closes the
        // dialog and disposes them.
        super.okPressed();
    }

    /**
     * Returns image either edited or created in this dialog. <i>Note: this method should be called only after the OK button is pressed</i>
     */
    public AmiDescriptor getImage() {
        // This is the same instance given to the constructor, and it holds the edits only if OK
        // was pressed.
        return _image;
    }
}
