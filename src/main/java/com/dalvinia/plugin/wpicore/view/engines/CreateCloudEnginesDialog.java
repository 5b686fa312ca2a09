/*
 * Lets the user start a chosen number of EC2 instances from a machine image and security group,
 * then registers each started instance as an engine configuration. createDialogAreaControl builds
 * the spinner and two combos, which stay disabled and show a "querying" item at first. It then
 * loads the known images and starts the group, key and image queries on an Ec2Controller, with
 * this dialog as the listener. The callbacks change widgets only through AsyncUpdater. OK is
 * enabled once a compatible image is listed. okPressed builds a LaunchConfiguration, and the start
 * callbacks either close the dialog or show the error and allow a retry.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.aldelix.trainer.controller.engines.CloudMachineImageDescriptor;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.amazon.AmazonCloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonEngineIdentifier;
import com.aldelix.trainer.controller.engines.amazon.AmiDescriptor;
import com.aldelix.trainer.controller.engines.amazon.Ec2ActionListener;
import com.aldelix.trainer.controller.engines.amazon.Ec2Controller;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.swt.async.AsyncUpdateTarget;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.Version;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;
import com.xerox.amazonws.ec2.GroupDescription;
import com.xerox.amazonws.ec2.ImageDescription;
import com.xerox.amazonws.ec2.InstanceType;
import com.xerox.amazonws.ec2.KeyPairInfo;
import com.xerox.amazonws.ec2.LaunchConfiguration;
import com.xerox.amazonws.ec2.ReservationDescription;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class CreateCloudEnginesDialog extends WpiTitleAreaDialog implements Ec2ActionListener {
	
	private Spinner _num_engines;
	private Combo _security_group_chooser;
	private Combo _image_id_chooser;
	/**
	 * Starts true and is cleared only when the image query leaves no usable image. ReadyStateCheck
	 * and startEnginesFailed read it so that they never re-enable OK when no usable image exists.
	 */
	private boolean _compatible_images_found = true;

	/**
	 * Only the account is stored here; widgets and EC2 queries are created later in
	 * createDialogAreaControl.
	 */
	public CreateCloudEnginesDialog(Shell parent, AmazonConfiguration account) {
		super(parent);
		_account = account;
	}
	@Override
	protected Control createDialogAreaControl(Composite parent) {
		Composite dialog_area = new Composite(parent, SWT.NONE);
		
		// Setup the Dialog layout
		GridLayout dialog_layout = new GridLayout(2, false);
		dialog_area.setLayout(dialog_layout);
		
		Label engine_count_label = new Label(dialog_area, SWT.NONE);
		engine_count_label.setText(TextFactory.getText("CreateCloudEnginesDialog.num_engines"));
		
		ContextHelpContainer engine_count_container = new ContextHelpContainer(dialog_area, "com.dalvinia.analyzer.help.create_cloud_engine_ec2_dialog_number_of_engines");
		// The spinner starts at one engine in whole steps. No minimum or maximum is set here, so
		// the SWT defaults apply.
		_num_engines = new Spinner(engine_count_container, SWT.BORDER);
		_num_engines.setDigits(0);
		_num_engines.setSelection(1);		
		_num_engines.setIncrement(1);
		
		Label image_id_label = new Label(dialog_area, SWT.NONE);
		image_id_label.setText(TextFactory.getText("CreateCloudEnginesDialog.instance_image"));
		
		ContextHelpContainer image_container = new ContextHelpContainer(dialog_area, "com.dalvinia.analyzer.help.create_cloud_engine_ec2_dialog_image");

		// The combo stays disabled, holding only the placeholder item, until queryImagesSucceeded
		// replaces its items and enables it.
		_image_id_chooser = new Combo(image_container, SWT.DROP_DOWN | SWT.READ_ONLY);
		_image_id_chooser.setEnabled(false);
		_image_id_chooser.add(TextFactory.getText("CreateCloudEnginesDialog.querying_images"));
		_image_id_chooser.select(0);

		// Initialize a list of available images
		_images = CloudMachineImageDescriptor.getImageDescriptors(_account);

		Label security_group_label = new Label(dialog_area, SWT.NONE);
		security_group_label.setText(TextFactory.getText("CreateCloudEnginesDialog.security_group"));

		ContextHelpContainer security_group_container = new ContextHelpContainer(dialog_area, "com.dalvinia.analyzer.help.create_cloud_engine_ec2_security_group");
		_security_group_chooser = new Combo(security_group_container, SWT.DROP_DOWN | SWT.READ_ONLY);
		_security_group_chooser.setEnabled(false);

		_security_group_chooser.add(TextFactory.getText("CreateCloudEnginesDialog.querying_groups"));
		_security_group_chooser.select(0);
		
		// The status label spans both grid columns. It holds the wait text until ReadyStateCheck
		// clears it or a failed query puts an error in it.
		_status_label = new Label(dialog_area, SWT.NONE);
		_status_label.setLayoutData(new GridData(SWT.FILL, SWT.FILL,false,false,2,1));
		_status_label.setText(TextFactory.getText("CreateCloudEnginesDialog.wait"));

		// All three queries report back through the listener methods below, in whatever order they
		// complete.
		_controller = new Ec2Controller(_account);
		_controller.queryGroups(this);
		_controller.queryKeys(this);
		_controller.queryImages(this);
		return dialog_area;
	}
	
	@Override
	protected void setInitialButtonState() {
		// OK must not work before an image list exists, because okPressed indexes _images by the
		// combo selection.
		setOkEnabled(false);
	}
	
	@Override
	protected String getOkButtonLabel() {
		return TextFactory.getText("Create");
	}
	@Override
	protected void okPressed() {
		// Disabling OK first stops a second press from launching again while this request runs.
		// startEnginesFailed turns it back on.
		setOkEnabled(false);
		setMessage(TextFactory.getText("CreateCloudEnginesDialog.progress.starting_engines"), IMessageProvider.INFORMATION);

		// The combo index maps straight into _images because queryImagesSucceeded fills the combo
		// from _images in the same order. For example, selecting the second name gives index 1 and
		// _images.get(1).
		int idx = _image_id_chooser.getSelectionIndex();
		CloudMachineImageDescriptor image = _images.get(idx);
		LaunchConfiguration lc = new LaunchConfiguration(image.getId());
		lc.setInstanceType(InstanceType.getTypeFromString(image.getInstanceType()));
		// Setting min and max to the same count asks for exactly that many instances. For example,
		// a spinner value of 3 gives min 3 and max 3.
		int instance_count = _num_engines.getSelection();
		lc.setMinCount(instance_count);
		lc.setMaxCount(instance_count);
		lc.setKeyName(_account.getSecurityKey());
		// The index is -1 when nothing is selected, and then no security group is put into the
		// launch configuration.
		idx = _security_group_chooser.getSelectionIndex();
		if (idx >= 0)
			lc.setSecurityGroup(Collections.singletonList(_security_group_chooser.getItem(idx)));
		UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_CLOUDENG);
		_controller.launchEngines(lc, this);
	}
	
	private final AmazonConfiguration _account;
	private Ec2Controller _controller;
	private List<CloudMachineImageDescriptor> _images;	


	/**
	 * Queued by queryGroupsSucceeded. It turns OK on only if the image query has already enabled
	 * the image combo and found compatible images. If images arrive later, queryImagesSucceeded
	 * enables OK itself. The status text is cleared once groups are present, even while images are
	 * still pending.
	 */
	class ReadyStateCheck implements AsyncUpdateTarget {

		@Override
		public void execute() {
			if (_security_group_chooser.getItemCount() > 0) {
				if (_compatible_images_found && _image_id_chooser.isEnabled())
					setOkEnabled(true);
				_status_label.setText("");
			}
		}
		
	}
	private Label _status_label;

	@Override
	public void describeImageFailed(Exception e, AmiDescriptor id) {
	}
	@Override
	public void desribeImageSucceeded(AmiDescriptor id, ImageDescription desc) {
	}
	@Override
	public void stopEngineFailed(Exception e) {
	}
	@Override
	public void stopEngineSucceeded(AmazonEngineIdentifier id, boolean succeeded) {
	}
	@Override
	public void createSecurityGroupFailed(Exception e) {
	}
	@Override
	public void createSecurityGroupSucceeded(boolean succeeded) {
	}
	@Override
	public void queryKeysFailed(Exception e) {
	}
	@Override
	public void queryKeysSucceeded(List<KeyPairInfo> pairs) {
	}
	
	@Override
	public void queryGroupsFailed(Exception e) {
		// The group combo keeps its disabled placeholder, and the status label shows the group
		// error.
		Debug.log.out("CreateCloudEnginesDialog.queryGroupsFailed()", e);
		AsyncUpdater.getInstance().updateLabel(_status_label, TextFactory.getText("CreateCloudEnginesDialog.error.groups"));
	}
	@Override
	public void queryGroupsSucceeded(List<GroupDescription> groups) {
		// Defaults to the last group named WPLoadEngine, or to index 0 if there is none. For
		// example, groups [default, WPLoadEngine] give index 1. An empty list gives an empty combo
		// with index 0.
		String[] names = new String[groups.size()];
		int default_security_group = 0;
		for (int i = 0; i < groups.size(); i++) {
			names[i] = groups.get(i).getName();
			if (names[i].equals("WPLoadEngine"))
				default_security_group = i;
		}
		AsyncUpdater.getInstance().updateCombo(_security_group_chooser, names, default_security_group);
		
		AsyncUpdater.getInstance().updateEnabledState(_security_group_chooser, true);
		// The readiness check is queued only after the combo fill and enable requests.
		AsyncUpdater.getInstance().schedule(new ReadyStateCheck());
	}
	
	@Override
	public void queryImagesFailed(Exception e) {
		Debug.log.out("CreateCloudEnginesDialog.queryImagesFailed()", e);
		AsyncUpdater.getInstance().updateLabel(_status_label, TextFactory.getText("CreateCloudEnginesDialog.error.images"));
	}
	@Override
	public void queryImagesSucceeded(List<AmiDescriptor> list) {

		// Keeps only images whose software version is not newer than the running software. For
		// example, when running 5.2, a 5.3 image is skipped and a 5.1 image is kept. Kept images
		// are appended to the list loaded in createDialogAreaControl.
		for (AmiDescriptor descriptor : list) {
			if (descriptor.getSoftwareVersion().compareTo(SystemProperties.getInstance().getSoftwareVersion()) <= 0)
				_images.add(descriptor);
		}
		// Selects the newest image by default. Because the comparison is strictly greater, ties
		// keep the first one. For example, versions [4.0, 5.1, 5.1] give index 1.
		Version highest_version = null;
		int highest_index = -1;
		String[] image_names = new String[_images.size()];
		for (int i = 0; i < _images.size(); i++) {
			CloudMachineImageDescriptor descriptor = _images.get(i);
			image_names[i] = descriptor.getName();
			if (highest_version == null || descriptor.getSoftwareVersion().compareTo(highest_version) > 0) {
				highest_version = descriptor.getSoftwareVersion();
				highest_index = i;
			}
		}
		// Counts both the images loaded at startup and the query results that passed the version
		// filter.
		if (_images.size() > 0) {
			AsyncUpdater.getInstance().updateCombo(_image_id_chooser, image_names, highest_index);
			// There is at least one selection. Enable the OK button and the image selection	
			AsyncUpdater.getInstance().updateEnabledState(getButton(IDialogConstants.OK_ID), true);
			AsyncUpdater.getInstance().updateEnabledState(_image_id_chooser, true);
		} else {
			// The image combo stays disabled and shows only the incompatibility message. Clearing
			// the flag keeps OK off for good.
			AsyncUpdater.getInstance().updateCombo(
					_image_id_chooser,new String[] {TextFactory.getText("CreateCloudEnginesDialog.error.incompatible")}, 0);
			_compatible_images_found = false;
			AsyncUpdater.getInstance().updateEnabledState(getButton(IDialogConstants.OK_ID), false);
		}
	}
	@Override
	public void startEnginesFailed(final Exception e) {
		Debug.log.out("CreateCloudEnginesDialog.startEnginesFailed()", e);
		// The message and button changes are sent through AsyncUpdater.asyncIfNotDisposed on the
		// dialog's shell.
		AsyncUpdater.asyncIfNotDisposed(getShell(), new Runnable() {

			@Override
			public void run() {
				CreateCloudEnginesDialog.this.setMessage(TextFactory.getText("CreateCloudEnginesDialog.error.start", new Object[] {e.getLocalizedMessage()}), IMessageProvider.ERROR);
				// Re-enables OK so the user can retry, but only when a compatible image exists.
				if (_compatible_images_found)
					CreateCloudEnginesDialog.this.setOkEnabled(true);
			}
		});
	}
	@Override
	@SuppressWarnings("unchecked")
	public void startEnginesSuccessful(ReservationDescription description) {
		// The double cast through a raw List gives typed instance elements. The unchecked warning
		// is suppressed above.
		for (ReservationDescription.Instance instance : (List<ReservationDescription.Instance>) (List) description.getInstances()) {
			// Each started instance becomes one AmazonCloudEngineConfiguration, identified by the
			// instance together with the account, and is added to the global configuration
			// manager.
			AmazonCloudEngineConfiguration config = new AmazonCloudEngineConfiguration(new AmazonEngineIdentifier(instance, _account), instance);
			EngineConfigurationManager.INSTANCE.addConfiguration(config);
		}
		// The dialog closes only after every instance has been registered.
		AsyncUpdater.getInstance().closeDialog(this);
	}
}
