/*
 * Shows an informational dialog that walks the user through subscribing on a fixed web page. The
 * page address appears as a clickable link, and the dialog itself is the link's selection
 * listener. Clicking the link opens that address in the workbench's external browser. The prompt
 * and step texts are looked up by key, and the only button is OK.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.swt.Spacer;
import com.dalvinia.util.StringUtils;

import java.net.URL;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;

public class AmazonSubscriptionDialog extends WpiTitleAreaDialog implements SelectionListener {

    /**
     * One constant feeds both the visible link text and the address that is opened, so the two
     * cannot drift apart.
     */
    private static final String SUBSCRIPTION_URL =
            "https://aws-portal.amazon.com/gp/aws/user/subscription/index.html?ie=UTF8&offeringCode=88312F55";

    public AmazonSubscriptionDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected Control createDialogAreaControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        // Children fill the two columns in creation order, so the prompts and the note span both
        // columns with a horizontal span of 2, while the link and step labels take one cell each;
        // inserting or moving a child shifts everything after it.
        composite.setLayout(new GridLayout(2, false));

        // add prompt
        Label label = new Label(composite, SWT.NONE);
        label.setText(TextFactory.getText("AmazonSubscriptionDialog.prompt"));
        label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1));

        new Spacer(composite, 10, 10);

        Link link = new Link(composite, SWT.NONE);
        link.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
        // The address is escaped before it is placed inside the Link markup, so characters in it
        // such as '&' are not taken as markup; only the text between the A tags becomes clickable.
        link.setText("\u2022 <A>" + StringUtils.escapeStringForSwtWidget(SUBSCRIPTION_URL) + "</A>");
        // Clicking the link calls widgetSelected on this dialog, which ignores the event and
        // always opens SUBSCRIPTION_URL.
        link.addSelectionListener(this);

        label = new Label(composite, SWT.NONE);
        label.setText(TextFactory.getText("AmazonSubscriptionDialog.prompt2"));
        label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1));

        new Spacer(composite, 10, 10);

        Label step2Label = new Label(composite, SWT.NONE);
        step2Label.setText(TextFactory.getText("AmazonSubscriptionDialog.step2"));
        step2Label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));

        new Spacer(composite, 10, 10);

        Label step3Label = new Label(composite, SWT.NONE);
        step3Label.setText(TextFactory.getText("AmazonSubscriptionDialog.step3"));
        step3Label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));

        new Spacer(composite, 10, 10);

        Label note = new Label(composite, SWT.NONE);
        note.setText(TextFactory.getText("AmazonSubscriptionDialog.note"));
        note.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1));

        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only an OK button is created, and it is the default, so Enter closes the dialog; there
        // is no Cancel.
        createButton(parent, IDialogConstants.OK_ID, getOkButtonLabel(), true);
    }

    /*
     * SelectionListener interface
     */

    public void widgetDefaultSelected(SelectionEvent event) {
    }

    /**
     * Launch the Amazon subscription page in user's browser
     */
    public void widgetSelected(SelectionEvent event) {
        try {
            // The workbench's browser support supplies an external browser, so the page opens
            // outside the application window.
            IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser();
            // A malformed address would throw here and fall into the same catch as a browser
            // failure.
            URL url = new URL(SUBSCRIPTION_URL);
            browser.openURL(url);
        } catch (Exception e) {
            // Any failure is only written to the debug log, the user sees no error, and the dialog
            // stays open.
            Debug.log.out("AmazonSubscriptionDialog.widgetSelected() unable to launch URL in browser", e);
        }
    }
}
