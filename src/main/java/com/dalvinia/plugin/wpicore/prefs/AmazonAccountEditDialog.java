/*
 * Lets the user edit an Amazon EC2 account and its list of custom machine images, checking the
 * typed credentials against EC2 before they are saved. The dialog is itself the listener for its
 * widgets and for Ec2Controller callbacks, and those callbacks update widgets only through
 * AsyncUpdater. Editing a key field disables OK until a group query succeeds. That success also
 * starts ImageIdVerifier, which checks images one at a time by chaining describeImage callbacks.
 * Image adds, edits and removals are only buffered until saveChanges. OK either saves at once or
 * first creates the WPLoadEngine security group and saves when that call succeeds.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.trainer.controller.engines.CloudMachineImageDescriptor;
import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonEngineIdentifier;
import com.aldelix.trainer.controller.engines.amazon.AmazonRegion;
import com.aldelix.trainer.controller.engines.amazon.AmiDescriptor;
import com.aldelix.trainer.controller.engines.amazon.Ec2ActionListener;
import com.aldelix.trainer.controller.engines.amazon.Ec2Controller;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.async.AsyncUpdateTarget;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.DetailedError;
import com.xerox.amazonws.ec2.GroupDescription;
import com.xerox.amazonws.ec2.ImageDescription;
import com.xerox.amazonws.ec2.KeyPairInfo;
import com.xerox.amazonws.ec2.ReservationDescription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * A dialog for editing Amazon EC2 accounts. Whenever the credentials are changed,
 * the verified status of the EC2 credentials is lost and the verification message
 * is set back to the verify prompt.
 */
public class AmazonAccountEditDialog extends WpiTitleAreaDialog implements SelectionListener, Ec2ActionListener, ModifyListener, FocusListener
{
	/**
	 * Constructor, initializes data members
	 */
	public AmazonAccountEditDialog(Shell iParentShell, AmazonConfiguration iAccount)
	{
		super(iParentShell);
		_account = iAccount;
		// The working image list is loaded once here; all list edits act on it, and nothing is
		// persisted before saveChanges.
		_images = CloudMachineImageDescriptor.getImageDescriptors(_account);
	}

	/**
	 * public interface for getting the account object that was passed in.
	 * @return Reference to the account object associated with this dialog instance.
	 */
	public AmazonConfiguration getAccount()
	{
		return _account;
	}

	@Override
	protected Control createDialogAreaControl(Composite iParent)
	{
		// Builds a three-column grid in which most rows are a label in column one and a help
		// container spanning the other two columns.
		IWorkbenchHelpSystem help = PlatformUI.getWorkbench().getHelpSystem();

		Composite panel = new Composite(iParent, SWT.NONE);
		panel.setLayout(new GridLayout(3, false));

		Label name_label = new Label(panel, SWT.NONE);
		name_label.setText(TextFactory.getText("Name"));
		name_label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));

		ContextHelpContainer name_help = new ContextHelpContainer(panel, "com.dalvinia.analyzer.help.cloud_account_ec2_account_name");
		name_help.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

		// The name field gets no listeners, so renaming alone neither resets verification nor
		// disables OK.
		_name_field = new Text(name_help, SWT.BORDER);
		_name_field.setText(_account.getName());

		Label access_key_label = new Label(panel, SWT.NONE);
		access_key_label.setText(TextFactory.getText("CloudAccounts.amazon.Access_Key_ID"));
		access_key_label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));

		ContextHelpContainer access_key_help = new ContextHelpContainer(panel, "com.dalvinia.analyzer.help.cloud_account_ec2_account_access_key_id");
		access_key_help.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

		_access_key_field = new Text(access_key_help, SWT.BORDER);
		_access_key_field.setText(_account.getAccessKeyId());
		// The modify listener disables OK and restores the verify prompt on each change; the focus
		// listener starts an EC2 query when the field is left.
		_access_key_field.addModifyListener(this);
		_access_key_field.addFocusListener(this);

		Label secret_key_label = new Label(panel, SWT.NONE);
		secret_key_label.setText(TextFactory.getText("CloudAccounts.amazon.Secret_Access_Key"));
		secret_key_label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));

		ContextHelpContainer secret_key_help = new ContextHelpContainer(panel,
				"com.dalvinia.analyzer.help.cloud_account_ec2_account_secret_access_key");
		secret_key_help.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

		_secret_key_field = new Text(secret_key_help, SWT.BORDER);
		_secret_key_field.setText(_account.getSecretKey());
		_secret_key_field.addModifyListener(this);
		_secret_key_field.addFocusListener(this);

		Label region_label = new Label(panel, SWT.NONE);
		region_label.setText(TextFactory.getText("CloudAccounts.amazon.region"));
		region_label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));

		ContextHelpContainer region_help = new ContextHelpContainer(panel, "com.dalvinia.analyzer.help.cloud_account_ec2_account_region", false);
		region_help.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

		// Read-only, so the only choices are the region names added below.
		_region_chooser = new Combo(region_help, SWT.DROP_DOWN | SWT.READ_ONLY);
		_region_chooser.addSelectionListener(this);

		int i = 0;
		// Items are added in REGIONS order, so a combo index is also an index into
		// AmazonRegion.values(), as okPressed and createTemporaryAccount assume.
		for (AmazonRegion _region : AmazonRegion.values())
		{
			_region_chooser.add(_region.getName());
			if (_region.equals(_account.getRegion()))
			{
				_region_chooser.select(i);
			}
			i++;
		}

		Label security_key_label = new Label(panel, SWT.NONE);
		security_key_label.setText(TextFactory.getText("CloudAccounts.amazon.security_key"));
		security_key_label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));

		ContextHelpContainer security_key_help = new ContextHelpContainer(panel,
				"com.dalvinia.analyzer.help.cloud_account_ec2_account_security_key", false);
		security_key_help.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

		_security_key_chooser = new Combo(security_key_help, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Stays disabled and shows only the saved key, or a not-available placeholder, until
		// queryKeysSucceeded replaces the items with real key names.
		_security_key_chooser.setEnabled(false);
		_security_key_chooser.addSelectionListener(this);
		// Seeded from the account so saveChanges keeps the saved key if no key query ever
		// completes or the user never touches the combo.
		_selected_key = _account.getSecurityKey();
		if (_selected_key == null)
		{
			_security_key_chooser.add(TextFactory.getText("CloudAccounts.amazon.security_key.not_available"));
		}
		else
		{
			_security_key_chooser.add(_selected_key);
		}
		_security_key_chooser.select(0);

		ContextHelpContainer create_security_group_help = new ContextHelpContainer(panel,
				"com.dalvinia.analyzer.help.create_cloud_engine_ec2_security_group");
		create_security_group_help.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 3, 1));

		_create_security_group = new Button(create_security_group_help, SWT.CHECK);
		_create_security_group.setText(TextFactory.getText("CloudAccounts.amazon.create_security_group_label"));
		// Checked by default, so okPressed tries to create the security group unless the last
		// group query found it.
		_create_security_group.setSelection(true);
		_create_security_group.addSelectionListener(this);

		ContextHelpContainer image_label_help = new ContextHelpContainer(panel,
				"com.dalvinia.analyzer.help.cloud_account_ec2_account_custom_ami_id_prompt");
		image_label_help.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));

		Label image_label = new Label(image_label_help, SWT.NONE);
		image_label.setText(TextFactory.getText("CloudAccounts.amazon.image_id_label"));

		// The image prompt takes column one; these two spacers fill columns two and three so the
		// list starts on a fresh row.
		new Spacer(panel, 100, 1);
		new Spacer(panel, 1, 1);

		_image_listbox = new org.eclipse.swt.widgets.List(panel, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);

		// The list spans two columns and three rows, so the Add, Edit and Remove buttons stack one
		// per row in the third column beside it.
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, true, 2, 3);
		_image_listbox.setLayoutData(data);
		_image_listbox.addSelectionListener(this);
		help.setHelp(_image_listbox, "com.dalvinia.analyzer.help.cloud_account_ec2_accont_custom_ami_id");

		_add_id_button = new Button(panel, SWT.PUSH);
		_add_id_button.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		_add_id_button.setText(TextFactory.getText("Add..."));
		_add_id_button.addSelectionListener(this);
		help.setHelp(_add_id_button, "com.dalvinia.analyzer.help.cloud_account_ec2_accont_custom_ami_id");

		_edit_id_button = new Button(panel, SWT.PUSH);
		_edit_id_button.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		_edit_id_button.setText(TextFactory.getText("Edit..."));
		_edit_id_button.addSelectionListener(this);
		_edit_id_button.setEnabled(false);
		help.setHelp(_edit_id_button, "com.dalvinia.analyzer.help.cloud_account_ec2_accont_custom_ami_id");

		_remove_id_button = new Button(panel, SWT.PUSH);
		_remove_id_button.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		_remove_id_button.setText(TextFactory.getText("Remove"));
		_remove_id_button.addSelectionListener(this);
		_remove_id_button.setEnabled(false);
		help.setHelp(_remove_id_button, "com.dalvinia.analyzer.help.cloud_account_ec2_accont_custom_ami_id");

		_verify_button = new Button(panel, SWT.PUSH);
		_verify_button.setText(TextFactory.getText("Verify..."));
		_verify_button.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		_verify_button.addSelectionListener(this);

		_verify_result_label = new Label(panel, SWT.NONE);
		_verify_result_label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

		// Fills the list with nothing selected, leaving Edit and Remove disabled.
		populateImageIdList(null);

		// Only keys are queried on open, and only when both credentials are non-empty; credential
		// verification waits for focus loss, Verify or a region change.
		if (_account.getAccessKeyId().length() > 0 && _account.getSecretKey().length() > 0)
		{
			Ec2Controller cont = new Ec2Controller(_account);
			cont.queryKeys(this);
		}

		return panel;
	}

	/**
	 * Fills the image list box and selects the given image, if any.
	 */
	private void populateImageIdList(CloudMachineImageDescriptor iSelectedImage)
	{
		// Rebuilt from _images in order, so list index i always matches _images.get(i), which Edit
		// and Remove rely on.
		_image_listbox.removeAll();
		for (CloudMachineImageDescriptor descriptor : _images)
		{
			_image_listbox.add(descriptor.toString());
		}

		_edit_id_button.setEnabled(false);
		_remove_id_button.setEnabled(false);

		if (iSelectedImage != null)
		{
			// If the descriptor is no longer in _images, indexOf gives -1 and nothing is selected.
			int i = _images.indexOf(iSelectedImage);
			if (i >= 0)
			{
				_image_listbox.setSelection(i);
			}
		}

		updateButtonStates();
	}

	/**
	 * Puts the machine image buttons in the enabled/disabled state implied by
	 * the number of selected items in the machine image listbox.
	 */
	private void updateButtonStates()
	{
		// The list is SWT.SINGLE, so the count is 0 or 1.
		int selection_count = _image_listbox.getSelectionCount();
		_edit_id_button.setEnabled(selection_count > 0);
		_remove_id_button.setEnabled(selection_count > 0);
	}

	@Override
	protected void okPressed()
	{
		// Field values are copied into fields here because on the group-creation path saveChanges
		// runs later, from createSecurityGroupSucceeded.
		_account_name = _name_field.getText();
		_account_access_id = _access_key_field.getText();
		_account_secret_key = _secret_key_field.getText();
		_account_region = AmazonRegion.values()[_region_chooser.getSelectionIndex()];

		// With the box checked and no WPLoadEngine group seen by the last group query, the dialog
		// stays open with OK disabled while the group is created; the create callbacks then either
		// save and close or re-enable OK.
		if (_create_security_group.getSelection() && !_security_group_found)
		{
			AsyncUpdater.getInstance().updateEnabledState(getButton(IDialogConstants.OK_ID), false);
			AsyncUpdater.getInstance().updateLabel(_verify_result_label, TextFactory.getText("CloudAccounts.amazon.creating_security_group"));
			new Ec2Controller(createTemporaryAccount()).createSecurityGroup(this, "WPLoadEngine");
		}
		else
		{
			saveChanges();
			// super.okPressed closes this dialog, then the subscription dialog opens on the same
			// shell.
			super.okPressed();
			new AmazonSubscriptionDialog(getShell()).open();
		}
	}

	/**
	 * Writes the values captured in okPressed into the account, then persists changed descriptors
	 * before deleting removed ones; a descriptor added and then removed is in both lists, so it is
	 * saved and then deleted.
	 */
	private void saveChanges()
	{
		_account.setName(_account_name);
		_account.setAccessKeyId(_account_access_id);
		_account.setSecretKey(_account_secret_key);
		_account.setRegion(_account_region);
		_account.setSecurityKey(_selected_key);

        try
        {
        	CloudMachineImageDescriptor.saveDescriptors(_images_changed);
        	CloudMachineImageDescriptor.deleteDescriptors(_images_removed);
        }
        catch (IOException e)
        {
			// On IOException the account object has already been updated; only descriptor
			// persistence failed, and the error dialog is opened through AsyncUpdater.
			Debug.log.out("AmazonAccountEditDialog.saveChanges() - ");
			DetailedError error = new DetailedError("",
					TextFactory.getText("Error"),
					TextFactory.getText("CloudAccountPage.save_error.short_desc"),
					TextFactory.getText("CloudAccountPage.save_error.long_desc"),
					new String[]
					{
							TextFactory.getText("CloudAccountPage.save_error.solution1"),
							TextFactory.getText("CloudAccountPage.save_error.solution2") });
			DetailedErrorDialog dialog = new DetailedErrorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), error);
			AsyncUpdater.getInstance().openDialog(dialog);
        }
	}

	private AmazonConfiguration createTemporaryAccount()
	{
		// Built from the current field text rather than _account, so queries test unsaved
		// credentials and region without changing the account.
		return new AmazonConfiguration(_access_key_field.getText(), _secret_key_field.getText(), AmazonRegion.values()[_region_chooser.getSelectionIndex()]);
	}

	/**
	 * Verifies the image ids one at a time, starting with the one after the last verified id.
	 */
	class ImageIdVerifier implements AsyncUpdateTarget
	{
		/**
		 * A null id means start from the first image.
		 */
		ImageIdVerifier(String iLastImageId)
		{
			_last_image_id = iLastImageId;
		}

		@Override
		public void execute()
		{
			// With no images the chain ends at once and no success label is shown.
			if (_images.size() == 0)
			{
				return;
			}

			// Stays -1 when the id is null or matches nothing, so image 0 is described next; if
			// several images share the id, the last match wins.
			int found_id_index = -1;

			for (int i = 0; i < _images.size(); i++)
			{
				CloudMachineImageDescriptor desc = _images.get(i);
				String id = desc.getId();
				if (id.equals(_last_image_id))
				{
					found_id_index = i;
				}
			}

			// Example with three images: last id equals image 1, so index 1 is found and image 2
			// is described; after it succeeds, index 2 equals size - 1 and the verified label is
			// shown.
			if (found_id_index == _images.size() - 1)
			{
				imageVerificationSuccessful();
				return;
			}

			// Each step builds a fresh controller from the current fields; the cast requires every
			// descriptor in _images to be an AmiDescriptor.
			Ec2Controller cont = new Ec2Controller(createTemporaryAccount());
			cont.describeImage(AmazonAccountEditDialog.this, (AmiDescriptor) _images.get(found_id_index + 1));
		}

		private String _last_image_id;
	}

	private void imageVerificationSuccessful()
	{
		AsyncUpdater.getInstance().updateLabel(_verify_result_label, TextFactory.getText("CloudAccounts.amazon.image_ids_verified"));
	}

	@Override
	public void modifyText(ModifyEvent iEvent)
	{
		// Fires on every change to either key field, so any typed character invalidates earlier
		// verification.
		AsyncUpdater.getInstance().updateEnabledState(getButton(IDialogConstants.OK_ID), false);
		AsyncUpdater.getInstance().updateLabel(_verify_result_label, TextFactory.getText("CloudAccounts.prompt_verify"));
	}

	public void focusGained(FocusEvent iEvent)
	{
		// not used
	}

	public void focusLost(FocusEvent iEvent)
	{
		// Queries run only when one of the key fields loses focus and both keys are non-empty; a
		// successful group query re-enables OK.
		if ((iEvent.getSource() == _access_key_field || iEvent.getSource() == _secret_key_field) &&
				(_access_key_field.getText().length() > 0) && (_secret_key_field.getText().length() > 0))
		{
			Ec2Controller cont = new Ec2Controller(createTemporaryAccount());
			cont.queryGroups(this);
			cont.queryKeys(this);
		}
	}

	public void widgetDefaultSelected(SelectionEvent iEvent)
	{
		//not used
	}

	@Override
	public void widgetSelected(SelectionEvent iEvent)
	{
		// Dispatches on the event source, since this one listener is registered on every button,
		// combo and list.
		if (iEvent.getSource() == _verify_button)
		{
			// Set directly because selection events arrive on the SWT UI thread; the verify button
			// stays disabled until a group query callback re-enables it.
			_verify_result_label.setText(TextFactory.getText("verifing..."));
			_verify_button.setEnabled(false);

			Ec2Controller cont = new Ec2Controller(createTemporaryAccount());
			cont.queryGroups(this);
			cont.queryKeys(this);
		}
		else if (iEvent.getSource() == _add_id_button)
		{
			// The new descriptor is tied to the account's internal id and is recorded only if the
			// edit dialog returns OK.
			AmiDescriptorEditDialog dialog = new AmiDescriptorEditDialog(getShell(), new AmiDescriptor(_account.getInternalId()));
			if (dialog.open() == Window.OK)
			{
				AmiDescriptor descriptor = dialog.getImage();
				_images.add(descriptor);
				_images_changed.add(descriptor);
				populateImageIdList(descriptor);
			}
		}
		else if (iEvent.getSource() == _edit_id_button)
		{
			// The selected descriptor object itself is passed to the editor and then marked
			// changed, so repeated edits add it to _images_changed more than once.
			AmiDescriptor descriptor = (AmiDescriptor) _images.get(_image_listbox.getSelectionIndex());
			AmiDescriptorEditDialog dialog = new AmiDescriptorEditDialog(getShell(), descriptor);
			if (dialog.open() == Window.OK)
			{
				_images_changed.add(descriptor);
				populateImageIdList(descriptor);
			}
		}
		else if (iEvent.getSource() == _remove_id_button)
		{
			// The list index maps straight to _images because populateImageIdList keeps them
			// aligned.
			CloudMachineImageDescriptor descriptor = _images.get(_image_listbox.getSelectionIndex());
			_images.remove(descriptor);
			_images_removed.add(descriptor);
			_image_listbox.remove(_image_listbox.getSelectionIndex());
			populateImageIdList(null);
		}
		else if (iEvent.getSource() == _image_listbox)
		{
			updateButtonStates();
		}
		else if (iEvent.getSource() == _create_security_group)
		{
			// Clearing the flag makes the next OK with the box checked attempt group creation even
			// if the group already exists.
			_security_group_found = false;
		}
		else if (iEvent.getSource() == _security_key_chooser)
		{
			int selected_index = _security_key_chooser.getSelectionIndex();
			// -1 means no item is selected, which leaves a null key to be saved.
			if (selected_index == -1)
			{
				_selected_key = null;
			}
			else
			{
				_selected_key = _security_key_chooser.getItem(selected_index);
			}
		}
		else if (iEvent.getSource() == _region_chooser)
		{
			// Key pairs differ by region, so the combo is disabled until keys for the new region
			// arrive; groups are queried again too.
			_security_key_chooser.setEnabled(false);
			Ec2Controller cont = new Ec2Controller(createTemporaryAccount());
			cont.queryKeys(this);
			cont.queryGroups(this);
		}
	}

	public void startEnginesFailed(Exception iException)
	{
		// not used
	}

	public void startEnginesSuccessful(ReservationDescription iDescs)
	{
		// not used
	}

	public void stopEngineFailed(Exception iException)
	{
		// not used
	}

	public void stopEngineSucceeded(AmazonEngineIdentifier iId, boolean iResult)
	{
		// not used
	}

	public void queryImagesFailed(Exception iExceptionq)
	{
		// not used
	}

	public void queryImagesSucceeded(java.util.List<AmiDescriptor> iImageIds)
	{
		// not used
	}

	public void queryGroupsFailed(Exception iException)
	{
		// Any group query failure is reported as rejected credentials, and OK stays disabled.
		Debug.log.out("CloudEngineEditDialog.queryGroupsFailed()", iException);
		AsyncUpdater.getInstance().updateLabel(_verify_result_label, TextFactory.getText("CloudAccounts.amazon.credentials_rejected"));
		AsyncUpdater.getInstance().updateEnabledState(_verify_button, true);
	}

	public void queryGroupsSucceeded(java.util.List<GroupDescription> iGroups)
	{
		// Enables OK and Verify, starts image verification from the first image, then looks for
		// the WPLoadEngine group so okPressed knows whether it must create it.
		AsyncUpdater.getInstance().updateLabel(_verify_result_label, TextFactory.getText("CloudAccounts.amazon.credentials_verified"));
		AsyncUpdater.getInstance().updateEnabledState(_verify_button, true);
		AsyncUpdater.getInstance().updateEnabledState(getButton(IDialogConstants.OK_ID), true);
		AsyncUpdater.getInstance().schedule(new ImageIdVerifier(null));

		_security_group_found = false;
		for (GroupDescription description : iGroups)
		{
			if (description.getName().equals("WPLoadEngine"))
			{
				_security_group_found = true;
				break;
			}
		}
	}

	public void describeImageFailed(Exception iException, final AmiDescriptor iId)
	{
		// The chain stops at the rejected image; Verify is re-enabled but the OK state is left as
		// it was.
		AsyncUpdater.getInstance().updateLabel(_verify_result_label,
				TextFactory.getText("CloudAccounts.amazon.image_id_rejected") + " " + iId);
		AsyncUpdater.getInstance().updateEnabledState(_verify_button, true);
	}

	public void desribeImageSucceeded(AmiDescriptor iRequest, ImageDescription iResult)
	{
		AsyncUpdater.getInstance().updateEnabledState(_verify_button, true);
		AsyncUpdater.getInstance().updateEnabledState(getButton(IDialogConstants.OK_ID), true);
		String id = iResult.getImageId();
		AsyncUpdater.getInstance().updateLabel(_verify_result_label, id + " " + TextFactory.getText("verified"));
		// Schedules the next step, which continues after the image with this id.
		AsyncUpdater.getInstance().schedule(new ImageIdVerifier(id));
	}

	public void createSecurityGroupSucceeded(boolean iAlreadyExisted)
	{
		Debug.log.out("AmazonAccountEditDialog.createSecurityGroupSucceeded() - " + iAlreadyExisted);
		// The group now exists whether it was created or found, so the account is saved and the
		// dialog closed; iAlreadyExisted is only logged.
		_security_group_found = true;
		saveChanges();
		AsyncUpdater.getInstance().closeDialog(this);
		AsyncUpdater.getInstance().openDialog(new AmazonSubscriptionDialog(getShell()));
	}

	public void createSecurityGroupFailed(Exception iException)
	{
		Debug.log.out("AmazonAccountEditDialog.createSecurityGroupFailed()", iException);
		// Re-enables OK so the user can retry or uncheck the box; the dialog stays open.
		AsyncUpdater.getInstance().updateEnabledState(getButton(IDialogConstants.OK_ID), true);
		AsyncUpdater.getInstance().updateLabel(_verify_result_label,
				TextFactory.getText("CloudAccounts.amazon.security_group_creation_failed"));
	}

	public void queryKeysFailed(Exception iException)
	{
		// Only logged; the key combo keeps its earlier items and enabled state.
		Debug.log.out("AmazonAccountEditDialog.queryKeysFailed()", iException);
	}

	public void queryKeysSucceeded(List<KeyPairInfo> iKeys)
	{
		String[] key_names = new String[iKeys.size()];
		for (int i = 0; i < key_names.length; i++)
		{
			key_names[i] = iKeys.get(i).getKeyName();
		}

		// Example: keys [a, b] with saved key b gives index 1 and keeps b; saved key c gives index
		// 0 and changes the key to a; no keys and saved key c empties the combo but keeps c.
		int selected_index = 0;
		if (_selected_key != null)
		{
			int saved_key_index = ArrayUtils.findInStringArray(key_names, _selected_key);
			if (saved_key_index >= 0)
			{
				selected_index = saved_key_index;
			}
			else
			{
				if (key_names.length > 0)
				{
					_selected_key = key_names[selected_index];
				}
			}
		}
		else if (key_names.length > 0)
		{
			_selected_key = key_names[selected_index];
		}

		AsyncUpdater.getInstance().updateCombo(_security_key_chooser, key_names, selected_index);
		AsyncUpdater.getInstance().updateEnabledState(_security_key_chooser, true);
	}

	/**
	 * Descriptors removed during this session; deleted from storage in saveChanges.
	 */
	private java.util.List<CloudMachineImageDescriptor> _images_removed = new ArrayList<CloudMachineImageDescriptor>();
	/**
	 * Descriptors added or edited during this session; saved in saveChanges.
	 */
	private java.util.List<CloudMachineImageDescriptor> _images_changed = new ArrayList<CloudMachineImageDescriptor>();
	/**
	 * Working image list, index-aligned with _image_listbox.
	 */
	private java.util.List<CloudMachineImageDescriptor> _images;
	/**
	 * Set by the last group query or by a successful group creation; cleared when the checkbox is
	 * toggled.
	 */
	private boolean _security_group_found = false;

	/* User selections */

	private String _account_name;
	/**
	 * Values captured in okPressed and written to the account in saveChanges.
	 */
	private String _account_access_id;
	private String _account_secret_key;
	/**
	 * Chosen key pair name, updated by the combo and by queryKeysSucceeded.
	 */
	private String _selected_key;
	private AmazonRegion _account_region;

	/**
	 * This dialog's options are based on a single account object.
	 */
	private AmazonConfiguration _account;

	private Text _name_field;

	private Text _access_key_field;
	private Text _secret_key_field;

	private Button _create_security_group;

	private Button _verify_button;

	private Label _verify_result_label;

	private org.eclipse.swt.widgets.List _image_listbox;

	private Button _add_id_button;
	private Button _edit_id_button;
	private Button _remove_id_button;

	private Combo _region_chooser;
	private Combo _security_key_chooser;
}
