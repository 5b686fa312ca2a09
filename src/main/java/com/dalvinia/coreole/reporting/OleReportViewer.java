package com.dalvinia.coreole.reporting;

import com.dalvinia.coreole.protocols.BaseProtocol;
import com.dalvinia.plugin.wpicore.editors.reports.ReportNavigationListener;
import com.dalvinia.plugin.wpicore.editors.reports.ReportViewer;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ReportContentResource;
import com.dalvinia.report.builder.ReportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.util.threads.DeferredTask;

import java.util.concurrent.Future;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.ole.win32.OleEvent;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.OleListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class OleReportViewer implements ReportViewer {

	/**
	 * Creates a report viewer.
	 */
	public OleReportViewer() {
		// Runs before any control exists, so the report protocol is set up before the first
		// navigation.
		ReportProtocolFactory.initReportProtocol();
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.editors.reports.ReportViewer#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public Control createControl(Composite parent) {
		// A viewer owns at most one control; a second call throws.
		if (_control != null) {
			throw new IllegalStateException();
		}
		
		OleFrame enclosing_frame = new OleFrame(parent, SWT.NONE);
		enclosing_frame.setLayout(new FillLayout());
		_control = new OleReportControl(enclosing_frame, SWT.NONE);
		
		// attach a listener to prevent "named" windows from opening
		NewWindowInterceptor.attachTo(_control);
		// Callers lay out the frame, not the browser control inside it.
		return enclosing_frame;
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.editors.reports.ReportViewer#navigateTo(com.dalvinia.report.builder.CompoundReport, com.dalvinia.report.builder.ReportSection)
	 */
	@Override
	public void navigateTo(final CompoundReport report, final ReportSection section) {

		// Read outside the lock; it only decides whether navigation may run now or must be
		// deferred.
		final boolean factoryActive = ReportProtocolFactory.peekFactory() != null;
		synchronized (this) {
			// try cancelling the previous task
			boolean wasCanceledOrFinished = true;
			if (_navigate_task != null) {
				// cancel(false) never interrupts a running navigation; if that one is still
				// running, both tests fail and this call is deferred.
				wasCanceledOrFinished =
						(_navigate_task.cancel(false) || _navigate_task.isDone());
				_navigate_task = null;
			}

			// Deferred while the protocol factory is inactive or an earlier navigation is still
			// running, so it runs later on the display thread.
			if (!factoryActive || !wasCanceledOrFinished) {
				// navigate asynchronously on the display thread
				_navigate_task =
						BaseProtocol.submitProtocolTask(
								new DeferredTask(
										CoreThreadUtils.DISPLAY_ASYNC_EXECUTOR,
								new Runnable() {
									@Override
									public void run() {
										// dispose may run after the task was handed to the display thread
										if (_control != null)
											runNavigation(report, section);
									}
								}));
				return;
			}
		}
		
		// Runs directly on the caller's thread, after the lock has been released.
		runNavigation(report, section);
	}

	/**
	 * Performs report section navigation on the current thread.
	 * 
	 * @param report the compound report, which is needed to produce some kinds
	 * of report content.
	 * @param section the report section that we're navigating to.
	 */
	void runNavigation(CompoundReport report, ReportSection section) {
		ReportContentResource navigation_target = null;
		
		// first, look for existing content for this section.
		
		if (report != null) {
			// With a null report a fresh resource is built from the section alone; section itself
			// must never be null.
			ReportResource pre_existing_resource =
					report.getResourceManager().getResource(section.getId());
			if (pre_existing_resource instanceof ReportContentResource) {
				navigation_target = (ReportContentResource)pre_existing_resource;
			}
		}
		
		// use the existing navigation target (if we have one) or create
		// a new one.
		
		if (navigation_target == null) {
			navigation_target = new ReportContentResource(report, section, section.getId());
		}
		
		// Needs createControl to have run and dispose not to have, which also holds for deferred
		// navigations.
		_control.display(report, navigation_target);
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.editors.reports.ReportViewer#stopNavigation()
	 */
	@Override
	public void stopNavigation() {
		_control.stop();
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.editors.reports.ReportViewer#printReport()
	 */
	@Override
	public void printReport() {
		_control.exec(6 /* OLECMDID_PRINT */, 0 /* OLECMDEXECOPT_DODEFAULT */, null, null);
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.editors.reports.ReportViewer#saveReport()
	 */
	@Override
	public void saveReport() {
		_control.exec(4 /* OLECMDID_SAVEAS */, 0 /* OLECMDEXECOPT_DODEFAULT */, null, null);
	}
	
	/**
	 * Adds a report navigation listener.
	 */
	public void addNavigationListener(final ReportNavigationListener listener) {
		_control.addEventListener(
				252,	// DISPID_NAVIGATECOMPLETE2
				new OleListener() {
			@Override
			public void handleEvent(OleEvent event) {
				// Navigation events that arrive while no factory is active are ignored.
				ReportProtocolFactory factory = ReportProtocolFactory.peekFactory();
				if (factory == null)
					return;
				
				// For NavigateComplete2 the second argument holds the URL; a URL that is not
				// report content gives the listener a null section.
				ReportResource resource = factory.findResource(event.arguments[1].getString());
				ReportSection section = null;
				if (resource instanceof ReportContentResource) {
					section = ((ReportContentResource)resource).getSection();
				}
				listener.navigationChanged(section);
			}});
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.editors.reports.ReportViewer#dispose()
	 */
	@Override
	public void dispose() {
		// Cancels any pending navigation and drops the reference; the other methods use
		// _control, so they must not be called after this.
		synchronized (this) {
			if (_navigate_task != null) {
				_navigate_task.cancel(false);
				_navigate_task = null;
			}
		}
		_control = null;
	}
	
	private OleReportControl _control;

	// The current navigation task
	private Future<?> _navigate_task = null;
}
