package com.dalvinia.plugin.wpicore.wizards;

import java.io.File;

/**
 * Work a FileSelectionPage runs on the file name the user entered, with the progress task name
 * and the error text it shows when the work fails.
 */
public interface FileProcessingOperation {

	/**
	 * @param name the file name entered on the page
	 * @return the file written or read
	 */
	public File process(String name) throws Exception;

	public String getTaskName();

	public String getErrorMessage(Exception e);
}
