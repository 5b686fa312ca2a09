/*
 * Shows a failed extraction's reason, an optional embedded comparison built from the error
 * context, and any solutions as plain wrapping labels, instead of the superclass's form text. The
 * comparison input is created at most once and cached. It is run through the workbench progress
 * service before its control is built, and that step marks the embedded-compare feature active in
 * FeatureFaultLog. close() marks the feature inactive again. A link under the comparison closes
 * the dialog and reopens the same input in a full compare editor.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.FeatureFaultLog;
import com.dalvinia.analyzer.FeatureFaultLog.Feature;
import com.dalvinia.plugin.wpicore.compare.TransactionCompareRegistry;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.swt.ResourceDisposer;
import com.dalvinia.util.DetailedError;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ExtractorFailedErrorDialog extends DetailedErrorDialog {
	
	private Font _heading_font;
	private final ErrorSelection _error_context;
	private CompareEditorInput _comparison;

	public ExtractorFailedErrorDialog(Shell parentShell, DetailedError errorInfo, ErrorSelection errorContext) {
		super(parentShell, errorInfo);
		_error_context = errorContext;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Control c = createErrorDetailControl(parent);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return c;
	}

	private Control createErrorDetailControl(final Composite parent) {
		Composite r = new Composite(parent, SWT.NONE);
		r.setLayout(new GridLayout());
		// Every text label gets this 450-pixel width hint so that SWT.WRAP labels have a width to
		// wrap at; they grab horizontal space only, leaving the comparison to take any extra
		// height.
		GridDataFactory gdf = GridDataFactory.fillDefaults().hint(450, SWT.DEFAULT).grab(true, false);
		
		Label heading = createHeading(r, "DetailedErrorDialog.reason");
		gdf.applyTo(heading);
		gdf.applyTo(createInfo(r, _error.getDetailedDescription()));
		// Null when there is no error context or the registry builds no comparison; then only the
		// reason and solutions are shown.
		final CompareEditorInput compareInput = getCompareInput();
		if (compareInput != null) {
			try {
				FeatureFaultLog.featureActivated(Feature.EMBEDDED_CONTENT_COMPARE);
                // The input must be run, here on the UI thread and not cancelable, before
                // createContents can build its control; a failure jumps to the catches, which skip
                // the comparison and link but still add the solutions.
                PlatformUI.getWorkbench().getProgressService().run(false, false, compareInput);
				Control c = compareInput.createContents(r);
				// create() gives a fresh copy of the shared settings, so adding vertical grab and
				// a 300-pixel height affects only the comparison control.
				GridData gd = gdf.create();
				gd.grabExcessVerticalSpace = true;
				gd.heightHint = 300;
				c.setLayoutData(gd);
				Link link = new Link(r, SWT.NONE);
				link.setText("<A>" + TextFactory.getText("Open_Error") + "</A>");
				link.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
				link.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// The dialog closes first, which also deactivates the feature through the
						// close() override, before the same input is reopened without its embedded
						// restrictions in a full editor.
						close();
						TransactionCompareRegistry.removeEmbeddedRestrictions(compareInput);
						CompareUI.openCompareEditor(compareInput);
					}
				});
			} catch (InvocationTargetException e) {
				Debug.log.out("ExtractorFailedErrorDialog - unable to open comparison:", e);
			} catch (InterruptedException e) {
				Debug.log.out("ExtractorFailedErrorDialog - interrupted while generating comparison:", e);
			}
		}
		String[] solutions = _error.getSolutions();
		if (solutions != null) {
			gdf.applyTo(createHeading(r, "DetailedErrorDialog.solution")); //$NON-NLS-1$
			for (String solution : solutions) {
				// Plain labels have no list markup, so each solution gets a bullet character
				// prefix in place of the superclass's list items.
				gdf.applyTo(createInfo(r, "\u2022 " + solution)); //$NON-NLS-1$
			}
		}
		return r;
	}
	
	@Override
	public boolean close() {
		// The feature is deactivated whatever super.close() returns, even if no comparison was
		// ever shown.
		boolean answer = super.close();
		FeatureFaultLog.featureDeactivated(Feature.EMBEDDED_CONTENT_COMPARE);
		return answer;
	}

	private CompareEditorInput getCompareInput() {
		// A null context leaves the cache empty, and a null registry result is retried on the next
		// call.
		if (_comparison == null && _error_context != null) {
			_comparison = TransactionCompareRegistry.createEmbeddedComparison(_error_context);
		}
		return _comparison;
	}

	private Label createHeading(final Composite parent, final String textId) {
		final Label label = new Label(parent, SWT.NONE);
		label.setText(TextFactory.getText(textId));
		// All headings share one bold font, derived from the first heading's default font and
		// disposed along with the parent composite.
		if (_heading_font == null) {
			_heading_font = makeBold(label.getFont());
			ResourceDisposer.disposeWithWidget(_heading_font, parent);
		}
		label.setFont(_heading_font);
		return label;
	}

	/**
	 * SWT.BOLD replaces each style value, so an italic font would lose its italic; the caller must
	 * dispose the new Font.
	 */
	private static Font makeBold(Font font) {
		final FontData[] fd = font.getFontData();
		for (FontData f : fd) {
			f.setStyle(SWT.BOLD);
		}
		return new Font(font.getDevice(), fd);
	}
	
	private static Label createInfo(final Composite parent, final String text) {
		Label info = new Label(parent, SWT.WRAP);
		info.setText(text);
		return info;
	}
}
