package com.dalvinia.plugin.wpicore.wizards.dataset;

/**
 * The values of the dataset field the DatasetFieldCreationWizard creates, one a row.
 */
public interface DatasetFieldCreator extends Iterable<byte[]> {

	/**
	 * @return the number of values the iterator gives
	 */
	public int size();
}
