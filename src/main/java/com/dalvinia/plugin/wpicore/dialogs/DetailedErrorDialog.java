package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.FormHyperlinkFollower;
import com.dalvinia.swt.FormToolkitDisposer;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.DetailedError;

import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * The detailed error dialog is used by WPI core to display detailed error
 * information to the user. The detailed error information has a description,
 * images, solutions, and external actions.
 * 
 * The detailed error dialog uses a form to render its content so
 * solutions and external links are clickable.
 * 
 * The detailed error dialog has buttons for external actions, followed by the
 * OK button.
 * 
 */
public class DetailedErrorDialog extends TitleAreaDialog {
	/**
	 * Constructor.
	 * 
	 * @param parentShell
	 * @param errorInfo
	 *            the detailed error content
	 */
	public DetailedErrorDialog(Shell parentShell, DetailedError errorInfo) {
		super(parentShell);
		// RESIZE lets the user enlarge the dialog when the description or solutions need more room
		// than the text height hint gives.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		_error = errorInfo;
		// The Help button appears only when a help file exists. The same null check in
		// createDialogArea decides whether the help listener is installed.
		setHelpAvailable(errorInfo.getHelpFile() != null);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Set dialog title
		String dlgTitle = _error.getTitle();
		if (dlgTitle != null) {
			newShell.setText(dlgTitle);
		}
	}

	@Override
	protected Control createContents(Composite parent) {
		// The title area exists only after super.createContents has run, so setTitle and
		// setMessage must come after this call.
		Control c = super.createContents(parent);
		// Set the message
		setTitle(_error.getDescription());
		setMessage(_error.getLongDescription(), IMessageProvider.ERROR);
		return c;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The height hint is read here, when the dialog area is built, so setTextHeightHint only
		// has an effect if it is called before open().
		Control c = createDetailedErrorControl(parent, _error,
				_text_height_hint);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		if (_error.getHelpFile() != null) {
			parent.addHelpListener(new HelpListener() {
				public void helpRequested(HelpEvent e) {
					PlatformUI.getWorkbench().getHelpSystem()
							.displayHelpResource(
									WpiCore.getHelpHref(_error.getHelpFile()));
				}
			});
		}
		return c;
	}

	/**
	 * Creates a detailed error form control from the given detailed error data.
	 * 
	 * @param parent
	 *            the parent control
	 * @param errorInfo
	 *            the detailed error data
	 * @param textHeightHint
	 *            the height hint of the text
	 * @return the detailed error form
	 */
	public static Control createDetailedErrorControl(Composite parent,
			DetailedError errorInfo, int textHeightHint) {
		FormToolkit toolkit = FormToolkitDisposer.prepareToolkitFor(parent);
		// Create form
		Form form = toolkit.createForm(parent);
		form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		form.setFont(JFaceResources.getBannerFont());
		// Create form layout
		Composite b = form.getBody();
		TableWrapLayout tableLayout = new TableWrapLayout();
		b.setLayout(tableLayout);
		// Create link image
		String imageName = errorInfo.getImageName();
		if (imageName != null) {
			ImageHyperlink link = toolkit.createImageHyperlink(b, SWT.NONE);
			WPImageCache cache = WPImageCache.getInstance();
			link.setImage(cache.getImage(imageName));
			link.setHref(errorInfo.getImageUrl());
			link.addHyperlinkListener(FormHyperlinkFollower.INSTANCE);
			String tip = errorInfo.getImageTip();
			if (tip != null) {
				link.setToolTipText(tip);
			}
			link.setLayoutData(new TableWrapData(TableWrapData.CENTER));
		}
		// Generate detailed error text
		FormText errorData = toolkit.createFormText(b, false);
		TableWrapData hdata = new TableWrapData(TableWrapData.FILL_GRAB);
		hdata.heightHint = textHeightHint;
		// Long descriptions wrap at 450 pixels instead of widening the dialog.
		hdata.maxWidth = 450;
		errorData.setLayoutData(hdata);
		// Tags are parsed and plain URLs become links. The description and solutions are inserted
		// as-is, so their content is read as FormText markup.
		errorData.setText(getDetailedContent(errorInfo), true, true);
		errorData.addHyperlinkListener(FormHyperlinkFollower.INSTANCE);
		return form;
	}

	/**
	 * Builds the FormText markup: a reason heading and paragraph, then a solutions heading with
	 * one list item per solution. Null solutions omit the heading; an empty array gives the
	 * heading with no items.
	 */
	private static String getDetailedContent(DetailedError info) {
		StringBuilder html = new StringBuilder(1024);
		// Add the detailed description
		html.append("<form>")//$NON-NLS-1$
				.append("<p><b>") //$NON-NLS-1$
				.append(TextFactory.getText("DetailedErrorDialog.reason")) //$NON-NLS-1$
				.append("</b></p>") //$NON-NLS-1$
				.append("<p>") //$NON-NLS-1$
				.append(info.getDetailedDescription())
				.append("</p>"); //$NON-NLS-1$
		// Add a bulletized list of solutions
		String[] solutions = info.getSolutions();
		if (solutions != null) {
			html.append("<p><b>") //$NON-NLS-1$
					.append(TextFactory.getText("DetailedErrorDialog.solution")) //$NON-NLS-1$
					.append("</b></p>"); //$NON-NLS-1$
			for (String solution : solutions) {
				html.append("<li>") //$NON-NLS-1$
						.append(solution)
						.append("</li>"); //$NON-NLS-1$
			}
		}
		// End form
		html.append("</form>"); //$NON-NLS-1$
		return html.toString();
	}

	/**
	 * Overrides parent to return null for the Cancel button, so that it is
	 * not displayed.
	 */
	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		// The superclass creates OK and Cancel through this method, so returning null here drops
		// Cancel. getButton(CANCEL_ID) is then null.
		if (id == IDialogConstants.CANCEL_ID)
			return null;
		return super.createButton(parent, id, label, defaultButton);
	}

	/**
	 * Overrides parent to generate a button for each external operation, then
	 * delegate to the superclass to generate the default buttons.
	 * 
	 * @param parent
	 *            the parent composite
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Action buttons get IDs in list order, such as base, base+1, base+2. buttonPressed maps
		// an ID back by subtracting the base, so the action list must keep its order while the
		// dialog is open.
		int n = 0;
		for (Iterator i = _error.getActions().iterator(); i.hasNext();) {
			DetailedError.ExternalAction action = (DetailedError.ExternalAction) i
					.next();
			createButton(parent, ERROR_ACTION_BUTTON_ID + n++, action
					.getDescription(), false);
		}
		// Called last so that OK follows the action buttons.
		super.createButtonsForButtonBar(parent);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId >= ERROR_ACTION_BUTTON_ID) {
			List actions = _error.getActions();
			int selectedNbr = buttonId - ERROR_ACTION_BUTTON_ID;
			// IDs at or above the base that match no action fall through to the superclass.
			if (selectedNbr < actions.size()) {
				URL destinationUrl = ((DetailedError.ExternalAction) actions
						.get(selectedNbr)).getDestination();
				try {
					IWebBrowser extendedBrowser = PlatformUI.getWorkbench()
							.getBrowserSupport().getExternalBrowser();
					// A browser failure is only logged, and the dialog stays as it is.
					extendedBrowser.openURL(destinationUrl);
				} catch (PartInitException ex) {
					Debug.log.out("DetailedErrorDialog - unable to open " //$NON-NLS-1$
							+ "browser to: " + destinationUrl); //$NON-NLS-1$
				}
				// Skipping super.buttonPressed keeps the dialog open after an action button is
				// pressed.
				return;
			}
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * Makes the shell style settable from outside the dialog.
	 */
	@Override
	public void setShellStyle(int newStyle) {
		// Widens the inherited protected method to public.
		super.setShellStyle(newStyle);
	}

	/**
	 * Sets the height of the text in pixels. Default is 200.
	 * 
	 * @param height
	 *            the text height in pixels
	 */
	public void setTextHeightHint(int height) {
		_text_height_hint = height;
	}

	private int _text_height_hint = DEFAULT_TEXT_HEIGHT_HINT;

	protected final DetailedError _error;

	public static final int DEFAULT_TEXT_HEIGHT_HINT = 200;
	/**
	 * Base for action button IDs, 50 above CLIENT_ID.
	 */
	private static final int ERROR_ACTION_BUTTON_ID = IDialogConstants.CLIENT_ID + 50;
}
