/*
 * Keeps the workbench window title in step with the current application mode: the chosen text is
 * held in static state until a configurer is supplied, then pushed to it on each update.
 */
package com.dalvinia.swt;

import com.aldelix.util.TextFactory;
import com.dalvinia.privilege.ApplicationMode;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;

/**
 * Singleton that makes sure that we update the WorkbenchWindow Configurer when needed
 */
public class WorkbenchTitleManager {

	private static WorkbenchTitleManager _instance;

	private static IWorkbenchWindowConfigurer _configurer;

	private static String _title = TextFactory.getText("WorkbenchTitleManager.demo_title");

	/**
	 * Public, and it overwrites the singleton, so a directly built instance becomes the one
	 * getInstance returns; title and configurer are static and shared anyway.
	 */
	public WorkbenchTitleManager() {
		super();
		_instance = this;
	}

	public static WorkbenchTitleManager getInstance() {
		if (_instance == null) {
			_instance = new WorkbenchTitleManager();
		}
		return _instance;
	}

	public void setConfigurer(IWorkbenchWindowConfigurer configurer) {
		_configurer = configurer;
		_configurer.setTitle(_title);
	}

	public void updateWindowTitle() {
		ApplicationMode.Mode mode = ApplicationMode.getInstance().getCurrentMode();
		// A mode with no case here leaves the previous title unchanged.
		switch (mode) {
		case PROFESSIONAL: // Professional
			_title = TextFactory.getText("WorkbenchTitleManager.loadtest_title");
			break;
		case DEMO:
			// Demo
			_title = TextFactory.getText("WorkbenchTitleManager.demo_title");
			break;
		case LITE:
			// Lite
			_title = TextFactory.getText("WorkbenchTitleManager.lite_title");
			break;

		}
		// Before setConfigurer runs, the title is only stored; setConfigurer applies it later.
		if (_configurer != null) {
			_configurer.setTitle(_title);
		}
	}
}
